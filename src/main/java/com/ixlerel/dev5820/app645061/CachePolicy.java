package com.ixlerel.dev5820.app645061;

import android.os.Environment;

/**
 * When the audio cache may keep files: the cache directory is on the shared storage.
 */
final class CachePolicy {

    private CachePolicy() {
    }

    static boolean isStorageReady() {
        // Only storage mounted for reading and writing counts; a read-only mount reports a
        // different state and caching is then refused.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean isCachingAllowed() {
        return isStorageReady();
    }

    /** Queued downloads go on whenever files may be cached. */
    static boolean isAutoDownloadAllowed() {
        return isCachingAllowed();
    }
}
