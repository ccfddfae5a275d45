package com.ixlerel.dev5820.app645061;

/**
 * One entry of the audio cache: the file a track's url is kept in, and its state.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        PAUSED,
        STOPPED,
        STREAMING
    }

    /**
     * One shared instance: every empty() call returns this same object, so a change to its fields
     * shows in all later ones.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** The file's name in the cache directory, or "" before one is chosen. */
    public String fileName = "";
    public CacheState status = CacheState.NONE;
    /** Whether the downloaded file is kept in the cache. */
    public boolean pinned;
    public int size;

    /**
     * The entry of a url that the cache does not hold.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
