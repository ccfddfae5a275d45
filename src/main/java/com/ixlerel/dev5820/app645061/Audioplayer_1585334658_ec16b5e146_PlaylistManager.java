/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches by action: LOAD reads a file through
 * Playlist.FileStore and checks its age, EXPAND rebuilds currentPlaylist from string-array
 * resources through Playlist.Builder and can then save it, and SAVE writes currentPlaylist. Every
 * status change goes through setStatus, which keeps it in a field and also persists it in
 * SharedPreferences, so the static is* queries can read it from any component without a service
 * instance. Cancel is handled in onStartCommand, which runs on the main thread while
 * onHandleIntent may be busy, so it can abort the running loader or builder. The static
 * currentPlaylist is shared with callers through getCurrentPlaylist and setCurrentPlaylist.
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

public class Audioplayer_1585334658_ec16b5e146_PlaylistManager extends IntentService {
	// intent actions
	private static final String ACTION_LOAD = "com.ixlerel.dev5820.app645061.Audioplayer_1585334658_ec16b5e146.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ixlerel.dev5820.app645061.Audioplayer_1585334658_ec16b5e146.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ixlerel.dev5820.app645061.Audioplayer_1585334658_ec16b5e146.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ixlerel.dev5820.app645061.Audioplayer_1585334658_ec16b5e146.PlaylistManager.action.CANCEL";

	// intent extras
	private static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev5820.app645061.Audioplayer_1585334658_ec16b5e146.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev5820.app645061.Audioplayer_1585334658_ec16b5e146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev5820.app645061.Audioplayer_1585334658_ec16b5e146.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev5820.app645061.Audioplayer_1585334658_ec16b5e146.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.ixlerel.dev5820.app645061.Audioplayer_1585334658_ec16b5e146.PlaylistManager.broadcast.ERROR";

	private static final String PREFS = "com.ixlerel.dev5820.app645061.Audioplayer_1585334658_ec16b5e146.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.Builder builder;
	private volatile Playlist.FileStore loader;
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate, which runs before any onHandleIntent call, so the broadcast helpers
	 * can use it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * broadcastError and the NOT_LOADED broadcast send this field's name, so setStatus must be
	 * called before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance and is read by other components through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1585334658_ec16b5e146_PlaylistManager() {
		super("Audioplayer_1585334658_ec16b5e146_PlaylistManager");
	}

	/**
	 * Max age 0 skips the staleness check in loadPlaylist, so loads started from here accept a
	 * file of any age; without the extra, onHandleIntent would default to 24 hours.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1585334658_ec16b5e146_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the read is cancelled, fails, finds no file or finds a stale file; every
	 * case but cancel sets a status that explains it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMillis) {
		Playlist playlist = null;

		loader = new Playlist.FileStore();
		if (loader != null) {
			try {
				// Taken before the read, so age is measured from when loading started.
				long now = System.currentTimeMillis();
				loader.read(this, fileName);
				// Returns null on cancel or reader error; a reader error sets ERROR_LOADING.
				if (!(!loader.isCancelled() && !loader.hasError())) {
					if (loader.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				long age = now - loader.loadedAt;

				// A non-positive max age disables the check. Example: max 86,400,000 ms and a file
				// loaded 90,000,000 ms ago gives age > max, so STALE; a loadedAt in the future
				// gives a negative age, also STALE.
				if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.toPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				// AudioService hears about the playlist before onHandleIntent sends the LOADED
				// broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist, a null or empty file name, or a failed write all end in ERROR_SAVING plus
	 * an error broadcast; only a completed write sends the SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saved = false;

		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.FileStore(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, fileName);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Reads the persisted status. Enum valueOf throws IllegalArgumentException if the stored
	 * string is not a constant name.
	 */
	static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			stat = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return stat;
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor pe = prefs.edit();
			if (pe != null) {
				pe.putString(key, value.name());
				// commit writes synchronously, so the new status is on disk before the caller goes
				// on to broadcast.
				pe.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	/**
	 * Carries the current status name plus whichever of file name and playlist id is non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			localIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(localIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These queries use the persisted status, not the instance field, so they work with only a
	 * context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = loadStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = loadStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Matches the start of the action, broadcast and PREFS names, but not the extra keys, which
	 * use a shorter prefix.
	 */
	public static String getPrefix() {
		return "com.ixlerel.dev5820.app645061.Audioplayer_1585334658_ec16b5e146.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	/**
	 * A pending or running loader is aborted unless a save is in progress, so a write is left to
	 * finish; a running builder is always cancelled.
	 */
	@Override
	public void onDestroy() {
		// cancel file loading
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.cancelMode = Playlist.FileStore.CancelMode.ABORT;
		}

		// cancel track expanding
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted first so that isLoadingOrExpanding reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default (86,400,000 ms) applies only when the intent lacks the
				// extra.
				final long maxAgeInMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeInMillis);
					// Checked before the null test, so a cancelled load reports CANCELLED_LOADING
					// rather than NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so receivers can fetch the playlist through
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, fileName);
							localIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.playlistId);
							broadcastManager.sendBroadcast(localIntent);
						}
					} else {
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status set by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING, tells receivers why nothing loaded.
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(localIntent);
					}
				} else {
					// Reached for a null or empty file name; nothing is read.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);

				// A snapshot, so a setCurrentPlaylist call during expansion does not change the
				// source being rebuilt.
				final Playlist origPlaylist = currentPlaylist;
				if (origPlaylist != null) {
					final String playlistId = origPlaylist.playlistId;
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent
							.getStringExtra(EXTRA_FILENAME);
					// Only an empty name is excluded here; a null name still sets save when the
					// extra is true, and savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(fileName)
							&& intent
									.getBooleanExtra(
											EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.playlistId);
						return;
					} else if (origPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							builder = new Playlist.Builder(origPlaylist.playlistId,
									origPlaylist.playlistName);
							if (builder != null) {
								String[] files = res
										.getStringArray(filesResId);

								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);

								// Copies the source settings so the expanded playlist keeps the
								// original's origin and mode.
								builder.sourceUrl = origPlaylist.sourceUrl;
								builder.sourceType = origPlaylist.sourceType;
								builder.sourceFormat = origPlaylist.sourceFormat;
								builder.mode = origPlaylist.mode;
								playlist = builder.addTracks(files, titles,
												descriptions, trackTypes)
										.build();
							}
						}
					}

					// Checked after building, so a cancel that arrives mid-build wins over a built
					// playlist.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the original as the shared current
							// playlist.
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.playlistId);
							broadcastManager.sendBroadcast(localIntent);
						}
						// Status then moves EXPANDED, SAVING, then SAVED or ERROR_SAVING, each
						// persisted in turn.
						if (save) {
							savePlaylist(playlist, fileName);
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
				// Saves whatever playlist is current at this point; a null one ends in
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancel in onStartCommand
			}
		}
	}

	/**
	 * IntentService calls this on the main thread, so a cancel takes effect while onHandleIntent
	 * is still working. The cancel intent is still passed to super and later reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Stays true for the rest of this service instance, so a LOAD or EXPAND it handles
				// afterwards ends as cancelled.
				cancelled = true;
				if (loader != null) { // cancel file loading
					loader.cancelMode = Playlist.FileStore.CancelMode.ABORT;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


}
