/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in private shared preferences, which the static readStatus, isLoading, isExpanding and
 * isBusy helpers read from any context. The playlist produced by a load or an expand is kept in a
 * static field shared with the package. A later expand uses it as its template, and a save writes
 * it out. Cancel requests skip the queue in onStartCommand and flag the current loader and
 * builder.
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

public class Audioplayer_1585334647_3738e4d5ee_PlaylistManager
        extends IntentService {

    /**
     * Action strings pick the branch in onHandleIntent; ACTION_CANCEL is acted on in
     * onStartCommand instead, before the queue.
     */
    private static final String ACTION_LOAD = "com.ixlerel.dev5820.app645061.Audioplayer_1585334647_3738e4d5ee.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlerel.dev5820.app645061.Audioplayer_1585334647_3738e4d5ee.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlerel.dev5820.app645061.Audioplayer_1585334647_3738e4d5ee.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev5820.app645061.Audioplayer_1585334647_3738e4d5ee.PlaylistManager.action.CANCEL";

    /**
     * These keys serve both request intents and result broadcasts; FILENAME, STATUS and
     * PLAYLIST_ID are the ones receivers get back.
     */
    private static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Results go out through LocalBroadcastManager, so only receivers in this app's process see
     * them; BROADCAST_ERROR covers both failures and cancellations.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.ixlerel.dev5820.app645061.Audioplayer_1585334647_3738e4d5ee.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.ixlerel.dev5820.app645061.Audioplayer_1585334647_3738e4d5ee.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.ixlerel.dev5820.app645061.Audioplayer_1585334647_3738e4d5ee.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.ixlerel.dev5820.app645061.Audioplayer_1585334647_3738e4d5ee.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.ixlerel.dev5820.app645061.Audioplayer_1585334647_3738e4d5ee.PlaylistManager.broadcast.ERROR";

    /**
     * Preferences file holding the status string under PREF_STATUS; getPrefix hands out this name
     * plus a trailing dot.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev5820.app645061.Audioplayer_1585334647_3738e4d5ee.PlaylistManager";
    private static final String PREFS_PREFIX = PREFS_NAME + ".";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance: set by a successful load or expand, read as
     * the expand template and as the playlist a save writes.
     */
    private static Playlist loadedPlaylist;

    public static String getPrefix()
    {
        return PREFS_PREFIX;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(final Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Falls back to UNKNOWN when the preferences are unavailable or no status was ever written;
     * otherwise maps the stored enum name back with valueOf.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        if (null != prefs)
        {
            if (prefs.contains(PREF_STATUS))
            {
                final String strStatus = prefs.getString(
                        PREF_STATUS, PlaylistStatus.UNKNOWN.name());

                ret = PlaylistStatus.valueOf(strStatus);
            }
        }

        return ret;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        boolean ret = false;

        final PlaylistStatus status = readStatus(contextWrapper);
        if (PlaylistStatus.EXPANDING == status)
        {
            ret = true;
        }

        return ret;
    }

    /**
     * EXPANDING also counts as loading here, while isBusy below pairs it with SAVING instead.
     */
    static boolean isLoading(final ContextWrapper contextWrapper)
    {
        boolean ret = false;

        final PlaylistStatus status = readStatus(contextWrapper);
        if ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status))
        {
            ret = true;
        }

        return ret;
    }

    /**
     * Busy means SAVING or EXPANDING; a LOADING status returns false here.
     */
    static boolean isBusy(final ContextWrapper contextWrapper)
    {
        boolean ret = false;

        final PlaylistStatus status = readStatus(contextWrapper);
        if ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status))
        {
            ret = true;
        }

        return ret;
    }

    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1585334647_3738e4d5ee_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // This explicit 0 overrides the one-day default that onHandleIntent uses when the extra is
        // absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);	// zero means allow any age

        return intent;
    }

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Set in onCreate, before any intent reaches onHandleIntent.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audioplayer_1585334647_3738e4d5ee_PlaylistManager()
    {
        super("Audioplayer_1585334647_3738e4d5ee_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish: the loader is told to cancel only when the status
        // is not SAVING, whereas the builder is cancelled regardless.
        if (PlaylistStatus.SAVING != status)
        {
            if (null != fileHandler)
            {
                if (fileHandler.isRunning() || fileHandler.isPending())
                {
                    fileHandler.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
            }
        }

        if (null != expander)
        {
            if (expander.isRunning() || expander.isPending())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel reaches the running job
        // instead of waiting behind it.
        if (null != intent)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Checked after loading and before building an expanded playlist.
                cancelled = true;

                if (null != fileHandler)
                {
                    fileHandler.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }

                if (null != expander)
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued; onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (null == intent)
        {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // For a named file, loadPlaylist then replaces this with FRESH, STALE, NOT_FOUND or
            // ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the limit is 1000*60*60*24 = 86,400,000 ms, one day.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

            Playlist playlist = null;

            // Null and empty names both skip loading and report ERROR_LOADING in the else branch.
            if (null != filename && !"".equals(filename))
            {
                playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation wins over any result: even a playlist that did load is dropped and
                // reported as CANCELLED_LOADING.
                if ((cancelled)
                        || (null != fileHandler && fileHandler.isCancelled())
                        || (null != expander && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                }
                else    // not cancelled
                {
                    if (null == playlist)
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status is whatever loadPlaylist last set, telling receivers why nothing
                        // loaded, e.g. STALE or NOT_FOUND.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    else
                    {
                        if (null != playlist)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before broadcasting, so a receiver calling getLoadedPlaylist
                            // gets this playlist.
                            loadedPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }

            else	// no file name given
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
            }
        }

        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // Snapshot of the shared playlist; its id is kept apart so error broadcasts can name
            // it even when building fails.
            final Playlist templatePlaylist = loadedPlaylist;

            String playlistId = null;
            if (null != templatePlaylist)
            {
                playlistId = templatePlaylist.id;
            }

            // Resource ids of four parallel string arrays; a missing extra gives 0.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // An empty filename turns off saving after the expand; a null filename passes this
            // test, and savePlaylist then reports ERROR_SAVING.
            if (!("".equals(filename)))
            {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            Playlist expandedPlaylist = null;
            do	// one time (just to allow break)
            {
                // Any break leaves expandedPlaylist null, which is reported below as
                // ERROR_EXPANDING unless the builder says it was cancelled.
                if (null == templatePlaylist)
                {
                    break;
                }

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, templatePlaylist.id);
                    break;
                }

                final Resources resources = getResources();
                if (null == resources)
                {
                    break;
                }

                // Kept in a field so a cancel request or onDestroy can stop it while it works.
                expander = new Playlist.PlaylistBuilder(templatePlaylist.id,
                        templatePlaylist.name);

                if (null == expander)
                {
                    break;
                }

                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypesStr = resources.getStringArray(trackTypesResId);

                // The expanded playlist inherits the template's id, name, title, author,
                // description and artwork; only the tracks come from the resource arrays.
                expander.title = templatePlaylist.title;
                expander.author = templatePlaylist.author;
                expander.description = templatePlaylist.description;
                expander.artwork = templatePlaylist.artwork;

                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypesStr)
                        .build();
            }
            while (false);	// one time (just to allow break)

            // A builder cancellation takes precedence over any built result.
            if (null != expander && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            }

            else	// not cancelled
            {
                if (null != expandedPlaylist)
                {
                    // The audio service is given the expanded result.
                    setStatus(PlaylistStatus.EXPANDED);

                    // The status is already EXPANDED when AudioService receives the playlist, and
                    // the broadcast follows.
                    AudioService.playlistExpanded(expandedPlaylist);
                }

                if (null == expandedPlaylist)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }

                else	// not null, expandedPlaylist
                {
                    if (null != expandedPlaylist)
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replacing the shared playlist means a later ACTION_SAVE writes the
                        // expanded tracks, not the template.
                        loadedPlaylist = expandedPlaylist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding)
                    {
                        // Status then moves on from EXPANDED to SAVING and ends as SAVED or
                        // ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);	// may change this.status
                    }
                }
            }
        }

        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever the last load or expand stored; if there is none, savePlaylist
            // reports ERROR_SAVING.
            final Playlist playlist = loadedPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
        }

        else if (ACTION_CANCEL.equals(action))
        {
            // handled above (onStartCommand)
        }
    }

    /**
     * Keeps the field, which broadcasts copy into EXTRA_STATUS, in step with the stored
     * preference.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;

        putStatusPref(PREF_STATUS, status);
    }

    private void putStatusPref(final String key, final PlaylistStatus status)
    {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != prefs)
        {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (null != prefsEditor)
            {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call after this returns sees the
                // new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Filename and id extras are added only when non-null, so receivers must allow for their
     * absence.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns a playlist only when the file loads without being cancelled or aborted and is fresh
     * enough; every other path returns null, with the status telling why.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        fileHandler = new Playlist.PlaylistLoader();
        if (null != fileHandler)
        {
            Playlist playlist = null;

            try
            {
                // Taken before loading, so age is measured from when the load began.
                final long nowMillisecs = System.currentTimeMillis();

                fileHandler.load(this, filename);
                if (!fileHandler.isCancelled() && !fileHandler.isAborted())
                {
                    final long ageMillisecs = nowMillisecs - fileHandler.timestampMillis;

                    // With a limit of 86,400,000 and a file stamped 90,000,000 ms before now, the
                    // age exceeds the limit and gives STALE; a stamp in the future gives a
                    // negative age, also STALE.
                    if (maxAgeMillisecs > 0)
                    {
                        if ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))
                        {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }

                    // FRESH is set before AudioService is notified.
                    playlist = fileHandler.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.playlistLoaded(playlist);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }

            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }

            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

            return playlist;
        }

        return null;
    }

    /**
     * Checks inputs first, then replaces fileHandler with a loader wrapping the playlist, so a
     * cancel request reaches the save while onDestroy leaves it alone during SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        final boolean missingInfo
                = playlist == null || filename == null || "".equals(filename)
                ;

        if (missingInfo)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }

        else	// has what's needed
        {
            setStatus(PlaylistStatus.SAVING);
            boolean saved = false;

            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (null != fileHandler)
            {
                try
                {
                    fileHandler.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                }

                catch (IOException e)
                {
                    e.printStackTrace();
                    saved = false;
                    setStatus(PlaylistStatus.ERROR_SAVING);
                }
            }

            // Each save sends one broadcast: PLAYLIST_SAVED on success, otherwise BROADCAST_ERROR
            // with ERROR_SAVING.
            if (saved)
            {
                sendSavedBroadcast(filename);
            }

            else
            {
                sendErrorBroadcast(filename, null);
            }
        }
    }

    private void sendSavedBroadcast(final String filename)
    {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
