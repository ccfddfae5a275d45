/*
 * Reads a track's artist, album and year tags from a MediaMetadataRetriever into a value whose
 * fields are fixed once built. Each missing tag becomes "". readFrom releases the retriever when
 * it is done, so a caller must not use it afterwards.
 */
package com.ixlerel.dev5820.app645061;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a track; "" where a tag is missing.
 */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * The tags of the retriever's data source; it is released.
     */
    static TrackInfo readFrom(MediaMetadataRetriever retriever) throws IOException {
        try {
            return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
        } finally {
            // Sits in finally, so the retriever is freed even when extracting a tag throws.
            retriever.release();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata gives null for a tag the source lacks, and that null is turned into ""
        // here.
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
