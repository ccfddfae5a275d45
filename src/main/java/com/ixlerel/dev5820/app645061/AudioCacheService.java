/*
 * Keeps an in-memory map of audio cache items keyed by URL and hands the slow work to other
 * services by intent: file downloads, saving and loading cache files, and recording downloads into
 * cache files that are not current. Their results come back as local broadcasts to the four inner
 * receivers. These update item states, send this service's own broadcasts and move a foreground
 * download notification on and off. The receivers and the public methods share the current map and
 * its filename, the save and load guard names, the set of pending URLs and a counter of foreground
 * requests. A static registry maps cache filenames to maps, and a map is registered there before a
 * save or merge refers to it only by name.
 */
package com.ixlerel.dev5820.app645061;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ixlerel.dev5820.app645061.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheSession {
	/**
	 * Created lazily by registerCache and shared by every instance, so a map can be found by cache
	 * filename without holding this service.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Set on every item status change. Compared with lastSaveTime, it decides whether
	 * saveIfChanged and an ONLY_IF_CHANGED save do anything.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Number of unbalanced showForegroundNotification calls. finishDownload lowers it and clamps
	 * it at zero, and the foreground state ends only when it reaches zero.
	 */
	private int activeDownloads;
	/**
	 * URLs sent to the downloader whose result has not yet been handled. The set is null rather
	 * than empty when nothing is pending; addPendingUrl recreates it and isPendingUrl allows for
	 * null.
	 */
	private Set<String> pendingUrls;

	/**
	 * Name of the cache file backing cache, or "" when no file has been chosen yet. Download
	 * intents are tagged with it so receivers can tell whether a result belongs to the map in use.
	 */
	private String currentFilename = "";
	/**
	 * A cache file to load once the running save finishes. The saver receiver starts it, and
	 * startLoader clears it when the same name is loaded directly.
	 */
	private String pendingFilename = "";

	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Name given to the running saver. While it is set, startSaver will not start a second save
	 * for that name, and the saver receiver ignores results for any other name.
	 */
	private String savingFilename;
	/**
	 * Guard like savingFilename, for the loader. It is reset on CANCELLED, on errors for that
	 * name, and on a LOADED that switches to the current file.
	 */
	private String loadingFilename;
	private StatusListener statusListener;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Attached to every map this service uses. It turns a map's delete result into a DELETED
	 * broadcast, or into an ERROR broadcast with a readable message.
	 */
	private AudioCacheMap.DeleteCallback deleteListener = (url, path, ok) -> {
		if (ok) {
			broadcastDeleted(url, path);
		} else {
			broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * Built when the instance is constructed, before onCreate. onCreate attaches the status
	 * listener and replaces the map if it is the shared EMPTY one.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
	/**
	 * Runs on every status change reported by the current map. It first records the change time,
	 * so the next saveIfChanged writes the map, then broadcasts the state name and URL, and
	 * finally tells any external listener.
	 */
	private StatusListener cacheListener = (url, state) -> {
		markChanged();

		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5820.app645061.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev5820.app645061.extra.STATUS", state.name());
		intent.putExtra("com.ixlerel.dev5820.app645061.extra.FILE", url);
		broadcastManager.sendBroadcast(intent);

		if (statusListener != null) {
			statusListener.onStatusChanged(url, state);
		}
	};

	/**
	 * The one capacity value passed to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	private void showForegroundNotification(Notification n) {
		// Each call is balanced by finishDownload(), which leaves the
		// foreground state once no download is active any more
		++activeDownloads;
		startForeground(R.id.audio_download_notification, n);
	}

	private void markChanged() {
		lastChangeTime = System.currentTimeMillis();
	}

	/**
	 * Asks the AudioCacheUpdater service to record a finished download in a cache file other than
	 * the current one. All three strings must be non-empty or nothing is sent. The original
	 * downloader extras are copied first, so extras such as the autoplay flag travel along, while
	 * the three keys put after the copy take precedence.
	 */
	private void sendSetDownloaded(String filename, String url, String filePath, Intent from) {
		if (filename != null && !filename.isEmpty()
			&& url != null && !url.isEmpty()
			&& filePath != null && !filePath.isEmpty()) {

			Intent intent = new Intent("com.ixlerel.dev5820.app645061.AudioCacheUpdater.action.SET_DOWNLOADED",
					null, getApplicationContext(), AudioCacheUpdater.class);

			if (from != null) {
				intent.putExtras(from.getExtras());
			}

			intent.putExtra("com.ixlerel.dev5820.app645061.extra.AUDIO_CACHE_FILENAME", filename);
			intent.putExtra("com.ixlerel.dev5820.app645061.extra.KEY", url);
			intent.putExtra("com.ixlerel.dev5820.app645061.extra.PATH", filePath);
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * A null map removes the name's entry, and a null or empty name is ignored. Registering the
	 * same name twice replaces the earlier map.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (cache != null) {
					cacheMaps.put(filename, cache);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null when the name is empty, when nothing was ever registered, or when the name has
	 * no entry.
	 */
	public static AudioCacheMap getRegisteredCache(String filename) {
		AudioCacheMap map = null;
		if (filename != null && filename.length() > 0) {
			if (cacheMaps != null) {
				map = cacheMaps.get(filename);
			}
		}
		return map;
	}

	/**
	 * Persists a "notfound_" flag for the name in this service's private preferences;
	 * loadIfNotMarked reads it to skip loading that file again. The write goes through apply, so
	 * it completes asynchronously.
	 */
	private static void markNotFound(Context ctx, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Registers the map under the name before starting the saver, because the intent carries only
	 * the filename. Asking again for the name already in savingFilename does nothing. A different
	 * name replaces savingFilename, and after that the receiver drops results for the earlier
	 * name.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if ((cache != null) && (!filename.equals(savingFilename))) {
				Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
				registerCache(filename, cache);
				intent.putExtra("com.ixlerel.dev5820.app645061.extra.FILENAME", filename);
				savingFilename = filename;
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * With no registered map for the name, it installs a new empty map, registers it and starts
	 * the loader. On LOADED the receiver calls this again with merge set. The map then registered
	 * under the name becomes current, and any entries gathered meanwhile are merged into it.
	 */
	private void switchCache(String filename, boolean merge) {
		AudioCacheMap newCache = getRegisteredCache(filename);
		if (newCache == null) {
			// New instance, empty list, no files
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			cache.statusListener = cacheListener;
			registerCache(filename, cache);
			startLoader(filename);
		} else {
			newCache.deleteCallback = deleteListener;
			newCache.statusListener = cacheListener;
			// Merging only happens when asked, and never merges a map into itself.
			if (merge && cache != null && newCache != cache) {
				newCache.merge(cache);
			}
			cache = newCache;
		}
		currentFilename = filename;
	}

	// Returns whether a loaded cache for filename was merged into the current one
	private boolean mergeAndDelete(String filename) {
		boolean done = false;
		if (filename != null && filename.length() > 0) {
			// The current file is skipped; merging it would delete the file that backs the map in
			// use.
			if (!filename.equals(currentFilename)) {
				AudioCacheMap newCache = getRegisteredCache(filename);
				if (newCache != null) {
					if (newCache != null) {
						newCache.deleteCallback = deleteListener;
						newCache.statusListener = cacheListener;
						// The loaded map takes over both listeners and absorbs the current
						// entries, then is registered under the current name. The other file's
						// contents therefore continue under currentFilename.
						if (newCache != cache && cache != null) {
							newCache.merge(cache);
						}
						cache = newCache;
						registerCache(currentFilename, cache);
					}

					// getFileStreamPath resolves the name inside the app's private files
					// directory. The old file is deleted on a background task and its result is
					// ignored.
					File oldFile = getFileStreamPath(filename);
					final String oldPath = oldFile.getAbsolutePath();
					if (oldFile.exists()) {
						FileDeleteTask.DeleteResultListener listener = success -> {
						};
						FileDeleteTask deleteTask = new FileDeleteTask(listener);
						deleteTask.execute(oldPath);
					}

					// The merged file is flagged as not found and dropped from the registry, so a
					// later loadIfNotMarked for that name starts no loader.
					markNotFound(this, filename);
					if (filename != null && filename.length() > 0) {
						if (cacheMaps != null) {
							cacheMaps.remove(filename);
						}
					}

					done = true;
				}
			}
		}
		return done;
	}

	/**
	 * Saves the current map under currentFilename only after a status change newer than the last
	 * confirmed save. finishDownload and onDestroy call it.
	 */
	private void saveIfChanged() {
		if (hasChangedSinceSave()) {
			long now = System.currentTimeMillis();
			startSaver(currentFilename, cache);
		}
	}

	/**
	 * Sent instead of DOWNLOADED when a request finds the file already present and nothing is
	 * downloaded.
	 */
	private void broadcastAlreadyInCache(String url, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5820.app645061.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI", url);
		intent.putExtra("com.ixlerel.dev5820.app645061.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Called only when the saver confirms the name being saved. A cancelled or failed save leaves
	 * the map marked as changed, so the next saveIfChanged tries again.
	 */
	private void markSaved() {
		lastSaveTime = System.currentTimeMillis();
	}

	/**
	 * For example, a change at 1000 ms and a save at 900 ms gives true; after a save confirmed at
	 * 1200 ms it gives false.
	 */
	private boolean hasChangedSinceSave() {
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Built once and reused, so each PROGRESS update edits the same notification. The
	 * "audio_cache" channel it names is created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getDownloadNotification() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Turns the set back to null when its last URL goes, matching the null-means-none rule of
	 * pendingUrls.
	 */
	private void removePending(String url) {
		if (pendingUrls != null) {
			pendingUrls.remove(url);
			if (pendingUrls.isEmpty()) {
				pendingUrls = null;
			}
		}
	}

	/**
	 * For example, with two downloads running the count goes from 2 to 1 and the notification
	 * stays. The next call takes it to 0, saves a changed map and removes the notification with
	 * stopForeground(true).
	 */
	private void finishDownload() {
		--activeDownloads;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Returns the part after the last '/', or after the last '\' only if there is no '/'. For
	 * example, "/music/a/song.mp3" gives "song.mp3" and "C:\x\y.mp3" gives "y.mp3"; a path with
	 * neither is returned unchanged, and null gives "".
	 */
	private static String fileNameOf(String localPath) {
		String fileName;
		if (localPath == null) {
			fileName = "";
		} else {
			int slashIndex = localPath.lastIndexOf('/');
			if (slashIndex < 0) {
				slashIndex = localPath.lastIndexOf('\\');
			}
			if (slashIndex >= 0) {
				fileName = localPath.substring(slashIndex + 1);
			} else {
				fileName = localPath;
			}
		}
		return fileName;
	}

	/**
	 * Always saves the current map, whatever name it is saved under.
	 */
	private void startCacheSave(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * ArraySet is compact for the few URLs usually pending.
	 */
	private void addPendingUrl(String url) {
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(url);
	}

	/**
	 * Uses the same one-at-a-time guard as startSaver, but starts the loader as an ordinary
	 * service. A direct load of the queued pending name clears it, so the saver receiver does not
	 * start it a second time.
	 */
	final void startLoader(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFilename)) {
				Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				intent.putExtra("com.ixlerel.dev5820.app645061.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(intent);
				if (filename.equals(pendingFilename)) {
					pendingFilename = "";
				}
			}
		}
	}

	@Override
	public final void setItemSize(String url, int sizeInBytes) {
		if (cache != null) {
			cache.setSize(url, sizeInBytes);
		}
	}

	@Override
	public final void setItemSizeAndStatus(String url, int sizeInBytes, CacheState state) {
		if (cache != null) {
			cache.setSizeAndStatus(url, sizeInBytes, state);
		}
	}

	@Override
	public final void setItemStatus(String url, CacheState state) {
		if (cache != null) {
			cache.setStatus(url, state);
		}
	}

	final void broadcastDownloaded(String url, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5820.app645061.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI", url);
		intent.putExtra("com.ixlerel.dev5820.app645061.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Pinning is stored as the map's cached flag.
	 */
	@Override
	public final void setItemPinned(String url, boolean pinned) {
		if (cache != null) {
			cache.setCached(url, pinned);
		}
	}

	@Override
	public final boolean downloadItem(String url, boolean overwrite, boolean autoplay, PendingIntent pi) {
		boolean done = false;
		// A repeated request for a pending URL starts no second download and does not raise the
		// foreground count.
		if (isPendingUrl(url)) {
			done = true;
		} else {
			// The foreground count is raised for every request that is not already pending, and
			// lowered again below when nothing is then queued.
			showForegroundNotification(getDownloadNotification()
				.setContentText("")
				.build());

			if (cache != null && url != null && url.length() > 0) {
				boolean enqueue = true;
				// Only a cached entry whose file still exists on disk is reused. If the file is
				// gone, the request falls through and downloads it again.
				if (!overwrite && cache.isCached(url)) {
					String filePath = cache.getCachedPath(url);
					if ((new File(filePath)).exists()) {
						// Already in cache, not overwriting
						enqueue = false;
						cache.setStatus(url, CacheState.READY);
						broadcastAlreadyInCache(url, filePath);
						done = true;
					}
				}
				if (enqueue) {
					// When storage is not ready, nothing is queued and the method reports false;
					// the foreground count is then released below.
					if (CachePolicy.isStorageReady()) {
						cache.setStatus(url, CacheState.QUEUED);
						(new File(cache.getDirectory())).mkdirs();
						// The map picks and records the file name before the intent is built, so
						// getCachedPath then returns the download destination.
						String wantedFilename = cache.makeFilename(url);
						cache.setFilename(url, wantedFilename);
						Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
						intent.putExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI", url);
						intent.putExtra("com.ixlerel.dev5820.app645061.extra.TO_PATH", cache.getCachedPath(url));
						intent.putExtra("com.ixlerel.dev5820.app645061.extra.ACCEPT_HEADER", "audio/*");
						intent.putExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY", autoplay);
						// The receivers compare this tag with currentFilename, so a result that
						// arrives after a switch to another file goes to the updater instead of
						// the new map.
						intent.putExtra("com.ixlerel.dev5820.app645061.extra.AUDIO_CACHE_FILENAME", currentFilename);
						intent.putExtra("com.ixlerel.dev5820.app645061.extra.TIMESTAMP", System.currentTimeMillis());
						if (pi != null) {
							intent.putExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY_INTENT", pi);
						}
						intent.putExtra("com.ixlerel.dev5820.app645061.extra.OVERWRITE", false);
						ArrayList<String> mimeTypes = new ArrayList<>();
						mimeTypes.add("text/html"); // won't take error html pages as audio
						intent.putStringArrayListExtra("com.ixlerel.dev5820.app645061.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
						startService(intent);

						// The URL is marked pending only after the downloader is started. The
						// check below then keeps the foreground count raised for it.
						addPendingUrl(url);
						done = true;
					}
				}
			}
			// For a request that was served from cache or could not be queued, the count raised
			// above is dropped straight away. For example, a cached hit goes 0 to 1 to 0, which
			// may save and removes the notification.
			if (!isPendingUrl(url)) {
				finishDownload();
			}
		}
		return done;
	}

	@Override
	public final String getCacheDirectory() {
		String path = "";
		if (cache != null) {
			path = cache.getDirectory();
		}
		return path;
	}

	final void broadcastDeleted(String url, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5820.app645061.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI", url);
		intent.putExtra("com.ixlerel.dev5820.app645061.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty FILE extra, used when no URL or message is available.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5820.app645061.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev5820.app645061.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public final void loadIfNotMarked(String filename) {
		if (filename.length() > 0) {
			boolean notFound;
			if (filename.length() <= 0) {
				notFound = false;
			} else {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				notFound = (prefs != null)
						? prefs.getBoolean("notfound_" + filename, false)
						: false;
			}
			if (!notFound) {
				if (!filename.equals(currentFilename)) {
					Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
					intent.putExtra("com.ixlerel.dev5820.app645061.extra.FILENAME", filename);
					intent.putExtra("com.ixlerel.dev5820.app645061.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	final void broadcastErrorMessage(String url, String message) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5820.app645061.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev5820.app645061.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.ixlerel.dev5820.app645061.extra.FILE", url);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public final void switchToFile(String filename) {
		if (filename.length() > 0) {
			if (cache != null) {
				if (filename.equals(currentFilename)) {
					return;
				}
				if (currentFilename == null || currentFilename.length() <= 0) {
					switchCache(filename, true);
					return;
				}
				registerCache(currentFilename, cache);
				startCacheSave(currentFilename);
			}
			switchCache(filename, false);
		}
	}

	final boolean isPendingUrl(String url) {
		return pendingUrls != null && url != null
			&& pendingUrls.contains(url);
	}

	/**
	 * Plain download: no overwrite, no autoplay and no pending intent.
	 */
	public final boolean enqueueDownload(String url) {
		return downloadItem(url, false, false, null);
	}

	@Override
	public final void cancelDownload(String url) {
		if (cache != null && url != null && url.length() > 0) {
			CacheState state = cache.getStatus(url);
			if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.ixlerel.dev5820.app645061.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI", url);
				intent.putExtra("com.ixlerel.dev5820.app645061.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.ixlerel.dev5820.app645061.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	@Override
	public final boolean deleteItem(String url) {
		boolean queued = false;
		if (cache != null && url != null && url.length() > 0) {
			if (CachePolicy.isStorageReady()) {
				if (cache.isCached(url)) {
					final String filePath = cache.getCachedPath(url);
					queued = true;
					if (filePath != null && filePath.length() > 0) {
						if ((new File(filePath)).exists()) {
							FileDeleteTask.DeleteResultListener listener = success -> {
								if (success) {
									cache.setCached(url, false);
									cache.setStatus(url, CacheState.READY);
									broadcastDeleted(url, filePath);
								} else {
									broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
								}
							};
							FileDeleteTask deleteTask = new FileDeleteTask(listener);
							deleteTask.execute(filePath);
						} else {
							cache.setCached(url, false);
							cache.setStatus(url, CacheState.READY);
						}
					}
				}
			}
		}
		return queued;
	}

	@Override
	public final CacheItem getItem(String url) {
		return (cache != null)
				? cache.getItem(url)
				: CacheItem.empty();
	}

	@Override
	public final boolean containsItem(String url) {
		return (cache != null)
				? cache.contains(url)
				: false;
	}

	@Override
	public final boolean isCached(String url) {
		return (cache != null) ? cache.isCached(url) : false;
	}

	@Override
	public final String getCachedPath(String url) {
		return (cache != null)
				? cache.getCachedPath(url)
				: "";
	}

	@Override
	public final String getTempPath(String url) {
		return (cache != null)
				? cache.getTempPath(url)
				: "";
	}

	/**
	 * Sent after a load switches to its file, or after a loaded file is merged into the current
	 * one.
	 */
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5820.app645061.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev5820.app645061.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5820.app645061.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev5820.app645061.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before any broadcast is sent, since every broadcast helper and receiver
		// registration uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// On Android O and later, notifications need their channel to exist. This one is low
		// importance, hidden on the lock screen, with no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel =
					new NotificationChannel("audio_cache",
							getString(R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// A map with no status listener attached would make no change broadcasts and never look
		// changed, so the listener is attached here.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		cache.statusListener = cacheListener;

		// Each receiver is registered only if not already present and is removed in onDestroy.
		// Registering the saver and loader receivers also clears their guard names, so the first
		// save and load are not blocked.
		if (downloaderReceiver == null) {
			IntentFilter iff = new IntentFilter("com.ixlerel.dev5820.app645061.FileDownloader.broadcast.DOWNLOADED");
			iff.addAction("com.ixlerel.dev5820.app645061.FileDownloader.broadcast.DOWNLOADING");
			iff.addAction("com.ixlerel.dev5820.app645061.FileDownloader.broadcast.PROGRESS");
			iff.addAction("com.ixlerel.dev5820.app645061.FileDownloader.broadcast.CANCELLED");
			iff.addAction("com.ixlerel.dev5820.app645061.FileDownloader.broadcast.ERROR");
			iff.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, iff);
			}
		}

		if (saverReceiver == null) {
			IntentFilter iff = new IntentFilter("com.ixlerel.dev5820.app645061.AudioCacheSaver.broadcast.SAVED");
			iff.addAction("com.ixlerel.dev5820.app645061.AudioCacheSaver.broadcast.CANCELLED");
			iff.addAction("com.ixlerel.dev5820.app645061.AudioCacheSaver.broadcast.ERROR");
			iff.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, iff);
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter iff = new IntentFilter("com.ixlerel.dev5820.app645061.AudioCacheLoader.broadcast.LOADED");
			iff.addAction("com.ixlerel.dev5820.app645061.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			iff.addAction("com.ixlerel.dev5820.app645061.AudioCacheLoader.broadcast.CANCELLED");
			iff.addAction("com.ixlerel.dev5820.app645061.AudioCacheLoader.broadcast.ERROR");
			iff.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, iff);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter iff = new IntentFilter("com.ixlerel.dev5820.app645061.AudioCacheUpdater.broadcast.SAVED");
			iff.addAction("com.ixlerel.dev5820.app645061.AudioCacheUpdater.broadcast.CANCELLED");
			iff.addAction("com.ixlerel.dev5820.app645061.AudioCacheUpdater.broadcast.ERROR");
			iff.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, iff);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteCallback = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		String filename;
		if (action.equals("com.ixlerel.dev5820.app645061.AudioCache.action.START")) {
			// Nothing to do
		} else if (action.equals("com.ixlerel.dev5820.app645061.AudioCache.action.SAVE_CACHE")) {
			filename = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.FILENAME");
			if ((filename == null || filename.length() == 0)
					&& (currentFilename != null
					&& currentFilename.length() > 0)) {
				filename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev5820.app645061.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save runs only after a status change newer than the
			// last confirmed save; without it, the save always runs.
			if (!onlyIfChanged || hasChangedSinceSave()) {
				startCacheSave(filename);
			}
		} else if (action.equals("com.ixlerel.dev5820.app645061.AudioCache.action.LOAD_CACHE")) {
			filename = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.FILENAME");
			if ((filename == null || filename.length() == 0)
					&& (currentFilename != null
					&& currentFilename.length() > 0)) {
				filename = currentFilename;
			}
			startLoader(filename);
		} else if (action.equals("com.ixlerel.dev5820.app645061.AudioCache.action.SET_ITEM")) {
			// Nothing to do
		} else if (action.equals("com.ixlerel.dev5820.app645061.AudioCache.action.DOWNLOAD")) {
			String url = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI");
			boolean overwrite =
					intent.getBooleanExtra("com.ixlerel.dev5820.app645061.extra.OVERWRITE", false);
			boolean autoplay =
					intent.getBooleanExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY", false);
			PendingIntent pi = intent.getParcelableExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY_INTENT");
			downloadItem(url, overwrite, autoplay, pi);
		} else if (action.equals("com.ixlerel.dev5820.app645061.AudioCache.action.DELETE")) {
			String url = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI");
			deleteItem(url);
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Acts on downloader results only for downloads tagged with the current file or for URLs the
	 * current map already holds. For DOWNLOADED, a download tagged with another file is also
	 * passed on to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.AUDIO_CACHE_FILENAME");

			boolean isCurrentFilename = (filename != null)
					&& (filename.equals(currentFilename));

			if ("com.ixlerel.dev5820.app645061.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (isCurrentFilename || cache.contains(url)) {
						// Send the action to cache only if this cache
						// is current -or- it is referenced in this cache
						// (meaning that it was added or retrieved from this
						//  cache)
						String filePath = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.TO_PATH");
						cache.setStatus(url, CacheState.DOWNLOADING);

						// Marking the URL pending here lets a later DOWNLOADED, CANCELLED or ERROR
						// release the foreground count for it.
						addPendingUrl(url);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.ixlerel.dev5820.app645061.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI", url);
						downloadingIntent.putExtra("com.ixlerel.dev5820.app645061.extra.TO_PATH", filePath);
						broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}
			if ("com.ixlerel.dev5820.app645061.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String url = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (isCurrentFilename || cache.contains(url)) {
						// Send the action to cache only if this cache
						// is current -or- it is referenced in this cache
						// (meaning that it was added or retrieved from this
						//  cache)
						String filePath = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.TO_PATH");
						cache.setCached(url, true);
						cache.setStatus(url, CacheState.DOWNLOADED);

						// The autoplay intent is sent only when the flag is set. If its sender has
						// cancelled it, nothing happens.
						if (intent.getBooleanExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent =
									intent.getParcelableExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException ce) {}
							}
						}
						// Read before removePending clears the URL. It is true only for results
						// tagged with the current file or still pending, so only those decrement
						// the count.
						boolean wasPendingUrl = isCurrentFilename || isPendingUrl(url);
						removePending(url);
						broadcastDownloaded(url, filePath);
						if (wasPendingUrl) {
							finishDownload();
						}
					}
					// A result tagged with another cache file is written into that file through
					// the updater. The updater's SAVED broadcast later announces DOWNLOADED and
					// releases the count if the URL is still pending.
					if (!isCurrentFilename) {
						// Also record the download in the cache file it was requested for
						String filePath = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.TO_PATH");
						sendSetDownloaded(filename, url, filePath, intent);
					}
				}
			} else if ("com.ixlerel.dev5820.app645061.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (isCurrentFilename || cache.contains(url)) {
						// Send the action to cache only if this cache
						// is current -or- it is referenced in this cache
						// (meaning that it was added or retrieved from this
						//  cache)
						long progress = intent.getLongExtra("com.ixlerel.dev5820.app645061.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.ixlerel.dev5820.app645061.extra.TOTAL_BYTES", 0);

						String filePath = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.TO_PATH");
						String fileName = (filePath != null)
								? fileNameOf(filePath)
								: "";
						// The same builder, and the id passed to startForeground, is reused, so
						// each update redraws the single download notification with the file's
						// name and progress.
						Notification notification = getDownloadNotification()
								.setContentText(fileName)
								.setProgress((int) total, (int) progress, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.ixlerel.dev5820.app645061.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (isCurrentFilename || cache.contains(url)) {
						// Send the action to cache only if this cache
						// is current -or- it is referenced in this cache
						// (meaning that it was added or retrieved from this
						//  cache)
						cache.setStatus(url, CacheState.CANCELLED);
						if (isCurrentFilename || isPendingUrl(url)) {
							removePending(url);
							finishDownload();
						}
					}
				}
			} else if ("com.ixlerel.dev5820.app645061.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (isCurrentFilename || cache.contains(url)) {
						// Send the action to cache only if this cache
						// is current -or- it is referenced in this cache
						// (meaning that it was added or retrieved from this
						//  cache)
						cache.setStatus(url, CacheState.ERROR);
						// Any ERROR_MESSAGE extra ?
						String errorMessage =
								intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.ERROR_MESSAGE");
						// A non-empty message from the downloader is passed on; otherwise a
						// generic error is sent.
						if (errorMessage != null
								&& errorMessage.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.ixlerel.dev5820.app645061.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.ixlerel.dev5820.app645061.extra.FILE", errorMessage);
							broadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
						if (isCurrentFilename || isPendingUrl(url)) {
							removePending(url);
							finishDownload();
						}
					}
				}
			}
		}
	}

	/**
	 * Only results for the name in savingFilename count. Each of the three outcomes clears that
	 * guard and then starts any load queued in pendingFilename. Only SAVED marks the map as saved.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename;
			if ("com.ixlerel.dev5820.app645061.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				filename = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					markSaved();
					Intent intent2 = new Intent();
					intent2.setAction("com.ixlerel.dev5820.app645061.AudioCache.broadcast.SAVED");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra("com.ixlerel.dev5820.app645061.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent2);

					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.ixlerel.dev5820.app645061.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.ixlerel.dev5820.app645061.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results of recording downloads into non-current cache files, keyed by the URL in
	 * KEY. DOWNLOADED is broadcast on SAVED in every case. Only a URL that is still pending also
	 * releases the foreground count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String key;
			if ("com.ixlerel.dev5820.app645061.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				key = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.PATH");
					if (intent.getBooleanExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent =
								intent.getParcelableExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException ce) {}
						}
					}
					if (isPendingUrl(key)) {
						removePending(key);
						broadcastDownloaded(key, path);
						finishDownload();
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.ixlerel.dev5820.app645061.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				key = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPendingUrl(key)) {
						removePending(key);
						finishDownload();
					}
				}
			} else if ("com.ixlerel.dev5820.app645061.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				key = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPendingUrl(key)) {
						removePending(key);
						finishDownload();
					}
				}
			}
		}
	}

	/**
	 * LOADED with MERGE_AND_DELETE merges the file into the current map and marks the map changed,
	 * so the result is saved later. A plain LOADED is used only if its file is still current; one
	 * for a file switched away from meanwhile is ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename;
			if ("com.ixlerel.dev5820.app645061.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				filename = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete =
							intent.getBooleanExtra("com.ixlerel.dev5820.app645061.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						if (mergeAndDelete(filename)) {
							markChanged();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFilename)) {
						// Entries added while the file was loading are merged into the loaded map
						// rather than lost.
						switchCache(filename, true);
						if (filename.equals(pendingFilename)) {
							pendingFilename = "";
						}
						markChanged();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			} else if ("com.ixlerel.dev5820.app645061.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.ixlerel.dev5820.app645061.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				filename = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.FILENAME");
				boolean mergeAndDelete =
						intent.getBooleanExtra("com.ixlerel.dev5820.app645061.extra.MERGE_AND_DELETE", false);
				// For a merge-and-delete load, a missing file is only flagged, so loadIfNotMarked
				// stops asking for it; no error is broadcast.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			} else if ("com.ixlerel.dev5820.app645061.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.FILENAME");
				boolean mergeAndDelete =
						intent.getBooleanExtra("com.ixlerel.dev5820.app645061.extra.MERGE_AND_DELETE", false);
				// Errors from merge-and-delete loads are ignored; only the tracked plain load
				// reports one.
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

}
