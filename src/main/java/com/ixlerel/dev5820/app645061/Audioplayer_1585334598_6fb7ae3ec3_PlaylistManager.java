/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The resulting playlist is kept in a static field shared across the app, and each outcome is
 * reported through local broadcasts. onHandleIntent dispatches on the intent action: loading goes
 * through loadPlaylist, expanding builds a new playlist from four string-array resources, and
 * saving goes through savePlaylist. Every status change is written both to a volatile field and to
 * a private SharedPreferences file, so other components can poll it with readStatus and the is...
 * helpers. Cancel intents are intercepted in onStartCommand on the main thread, which flips
 * volatile flags that the worker checks once its current step returns.
 */
package com.ixlerel.dev5820.app645061;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.ixlerel.dev5820.app645061.PlaylistStatus.*;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a intent service thread.
 */
public class Audioplayer_1585334598_6fb7ae3ec3_PlaylistManager extends IntentService {

    /**
     * Action strings all share ACTION_PREFIX, and broadcast actions append ".broadcast." to the
     * same prefix; ACTION_PREFIX also serves as the SharedPreferences file name through
     * PLAYLIST_STATUS. Extras use a separate prefix and are read back in onHandleIntent with
     * defaults of 0, false or MSECS_PER_DAY when absent.
     */
    private static final String
            ACTION_PREFIX       = "com.ixlerel.dev5820.app645061.Audioplayer_1585334598_6fb7ae3ec3.PlaylistManager",
            ACTION_LOAD         = ACTION_PREFIX + ".action.LOAD",
            ACTION_SAVE         = ACTION_PREFIX + ".action.SAVE",
            ACTION_EXPAND       = ACTION_PREFIX + ".action.EXPAND",
            ACTION_CANCEL       = ACTION_PREFIX + ".action.CANCEL",
            PLAYLIST_STATUS     = ACTION_PREFIX,
            KEY_STATUS          = "STATUS",
            EXTRA_PREFIX        = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.",
            EXTRA_FILENAME      = EXTRA_PREFIX + "FILENAME",
            EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
            EXTRA_STATUS        = EXTRA_PREFIX + "STATUS",
            EXTRA_PLAYLIST_ID   = EXTRA_PREFIX + "PLAYLIST_ID",
            EXTRA_FILES_RES_ID  = EXTRA_PREFIX + "FILES_RES_ID",
            EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * 24 × 60 × 60 × 1000 ms; the max playlist age used for a load intent that carries no
     * EXTRA_MAX_AGE_MILLISECS extra.
     */
    private static final long MSECS_PER_DAY = 86400000L;
    /**
     * Static so that it outlives each service instance: a successful load or expand stores its
     * result here, expand and save read it, and other code reaches it through the shared-playlist
     * accessors.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; the loader and expander references are replaced by each load,
     * save or expand, so a cancel reaches whichever one is current.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Max age 0 makes loadPlaylist skip the staleness check, so this request loads the file
     * however old its timestamp is.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585334598_6fb7ae3ec3_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    public Audioplayer_1585334598_6fb7ae3ec3_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1585334598_6fb7ae3ec3_PlaylistManager.class.getSimpleName());
    }

    /**
     * commit() writes synchronously, so a readStatus call made after setStatus returns sees the
     * new value.
     */
    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPrefs = getSharedPreferences(PLAYLIST_STATUS, Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the preferences file or the status key is missing; otherwise parses the
     * enum name written by putStatus.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = UNKNOWN;
        final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PLAYLIST_STATUS, Context.MODE_PRIVATE);

        if (sharedPrefs != null && sharedPrefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS, UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they work from
     * any ContextWrapper even when no service instance is alive; the value stays as last written
     * until the next setStatus.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == SAVING || status == EXPANDING;
    }

    /**
     * The trailing dot lets callers append "broadcast.PLAYLIST_LOADED" and the like and match the
     * actions sent below.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    static void setSharedPlaylist(Playlist playlist) {
        Audioplayer_1585334598_6fb7ae3ec3_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Keeps the in-memory copy, read by onDestroy and the broadcast helpers, in step with the
     * persisted copy read by other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    static Playlist getSharedPlaylist() {
        return currentPlaylist;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so the cancel takes effect while
        // onHandleIntent is still busy with an earlier request; the intent is still passed to
        // super and later reaches onHandleIntent, which ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Stopping leads to onDestroy, which repeats the cancellation for a loader or expander
            // still running or pending.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader is spared while status is SAVING, so a save in progress is not cut off when the
        // service stops; the expander is cancelled regardless of status.
        if (status != SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * @param filename The path to the playlist, ex: /sdcard/playlist.xml.
     * @param playlistMaxAgeMillis The maximum age in milliseconds for playlist to be loaded; zero or less disables the check.
     * @return Loaded playlist if loading was successful, otherwise returns null.
     */
    private Playlist loadPlaylist(String filename, long playlistMaxAgeMillis) {
        // Assigned to the field before loading so a cancel from onStartCommand can mark this
        // loader CANCELLED mid-load.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (playlistLoader != null) {

            try {
                // Taken before load, so age measures the file timestamp against the moment the
                // request started.
                final long timeNow = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // With max age 86400000 and a timestamp two days old, age is 172800000, above
                    // the limit, so status becomes STALE and null is returned; a timestamp in the
                    // future gives a negative age and is also STALE. A max age of zero or less
                    // skips both tests.
                    long ageMilliSecs = timeNow - playlistLoader.timestamp;

                    if (playlistMaxAgeMillis > 0 && (ageMilliSecs < 0 || ageMilliSecs > playlistMaxAgeMillis)) {
                        setStatus(STALE);
                    } else {
                        // Only this path builds the Playlist and notifies AudioService; a
                        // cancelled load sets no status here, leaving onHandleIntent to record
                        // CANCELLED_LOADING.
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The current status name travels with the error so receivers can tell which failure or
     * cancellation caused it; filename and playlist id are added only when known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_PREFIX + ".broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastSaved(String fileName) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Saves the playlist to the given file.
     * @param playlist The playlist to be saved.
     * @param fileName The filename and path of the playlist to be saved, ex: /sdcard/playlist.xml.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        // A null playlist, as with a save before anything was loaded, or a missing or empty
        // filename fails at once with ERROR_SAVING and an error broadcast.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(SAVING);
        // Wraps the playlist in a loader so the write goes through its save; storing it in the
        // field while status is SAVING lets onDestroy leave it running.
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader != null) {

            try {
                playlistLoader.save(this, fileName);
                setStatus(SAVED);
                broadcastSaved(fileName);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            // Status becomes LOADING before the filename check, so an empty filename ends as
            // ERROR_LOADING rather than staying LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long playlistMaxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MSECS_PER_DAY);

                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, playlistMaxAgeMillis);

                    // Cancellation from the flag, the loader or an expander left from an earlier
                    // expand in this instance takes priority over any result, even a loaded
                    // playlist.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_STATUS, status.name());
                        errorIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on success and before the loaded
                        // broadcast goes out, so receivers can read it through getSharedPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the current shared playlist; with none loaded it fails at
                // once with ERROR_EXPANDING and a broadcast carrying neither filename nor id.
                setStatus(EXPANDING);
                Playlist sourcePlaylist = currentPlaylist, outPlaylist = null;
                boolean saveExpandedPlaylist = false;
                String expandedFileName = null;

                if (sourcePlaylist != null) {
                    final String sourcePlaylistId = sourcePlaylist.id;
                    // Missing resource-id extras default to 0.
                    final int filesXmlResId             = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesXmlResId            = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsXmlResId      = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesXmlResId        = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    expandedFileName                    = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag and a filename that is not empty; a
                    // null filename passes this test, but savePlaylist then reports ERROR_SAVING.
                    saveExpandedPlaylist                = !"".equals(expandedFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before expansion starts stops here without building
                    // anything.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the source id and title and copies
                            // description, image, creator and info; its tracks come from the four
                            // string arrays.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) {
                                String[] filesStrArr = res.getStringArray(filesXmlResId);
                                String[] titlesStrArr = res.getStringArray(titlesXmlResId);
                                String[] descsStrArr = res.getStringArray(descriptionsXmlResId);
                                String[] trackTypesStrArr = res.getStringArray(trackTypesXmlResId);
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.image = sourcePlaylist.image;
                                playlistExpander.creator = sourcePlaylist.creator;
                                playlistExpander.info = sourcePlaylist.info;
                                outPlaylist = playlistExpander.expand(filesStrArr, titlesStrArr, descsStrArr, trackTypesStrArr).build();
                            }
                        }
                    }

                    // A cancel during expansion wins over any playlist already built, which is
                    // then dropped.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (outPlaylist != null) {
                        // AudioService is told before currentPlaylist is replaced and the expanded
                        // broadcast is sent; the optional save runs last, so its SAVING and SAVED
                        // statuses overwrite EXPANDED.
                        setStatus(EXPANDED);
                        AudioService.onPlaylistExpanded(outPlaylist);

                        if (outPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = outPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, outPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveExpandedPlaylist) {
                            savePlaylist(outPlaylist, expandedFileName);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is currently shared, so a save with nothing loaded ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
}
