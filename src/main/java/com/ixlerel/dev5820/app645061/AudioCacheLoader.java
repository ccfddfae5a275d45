package com.ixlerel.dev5820.app645061;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the audio cache file FILENAME into a new map, registers the map under that name
 * ({@link AudioCacheService#registerCache}), and reports LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR by local broadcast, with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.ixlerel.dev5820.app645061.AudioCacheLoader.broadcast.";
    private static final String FILENAME = "com.ixlerel.dev5820.app645061.extra.FILENAME";

    private CancelHandle cancelHandle;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(FILENAME);
        AudioCacheMap cache = new AudioCacheMap();
        // Kept in a field so that onDestroy, on the main thread, can cancel the load running on
        // the worker thread.
        cancelHandle = new CancelSignal();
        String result;
        try {
            cache.load(this, filename, cancelHandle);
            // A cancelled load is not registered, so a partly read map never reaches the cache
            // service.
            if (cancelHandle.isCancelled()) {
                result = "CANCELLED";
            } else {
                // The cache service looks the loaded map up by name when LOADED reaches it
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        cancelHandle = null;
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras go back, FILENAME among them, so the receiver can tell which
        // request this answers.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // Cancelling makes the load stop at its next buffer of input.
        if (cancelHandle != null) {
            cancelHandle.cancel();
        }
        super.onDestroy();
    }
}
