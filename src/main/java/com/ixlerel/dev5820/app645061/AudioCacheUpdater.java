/*
 * IntentService that marks one audio cache entry as downloaded and saves the cache file, reporting
 * the result by local broadcast. onStartCommand runs on the main thread: on Android O and later it
 * puts the service in foreground with a saving notification, and it handles ACTION_CANCEL at once.
 * onHandleIntent runs later on the worker thread. It loads an AudioCacheMap, sets the key's path,
 * cached flag and DOWNLOADED state, saves the map, then broadcasts SAVED, CANCELLED or ERROR.
 * cancelHandle is the state the two threads share: it holds the signal of the load or save in
 * progress so a cancel can reach it.
 */
package com.ixlerel.dev5820.app645061;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioCacheUpdater extends IntentService {

    // Broadcasts
    public static final String AUDIO_CACHE_UPDATER_SAVED = "com.ixlerel.dev5820.app645061.AudioCacheUpdater.broadcast.SAVED";
    public static final String AUDIO_CACHE_UPDATER_CANCELLED = "com.ixlerel.dev5820.app645061.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String AUDIO_CACHE_UPDATER_ERROR = "com.ixlerel.dev5820.app645061.AudioCacheUpdater.broadcast.ERROR";

    // Actions
    private static final String ACTION_SET_DOWNLOADED = "com.ixlerel.dev5820.app645061.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String ACTION_CANCEL = "com.ixlerel.dev5820.app645061.AudioCacheUpdater.action.CANCEL";

    // Extras
    private static final String KEY = "com.ixlerel.dev5820.app645061.extra.KEY";
    private static final String PATH = "com.ixlerel.dev5820.app645061.extra.PATH";
    private static final String AUDIO_CACHE_FILENAME = "com.ixlerel.dev5820.app645061.extra.AUDIO_CACHE_FILENAME";

    /**
     * Signal of the load or save now running, or null between steps. A cancel from onStartCommand
     * or onDestroy only has an effect while a step holds it.
     */
    private CancelHandle cancelHandle;

    private LocalBroadcastManager broadcaster;
    private static String channelId = "audio_cache";
    /**
     * A fixed id, so each startForeground call reuses the same notification instead of adding
     * another.
     */
    private static int saveNotificationId = R.id.audio_cache_save_notification;
    /**
     * Set only after startForeground on O and later. Cancel, the end of onHandleIntent and
     * onDestroy clear it, so stopForeground runs only while the service is in foreground.
     */
    private boolean foreground;

    public AudioCacheUpdater() {
        // The name is given to the IntentService worker thread.
        super("AudioCacheUpdater");
    }

    /**
     * Copies the original extras so receivers can tell which key and path were cancelled. A null
     * intent gives a broadcast with no extras.
     */
    private void sendCancelledBroadcast(Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction(AUDIO_CACHE_UPDATER_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        broadcaster.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction(AUDIO_CACHE_UPDATER_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Low importance, hidden on the lock
        // screen, and no badge, light or vibration keep the saving notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Stops a load or save still running on the worker before the service goes away.
        if (cancelHandle != null) {
            cancelHandle.cancel();
            cancelHandle = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    /**
     * All three extras must be non-null and non-empty. Otherwise control falls through to the
     * ERROR broadcast at the end of the action branch.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // every outcome leaves this block so the foreground state is always cleared below
        handling:
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SET_DOWNLOADED.equals(action)) {
                final String audioCacheFilename = intent.getStringExtra(AUDIO_CACHE_FILENAME);
                if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
                    final String key = intent.getStringExtra(KEY);
                    if (key != null && key.length() > 0) {
                        final String path = intent.getStringExtra(PATH);
                        if (path != null && path.length() > 0) {
                            final AudioCacheMap audioCacheMap = new AudioCacheMap();

                            // A new signal is stored before the load starts, so a cancel that
                            // arrives during loading is seen.
                            cancelHandle = new CancelSignal();
                            try {
                                audioCacheMap.load(this, audioCacheFilename, cancelHandle);
                                // A cancelled load stops here with CANCELLED, without changing or
                                // saving the map.
                                if (cancelHandle != null && cancelHandle.isCancelled()) {
                                    sendCancelledBroadcast(intent);
                                    cancelHandle = null;
                                    break handling;
                                } else
                                    cancelHandle = null;
                            } catch (FileNotFoundException ignored) {
                                // a missing cache file is not an error
                            } catch (IOException e) {
                                e.printStackTrace();
                                sendErrorBroadcast(intent);
                                cancelHandle = null;
                                break handling;
                            }

                            // Reached after a successful load or a missing file. The key's entry
                            // gets the path, cached flag and DOWNLOADED state.
                            audioCacheMap.setPath(key, path);
                            audioCacheMap.setCached(key, true);
                            audioCacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                            if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
                                // The signal is also kept in a local variable, so the check after
                                // saving reads this save's signal even if onDestroy has set the
                                // field to null.
                                final CancelHandle saveHandle = new CancelSignal();
                                cancelHandle = saveHandle;
                                try {
                                    audioCacheMap.save(this, audioCacheFilename, saveHandle);
                                    // A cancelled save sends CANCELLED instead of SAVED.
                                    if (saveHandle.isCancelled()) {
                                        sendCancelledBroadcast(intent);
                                        break handling;
                                    }
                                    cancelHandle = null;
                                    // SAVED carries the original extras so listeners can match the
                                    // key and path.
                                    final Intent intent2 = new Intent();
                                    intent2.setAction(AUDIO_CACHE_UPDATER_SAVED);
                                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) {
                                        intent2.putExtras(intent.getExtras());
                                    }
                                    broadcaster.sendBroadcast(intent2);
                                    break handling;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    }
                }
                // Reached when an extra is missing or empty, or when saving threw an IOException.
                // Load errors already left with their own ERROR broadcast.
                sendErrorBroadcast(intent);
            } else {
                if (ACTION_CANCEL.equals(action)) {
                    // cancelling is handled in onStartCommand
                }
            }
        }
        // Runs for every intent. The next queued intent puts the service back in foreground from
        // onStartCommand.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel gets here while
        // the worker may still be busy with an earlier intent.
        if (intent != null) {
            // On O and later, every non-null intent, cancel included, first brings the service to
            // foreground with the saving notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                startForeground(saveNotificationId, notification);
            }
            final String action = intent.getAction();
            // Cancel signals the running step, drops foreground and stops the service. The intent
            // is still queued below, and onHandleIntent ignores it.
            if (action != null && action.equals(ACTION_CANCEL)) {
                if (cancelHandle != null)
                    cancelHandle.cancel();
                stopForeground(true);
                foreground = false;
                stopSelf();
            }
        }
        // The superclass call queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
