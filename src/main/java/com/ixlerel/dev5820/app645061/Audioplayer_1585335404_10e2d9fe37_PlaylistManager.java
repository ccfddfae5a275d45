/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread and reports each outcome to local broadcast receivers. Every status change is kept in a
 * volatile field and also written to shared preferences under "STATUS", so other components can
 * query progress through readStatus and its helpers without binding. A successfully loaded or
 * expanded playlist is stored in the static currentPlaylist, which expand and save then read, so a
 * load or setCurrentPlaylist call must come before them. Cancel intents are caught in
 * onStartCommand on the main thread, which flags and cancels the active loader or builder while
 * the worker checks those flags after its work returns.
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

/**
 * A service that handles playlist loading/saving/expanding requests.
 * <p/>
 */
public class Audioplayer_1585335404_10e2d9fe37_PlaylistManager extends IntentService {

	/**
	 * The action strings select a branch in onHandleIntent; only ACTION_LOAD has a factory method
	 * in this class.
	 */
	private static final String ACTION_LOAD =
			"com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37.PlaylistManager.action.LOAD";

	private static final String ACTION_SAVE =
			"com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37.PlaylistManager.action.SAVE";

	private static final String ACTION_EXPAND =
			"com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37.PlaylistManager.action.EXPAND";

	private static final String ACTION_CANCEL =
			"com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37.PlaylistManager.action.CANCEL";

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
	 * Package-visible keys and broadcast actions form the contract with receivers of this
	 * service's results.
	 */
	static final String EXTRA_PLAYLIST_ID =
			"com.ixlerel.dev5820.app645061.PlaylistManager.extra.PLAYLIST_ID";

	static final String EXTRA_STATUS =
			"com.ixlerel.dev5820.app645061.PlaylistManager.extra.STATUS";

	static final String BROADCAST_ERROR =
			"com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37.PlaylistManager.broadcast.ERROR";

	static final String BROADCAST_PLAYLIST_LOADED =
			"com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37.PlaylistManager.broadcast.PLAYLIST_LOADED";

	static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	static final String BROADCAST_PLAYLIST_SAVED =
			"com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37.PlaylistManager.broadcast.PLAYLIST_SAVED";

	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String PREFS_NAME =
			"com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37.PlaylistManager";

	/**
	 * The status field is volatile because onStartCommand and onDestroy read and write state on
	 * the main thread while onHandleIntent runs on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * This flag is set only by a cancel intent, and once set it makes the load and expand branches
	 * report cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * The loader and builder fields hold the most recent job so that a cancel intent or onDestroy
	 * can reach it while it runs.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistBuilder builder;

	/**
	 * The playlist is static so it outlives this service instance, which stops itself once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1585335404_10e2d9fe37_PlaylistManager() {
		super("Audioplayer_1585335404_10e2d9fe37_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylistFile only compares ages
	 * when maxAgeMillis > 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585335404_10e2d9fe37_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Default is one day in milliseconds.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null or empty filename skips loading entirely and is reported as
				// ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {

					Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);

					// Cancellation is checked after the load returns and wins over the result, so
					// a playlist that loaded in time is still not made current.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						Intent loadingIntent = new Intent();
						loadingIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before sending, so receivers that call
						// getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						loadingIntent.putExtra(EXTRA_FILENAME, filename);
						loadingIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						broadcastManager.sendBroadcast(loadingIntent);
					}
					else { // playlist not loaded
						Intent loadingIntent = new Intent();
						loadingIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name left by loadPlaylistFile, such as STALE or NOT_FOUND,
						// tells receivers why nothing was loaded.
						loadingIntent.putExtra(EXTRA_STATUS, status.name());
						loadingIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadingIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;

				if (playlist != null) {
					String oldPlaylistId = playlist.playlistId;

					// The four resource IDs default to 0, and Resources.getStringArray throws
					// NotFoundException for an ID that does not exist, so callers must supply all
					// four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces saving off; a null filename passes through, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpand = "".equals(filename)
							? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist newPlaylist = null;

					// A cancel that arrived before expansion starts ends the request here with the
					// old playlist id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder is stored in the field before expanding so that
							// onStartCommand can cancel it mid-run.
							builder = new Playlist.PlaylistBuilder(playlist.playlistId, playlist.name);
							if (builder != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								builder.folder = playlist.folder;

								// Carry over the parent playlist's settings.
								builder.titles = playlist.titles;
								builder.descriptions = playlist.descriptions;
								builder.trackTypes = playlist.trackTypes;

								// The expanded playlist keeps the parent's id and name and adds
								// the entries from the four resource arrays.
								newPlaylist = builder.expand(files, titles, descs, trackTypes).build();
							}
						}
					}

					// Builder cancellation is tested first, so a cancelled expand is reported as
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told about the new playlist before the broadcast goes
						// out and before any save.
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							Intent loadingIntent = new Intent();
							loadingIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							loadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							loadingIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.playlistId);
							broadcastManager.sendBroadcast(loadingIntent);
						}
						// Saving runs after the EXPANDED broadcast, and its SAVING then SAVED or
						// ERROR_SAVING status replaces EXPANDED.
						if (saveAfterExpand) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
				else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving always uses the static current playlist; a null playlist or an empty
				// filename gives ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left running so the file write can finish, but an expanding
		// builder is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Each error includes the current status name so receivers can tell which phase failed, and
	 * the filename and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent loadingIntent = new Intent();
		loadingIntent.setAction(BROADCAST_ERROR);
		loadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadingIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			loadingIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			loadingIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(loadingIntent);
	}

	private void broadcastSaved(String filename) {
		Intent loadingIntent = new Intent();
		loadingIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		loadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadingIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(loadingIntent);
	}

	/**
	 * commit writes synchronously, so the stored status matches the field by the time setStatus
	 * returns.
	 */
	private void putStatusPref(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref("STATUS", status);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public static String getPrefsName() {
		return "com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37.PlaylistManager.";
	}

	/**
	 * Example: with maxAgeMillis 86400000 and a last expand two days ago, timeDelta is 172800000,
	 * which is greater than the max age, so the status becomes STALE and null is returned. A
	 * negative delta, meaning a last expand in the future, is also treated as stale.
	 */
	private Playlist loadPlaylistFile(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading so that the load's own duration does not count
				// toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader is cancelled, the status stays LOADING and null is returned; the
				// caller detects this through loader.isCancelled.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long lastExpand = loader.lastExpandMillis;
					long timeDelta = now - lastExpand;
					if (maxAgeMillis > 0 && (timeDelta < 0 || timeDelta > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Lets other components supply the playlist that a later expand or save request will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		Playlist playlist = currentPlaylist;
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// Replacing the loader field means onDestroy sees the save loader, which it leaves
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			}
			catch (IOException exc) {
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
}
