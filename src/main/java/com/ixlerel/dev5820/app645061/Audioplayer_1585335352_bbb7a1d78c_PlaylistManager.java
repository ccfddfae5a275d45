package com.ixlerel.dev5820.app645061;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585335352_bbb7a1d78c_PlaylistManager
        extends IntentService {
    /**
     * Action strings that onHandleIntent and onStartCommand dispatch on; ACTION_CANCEL is acted on
     * in onStartCommand, before the queued intent reaches the worker.
     */
    private static final String ACTION_LOAD = "com.ixlerel.dev5820.app645061.Audioplayer_1585335352_bbb7a1d78c.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.ixlerel.dev5820.app645061.Audioplayer_1585335352_bbb7a1d78c.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.ixlerel.dev5820.app645061.Audioplayer_1585335352_bbb7a1d78c.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.ixlerel.dev5820.app645061.Audioplayer_1585335352_bbb7a1d78c.PlaylistManager.action.CANCEL";
    /**
     * Extra keys shared by incoming request intents and outgoing broadcasts; FILENAME, STATUS and
     * PLAYLIST_ID are also read by broadcast receivers.
     */
    private static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RESOURCE = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.STATUS";
    /**
     * Volatile because onStartCommand and onDestroy read or change these on the main thread while
     * onHandleIntent runs on the worker thread; loader is reused for both reading and writing,
     * which is why onDestroy checks the status before cancelling it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by an ACTION_CANCEL and never cleared, so every later load or expand handled by
     * this service instance reports a cancelled result.
     */
    private volatile boolean cancelRequested;

    /**
     * Static so the playlist outlives a single service instance, since an IntentService stops
     * itself once its queue is empty; load and expand replace it, and save reads it.
     */
    private static Playlist currentPlaylist;
    private static final String STATUS_KEY = "STATUS";

    /**
     * Obtained in onCreate; every result is sent only inside the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev5820.app645061.Audioplayer_1585335352_bbb7a1d78c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev5820.app645061.Audioplayer_1585335352_bbb7a1d78c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev5820.app645061.Audioplayer_1585335352_bbb7a1d78c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev5820.app645061.Audioplayer_1585335352_bbb7a1d78c.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev5820.app645061.Audioplayer_1585335352_bbb7a1d78c.PlaylistManager.broadcast.ERROR";

    public Audioplayer_1585335352_bbb7a1d78c_PlaylistManager() {
        super("Audioplayer_1585335352_bbb7a1d78c_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service that asks for filename to be loaded; the caller
     * still has to pass it to startService.
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
        final Intent clickIntent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1585335352_bbb7a1d78c_PlaylistManager.class);
        clickIntent.putExtra(EXTRA_FILENAME, filename);
        final long twentyFourHours = 0L; // 0 disables the age check
        clickIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, twentyFourHours);

        return clickIntent;
    }

    /**
     * Opens the file, checks its age and reads it, returning null on cancel, error, stale or
     * missing file and leaving the reason in status. A cancelled open sets no status here, so the
     * caller's cancel check decides what is reported.
     */
    private Playlist loadPlaylist(String filename, long maxAgeSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try {
            final long now = System.currentTimeMillis();

            loader.open(this, filename);

            // A cancelled or failed open returns null; a failed open that was not cancelled sets
            // ERROR_LOADING, and the caller's cancel check decides what is reported.
            if (loader.hasError() && !loader.isCancelled()) { setStatus(PlaylistStatus.ERROR_LOADING); }
            if (loader.isCancelled() || loader.hasError()) { return playlist; }

            // Age is compared in milliseconds and is skipped when the limit is 0 or less. Example
            // with the 86,400,000 default: a file modified 90,000,000 ms ago, or with a timestamp
            // in the future (negative difference), is STALE and is not read.
            if (maxAgeSecs > 0 && (
                            ((now - loader.lastModified) < 0)
                            ||
                            ((now - loader.lastModified) > maxAgeSecs)))
            {
                setStatus(PlaylistStatus.STALE);
            }
            else
            {
                // Only a fresh file is parsed, and AudioService learns of it before the caller
                // broadcasts.
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);

            }
        } catch (FileNotFoundException e) {
            // Caught before IOException because FileNotFoundException is a subclass, which keeps
            // NOT_FOUND separate from ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, giving UNKNOWN when nothing has been stored yet; an
     * unrecognised stored name would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus r = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(
                "com.ixlerel.dev5820.app645061.Audioplayer_1585335352_bbb7a1d78c.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            r = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return r;
    }

    /**
     * Shared start of this class's action and broadcast names, so receivers can match them.
     */
    public static String getPrefix() {
        return
        "com.ixlerel.dev5820.app645061.Audioplayer_1585335352_bbb7a1d78c.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes pl to filename, moving status through SAVING to SAVED or ERROR_SAVING; a null
     * playlist or a null or empty filename fails at once with an error broadcast that carries
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // A new loader wraps the playlist for writing and replaces any loader left from a load, so
        // a cancel arriving now targets the write.
        loader = new Playlist.PlaylistLoader(pl);
        if (loader == null) {
            return;
        }

        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the stored copy together; the field feeds the STATUS extra of
     * broadcasts, and the stored copy feeds readStatus in other components.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1585335352_bbb7a1d78c_PlaylistManager.EXTRA_FILENAME,
                filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same preferences file and key that readStatus reads.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                "com.ixlerel.dev5820.app645061.Audioplayer_1585335352_bbb7a1d78c.PlaylistManager",
                MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(key, value.name());
        // commit writes synchronously, so a readStatus call made after setStatus returns already
        // sees the new value.
        editor.commit();
    }

    /**
     * The STATUS extra takes the current status, so callers set the specific failure status before
     * calling this; filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1585335352_bbb7a1d78c_PlaylistManager.EXTRA_STATUS,
                status.name());
        if (filename != null)
            intent.putExtra(Audioplayer_1585335352_bbb7a1d78c_PlaylistManager.EXTRA_FILENAME,
                    filename);
        if (playlistId != null)
            intent.putExtra(Audioplayer_1585335352_bbb7a1d78c_PlaylistManager.EXTRA_PLAYLIST_ID,
                    playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers let callers avoid starting conflicting work; they read the persisted status,
     * which may still show an in-progress value if the service stopped mid-task.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast method uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader that is saving is left alone, so a partly written file is not cut off; pending or
     * running loads and builds are cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel unfinished loading and expanding work before being destroyed
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A restarted service can be handed a null intent, which is ignored.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Stored before any work, so isLoadingOrExpanding reports true while the file is read.
            setStatus(PlaylistStatus.LOADING);

            final String arg1filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the limit defaults to 24 hours in milliseconds
            // (86,400,000); createLoadIntent always puts 0, which disables the check.
            final long arg2maxAgeSecs = intent.getLongExtra(Audioplayer_1585335352_bbb7a1d78c_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                    24 * 60 * 60 * 1000);

            if (arg1filename == null || "".equals(arg1filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(arg1filename, null);
                return;
            }

            final Playlist pl = loadPlaylist(arg1filename, arg2maxAgeSecs);

            // A cancel overrides whatever status loadPlaylist left, and it is checked before the
            // result is used, so a cancelled load never replaces the current playlist.
            if (cancelRequested
                    || (loader != null && loader.isCancelled())
                    || (builder != null && builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(arg1filename, null);
                return;
            }

            // Success stores the playlist as current before broadcasting its filename and id, so
            // receivers that call getCurrentPlaylist see it.
            if (pl != null) {
                Intent intent2 = new Intent();
                intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(pl);
                intent2.putExtra(Audioplayer_1585335352_bbb7a1d78c_PlaylistManager.EXTRA_FILENAME,
                        arg1filename);
                intent2.putExtra(Audioplayer_1585335352_bbb7a1d78c_PlaylistManager.EXTRA_PLAYLIST_ID,
                        pl.playlistId);
                broadcastManager.sendBroadcast(intent2);
            } else {
                // The STATUS extra tells receivers why nothing was loaded: STALE, NOT_FOUND or
                // ERROR_LOADING.
                Intent intent2 = new Intent();
                intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                intent2.putExtra(Audioplayer_1585335352_bbb7a1d78c_PlaylistManager.EXTRA_STATUS,
                        status.name());
                intent2.putExtra(Audioplayer_1585335352_bbb7a1d78c_PlaylistManager.EXTRA_FILENAME,
                        arg1filename);
                broadcastManager.sendBroadcast(intent2);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expanding works from the current playlist; without one it fails with ERROR_EXPANDING
            // and no id.
            Playlist pl1 = getCurrentPlaylist();
            if (pl1 != null) {
                final String arg0playlistId = pl1.playlistId;
                // A missing id reads as 0, which is not a valid resource id, so callers must
                // supply all four arrays.
                final int arg1filesResourceId = intent.getIntExtra(
                        Audioplayer_1585335352_bbb7a1d78c_PlaylistManager.EXTRA_FILES_RESOURCE, 0);
                final int arg2titlesResourceId = intent.getIntExtra(
                        Audioplayer_1585335352_bbb7a1d78c_PlaylistManager.EXTRA_TITLES_RESOURCE, 0);
                final int arg3descriptionsResourceId = intent.getIntExtra(
                        Audioplayer_1585335352_bbb7a1d78c_PlaylistManager.EXTRA_DESCRIPTIONS_RESOURCE, 0);
                final int arg4trackTypesResourceId = intent.getIntExtra(
                        Audioplayer_1585335352_bbb7a1d78c_PlaylistManager.EXTRA_TRACK_TYPES_RESOURCE, 0);
                final String arg5filename = intent.getStringExtra(
                        Audioplayer_1585335352_bbb7a1d78c_PlaylistManager.EXTRA_FILENAME);
                // A null filename still passes the empty-string test; savePlaylist then rejects it
                // with ERROR_SAVING.
                final boolean arg6SaveAfterExpanding = !"".equals(arg5filename)
                        && intent.getBooleanExtra(
                                Audioplayer_1585335352_bbb7a1d78c_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                                false);

                Playlist expandedPlaylist = null;
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl1.playlistId);
                    return;
                } else {
                    // 1. Get track files
                    Resources res = getResources();
                    if (res != null && pl1 != null) {
                        // The builder keeps the current playlist's id, title and metadata and
                        // takes its tracks from the four arrays, matched by position.
                        builder = new Playlist.PlaylistBuilder(pl1.playlistId, pl1.title);
                        if (builder != null) {
                            String[] trackFiles = res.getStringArray(arg1filesResourceId);
                            String[] trackTitles = res.getStringArray(arg2titlesResourceId);
                            String[] trackDescriptions = res.getStringArray(arg3descriptionsResourceId);
                            String[] trackTypes = res.getStringArray(arg4trackTypesResourceId);
                            builder.description = pl1.description;
                            builder.artwork = pl1.artwork;
                            builder.author = pl1.author;
                            builder.copyright = pl1.copyright;
                            expandedPlaylist = builder
                                    .addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Checked after building because a cancel from onStartCommand can land while
                // tracks are being added.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, arg0playlistId);
                    return;
                } else {
                    // On success AudioService is told first, then the current playlist is replaced
                    // and the expanded broadcast carries its id.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is passed the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            intent2.putExtra(
                                    Audioplayer_1585335352_bbb7a1d78c_PlaylistManager.EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.playlistId);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        // Saving runs synchronously after the expanded broadcast and moves the
                        // stored status on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (arg6SaveAfterExpanding) {
                            savePlaylist(expandedPlaylist, arg5filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, arg0playlistId);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves the current playlist, which may be null, in which case savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(getCurrentPlaylist(),
                    intent.getStringExtra(Audioplayer_1585335352_bbb7a1d78c_PlaylistManager.EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // it's already set on onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect right away, even while the worker is
        // still busy with an earlier intent.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelRequested = true;

                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }

                if (builder != null) {
                    builder.cancel();
                }

                // Stops the service; onDestroy then cancels any load or build that is still
                // pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
