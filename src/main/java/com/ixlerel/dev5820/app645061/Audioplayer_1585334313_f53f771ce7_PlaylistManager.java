/*
 * An IntentService that loads, expands and saves the shared current playlist on its worker thread,
 * one queued intent at a time, and reports each outcome to in-process receivers through
 * LocalBroadcastManager. Every status change goes both to the volatile status field and to shared
 * preferences, so the static readStatus, isLoading, isExpanding and isSaving helpers can query
 * progress from any component. A successful load or expand replaces the static currentPlaylist,
 * which the expand and save actions then read. A cancel is handled in onStartCommand on the main
 * thread, because onHandleIntent would only reach a cancel intent after the running work had
 * finished.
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

public class Audioplayer_1585334313_f53f771ce7_PlaylistManager extends IntentService {
	/**
	 * Preference file holding the last status under the key "STATUS", which updateStatus writes
	 * and readStatus reads.
	 */
	private static final String PREFERENCES_NAME = "com.ixlerel.dev5820.app645061.Audioplayer_1585334313_f53f771ce7.PlaylistManager";

	/**
	 * Incoming actions and broadcast actions (with "broadcast." appended) share this prefix, which
	 * getActionPrefix exposes.
	 */
	private static final String ACTION_PREFIX_PLAYLIST_MANAGER = "com.ixlerel.dev5820.app645061.Audioplayer_1585334313_f53f771ce7.PlaylistManager.";

	private static final String ACTION_BROADCAST_PREFIX_PLAYLIST_MANAGER = ACTION_PREFIX_PLAYLIST_MANAGER
			+ "broadcast.";

	/**
	 * Extra keys use a different, shorter prefix than actions, so they cannot be built from
	 * getActionPrefix.
	 */
	private static final String EXTRA_PREFIX_PLAYLIST_MANAGER = "com.ixlerel.dev5820.app645061.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX_PLAYLIST_MANAGER
			+ "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX_PLAYLIST_MANAGER
			+ "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX_PLAYLIST_MANAGER
			+ "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX_PLAYLIST_MANAGER
			+ "action.CANCEL";
	
	private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX_PLAYLIST_MANAGER
			+ "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX_PLAYLIST_MANAGER
			+ "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX_PLAYLIST_MANAGER
			+ "PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX_PLAYLIST_MANAGER
			+ "PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX_PLAYLIST_MANAGER
			+ "ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX_PLAYLIST_MANAGER
			+ "extra.FILENAME";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX_PLAYLIST_MANAGER
			+ "extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS = EXTRA_PREFIX_PLAYLIST_MANAGER
			+ "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX_PLAYLIST_MANAGER
			+ "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX_PLAYLIST_MANAGER
			+ "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX_PLAYLIST_MANAGER
			+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX_PLAYLIST_MANAGER
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX_PLAYLIST_MANAGER
			+ "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX_PLAYLIST_MANAGER
			+ "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so it is shared by all callers and service instances; load and expand set it, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; nothing resets it, so it stays true for the rest of this instance's
	 * life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Hold the active loader and builder so onStartCommand and onDestroy can cancel them from
	 * another thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistBuilder builder;

	public Audioplayer_1585334313_f53f771ce7_PlaylistManager() {
		super("Audioplayer_1585334313_f53f771ce7_PlaylistManager");
	}

	/**
	 * Returns null on cancellation, load failure, missing file or staleness, having set the status
	 * first so the caller can report why. A maxAgeMillisecs of 0 or less disables the age check;
	 * with 86400000 and a file stored 25 hours earlier, age is 90000000, so the result is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		if ((store = new Playlist.PlaylistLoader()) != null) {
			try {
				long ts = System.currentTimeMillis();
				// The load can be cancelled midway when another thread sets store.cancelMode.
				store.load(this, filename);

				if ((store.isCancelled()) || (store.hasFailed())) {
					// A cancel without a failure leaves the status at LOADING, and onHandleIntent
					// then detects the cancel through store.isCancelled().
					if (store.hasFailed()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// ts is taken before the load, so time spent loading does not add to the age; a
				// negative age (a stored timestamp in the future) also counts as stale.
				long age = ts - store.timestamp;

				if (maxAgeMillisecs > 0) {
					if ((age < 0) || (age > maxAgeMillisecs)) {
						updateStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}

				playlist = store.toPlaylist(this);
				updateStatus(PlaylistStatus.FRESH);
				// AudioService is notified before onHandleIntent broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast;
	 * success gives SAVED and a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// While the status is SAVING, onDestroy leaves store running, so an interrupted service
		// does not cut off a save.
		updateStatus(PlaylistStatus.SAVING);

		if ((store = new Playlist.PlaylistLoader(playlist)) == null) {
			return;
		}

		boolean error = false;

		try {
			store.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			error = true;
			e.printStackTrace();
		}
		if (error) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a status query made right after a transition already sees
	 * the new value.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which failure happened (for example ERROR_SAVING or
		// CANCELLED_EXPANDING).
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns UNKNOWN until a status has been stored; the stored string must be a PlaylistStatus
	 * name, as updateStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
				PREFERENCES_NAME, 0);

		if ((sharedPrefs != null) && (sharedPrefs.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1585334313_f53f771ce7_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check; without this extra, onHandleIntent would
		// default to one day (86400000 ms).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean isExpanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		isExpanding = status == PlaylistStatus.EXPANDING;

		return isExpanding;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so during an expand both helpers
	 * return true.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		boolean isLoading = false;
		PlaylistStatus status = readStatus(contextWrapper);
		isLoading = (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);

		return isLoading;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX_PLAYLIST_MANAGER;
	}

	private void saveStatus(String parameter, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(
				PREFERENCES_NAME, 0);

		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();

			if (editor != null) {
				editor.putString(parameter, status.name());
				editor.commit();
			}
		}
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		boolean isSaving = false;
		PlaylistStatus status = readStatus(contextWrapper);
		isSaving = (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);

		return isSaving;
	}

	/**
	 * The broadcast manager must exist before any intent is handled, because every broadcast
	 * method uses it.
	 */
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is cancelled only when no save is in progress, while a running or pending builder
	 * is always cancelled.
	 */
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) && (store != null)
				&& ((store.isRunning()) || (store.isPending()))) {
			store.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		if ((builder != null) && ((builder.isRunning()) || (builder.isPending()))) {
			builder.cancel();
		}

		super.onDestroy();
	}

	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			updateStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if ((filename == null) || ("".equals(filename))) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			// A cancel flag, a cancelled loader, or a cancelled builder left by an earlier expand
			// all turn the result into CANCELLED_LOADING plus an error broadcast, even if a
			// playlist was loaded.
			if ((!cancelled)
					&& ((store == null) || (!store.isCancelled()))
					&& ((builder == null) || (!builder
							.isCancelled()))) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the broadcast, so receivers that call
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status (NOT_FOUND, STALE or ERROR_LOADING) tells receivers why nothing
					// was loaded.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Expanding builds a new playlist that keeps the current playlist's id, title and
			// metadata and takes its tracks from four string-array resources whose ids arrive as
			// extras.
			updateStatus(PlaylistStatus.EXPANDING);
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			Playlist src = null;
			String filename = null;
			boolean saveAfterExpanding = false;
			Playlist dst = null;

			if ((src = getCurrentPlaylist()) != null) {
				String playlistId = src.id;

				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A save happens only with the flag set and a non-empty filename; a null filename
				// with the flag set passes this test, and savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding = ((!"".equals(filename)) && (intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, src.id);
					return;
				} else if (src == null) {
					dst = null;
				} else {
					Resources resources = getResources();

					if (resources != null) {
						builder = new Playlist.PlaylistBuilder(
								src.id, src.title);
						if (builder != null) {
							// A missing extra leaves an id of 0, which Resources cannot resolve,
							// so senders must pass all four array ids.
							String[] files = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);

							builder.description = src.description;
							builder.image = src.image;
							builder.author = src.author;
							builder.link = src.link;
							dst = builder.addTracks(files, titles, descriptions,
									trackTypes).build();
						}
					}
				}

				// Checked after build, so a cancel that arrives during track building discards the
				// result.
				if ((builder != null) && (builder.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (dst != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(dst);

					if (dst != null) {
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = dst;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, dst.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saving follows the expanded broadcast, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(dst, filename);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// With no current playlist there is nothing to expand, so the error carries
				// neither a filename nor an id.
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			updateStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist was last loaded or expanded; if there is none, savePlaylist
			// reports ERROR_SAVING.
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action))
			// cancellation is handled in onStartCommand
			;
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches the loader and
	 * builder while another intent is still in progress. The cancel intent is then still queued by
	 * super and reaches the empty branch in onHandleIntent.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;

			if (store != null) {
				store.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}

			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
