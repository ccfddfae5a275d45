/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is handled at once in onStartCommand on the main thread by flagging the
 * volatile cancelled, loader and expander fields that the worker checks. A loaded or expanded
 * playlist is kept in the static sharedPlaylist, which EXPAND and SAVE take as their input, so
 * those actions have something to work on only after a successful load or a setSharedPlaylist
 * call. Each step records its PlaylistStatus both in memory and in SharedPreferences, so other
 * components can poll it through readStatus and the is* helpers. The result of each load, expand
 * or save is reported as a LocalBroadcastManager broadcast carrying the status, filename or
 * playlist id.
 */
package com.ixlerel.dev5820.app645061;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585335390_2e1ba9b130_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD;
    private static final String ACTION_EXPAND;
    private static final String ACTION_SAVE;
    private static final String ACTION_CANCEL;
    private static final String EXTRA_FILENAME;
    private static final String EXTRA_MAX_AGE_MILLISECS;
    private static final String EXTRA_FILES_RES_ID;
    private static final String EXTRA_TITLES_RES_ID;
    private static final String EXTRA_DESCRIPTIONS_RES_ID;
    private static final String EXTRA_TRACK_TYPES_RES_ID;
    private static final String EXTRA_SAVE_AFTER_EXPANDING;
    private static final String EXTRA_STATUS;
    private static final String EXTRA_PLAYLIST_ID;
    private static final String PREFS_PLAYLIST_MANAGER = "com.ixlerel.dev5820.app645061.Audioplayer_1585335390_2e1ba9b130.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED;
    private static final String BROADCAST_PLAYLIST_NOT_LOADED;
    private static final String BROADCAST_PLAYLIST_EXPANDED;
    private static final String BROADCAST_PLAYLIST_SAVED;
    private static final String BROADCAST_ERROR;
    /**
     * Last status set on this instance; broadcastError and the NOT_LOADED broadcast send its name,
     * so it has to be set before those calls.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent on the main thread and read by the worker; no code resets it, so
     * it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save; volatile because onStartCommand and onDestroy read it
     * from the main thread to cancel work in flight.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Replaced by each expansion and read from the main thread for cancellation, like
     * playlistLoader.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Static so it outlives a single service instance; set after a successful load or expand and
     * by setSharedPlaylist, and read as the input of EXPAND and SAVE.
     */
    private static Playlist sharedPlaylist;
    /**
     * Created in onCreate; broadcasts sent through it stay inside this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audioplayer_1585335390_2e1ba9b130_PlaylistManager() {
        super("Audioplayer_1585335390_2e1ba9b130_PlaylistManager");
    }

    static void setSharedPlaylist(Playlist sharedPlaylist) {
        Audioplayer_1585335390_2e1ba9b130_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded from this
     * intent is never reported STALE; an intent without the extra gets the one-day default in
     * onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585335390_2e1ba9b130_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only after a fresh, successful read; other outcomes return null and
     * leave the reason in status (STALE, NOT_FOUND, ERROR_LOADING), except a cancelled read that
     * has not failed, which leaves status at LOADING for onHandleIntent to turn into
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before reading so a CANCEL arriving during the read can set its
        // cancel mode.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return playlist;
        } else {
            try {
                // Taken before the read so the age is measured from when the load began.
                long now = System.currentTimeMillis();
                playlistLoader.read(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageMillisecs = now - playlistLoader.timestamp;
                    // A max age of 0 or less disables the check, and a negative age, meaning the
                    // saved timestamp lies in the future, also counts as stale. Example: with the
                    // default of 86400000 ms, a file stamped 90000000 ms before now is STALE and
                    // null is returned.
                    if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.toPlaylist(Audioplayer_1585335390_2e1ba9b130_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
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
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent can be null when the system restarts the service; then nothing is done.
        if (intent != null) {
            String action = intent.getAction();
            String filename;
            Playlist playlist;
            Intent broadcastIntent;
            Resources res;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoading reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours; it applies only when the intent carries no max-age
                // extra.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The cancel flag, a cancelled loader or a cancelled expander left from an
                    // earlier expansion each turn the result into CANCELLED_LOADING, even when a
                    // playlist was read.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            this.sendPlaylistLoaded(playlist, filename);
                        } else {
                            // Carries whatever status loadPlaylist left, such as STALE or
                            // NOT_FOUND, so receivers can tell why nothing was loaded.
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, (String) null);
                    }
                } else {
                    // A null or empty filename fails at once without reading anything.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, (String) null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist last loaded, expanded or set; with none it fails as
                // ERROR_EXPANDING with no id in the broadcast.
                playlist = sharedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false, and then
                    // ends as ERROR_SAVING in savePlaylist; only an empty name skips the save.
                    boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist;
                    // A CANCEL received before the build starts stops here without reading any
                    // resources.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError((String) null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        res = this.getResources();
                        if (res != null) {
                            // The builder takes the source id and title, and the lines below copy
                            // description, artwork, author and genre, so the expanded playlist
                            // keeps the source metadata while tracks are added from the four
                            // arrays.
                            this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (this.playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descResId);
                                String[] trackTypes = res.getStringArray(typesResId);
                                this.playlistExpander.description = playlist.description;
                                this.playlistExpander.artwork = playlist.artwork;
                                this.playlistExpander.author = playlist.author;
                                this.playlistExpander.genre = playlist.genre;
                                expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // Cancellation is checked before the result, so a build cancelled midway
                    // reports CANCELLED_EXPANDING even if it returned a playlist.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError((String) null, playlistId);
                    } else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, which sendPlaylistExpanded
                        // also stores in sharedPlaylist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        this.sendPlaylistExpanded(expandedPlaylist);
                        // Saving runs after the EXPANDED broadcast, so receivers get EXPANDED
                        // first and then SAVED or an error.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError((String) null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError((String) null, (String) null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null shared playlist or a null or empty filename ends as ERROR_SAVING inside
                // savePlaylist.
                this.savePlaylist(sharedPlaylist, filename);
            } else {
                // Cancellation itself is handled in onStartCommand
                ACTION_CANCEL.equals(action);
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }

                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }

                // Ends the service; onDestroy then cancels any loader or expander still running.
                this.stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Ends with either a SAVED broadcast or ERROR_SAVING plus an error broadcast; a null playlist,
     * a null or empty filename, or an IOException from the write all take the error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field so onDestroy can see the write in progress.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader == null) {
                return;
            }

            try {
                this.playlistLoader.write(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, (String) null);
    }

    /**
     * Each change is also written to SharedPreferences so readStatus in other components sees it;
     * commit() writes synchronously on the calling thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.writeStatus(PREFS_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory("android.intent.category.DEFAULT");
            // Set before sending so receivers that call getSharedPlaylist get this playlist.
            sharedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }

    }

    private void sendPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory("android.intent.category.DEFAULT");
            sharedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }

    }

    /**
     * Filename and playlist id are added only when non-null; the status name tells receivers which
     * step failed or was cancelled.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences preferences = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, 0);
        if (preferences != null && preferences.contains(PREFS_KEY_STATUS)) {
            String memStatus = preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(memStatus);
        }

        return status;
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = this.getSharedPreferences(PREFS_PLAYLIST_MANAGER, 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }

    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading as well.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not flagged, so only reads or writes under
        // other statuses get a cancel request.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isReading() || this.playlistLoader.isWriting())) {
            this.playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }

        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Matches the start of the action and broadcast names, but not the extra keys, which use a
     * shorter prefix.
     */
    public static String getPrefix() {
        return "com.ixlerel.dev5820.app645061.Audioplayer_1585335390_2e1ba9b130.PlaylistManager.";
    }

    static {
        // Receivers and callers have to use these exact strings as actions; they all begin with
        // the getPrefix value.
        BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev5820.app645061.Audioplayer_1585335390_2e1ba9b130.PlaylistManager.broadcast.PLAYLIST_LOADED";
        BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev5820.app645061.Audioplayer_1585335390_2e1ba9b130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev5820.app645061.Audioplayer_1585335390_2e1ba9b130.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev5820.app645061.Audioplayer_1585335390_2e1ba9b130.PlaylistManager.broadcast.PLAYLIST_SAVED";
        BROADCAST_ERROR = "com.ixlerel.dev5820.app645061.Audioplayer_1585335390_2e1ba9b130.PlaylistManager.broadcast.ERROR";
        ACTION_LOAD = "com.ixlerel.dev5820.app645061.Audioplayer_1585335390_2e1ba9b130.PlaylistManager.action.LOAD";
        ACTION_EXPAND = "com.ixlerel.dev5820.app645061.Audioplayer_1585335390_2e1ba9b130.PlaylistManager.action.EXPAND";
        ACTION_SAVE = "com.ixlerel.dev5820.app645061.Audioplayer_1585335390_2e1ba9b130.PlaylistManager.action.SAVE";
        ACTION_CANCEL = "com.ixlerel.dev5820.app645061.Audioplayer_1585335390_2e1ba9b130.PlaylistManager.action.CANCEL";
        EXTRA_FILENAME = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME";
        EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.MAX_AGE_MILLISECS";
        EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILES_RES_ID";
        EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.TITLES_RES_ID";
        EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        EXTRA_STATUS = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.STATUS";
        EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.PLAYLIST_ID";
    }
}
