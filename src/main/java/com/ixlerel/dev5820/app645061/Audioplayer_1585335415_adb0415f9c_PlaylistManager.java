/*
 * Runs playlist loading, expanding and saving one request at a time on an IntentService worker
 * thread, and reports each outcome through local broadcasts. Static helpers let other components
 * build a load intent and query the current status. setStatus mirrors every status into
 * SharedPreferences, so the status can be read without a running instance. A load stores its
 * result in the static loadedPlaylist only when it is broadcast, and expand and save then work on
 * that shared playlist, so a successful load must come before either has anything to act on.
 * Cancel intents are handled on the main thread in onStartCommand, which signals the worker
 * through volatile fields.
 */
package com.ixlerel.dev5820.app645061;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev5820.app645061.Playlist.PlaylistBuilder;
import com.ixlerel.dev5820.app645061.Playlist.PlaylistLoader;
import com.ixlerel.dev5820.app645061.Playlist.PlaylistLoader.CancelMode;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585335415_adb0415f9c_PlaylistManager extends IntentService {
    /**
     * Base for every request and broadcast action name; through SAVED_STATE it is also the name of
     * the SharedPreferences file that holds the status.
     */
    private static final String PACKAGE_NAME =
            "com.ixlerel.dev5820.app645061.Audioplayer_1585335415_adb0415f9c.PlaylistManager";

    /**
     * Extras use this separate prefix, so extra keys do not start with getActionPrefix().
     */
    private static final String EXTRA_PREFIX =
            "com.ixlerel.dev5820.app645061.PlaylistManager.extra.";

    private static final String ACTION_LOAD_PLAYLIST =
            PACKAGE_NAME + ".action.LOAD";

    private static final String ACTION_EXPAND_PLAYLIST =
            PACKAGE_NAME + ".action.EXPAND";

    private static final String ACTION_SAVE_PLAYLIST =
            PACKAGE_NAME + ".action.SAVE";

    private static final String ACTION_CANCEL_PLAYLIST =
            PACKAGE_NAME + ".action.CANCEL";

    /**
     * These five actions are sent only through LocalBroadcastManager, so only receivers registered
     * in this process get them.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";

    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";

    private static final String ACTION_BROADCAST_ERROR =
            PACKAGE_NAME + ".broadcast.ERROR";

    private static final String SAVED_STATE = PACKAGE_NAME;

    /**
     * Gives receivers the common prefix of the four request actions and the five broadcast
     * actions, so they can match them with startsWith.
     */
    public static String getActionPrefix() {
        return PACKAGE_NAME + ".";
    }

    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Key of the single status entry in the SAVED_STATE preferences.
     */
    private static final String STATUS =
            "STATUS";

    /**
     * Set in onCreate; every broadcast method depends on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; a new loader replaces it for each load and each save.
     */
    private volatile PlaylistLoader playlistStore;
    /**
     * Only ever set to true in this class, so after a cancel request this instance treats later
     * load and expand work as cancelled; saving does not check it.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the latest status; the static getStatus helper reads the persisted copy
     * instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistBuilder playlistExpander;
    /**
     * Static, so it outlives each service instance, which IntentService stops once its queue is
     * empty; other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Audioplayer_1585335415_adb0415f9c_PlaylistManager() {
        super(Audioplayer_1585335415_adb0415f9c_PlaylistManager.class.getSimpleName());
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so a file loaded through this
     * intent is accepted however old its timestamp is; without this extra, onHandleIntent's
     * default applies.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null,
                context, Audioplayer_1585335415_adb0415f9c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The status helpers read the persisted value, so they work from any ContextWrapper while no
     * service is running; a status left by an earlier run stays until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load or save is told to cancel, except while the status is SAVING, so a save
        // in progress is left to finish when the service is destroyed.
        if (this.status != PlaylistStatus.SAVING
                && this.playlistStore != null
                && (this.playlistStore.isLoading() || this.playlistStore.isSaving())) {
            this.playlistStore.cancelMode = CancelMode.CANCEL;
        }
        if (this.playlistExpander != null) {
            // The expander is cancelled only if it is still pending or running.
            if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
                this.playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier intent.
        if(intent != null) {
            String action = intent.getAction();
            final String cancelActionName = ACTION_CANCEL_PLAYLIST;
            if(cancelActionName.equals(action)) {
                this.cancelled = true;
                if(this.playlistStore != null) {
                    this.playlistStore.cancelMode = CancelMode.CANCEL;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // The cancel intent still goes to super and is queued; onHandleIntent does nothing
                // for it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A null or empty filename skips loading and reports ERROR_LOADING, with no filename
            // extra when it was null.
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any one of the three cancel signals turns the result into CANCELLED_LOADING,
                // even if a playlist was read, so loadedPlaylist stays unchanged.
                if (!this.cancelled
                        && (this.playlistStore == null || !this.playlistStore.isCancelled())
                        && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                        return;
                    }
                    // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastPlaylistNotLoaded(filename);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);

        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Read once, so the whole expansion works on one playlist even if setCurrentPlaylist
            // replaces the static field in the meantime.
            final Playlist initialPlaylist = loadedPlaylist;
            if (initialPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String originalPlaylistId = initialPlaylist.id;

            // All four IDs must name string-array resources; when an extra is missing the default
            // 0 is used, and 0 is not a valid Android resource ID.
            int itemsResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving follows only if the flag is set and the filename is not empty; a null
            // filename still passes this test and is then rejected by savePlaylist, which reports
            // ERROR_SAVING.
            boolean saveAfterExpanding = !"" .equals(saveFilename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            final Playlist playlist;
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, initialPlaylist.id);
                return;
            }
            else if (initialPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The builder copies the id, the title and, below, the description, image URL,
                    // author and link from the loaded playlist, and adds tracks built from the
                    // four arrays.
                    this.playlistExpander = new PlaylistBuilder(initialPlaylist.id, initialPlaylist.title);
                    if (this.playlistExpander != null) {
                        String[] items = resources.getStringArray(itemsResourceId);
                        String[] titles = resources.getStringArray(titlesResourceId);
                        String[] descriptions = resources.getStringArray(descriptionsResourceId);
                        String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                        this.playlistExpander.description = initialPlaylist.description;
                        this.playlistExpander.imageUrl = initialPlaylist.imageUrl;
                        this.playlistExpander.author = initialPlaylist.author;
                        this.playlistExpander.link = initialPlaylist.link;
                        playlist = this.playlistExpander
                                .addTracks(items, titles, descriptions, trackTypes)
                                .build();
                    }
                    else {
                        playlist = null;
                    }
                }
                else {
                    playlist = null;
                }
            }
            else {
                playlist = null;
            }

            // Cancellation is checked on the builder after build, so a cancelled expansion reports
            // CANCELLED_EXPANDING even when build returned a playlist.
            if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                final String originalPlaylistIdCopy = originalPlaylistId;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistIdCopy);
            }
            else if (playlist != null) {
                // AudioService receives the playlist before the broadcast stores it in
                // loadedPlaylist.
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the expanded playlist.
                AudioService.onPlaylistExpanded(playlist);
                broadcastPlaylistExpanded(playlist);
                if (saveAfterExpanding) {
                    // The save runs inside the same intent, so the status goes from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    savePlaylist(playlist, saveFilename);
                }
            }
            else {
                final String originalPlaylistIdCopy = originalPlaylistId;
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylistIdCopy);
            }
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever loadedPlaylist holds now; if nothing has been loaded or expanded it
            // is null, and savePlaylist reports ERROR_SAVING.
            savePlaylist(loadedPlaylist, saveFilename);
        } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Returns a playlist only when the load finished uncancelled and fresh; on every other path it
     * returns null, with the status set to explain why, except after a cancel, which leaves
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistStore = new PlaylistLoader();
        if (this.playlistStore != null) {
            try {
                // The time is read before load, so time spent inside load does not count toward
                // the age.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
                    long age = currentTimeMillis - this.playlistStore.timestamp;
                    // A max age of zero or less disables the check. Otherwise a timestamp in the
                    // future (age below 0) or one older than the limit is STALE and no playlist is
                    // returned. For example, with the limit 86400000, a timestamp 90000000 ms old
                    // gives an age of 90000000, which is above 86400000, so the result is STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist reaches AudioService here; loadedPlaylist itself
                        // is set later, when onHandleIntent broadcasts the result.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String saveFilename) {
        // error starts true so that rejected input reaches the error report; it is cleared only
        // once the playlist and the filename are valid, and set again if save throws.
        boolean error = true;
        if (playlist != null && saveFilename != null && !"".equals(saveFilename)) {
            error = false;
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader makes this save the target of the cancel handling in
            // onStartCommand and onDestroy.
            this.playlistStore = new PlaylistLoader(playlist);
            if (this.playlistStore != null) {
                try {
                    this.playlistStore.save(this, saveFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(saveFilename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // Every status change updates both this field and the preferences, so getStatus sees it.
        this.status = status;

        saveStatusPref(STATUS, status);
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(SAVED_STATE, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS)) {
            // In this class only saveStatusPref writes this key, always with an enum name, so
            // valueOf maps it back.
            result = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // loadedPlaylist is set only when a load is actually reported, so cancelled or stale
            // loads never replace it.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the loaded one, so a later save action writes the
            // expanded version.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Either argument may be null and is then left out; the status extra is always present and
     * tells which step failed.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }


    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(SAVED_STATE, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new value is in place for getStatus as soon
                // as setStatus returns.
                editor.commit();
            }
        }
    }

}
