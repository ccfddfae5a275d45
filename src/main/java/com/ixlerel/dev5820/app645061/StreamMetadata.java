package com.ixlerel.dev5820.app645061;

/**
 * What a live stream's server tells of it on its status page.
 */
public class StreamMetadata {

    /**
     * One instance is shared by every empty() call, and all its fields are final.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while the stream is on the air. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String description;

    /**
     * Package-private, so outside the package instances come only from empty().
     */
    StreamMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String description) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    /**
     * No metadata at all.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** What is on the air now, or "". */
    public String getDescription() {
        return description;
    }
}
