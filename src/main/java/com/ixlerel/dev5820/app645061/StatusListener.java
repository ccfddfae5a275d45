package com.ixlerel.dev5820.app645061;

/**
 * Told of each change of an audio cache entry's state.
 */
public interface StatusListener {
    /**
     * Called once for each change, with the entry's url as its key.
     */
    void onStatusChanged(String url, CacheItem.CacheState state);
}
