/*
 * Runs playlist work on the IntentService worker thread: a load intent reads a playlist file, an
 * expand intent rebuilds the current playlist with tracks from string-array resources, and a save
 * intent writes the current playlist to a file. Each step records its progress through setStatus,
 * which keeps the status both in a volatile field and in private SharedPreferences, so other
 * components can query it through the static helpers without an instance. Results go out as local
 * broadcasts carrying the filename, the playlist id or the status name. A load or expand result is
 * kept in a static field that later expand and save intents read, so those need an earlier
 * successful load or a setCurrentPlaylist call. Cancel intents are handled in onStartCommand on
 * the main thread, which sets flags that the worker checks.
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

/**
 * An {@link android.app.IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audioplayer_1585335472_06b8410ec6_PlaylistManager extends IntentService {

  // Constants
  public static final String PKG_NAME = "com.ixlerel.dev5820.app645061.Audioplayer_1585335472_06b8410ec6";
  /**
   * Also names the SharedPreferences file that holds the status, and is the prefix returned by
   * getActionPrefix.
   */
  private static final String CLASS_NAME = PKG_NAME + ".PlaylistManager";

  /**
   * Request actions handled by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
   * instead.
   */
  public static final String ACTION_LOAD = CLASS_NAME + ".action.LOAD";
  public static final String ACTION_EXPAND = CLASS_NAME + ".action.EXPAND";
  public static final String ACTION_SAVE = CLASS_NAME + ".action.SAVE";
  public static final String ACTION_CANCEL = CLASS_NAME + ".action.CANCEL";
  /**
   * Result actions sent through the LocalBroadcastManager, so only receivers in this process get
   * them.
   */
  public static final String ACTION_PLAYLIST_LOADED = CLASS_NAME + ".broadcast.PLAYLIST_LOADED";
  public static final String ACTION_PLAYLIST_NOT_LOADED = CLASS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
  public static final String ACTION_PLAYLIST_EXPANDED = CLASS_NAME + ".broadcast.PLAYLIST_EXPANDED";
  public static final String ACTION_PLAYLIST_SAVED = CLASS_NAME + ".broadcast.PLAYLIST_SAVED";
  public static final String ACTION_ERROR = CLASS_NAME + ".broadcast.ERROR";

  public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.STATUS";
  /**
   * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms, computed as long because of the l suffix; used
   * when a load intent carries no max-age extra.
   */
  public static final long DEFAULT_MAX_AGE_MILLISECS = 1000l * 60 * 60 * 24;

  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
   * setStatus also mirrors it to preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives a service instance and is shared with AudioService and other callers
   * through getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Set by onStartCommand on the main thread and read on the worker thread; nothing resets it, so
   * every later load or expand handled by the same instance is reported as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Held in fields so that onStartCommand and onDestroy can reach the job the worker is running.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;

  public Audioplayer_1585335472_06b8410ec6_PlaylistManager() {
    super("Audioplayer_1585335472_06b8410ec6_PlaylistManager");
  }

  /**
   * Creates an intent to load a playlist.
   *
   * @param context the context
   * @param filename the filename of the playlist file
   * @return a valid intent
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585335472_06b8410ec6_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the age check in loadPlaylist, so a file is accepted however old
    // its timestamp is.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return intent;
  }

  /**
   * Loads the playlist if it's not outdated.
   *
   * @param filename the file name of the playlist to load
   * @param maxAge   the maximum age in milliseconds
   * @return the loaded playlist, or null
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try {
        long loadStart = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        // If the loader was cancelled without failing, the status stays LOADING and null is
        // returned; onHandleIntent then sees the cancellation and reports it.
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
          // Age is measured from the start of this load. Example: a file stamped two days earlier
          // with the default max age gives 172,800,000 > 86,400,000, so the status becomes STALE
          // and null is returned; a timestamp in the future gives a negative age, which counts as
          // stale unless maxAge is 0 or less.
          long ageInMilliSecs = loadStart - playlistLoader.timestamp;
          if (maxAge <= 0l || (ageInMilliSecs >= 0l && ageInMilliSecs <= maxAge)) {
            playlist = playlistLoader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (playlistLoader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException fe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the status that setStatus stored, so it answers even when no service instance exists; a
   * missing key gives UNKNOWN, and valueOf throws IllegalArgumentException if the stored text is
   * not a PlaylistStatus name.
   */
  static PlaylistStatus getStatus(final ContextWrapper ctx) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = ctx.getSharedPreferences(CLASS_NAME, MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix() {
    return CLASS_NAME + ".";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Saves the playlist in the background.
   *
   * @param playlist the playlist
   * @param filename the filename of the playlist
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, null filename or empty filename ends in ERROR_SAVING and an error
    // broadcast, which carries no filename when it is null.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError( filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Also stored in playlistLoader, but onDestroy leaves the loader alone while the status is
      // SAVING, so a save is not cancelled when the service is destroyed.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader != null) {
        try {
          playlistLoader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
          ioe.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Every status change goes through here so that the field and the stored copy read by getStatus
   * stay the same.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    persistStatus("STATUS", status);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void persistStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(CLASS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit() writes synchronously on the worker thread, so a getStatus call made after
        // setStatus returns sees the new value.
        editor.commit();
      }
    }
  }

  static boolean isExpanding(final ContextWrapper ctx) {
    return getStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Broadcasts use this manager, so it must be set before any intent is handled; onCreate runs
    // before onHandleIntent.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A load loader is only marked for cancellation, while an expander is cancelled directly; a
    // save in progress is left to finish.
    if (status != PlaylistStatus.SAVING) {
      if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
        playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
      }
    }
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Falls back to one day; intents from createLoadIntent always carry 0 and so skip the age
        // check.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // The service flag or either worker's cancelled flag marks the load as cancelled, even
          // if loadPlaylist returned a playlist.
          if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
              || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            // Null covers NOT_FOUND, STALE and ERROR_LOADING; receivers tell them apart by the
            // status name in EXTRA_STATUS.
            if (playlist == null) {
              final Intent bin = new Intent();
              bin.setAction(ACTION_PLAYLIST_NOT_LOADED);
              bin.addCategory(Intent.CATEGORY_DEFAULT);
              bin.putExtra(EXTRA_STATUS, status.name());
              bin.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(bin);
            } else {
              final Intent bin = new Intent();
              bin.setAction(ACTION_PLAYLIST_LOADED);
              bin.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast goes out so that a receiver calling getCurrentPlaylist
              // gets the new playlist.
              currentPlaylist = playlist;
              bin.putExtra(EXTRA_FILENAME, filename);
              bin.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(bin);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from the static current playlist; when there is none the else branch
        // reports ERROR_EXPANDING with no id.
        Playlist exPlaylist = currentPlaylist;
        Playlist newPlaylist = null;
        String playlistId = null;
        if (exPlaylist != null) {
          playlistId = exPlaylist.id;
          // A missing extra gives 0, so the caller must supply all four array ids for
          // getStringArray to find them.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpanding = false;
          // A null filename passes this test, so SAVE_AFTER_EXPANDING is still read; savePlaylist
          // then rejects the null name with ERROR_SAVING.
          if (!"".equals(filename)) {
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          // Cancellation is checked once before building and once after it, through the expander's
          // own flag.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, exPlaylist.id);
            return;
          } else if (exPlaylist != null) {
            Resources res = getResources();
            if (res != null) {
              // The builder keeps the current playlist's id and title, copies its description,
              // info, creator and image, and adds the tracks from the four resource arrays.
              playlistExpander = new Playlist.PlaylistBuilder(exPlaylist.id, exPlaylist.title);
              if (playlistExpander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                playlistExpander.description = exPlaylist.description;
                playlistExpander.info = exPlaylist.info;
                playlistExpander.creator = exPlaylist.creator;
                playlistExpander.image = exPlaylist.image;
                newPlaylist = playlistExpander
                    .addTracks(files, titles, descriptions, trackTypes)
                    .build();
              }
            }
          }
          // Catches a cancel that arrived through onStartCommand or onDestroy while addTracks or
          // build was running.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          } else if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told about the expanded playlist; currentPlaylist is replaced just
            // below.
            AudioService.onPlaylistExpanded(newPlaylist);
            if (newPlaylist != null) {
              final Intent bin = new Intent();
              bin.setAction(ACTION_PLAYLIST_EXPANDED);
              bin.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = newPlaylist;
              bin.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
              broadcastManager.sendBroadcast(bin);
            }
            if (saveAfterExpanding) {
              savePlaylist(newPlaylist, filename);
            }
            return;
          }
          // Reached when getResources returned null or the builder produced no playlist.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist or no
        // filename.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Ignore
      }
    }
  }

  /**
   * The status name lets receivers tell apart the kinds of error; the filename and playlist id are
   * added only when they are not null.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent bin = new Intent();
    bin.setAction(ACTION_ERROR);
    bin.addCategory(Intent.CATEGORY_DEFAULT);
    bin.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      bin.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      bin.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(bin);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    // The superclass queues every intent for onHandleIntent, including ACTION_CANCEL, which is
    // ignored there.
    return super.onStartCommand(intent, flags, startId);
  }

}
