/*
 * Runs as an IntentService that loads, expands and saves a playlist on its worker thread, one
 * queued intent at a time, and reports each outcome by local broadcast. onHandleIntent dispatches
 * on the action. LOAD reads a file through Playlist.Storage and checks its age, EXPAND rebuilds
 * the current playlist with tracks taken from string-array resources, and SAVE writes the current
 * playlist. Each load, expand or save records a PlaylistStatus both in the instance field and in
 * private SharedPreferences, so the static helpers can read progress from any context, and the
 * loaded or expanded playlist is kept in the static currentPlaylist. A CANCEL intent is acted on
 * at once in onStartCommand, ahead of the queue.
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

public class Audioplayer_1585335368_d0f8c4e3a6_PlaylistManager extends IntentService {

    // -------------------------------------------------------------------------------------------
    // ACTIONS
    // -------------------------------------------------------------------------------------------
    private static final String ACTION_LOAD =
        getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
        getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
        getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
        getActionPrefix() + "action.CANCEL";
    // -------------------------------------------------------------------------------------------
    // EXTRAS
    // -------------------------------------------------------------------------------------------
    private static final String EXTRA_FILENAME =
        "com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.ixlerel.dev5820.app645061.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
        "com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.ixlerel.dev5820.app645061.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.ixlerel.dev5820.app645061.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.ixlerel.dev5820.app645061.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.ixlerel.dev5820.app645061.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * STATUS and PLAYLIST_ID are only put on outgoing broadcasts; no incoming intent is read for
     * them here.
     */
    private static final String EXTRA_STATUS =
        "com.ixlerel.dev5820.app645061.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.ixlerel.dev5820.app645061.PlaylistManager.extra.PLAYLIST_ID";
    // -------------------------------------------------------------------------------------------
    // BROADCASTS
    // -------------------------------------------------------------------------------------------
    private static final String BROADCAST_PLAYLIST_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
        getActionPrefix() + "broadcast.ERROR";
    // -------------------------------------------------------------------------------------------
    // FIELDS
    // -------------------------------------------------------------------------------------------
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save, and read by onDestroy and onStartCommand to cancel the
     * read in progress.
     */
    private volatile Playlist.Storage loader;
    private volatile Playlist.Builder expander;
    /**
     * Set in onCreate; every broadcast method depends on it being non-null.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the status that setStatus also persists; broadcastError and the NOT_LOADED
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives one service instance; EXPAND and SAVE read it, and LOAD and EXPAND
     * replace it before broadcasting.
     */
    private static Playlist currentPlaylist;


    // -------------------------------------------------------------------------------------------
    // CONSTRUCTORS
    // -------------------------------------------------------------------------------------------
    public Audioplayer_1585335368_d0f8c4e3a6_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1585335368_d0f8c4e3a6_PlaylistManager.class.getSimpleName());
    }


    // -------------------------------------------------------------------------------------------
    // STATIC METHODS
    // -------------------------------------------------------------------------------------------
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }
    /**
     * Creates an intent that makes this service load the given playlist file,
     * regardless of its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context,
                                            String file) {
        final Intent i = new Intent(ACTION_LOAD, null, context,
            Audioplayer_1585335368_d0f8c4e3a6_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, file);
        // A max age of 0 takes the maxAgeMillis <= 0 branch in loadPlaylist, so the timestamp is
        // never compared.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns a playlist only when the read neither failed nor was cancelled and the data is fresh
     * enough; otherwise it returns null and leaves NOT_FOUND, STALE or ERROR_LOADING in status, or
     * LOADING unchanged if the read was cancelled.
     */
    private Playlist loadPlaylist(String file,
                                          long maxAgeMillis) {
        loader = new Playlist.Storage();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // The clock is read before the read starts, so the age is measured from the start of
            // loading, not its end.
            final long now = System.currentTimeMillis();
            loader.read(this, file);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                final long age = now - loader.timestamp;
                // Example: with the default 86400000 ms and a timestamp 3600000 ms before now, age
                // is 3600000 and the playlist is FRESH; a timestamp later than now gives a
                // negative age and STALE.
                if (maxAgeMillis <= 0 ||
                    (age >= 0 && age <= maxAgeMillis)) {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent stores it in
                    // currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Ends with a dot; with the dot removed it also names the SharedPreferences file for the
     * status.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev5820.app645061.Audioplayer_1585335368_d0f8c4e3a6.PlaylistManager.";
    }

    /**
     * Lets other code choose the playlist that later EXPAND and SAVE intents work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The parameter shadows the static field. A null playlist, a null or empty filename, or an
     * IOException from write all fall through to ERROR_SAVING and an error broadcast; only a
     * successful write returns early with SAVED.
     */
    private void savePlaylist(Playlist currentPlaylist,
                                      String filename) {
        if (currentPlaylist != null &&
            filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the writer in loader lets onDestroy see it; onDestroy leaves it alone while
            // status is SAVING.
            loader = new Playlist.Storage(currentPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preference together so instance checks and getStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(String file) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(intent);
    }
    private void saveStatusPref(String key,
                                         PlaylistStatus status) {
        // The file name is the prefix without its trailing dot; getStatus must use the same name
        // or it would always read UNKNOWN.
        final SharedPreferences sp = getSharedPreferences(getActionPrefix().substring(0,
            getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a getStatus call made after
                // setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * A missing key yields UNKNOWN; a stored name that is not a PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        final String defValue = PlaylistStatus.UNKNOWN.name();
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(getActionPrefix().substring(0,
            getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", defValue));
        }
        return status;
    }

    /**
     * Always carries the current status name; the file and playlist id are added only when
     * non-null, so receivers must treat them as optional.
     */
    private void broadcastError(String file,
                                         String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (file != null) {
            intent.putExtra(EXTRA_FILENAME, file);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the manager exists for every broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running read is marked cancelled, but not while status is SAVING; the
        // expander is cancelled whenever it is pending or running.
        if (status != PlaylistStatus.SAVING &&
            loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.Storage.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time, in the order they were started.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86400000 ms, 24 hours; createLoadIntent always
                // supplies 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
                if (file != null && !"".equals(file)) {
                    final Playlist playlist = loadPlaylist(file, maxAge);
                    // Any of the three cancel signals wins over a loaded playlist, turning the
                    // result into CANCELLED_LOADING and an error broadcast instead of LOADED.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent cast = new Intent();
                            cast.setAction(BROADCAST_PLAYLIST_LOADED);
                            cast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            cast.putExtra(EXTRA_FILENAME, file);
                            cast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(cast);
                        }
                    } else {
                        // Carries the status loadPlaylist left behind, such as NOT_FOUND, STALE or
                        // ERROR_LOADING, so receivers can tell why.
                        final Intent cast = new Intent();
                        cast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        cast.addCategory(Intent.CATEGORY_DEFAULT);
                        cast.putExtra(EXTRA_STATUS, status.name());
                        cast.putExtra(EXTRA_FILENAME, file);
                        broadcastManager.sendBroadcast(cast);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the static current playlist; when it is null the intent ends as
                // ERROR_EXPANDING with a null playlist id.
                final Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Missing resource-id extras default to 0.
                    final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String file =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes !"".equals(file), so with the flag set savePlaylist
                    // receives null and ends in ERROR_SAVING; only an empty string turns saving
                    // off.
                    final boolean saveAfterExpanding = !"".equals(file) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel is checked before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the playlist's id and name; tracks come from four
                            // string arrays read in parallel.
                            expander = new Playlist.Builder(
                                playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files =
                                    resources.getStringArray(filesResId);
                                final String[] titles =
                                    resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                                // Version, description, author and artwork URL are copied so the
                                // expanded playlist keeps the original's metadata.
                                expander.version = playlist.version;
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.artworkUrl = playlist.artworkUrl;
                                expandedPlaylist = expander.addTracks(
                                    files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrived during the build is reported even when build returned
                    // a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        // Status becomes EXPANDED, AudioService is told, then currentPlaylist is
                        // replaced and the broadcast sent, in that order.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Let the AudioService know that the playlist was expanded.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // Publish the expanded playlist and announce it locally.
                            final Intent cast = new Intent();
                            cast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            cast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            cast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(cast);
                        }
                        // Saving happens after the EXPANDED broadcast, so status moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, file);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds at that moment; savePlaylist sets
                // SAVING again and handles a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String file = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, file);
            } else if (ACTION_CANCEL.equals(action)) {
                // Took care of this in onStartCommand.
            }
        }
    }

    /**
     * The system is running this callback at every startService call.
     * The passed intent to onHandleIntent is queued.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker thread, so a
        // cancel takes effect during current work rather than after it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Stop queued actions.
                cancelled = true;
                // Hang out from any ongoing playlist load or expansion.
                if (loader != null) {
                    loader.state = Playlist.Storage.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stop this service.
                stopSelf();
            }
        }
        // Calling super for every intent, CANCEL included, queues it for onHandleIntent, where
        // CANCEL does nothing more.
        return super.onStartCommand(intent, flags, startId);
    }
}
