/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action, and reports each outcome through local broadcasts. Every
 * step records a PlaylistStatus both in the volatile field and in private SharedPreferences, so
 * the static queries such as isLoadingOrExpanding can read it from any context without a service
 * instance. A loaded or expanded playlist is kept in the static currentPlaylist, which
 * ACTION_EXPAND uses as its base and ACTION_SAVE writes out, so expand and save need a prior
 * successful load or a setCurrentPlaylist call. Cancel intents are handled in onStartCommand on
 * the main thread, which sets flags that the worker checks between steps.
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

// Helper service for loading, expanding and saving playlists
public class Audioplayer_1585335480_aeb6eca2f2_PlaylistManager extends IntentService {
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Holds the last status written; broadcastError and the not-loaded broadcast read it to report
	 * why an action failed.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save, and read from the main thread in onStartCommand and onDestroy
     * to request cancellation, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by ACTION_CANCEL in onStartCommand; checked after a load and before an expand starts
     * building.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives any one service instance and is reachable through the
     * static accessors at the end.
     */
    private static Playlist currentPlaylist;

	public Audioplayer_1585335480_aeb6eca2f2_PlaylistManager() {
		super("Audioplayer_1585335480_aeb6eca2f2_PlaylistManager");
	}
	
	/**
	 * Supplies PREFIX, from which the action and broadcast names below are built; the extras use
	 * their own fixed namespace.
	 */
	public static String getPrefix() {
		return "com.ixlerel.dev5820.app645061.Audioplayer_1585335480_aeb6eca2f2.PlaylistManager.";
	}
	
	final static String PREFIX = getPrefix();
	final static String EXTRA_FILENAME = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.MAX_AGE_MILLISECS";
    final static String EXTRA_STATUS = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.STATUS";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private final static String ACTION_LOAD = PREFIX + "action.LOAD";
	private final static String ACTION_SAVE = PREFIX + "action.SAVE";
	private final static String ACTION_EXPAND = PREFIX + "action.EXPAND";
	final static String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Builds a load request with max age 0, which turns off the staleness check in loadPlaylist;
     * an intent lacking that extra would get one day instead in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585335480_aeb6eca2f2_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the built playlist only when the file loads, is not cancelled and is fresh enough;
     * otherwise returns null with the reason left in status. With maxAge 86,400,000 and a file
     * last modified 90,000,000 ms before the load began, the age exceeds the limit and STALE is
     * set; a modification time in the future counts as stale too.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();

		if (loader != null) 
		{
			try {
				// The file age is measured from the moment before loading began.
				long nowMilliSeconds = System.currentTimeMillis();
				
				loader.load(this, filename);

				// A loader that reports cancelled right after load yields no playlist
				// here, and status stays LOADING.
				if (loader.isCancelled()) {
					return playlist;
				}

				long fileAgeMilliseconds = nowMilliSeconds - loader.lastModified;
				if (maxAgeMilliSeconds > 0 && (fileAgeMilliseconds < 0 || fileAgeMilliseconds > maxAgeMilliSeconds)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				playlist = loader.build(this);

				setStatus(PlaylistStatus.FRESH);

                // The audio service receives the playlist before onHandleIntent sends the LOADED
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException notFound) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}		

		return playlist;
	}


	/**
	 * Writes the playlist to filename through a PlaylistLoader that wraps it, broadcasting SAVED
	 * on success, or ERROR with status ERROR_SAVING when an argument is null or empty or the write
	 * throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		boolean saved = false;
		
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}

		try {			
			loader.save(this, filename);


			setStatus(PlaylistStatus.SAVED);

			saved = true;
		
			broadcastPlaylistSaved(filename);
		} catch (IOException ioEx) {
			saved = false;
			ioEx.printStackTrace();
		}

		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Reads the persisted status, so callers see the last value even after the service has
	 * stopped; returns UNKNOWN when nothing has been written yet. valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	final static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = context.getSharedPreferences("com.ixlerel.dev5820.app645061.Audioplayer_1585335480_aeb6eca2f2.PlaylistManager", Context.MODE_PRIVATE);
		
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Every transition goes through here, keeping the in-memory field and the stored copy in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);        
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences("com.ixlerel.dev5820.app645061.Audioplayer_1585335480_aeb6eca2f2.PlaylistManager", Context.MODE_PRIVATE);
		
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit blocks until the value is written, unlike apply.
				editor.commit();
			}
		}
	}

	final static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	// return true when service status is LOADING or EXPANDING
	final static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	// return true when service status is SAVING or EXPANDING
	final static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// don't cancel when saving, otherwise corrupt playlist!
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isDone())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread; each branch sets a starting status first, so status queries show
	 * the running action before any slow work.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to 24 × 60 × 60 × 1000 = 86,400,000 ms;
                // createLoadIntent always passes 0, which disables the check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

                Playlist playlist = null;

				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);

					// Cancellation wins over a result: any of the three flags turns even a loaded
					// playlist into CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {

						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers calling getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = playlist;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

						broadcastManager.sendBroadcast(playlistLoadedIntent);
					} else {
						// A null playlist without cancellation leaves the reason in status, such
						// as STALE, NOT_FOUND or ERROR_LOADING, which is sent along.
						Intent saveStatusIntent = new Intent();
						saveStatusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						saveStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
						saveStatusIntent.putExtra(EXTRA_STATUS, status.name());
						saveStatusIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(saveStatusIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;

				// Expansion starts from the current playlist; with none set it fails with
				// ERROR_EXPANDING and no id.
				Playlist oldPlaylist = currentPlaylist;

				if (oldPlaylist != null) {
					final String id = oldPlaylist.playlistId;
					// Missing resource-id extras default to 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so all four ids
					// must be supplied.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty name; a null filename passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.playlistId);
						return;
					} else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder takes the old playlist's id, name and location fields,
							// so only the track arrays come from resources.
							expander = new Playlist.PlaylistBuilder(oldPlaylist.playlistId, oldPlaylist.playlistName);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.folderPath = oldPlaylist.folderPath;
								expander.cachePath = oldPlaylist.cachePath;
								expander.baseUrl = oldPlaylist.baseUrl;
								expander.extraInfo = oldPlaylist.extraInfo;
								playlist = expander.withArrays(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that arrives during build is caught here, even if the playlist was
					// already built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service is told about the expanded playlist before currentPlaylist is
						// replaced by it.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {

							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}

						// The save runs after the EXPANDED broadcast, so status then moves on to
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds; null leads to ERROR_SAVING in
                // savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			} 
		}
	}


	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the load or expand
	 * in progress instead of waiting behind it; the cancel intent is still queued afterwards and
	 * is a no-op in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistSaved(String filename) {

		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playlistSavedIntent);
	}
	
	/**
	 * Every failure path reports through this one action; receivers tell failures apart by the
	 * status extra, and the filename or playlist id is added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

    /**
     * Static access lets callers read the playlist without a service instance.
     */
    final static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    final static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
