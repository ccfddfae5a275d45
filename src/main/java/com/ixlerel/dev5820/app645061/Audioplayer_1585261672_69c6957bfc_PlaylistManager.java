/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each outcome by local broadcast. LOAD reads a file into the static current playlist.
 * EXPAND rebuilds that playlist with tracks from four string-array resources and can then save it.
 * SAVE writes the current playlist to a file. A CANCEL request is caught in onStartCommand on the
 * main thread, where it sets a flag and stops the running loader or builder. Every status change
 * is also written to shared preferences, so the static queries can read the last status from any
 * context.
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a worker
 * thread and reports the results by local broadcast.
 */
public class Audioplayer_1585261672_69c6957bfc_PlaylistManager extends IntentService
{

  /**
   * @return the prefix of the actions and broadcasts of this service
   */
  public static String getActionPrefix()
  {
    // The action and broadcast strings below are this prefix followed by "action." or "broadcast."
    // and a name, but they are written out in full rather than built from this method, so changing
    // the prefix means changing each literal; the extras use a shorter
    // "com.ixlerel.dev5820.app645061.PlaylistManager.extra." prefix.
    return "com.ixlerel.dev5820.app645061.Audioplayer_1585261672_69c6957bfc.PlaylistManager.";
  }

  /**
   * Creates an intent to load the playlist from the specified filename
   * @param androidContext
   * @param filename - the playlist filename
   * @return an intent
   */
  static Intent createLoadIntent(Context androidContext, String filename)
  {
    Intent newIntent;

    newIntent = new Intent("com.ixlerel.dev5820.app645061.Audioplayer_1585261672_69c6957bfc.PlaylistManager.action.LOAD",
      null, androidContext, Audioplayer_1585261672_69c6957bfc_PlaylistManager.class);

    newIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME", filename);
    // A maximum age of 0 turns off the age check in loadPlaylist, so a file of any age is
    // accepted; without this extra, onHandleIntent falls back to 86400000 ms, one day.
    newIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return newIntent;
  }

  /**
   * Static so it outlives each service instance: it is set by LOAD, EXPAND and setCurrentPlaylist,
   * and SAVE and EXPAND read it.
   */
  private static Playlist currentPlaylist;

  /**
   * @return the current playlist, if any
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Local broadcaster
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Current status
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * The last loader or saver, if any.
   * {@link #onDestroy()} uses it.
   */
  private volatile PlaylistLoader loader;

  /**
   * The last expander, if any.
   */
  private volatile PlaylistBuilder expander;

  /**
   * If someone sends a cancel action
   * the loader or expander should stop. Everyone should stop.
   */
  private volatile boolean cancelled;


  public Audioplayer_1585261672_69c6957bfc_PlaylistManager()
  {
    super("Audioplayer_1585261672_69c6957bfc_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
      super.onCreate();
      // Obtained here so it is ready before the first onHandleIntent call; every broadcast from
      // this service goes through it.
      broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While a save is under way the loader is not told to stop, so only a load or an expansion is
    // cut short when the service is destroyed.
    if (
     status != PlaylistStatus.SAVING
      && loader != null) {
      if (loader.isLoading() || loader.isSaving()) {
        loader.cancelMode = PlaylistLoader.CancelMode.STOP;
      }
    }
    if (expander != null) {
      if (expander.isStarted() || expander.isBuilding()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * @param intent The value passed to {@link
   *               android.content.Context#startService(android.content.Intent)}.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.ixlerel.dev5820.app645061.Audioplayer_1585261672_69c6957bfc.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String strFilename = intent.getStringExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME");
        // The one-day default applies only when the extra is absent; createLoadIntent always puts
        // 0.
        long maxAgeMillisecs = intent.getLongExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A null or empty filename ends the request with ERROR_LOADING, and the error broadcast
        // then carries no filename extra if it was null.
        if (strFilename == null || "".equals(strFilename)) {
          // No filename to load from
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(strFilename, null);
          return;
        }
        Playlist playlist = loadPlaylist(strFilename, maxAgeMillisecs);
        Intent broadcastIntent;
        // Cancellation is checked first, so a playlist that did load is dropped if a cancel
        // arrived meanwhile; && binds tighter than ||, so each null check guards only its own
        // call.
        if (cancelled || loader != null && loader.isCancelled() ||
             expander != null && expander.isCancelled()) {
          // Cancel while loading
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(strFilename, null);
        }
        else if (playlist != null) {
          if (playlist != null) {
            // Broadcast a completion message
            broadcastIntent = new Intent();
            broadcastIntent.setAction("com.ixlerel.dev5820.app645061.Audioplayer_1585261672_69c6957bfc.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before the broadcast so a receiver that calls getCurrentPlaylist sees the new
            // playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME", strFilename);
            broadcastIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
        else {
          // Reached when nothing was cancelled but no playlist came back; status then holds the
          // reason loadPlaylist set (NOT_FOUND, STALE or ERROR_LOADING), sent as the STATUS extra.
          broadcastIntent = new Intent();
          broadcastIntent.setAction("com.ixlerel.dev5820.app645061.Audioplayer_1585261672_69c6957bfc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.STATUS", status.name());
          broadcastIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME", strFilename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
      else if ("com.ixlerel.dev5820.app645061.Audioplayer_1585261672_69c6957bfc.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String strFilename = intent.getStringExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME");
        // Saves whatever currentPlaylist holds now; a null playlist or an empty filename ends in
        // ERROR_SAVING and an error broadcast.
        savePlaylist(currentPlaylist, strFilename);
      }
      else if ("com.ixlerel.dev5820.app645061.Audioplayer_1585261672_69c6957bfc.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist oldPlaylist = currentPlaylist;
        if (oldPlaylist != null) {
          String playlistId = oldPlaylist.id;
          // A missing id defaults to 0, so the caller must supply all four resource ids for
          // getStringArray to find the arrays.
          int fileUrisResId = intent.getIntExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILES_RES_ID", 0);
          int trackTitlesResId = intent.getIntExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.TITLES_RES_ID", 0);
          int trackDescriptionsResId = intent.getIntExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String strFilename = intent.getStringExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME");
          // A null filename passes the empty-string test, but savePlaylist then rejects it and
          // reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(strFilename) &&
            intent.getBooleanExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist newPlaylist = null;
          // Checked before the resources are read, so a cancel that is already known skips the
          // build entirely.
          if (cancelled) {
            // Cancel before expanding
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          else if (oldPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The new playlist keeps the old id and title, and the description, image, author
              // and creation values are copied over before the resource tracks are added and the
              // playlist is built.
              expander = new PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
              if (expander != null) {
                String[] fileUris = resources.getStringArray(fileUrisResId);
                String[] trackTitles = resources.getStringArray(trackTitlesResId);
                String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.description = oldPlaylist.description;
                expander.imageUri = oldPlaylist.imageUri;
                expander.author = oldPlaylist.author;
                expander.created = oldPlaylist.created;
                newPlaylist = expander.addTracks(fileUris, trackTitles, trackDescriptions, trackTypes).build();
              }
            }
          }
          // A cancel during the build wins over a playlist that was still built.
          if (expander != null && expander.isCancelled()) {
            // Cancel while expanding
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // Tell the audio service that the playlist was expanded
            AudioService.onPlaylistExpanded(newPlaylist);
              if (newPlaylist != null) {
                // Broadcast a completion message
                Intent expandIntent = new Intent();
                expandIntent.setAction("com.ixlerel.dev5820.app645061.Audioplayer_1585261672_69c6957bfc.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = newPlaylist;
                expandIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                broadcastManager.sendBroadcast(expandIntent);
              }
            if (saveAfterExpanding) {
              // Saving goes straight from the new playlist, so the SAVED or save-error broadcast
              // always follows the EXPANDED broadcast.
              savePlaylist(newPlaylist, strFilename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          // Nothing to expand
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          // With no current playlist, the error broadcast carries neither a filename nor a
          // playlist id.
          broadcastError(null, null);
        }
      }
      else if ("com.ixlerel.dev5820.app645061.Audioplayer_1585261672_69c6957bfc.PlaylistManager.action.CANCEL".equals(action)) {
        // Handled in onStartCommand
      }
    }
  }

  /**
   * Loads a playlist from a file, unless it is older than the given age.
   * @param filename
   * @param maxAgeMillisecs the maximum age, or 0 for any age
   * @return the playlist, or null if it was not loaded
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist newPlaylist = null;
    // Kept in the field so onStartCommand and onDestroy can set its cancel mode while load runs.
    loader = new PlaylistLoader();
    if (loader != null) {
      try {
        // The age is the load start time minus the file's timestamp: with a limit of 86400000 and
        // a timestamp two days before the start, the age is 172800000, which is over the limit, so
        // the result is STALE and null; a timestamp after the start gives a negative age, which is
        // also STALE.
        long loadStartMillis = System.currentTimeMillis();
        loader.load(this, filename);
        // Status stays LOADING here; onHandleIntent sees the cancelled loader and reports
        // CANCELLED_LOADING.
        if (loader.isCancelled()) {
          // Canceled
        }
        else if (loader.isFailed()) {
          // Failed
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        else {
          long ageMillisecs = loadStartMillis - loader.timestampMillis;
          if (maxAgeMillisecs > 0L &&
            (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            newPlaylist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(newPlaylist);
          }
        }
      }
      catch (FileNotFoundException notFoundEx) {
          // Caught before IOException because FileNotFoundException is a subclass of it; a missing
          // file gives NOT_FOUND rather than ERROR_LOADING.
          setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return newPlaylist;
  }

  /**
   * Save playlist to a file
   * @param playlist - the playlist to save
   * @param strFilename - the file to save to
   */
  private void savePlaylist(Playlist playlist, String strFilename)
  {
    if (playlist != null) {
        if (strFilename != null && !"".equals(strFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader in the field; onDestroy leaves it running because status is
            // SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, strFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(strFilename);
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    // Not saved
    setStatus(PlaylistStatus.ERROR_SAVING);
    // Every path that does not reach the successful return falls through to here, including a null
    // playlist, an empty filename and an IOException.
    broadcastError(strFilename, null);
  }

  /**
   * On worker thread.
   * @param strFilename
   */
  private void broadcastPlaylistSaved(String strFilename)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.ixlerel.dev5820.app645061.Audioplayer_1585261672_69c6957bfc.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME", strFilename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * On worker thread.
   * @param strFilename if the error has something to do with a filename
   * @param playlistId if the error has something to do with a playlist id
   */
  private void broadcastError(String strFilename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.ixlerel.dev5820.app645061.Audioplayer_1585261672_69c6957bfc.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends the status as it stands when the broadcast is built, so callers set the error status
    // before calling this method.
    broadcastIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.STATUS", status.name());
    if (strFilename != null) {
      broadcastIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME", strFilename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    // Each status change is written through at once, which is what lets getStatus in another
    // component see the last status.
    saveStatus("STATUS", status);
  }

  /**
   * On worker thread
   * @param key the preference key
   * @param value the status to store
   */
  private void saveStatus(String key, PlaylistStatus value)
  {
    SharedPreferences sharedPrefs = getSharedPreferences("com.ixlerel.dev5820.app645061.Audioplayer_1585261672_69c6957bfc.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPrefs != null) {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, which blocks only the worker thread that runs
        // onHandleIntent.
        editor.commit();
      }
    }
  }

  /**
   * @param androidContext
   * @return whether the last status is loading or expanding
   */
  static boolean isLoading(ContextWrapper androidContext)
  {
    boolean loading = false;
    final PlaylistStatus status = getStatus(androidContext);
    // EXPANDING counts as loading here, and isSaving counts it as saving too, so during an
    // expansion both queries return true.
    if (status == PlaylistStatus.LOADING ||
      status == PlaylistStatus.EXPANDING) {
      loading = true;
    }
    return loading;
  }

  /**
   * @param androidContext
   * @return whether the last status is saving or expanding
   */
  static boolean isSaving(ContextWrapper androidContext)
  {
    boolean saving = false;
    final PlaylistStatus status = getStatus(androidContext);
    if (status == PlaylistStatus.SAVING ||
      status == PlaylistStatus.EXPANDING) {
      saving = true;
    }
    return saving;
  }

  /**
   * @param androidContext
   * @return whether the last status is expanding
   */
  static boolean isExpanding(ContextWrapper androidContext)
  {
    boolean expanding = false;
    final PlaylistStatus status = getStatus(androidContext);
    if (status == PlaylistStatus.EXPANDING) {
      expanding = true;
    }
    return expanding;
  }

  /**
   * @return status
   * @param androidContext
   */
  static PlaylistStatus getStatus(ContextWrapper androidContext)
  {
    PlaylistStatus lastStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPrefs = androidContext.getSharedPreferences("com.ixlerel.dev5820.app645061.Audioplayer_1585261672_69c6957bfc.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPrefs != null) {
      // A status that was never written reads as UNKNOWN; a stored name is turned back into a
      // status with valueOf, so it must match a PlaylistStatus constant.
      if (sharedPrefs.contains("STATUS")) {
        String statusName = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        lastStatus = PlaylistStatus.valueOf(statusName);
      }
    }
    return lastStatus;
  }

  /**
   * @param pm the new current playlist
   */
  static void setCurrentPlaylist(Playlist pm)
  {
    currentPlaylist = pm;
  }

  /* (non-Javadoc)
   * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
   */
  @Override
  public int onStartCommand(Intent intent, int arg1, int arg2)
  {
    int returned;
    if (intent != null) {
      String action = intent.getAction();
      // Cancel is handled here on the main thread because IntentService queues intents, so
      // onHandleIntent would see it only after the current request finished.
      if ("com.ixlerel.dev5820.app645061.Audioplayer_1585261672_69c6957bfc.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.cancelMode = PlaylistLoader.CancelMode.STOP;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf lets onDestroy stop any loader or builder that is still running.
        stopSelf();
      }
    }

    // The CANCEL intent is still queued by the superclass, and onHandleIntent then does nothing
    // with it.
    returned = super.onStartCommand(intent, arg1, arg2);

    return returned;
  }

}
