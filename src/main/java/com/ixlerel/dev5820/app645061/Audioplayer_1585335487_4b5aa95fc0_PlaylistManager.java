/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static helpers such as readStatus and
 * isLoading can check progress from any ContextWrapper without a service instance. Loading reads a
 * stored playlist and checks its age. Expanding rebuilds the static current playlist from four
 * string-array resources and can go on to save it. Saving writes the current playlist to a path. A
 * CANCEL intent is caught in onStartCommand on the main thread, and it sets flags that the worker
 * checks after its long steps.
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

public class Audioplayer_1585335487_4b5aa95fc0_PlaylistManager extends IntentService {

    /**
     * BASE_NAME prefixes actions and broadcasts and also names the SharedPreferences file that
     * holds the status, while EXTRA_BASE_NAME prefixes only the extras.
     */
    private static final String BASE_NAME = "com.ixlerel.dev5820.app645061.Audioplayer_1585335487_4b5aa95fc0.PlaylistManager";
    private static final String EXTRA_BASE_NAME = "com.ixlerel.dev5820.app645061.PlaylistManager";

    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile; broadcastError and the not-loaded broadcast copy it into EXTRA_STATUS, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only in onStartCommand and never reset, so once it is true on this instance every later
     * load or expand on it reports a cancelled status.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives service instances and is reachable through getCurrentPlaylist; EXPAND
     * and SAVE read it, and a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;

    protected static final String ACTION_LOAD = BASE_NAME + ".action.LOAD";
    protected static final String ACTION_EXPAND = BASE_NAME + ".action.EXPAND";
    protected static final String ACTION_SAVE = BASE_NAME + ".action.SAVE";
    protected static final String ACTION_CANCEL = BASE_NAME + ".action.CANCEL";

    protected static final String BROADCAST_PLAYLIST_LOADED = BASE_NAME + ".broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_SAVED = BASE_NAME + ".broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = BASE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_ERROR = BASE_NAME + ".broadcast.ERROR";

    protected static final String EXTRA_FILENAME = EXTRA_BASE_NAME + ".extra.FILENAME";
    protected static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_BASE_NAME + ".extra.MAX_AGE_MILLISECS";

    protected static final String EXTRA_STATUS = EXTRA_BASE_NAME + ".extra.STATUS";
    protected static final String EXTRA_PLAYLIST_ID = EXTRA_BASE_NAME + ".extra.PLAYLIST_ID";
    protected static final String EXTRA_FILES_RESOURCE_ID = EXTRA_BASE_NAME + ".extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_BASE_NAME + ".extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_BASE_NAME + ".extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_BASE_NAME + ".extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE_NAME + ".extra.SAVE_AFTER_EXPANDING";

    private static final String STATUS = "STATUS";

    /**
     * Creates an intent that makes this service load the playlist stored at the given path.
     */
    static Intent createLoadIntent(Context context, final String relativePath) {
        // Explicit component intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585335487_4b5aa95fc0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, relativePath);
        // A zero max age makes loadPlaylist skip the age check; when the extra is absent,
        // onHandleIntent falls back to one day instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, (long) 0);
        return intent;
    }

    /**
     * Handles action LOAD in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(final String relativePath, final long maxAge) {

        // A new loader for each call, kept in the field so onStartCommand and onDestroy can set
        // its cancel mode while load runs.
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {

            try {
                // The time is taken before loading, so the age is measured from when the request
                // began.
                final long ts = System.currentTimeMillis();
                playlistStore.load(this, relativePath);

                if (!playlistStore.isCancelled()
                        && !playlistStore.hasFailed()) {
                    // loaded
                    final long age = ts - playlistStore.timestamp;

                    // Example: ts 10000 and stored timestamp 4000 give an age of 6000; with maxAge
                    // 0 the playlist counts as fresh, with 5000 it is stale, and a negative age (a
                    // timestamp in the future) is stale whenever maxAge is positive.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {

                        final Playlist playlist = playlistStore.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before returning; onHandleIntent then sends the
                        // loaded broadcast and sets the current playlist.
                        AudioService.onPlaylistLoaded(playlist);

                        return playlist;

                    } else {
                        // stale
                        setStatus(PlaylistStatus.STALE);

                        // A null return makes onHandleIntent send PLAYLIST_NOT_LOADED carrying
                        // STALE.
                        return null;

                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // Must come before the IOException catch because FileNotFoundException is a
                // subclass, letting a missing file report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Reached when the store was cancelled or failed without throwing; a failure sets
        // ERROR_LOADING.
        return null;
    }

    public Audioplayer_1585335487_4b5aa95fc0_PlaylistManager() {
        super("Audioplayer_1585335487_4b5aa95fc0_PlaylistManager");
    }

    /**
     * Works from any ContextWrapper, since it reads the same private prefs file that saveStatus
     * writes; with no stored value it gives UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        final SharedPreferences sp = contextWrapper.getSharedPreferences(BASE_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS)) {
            // The stored string comes from PlaylistStatus.name() in saveStatus, so valueOf maps it
            // back to the same constant.
            return PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return PlaylistStatus.UNKNOWN;
    }

    /**
     * Common prefix of every action and broadcast string, usable by receivers that match on
     * prefix.
     */
    public static String getActionPrefix() {
        return BASE_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Shared by ACTION_SAVE and by EXPAND when asked to save; a null playlist, null path or empty
     * path reports ERROR_SAVING at once.
     */
    private void savePlaylist(Playlist playlist, String relativePath) {
        if (playlist == null
                || relativePath == null
                || "".equals(relativePath)) {
            // invalid
            setStatus(PlaylistStatus.ERROR_SAVING);
            // setStatus runs first because broadcastError copies the status field into the intent.
            broadcastError(relativePath, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Wraps the playlist in a loader and keeps it in the field, so onDestroy can see whether
        // it is saving.
        playlistStore = new Playlist.PlaylistLoader(playlist);

        if (playlistStore == null) {
            return;
        }

        try {
            playlistStore.save(this, relativePath);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(relativePath);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(relativePath, null);
        }
    }

    /**
     * Keeps the in-memory field and the persisted copy in step; every status change in this class
     * goes through here.
     */
    private void setStatus(PlaylistStatus currentStatus) {
        status = currentStatus;
        saveStatus(STATUS, currentStatus);
    }

    private void broadcastPlaylistSaved(String relativePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, relativePath);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String id, PlaylistStatus status) {
        final SharedPreferences sp = getSharedPreferences(BASE_NAME, MODE_PRIVATE);

        if (sp != null) {
            final SharedPreferences.Editor e = sp.edit();

            if (e != null) {
                e.putString(id, status.name());
                // commit writes synchronously, so by the time the next step runs, readStatus in
                // another component already sees the new value.
                e.commit();
            }
        }
    }

    /**
     * Always carries the current status name; the filename and playlist id extras are added only
     * when they are non-null.
     */
    private void broadcastError(String relativePath, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (relativePath != null) intent.putExtra(EXTRA_FILENAME, relativePath);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand builds a
     * playlist and may go on to save it.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, because every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handle cancel
        if (intent != null) {
            String action = intent.getAction();

            // onStartCommand runs on the main thread as soon as the intent arrives, while
            // onHandleIntent takes intents in order on the worker; handling CANCEL here lets it
            // reach a job that is already running, and the queued CANCEL then does nothing in
            // onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();

            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left uncancelled, so a save in progress is not
        // interrupted by shutdown; a running builder is cancelled either way.
        if (!(status == PlaylistStatus.SAVING)) {
            if (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
                playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String relativePath = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the max age defaults to 24 hours in milliseconds (86,400,000).
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 24L * 60 * 60 * 1000);

                // Nothing is loaded when the path is missing or empty; the error broadcast carries
                // ERROR_LOADING.
                if (relativePath == null || "".equals(relativePath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(relativePath, null);
                    return;
                }

                final Playlist playlist = this.loadPlaylist(relativePath, maxAge);

                // Checked after loading, so a cancel that arrived during load overrides whatever
                // status loadPlaylist set and is reported as CANCELLED_LOADING.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(relativePath, null);
                    return;
                }

                if (playlist == null) {
                    // broadcast not loaded
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status is whatever loadPlaylist left behind: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    loadedIntent.putExtra(EXTRA_STATUS, status.name());
                    loadedIntent.putExtra(EXTRA_FILENAME, relativePath);
                    broadcastManager.sendBroadcast(loadedIntent);

                } else {
                    if (playlist != null) {
                        // broadcast loaded
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        this.currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, relativePath);
                        // Receivers get only the id and read the playlist itself through
                        // getCurrentPlaylist, which was just set.
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the static playlist, so a LOAD must have succeeded first.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    // invalid
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Each id defaults to 0 when its extra is missing.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                final String relativePath = intent.getStringExtra(EXTRA_FILENAME);
                // Example: a missing filename gives null, and !"".equals(null) is true, so save
                // can be true; savePlaylist then reports ERROR_SAVING for the null path.
                final boolean save = (!"".equals(relativePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist newPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;

                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        String[] files;
                        String[] titles;
                        String[] descriptions;
                        String[] trackTypes;

                        // build track list
                        playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (playlistBuilder != null) {
                            // Each id must name a string-array resource, because getStringArray
                            // throws Resources.NotFoundException otherwise.
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);

                            // The new playlist keeps the old playlist's id, title and metadata,
                            // and only its tracks come from the resources.
                            playlistBuilder.author = playlist.author;
                            playlistBuilder.artwork = playlist.artwork;
                            playlistBuilder.description = playlist.description;
                            playlistBuilder.copyright = playlist.copyright;

                            newPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel during build is reported as CANCELLED_EXPANDING, even if build returned
                // a playlist.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {
                        // broadcast expanded
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast, so
                        // receivers that read it get the new tracks.
                        this.currentPlaylist = newPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // The save happens after the expanded broadcast, so receivers see
                    // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                    if (save) {
                        savePlaylist(newPlaylist, relativePath);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist.id);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Set before checking the inputs; savePlaylist sets SAVING again, or ERROR_SAVING
                // when the playlist or path is invalid.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String relativePath = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, relativePath);

            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

}
