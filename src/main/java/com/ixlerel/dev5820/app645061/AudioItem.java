package com.ixlerel.dev5820.app645061;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track's audio comes from; the track_types arrays name them in lower case.
     */
    public enum Source {
        /** Audio bundled in the app's assets; the url is the asset's path. */
        ASSET,
        /** A remote file, played from its url or downloaded into the cache. */
        FILE,
        /** A live stream: played as it comes, never downloaded. */
        STREAM;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    /**
     * Its url is empty, so matches() is false for it against anything, itself included.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.FILE, "", "", "");

    public final String title;
    public final String description;
    public final String url;
    public final Source source;
    public final String artist;
    public final String album;
    public final String year;

    public AudioItem(String title, String description, String url, Source source,
                     String artist, String album, String year) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.source = source;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * An item with no url, which matches no real track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // A null first item never matches. A null second item is handled by matches.
        return a != null && a.matches(b);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * Only remote files can be downloaded into the cache.
     */
    public boolean isCacheable() {
        // Streams and assets are never cacheable, nor is a file without a url.
        return source == Source.FILE && hasUrl();
    }

    /**
     * Whether the track has a web address (an asset's path is not one).
     */
    public boolean hasUrl() {
        // Assets give false even though their url holds a path.
        return !isAsset() && url != null && url.length() > 0;
    }

    public boolean matches(AudioItem other) {
        // Items with an empty url never match. The same url from a different source does not match
        // either.
        return other != null && source == other.source && url.length() > 0 && url.equals(other.url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // createFromParcel reads the fields back in exactly this order. Both methods must change
        // together.
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        // source must not be null here. Reading a name that Source lacks throws in valueOf.
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow the order in which
            // writeToParcel wrote the fields.
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
