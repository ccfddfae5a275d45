/*
 * Runs each save request on the IntentService worker thread: it looks up the map registered under
 * the requested file name, saves it through AudioCacheMap.save with a fresh CancelHandle, and
 * broadcasts the outcome with the file name attached. On Android O and later it shows a
 * notification and enters the foreground in onStartCommand, before the request is queued.
 * onDestroy cancels a save that is still running and removes the notification.
 */
package com.ixlerel.dev5820.app645061;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the audio cache map registered under FILENAME to that file, and reports SAVED, CANCELLED
 * or ERROR by local broadcast. Started with startForegroundService, so it goes to the foreground
 * at once.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.ixlerel.dev5820.app645061.AudioCacheSaver.broadcast.";
    private static final String FILENAME = "com.ixlerel.dev5820.app645061.extra.FILENAME";

    private CancelHandle cancelHandle;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Below Android O no notification is shown and the service stays in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        // The superclass queues the intent for onHandleIntent; it returns without waiting for the
        // save.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(FILENAME);
        // When nothing is registered under the name, no save is attempted and the result stays
        // ERROR.
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
        String result = "ERROR";
        if (cache != null) {
            cancelHandle = new CancelSignal();
            try {
                cache.save(this, filename, cancelHandle);
                // A save cancelled after it starts writing still returns normally, so the flag is
                // checked afterwards to tell CANCELLED from SAVED.
                result = cancelHandle.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
            cancelHandle = null;
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name is copied back, unlike the loader, which returns every extra of the
        // request.
        broadcast.putExtra(FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        if (cancelHandle != null) {
            // onDestroy runs on the main thread while the save may still be in progress on the
            // worker thread; the handle is the only link between them.
            cancelHandle.cancel();
        }
        // Passing true also removes the notification shown in onStartCommand.
        stopForeground(true);
        super.onDestroy();
    }
}
