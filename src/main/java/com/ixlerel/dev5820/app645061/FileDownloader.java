/*
 * Runs download requests one at a time on the IntentService worker thread, while cancel requests
 * are acted on at once in onStartCommand on the main thread. onHandleIntent stores the request's
 * URI and timestamp in fields, and downloadFile resolves the target file, holds a Wi-Fi lock and
 * hands the transfer to UrlFetcher with a ProgressListener. Each stage is reported through a local
 * broadcast that also carries the request's own extras. The cancelled flags on the service and on
 * the current listener are shared between the main thread and the worker, and they are how a
 * cancel request or onDestroy reaches a fetch in progress.
 */
package com.ixlerel.dev5820.app645061;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A service that downloads a file from FROM_URI and saves it to TO_PATH. When TO_PATH is a
 * directory, the file name is guessed with
 * {@link URLUtil#guessFileName(String, String, String)}.
 * <p>
 * The states of a download are sent as local broadcasts (downloading, progress, downloaded,
 * cancelled, error).
 * <p>
 * A CANCEL action stops the running download with the same FROM_URI, or any download when no
 * FROM_URI is given. A cancel request older than the running download is ignored.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    private final static String BROADCAST_DOWNLOADING = "com.ixlerel.dev5820.app645061.FileDownloader.broadcast.DOWNLOADING";

    private final static String BROADCAST_DOWNLOADED = "com.ixlerel.dev5820.app645061.FileDownloader.broadcast.DOWNLOADED";

    private final static String BROADCAST_CANCELLED = "com.ixlerel.dev5820.app645061.FileDownloader.broadcast.CANCELLED";

    private final static String BROADCAST_ERROR = "com.ixlerel.dev5820.app645061.FileDownloader.broadcast.ERROR";

    private final static String BROADCAST_PROGRESS = "com.ixlerel.dev5820.app645061.FileDownloader.broadcast.PROGRESS";

    protected static final String ACTION_CANCEL = "com.ixlerel.dev5820.app645061.FileDownloader.action.CANCEL";

    protected static final String EXTRA_FROM_URI = "com.ixlerel.dev5820.app645061.extra.FROM_URI";

    protected static final String EXTRA_TO_PATH = "com.ixlerel.dev5820.app645061.extra.TO_PATH";

    protected static final String EXTRA_ACCEPT_HEADER = "com.ixlerel.dev5820.app645061.extra.ACCEPT_HEADER";

    protected static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev5820.app645061.extra.UNACCEPTABLE_MIME_TYPES";

    protected static final String EXTRA_OVERWRITE = "com.ixlerel.dev5820.app645061.extra.OVERWRITE";

    protected static final String EXTRA_TIMESTAMP = "com.ixlerel.dev5820.app645061.extra.TIMESTAMP";

    protected static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev5820.app645061.extra.ERROR_MESSAGE";

    protected static final String EXTRA_PROGRESS_BYTES = "com.ixlerel.dev5820.app645061.extra.PROGRESS_BYTES";

    protected static final String EXTRA_TOTAL_BYTES = "com.ixlerel.dev5820.app645061.extra.TOTAL_BYTES";

    /**
     * This flag is written on the main thread by cancel handling and onDestroy and read on the
     * worker thread, which is why it is volatile.
     */
    private volatile boolean cancelled;

    /**
     * Holds the URI of the download being handled. It is written on the worker thread and compared
     * on the main thread when a cancel request names a URI.
     */
    private volatile String fromUri;

    /**
     * Holds the timestamp extra of the running request, or 0 when that extra was absent.
     */
    private volatile long timestamp;

    LocalBroadcastManager broadcastManager;

    /**
     * Holds the listener of the most recent download and is replaced on each downloadFile call.
     * Setting its cancelled flag stops its progress broadcasts and makes reportProgress return
     * true.
     */
    ProgressListener listener;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String uri = intent.getStringExtra(EXTRA_FROM_URI);
                    long t = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // a cancel request older than the running download does not apply to it
                    boolean current = !(t != 0 && timestamp != 0 && t < timestamp);
                    // Because && binds tighter than ||, a cancel with no URI stops whatever is
                    // running, regardless of timestamp. An empty URI never matches. Any other URI
                    // must equal the running one and the request must be current.
                    if (uri == null || uri.length() > 0 && uri.equals(fromUri) && current) {
                        cancelled = true;
                        if (listener != null) {
                            listener.cancelled = true;
                        }
                        // The broadcast carries the running fromUri, which is null if no download
                        // has started, together with the extras of the cancel intent.
                        broadcastCancelled(fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return; // handled in onStartCommand
        }
        // These are stored before the fetch so that onStartCommand can match cancel requests
        // against this download.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is missing.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri != null && toPath != null) {
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes,
                    overwrite, intent);
            // The cancelled flag is checked before the result, so a stopped download is reported
            // as cancelled whatever downloadFile returned. A null file without a cancel means no
            // success broadcast is sent here.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (file != null) {
                broadcastDownloaded(fromUri, file, intent);
            }
        } else {
            // This branch is reached when the URI or path extra is missing, so fromUri in the
            // error broadcast may be null.
            String message = getString(R.string.error_invalid_parameters);
            broadcastError(fromUri, message, intent);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader,
            Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File file = new File(toPath);
        // When the path is an existing directory, a name is guessed from the URI alone and the
        // file goes inside that directory. Otherwise the path names the file itself.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                // This is thrown before the try block, so it is not turned into an error
                // broadcast.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }
        // With overwrite off, an existing file is returned untouched, and onHandleIntent then
        // reports it as downloaded without any fetch.
        if (!overwrite && file.exists()) {
            return file;
        }
        final WifiManager wifiManager =
                (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            //Acquire a Wifi lock so that the download can continue when the screen turns off.
            //If the lock is null or cannot be acquired, the download continues without it.
            if (wifiLock != null) {
                // The lock is not reference-counted, so the single release in finally frees it
                // however many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            final String filePath = file.getAbsolutePath();
            // The path sent here is the resolved absolute path, which differs from the TO_PATH
            // extra when that extra was a directory.
            broadcastDownloading(fromUri, filePath, originalIntent);
            // The listener gets a copy of the request intent. It is stored in the field so that
            // cancel handling and onDestroy can set its flag during the fetch.
            listener = new ProgressListener(fromUri, new Intent(originalIntent));
            UrlFetcher
                    .fetch(fromUri, file, acceptHeader, unacceptableMimeTypes, listener);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            // isHeld is checked because acquire may have thrown and left the lock unheld.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    /**
     * Each broadcast helper builds a fresh intent, copies the request's extras and then writes its
     * status extras over them. This lets receivers match a broadcast to the request that started
     * it.
     */
    private void broadcastDownloading(String fromUri, String toPath,
            Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, File file,
            Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes,
            Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        // totalBytes is whatever setTotalBytes last stored, or 0 if it was never called.
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Connects UrlFetcher callbacks for one download to progress broadcasts, and keeps its own
     * cancelled flag, which the service sets.
     */
    final class ProgressListener implements UrlFetcher.FetchListener {

        private String fromUri;

        private Intent originalIntent;

        private long totalBytes;

        boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total size, with a floor of 2 MiB. For example, a 100 MiB
            // total gives 5 MiB, while a 10 MiB total (512 KiB at 5%) or an unknown total of 0
            // gives 2 MiB.
            return Math.max((int) (0.05 * totalBytes), 2 * (1024 * 1024));
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            // After a cancel, no further progress is broadcast, and the flag is returned to
            // UrlFetcher at each progress report.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
