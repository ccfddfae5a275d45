package com.ixlerel.dev5820.app645061;

/**
 * Told, on the main thread, of a track's tags, or of null when they could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
