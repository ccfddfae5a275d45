/*
 * Runs playlist loading, expansion and saving as queued background requests, reporting each
 * outcome as a local broadcast. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static helpers can read the current state from any ContextWrapper. A
 * loaded or expanded playlist is kept in a static field shared with callers. Expand and save both
 * read that field, so a load or setLoadedPlaylist must come first. A cancel request is acted on in
 * onStartCommand on the main thread, and the worker checks the flags it sets once the running step
 * returns.
 */
package com.ixlerel.dev5820.app645061;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ixlerel.dev5820.app645061.Playlist.PlaylistBuilder;
import com.ixlerel.dev5820.app645061.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands requests to onHandleIntent one at a time on a single worker thread. Only
 * onStartCommand and onDestroy, on the main thread, can run while a request is in progress.
 */
public class Audioplayer_1585335313_db1418f930_PlaylistManager extends IntentService {

  private static final String ACTION_PREFIX = "com.ixlerel.dev5820.app645061.Audioplayer_1585335313_db1418f930.PlaylistManager.";

  /**
   * Name of the private preferences file in which setStatus stores the status under STATUS_TAG,
   * read back by getStatus.
   */
  private static final String PREFS_NAME = "com.ixlerel.dev5820.app645061.Audioplayer_1585335313_db1418f930.PlaylistManager";

  // Common intent extras

  private static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME";

  private static final String EXTRA_STATUS = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.STATUS";

  // Playlist loader vars and methods

  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

  /**
   * A value of zero or less turns off the age check in loadPlaylist. If the extra is missing,
   * onHandleIntent uses 86400000 ms instead.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * Static so it outlives a service instance. Load and expand replace it just before broadcasting,
   * and expand and save read it as their input.
   */
  private static Playlist loadedPlaylist;

  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  /**
   * Holds the loader during a load and the saver during a save, since savePlaylist replaces it.
   * Volatile so onStartCommand sees the current one.
   */
  private volatile PlaylistLoader loader;

  private volatile PlaylistBuilder expander;

  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Set on the main thread by a cancel request and read by the worker after a load or before an
   * expand.
   */
  private volatile boolean cancelled;

  private static final String STATUS_TAG = "STATUS";

  public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

  private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILES_RES_ID";

  private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.TITLES_RES_ID";

  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  public Audioplayer_1585335313_db1418f930_PlaylistManager() {
    super("Audioplayer_1585335313_db1418f930_PlaylistManager");
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Returns UNKNOWN until some status has been stored. Otherwise it returns the enum whose name
   * putStatus wrote.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

    SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME,
        Context.MODE_PRIVATE);
    if (sp != null) {
      if (sp.contains(STATUS_TAG)) {
        playlistStatus = PlaylistStatus.valueOf(sp.getString(STATUS_TAG, PlaylistStatus.UNKNOWN.name()));
      }
    }

    return playlistStatus;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * A max age of 0 turns off the staleness check, so a file loaded from this intent is used
   * however old it is.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585335313_db1418f930_PlaylistManager.class);
    return intent.putExtra(EXTRA_FILENAME, filename)
        .putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader is the saver, so it is left to finish. An expander is cancelled in
    // any state.
    if (status != PlaylistStatus.SAVING && loader != null) {
      if (loader.isRunning() || loader.isPending()) {
        loader.cancelMode = PlaylistLoader.CancelMode.CANCEL;
      }
    }
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Without the extra, the limit is 86400000 ms. A file stamped 90000000 ms before the load
      // began is then treated as stale.
      final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      // A missing or empty name fails at once with ERROR_LOADING and sends no loader work.
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      } else {
        final Playlist playlist = loadPlaylist(filename, maxAge);

        // Cancellation takes precedence, so even a playlist already built is not broadcast as
        // loaded.
        if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (playlist != null) {
          broadcastPlaylistLoaded(filename, playlist);
        } else {
          // The status field tells receivers why loading failed, for example STALE, NOT_FOUND or
          // ERROR_LOADING.
          broadcastPlaylistNotLoaded(filename, status);
        }
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = Audioplayer_1585335313_db1418f930_PlaylistManager.loadedPlaylist;
      if (playlist != null) {
        String playlistId = playlist.id;
        Playlist newPlaylist = null;
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes the empty-string test. If the flag is set, savePlaylist then
        // reports ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        } else if (playlist != null) {
          Resources resources = getResources();
          if (resources != null) {
            // The builder starts from the current playlist's id and title and copies its other
            // metadata before the resource arrays are added as tracks.
            expander = new PlaylistBuilder(playlist.id, playlist.title);
            if (expander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              expander.description = playlist.description;
              expander.artworkUrl = playlist.artworkUrl;
              expander.author = playlist.author;
              expander.link = playlist.link;
              newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                .build();
            }
          }
        }

        // A cancel that arrives during building is caught here, after build() has returned.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (newPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // The service is told about the expanded playlist, which the broadcast also carries.
          AudioService.onPlaylistExpanded(newPlaylist);
          broadcastPlaylistExpanded(newPlaylist);
          // The save runs only after receivers have been told about the expansion, and it writes
          // the expanded playlist.
          if (saveAfterExpanding) {
            savePlaylist(newPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever load or expand last stored. If none is stored, the result is ERROR_SAVING.
      final Playlist playlist = Audioplayer_1585335313_db1418f930_PlaylistManager.loadedPlaylist;
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(playlist, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancellation is handled in onStartCommand
      ;
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      // The flags are set here on the main thread because a queued cancel intent would not reach
      // onHandleIntent until the running request ends.
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if (loader != null) {
          loader.cancelMode = PlaylistLoader.CancelMode.CANCEL;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The cancel intent still goes to super and is queued, but onHandleIntent does nothing with
    // it.
    return super.onStartCommand(intent, flags, startId);
  }

  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    loader = new PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before loading, so age is measured from when the load began rather
        // than when it finished.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age = now - loader.timestamp;
          // A timestamp later than now gives a negative age and also counts as stale. For example,
          // maxAge 1000 with a timestamp 1500 ms old gives STALE and a null result.
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  private void putStatus(String tag, PlaylistStatus status) {
    SharedPreferences sp = getSharedPreferences(PREFS_NAME,
        Context.MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor editor = sp.edit();
      if (editor != null) {
        editor.putString(tag, status.name());
        // commit() writes synchronously, so the status is stored before the broadcast that follows
        // setStatus, and receivers calling getStatus see it.
        editor.commit();
      }
    }
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The static playlist is replaced before sending, so receivers calling getLoadedPlaylist get
      // the expanded one.
      Audioplayer_1585335313_db1418f930_PlaylistManager.loadedPlaylist = playlist;
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the status set just before the call, such as ERROR_SAVING or CANCELLED_EXPANDING.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the loader also lets onDestroy recognise a save in progress through the SAVING
      // status.
      loader = new PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * The field serves this instance's broadcasts, and the stored copy serves the static readers.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatus(Audioplayer_1585335313_db1418f930_PlaylistManager.STATUS_TAG, status);
  }

  private void broadcastPlaylistNotLoaded(String filename, PlaylistStatus status) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Stored before the broadcast, so receivers can fetch the playlist by calling
      // getLoadedPlaylist.
      Audioplayer_1585335313_db1418f930_PlaylistManager.loadedPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

}
