package com.ixlerel.dev5820.app645061;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache.
 */
public interface CacheSession {

    /**
     * Sizes given to the cache are counted in bytes, as in setItemSizeAndStatus.
     */
    void setItemSize(String url, int sizeInBytes);

    void setItemSizeAndStatus(String url, int sizeInBytes, CacheItem.CacheState state);

    void setItemStatus(String url, CacheItem.CacheState state);

    void setItemPinned(String url, boolean pinned);

    /**
     * Downloads the url into the cache; with autoplay, the pending intent is sent once it is there.
     */
    boolean downloadItem(String url, boolean overwrite, boolean autoplay, PendingIntent pi);

    /**
     * Takes the url that was given to downloadItem.
     */
    void cancelDownload(String url);

    boolean deleteItem(String url);

    String getCacheDirectory();

    /** Merges the named cache file into the active cache, unless it was found missing before. */
    void loadIfNotMarked(String filename);

    /** Makes the named cache file the active one. */
    void switchToFile(String filename);

    CacheItem getItem(String url);

    boolean containsItem(String url);

    boolean isCached(String url);

    String getCachedPath(String url);

    String getTempPath(String url);
}
