package com.ixlerel.dev5820.app645061;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of a screen, with the current track, the shuffle and repeat modes, and the order they
 * give.
 */
public class Playlist {

    /** The track type of an entry that expands into the episodes of a podcast feed at its url. */
    static final String TYPE_PODCAST = "podcast";

    /**
     * Saved files hold these by name(). Renaming a constant makes older files fail in valueOf on
     * load.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Stored by name like ShuffleMode, so renames break files saved earlier.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Where a playlist comes from: built by the app from a screen's track arrays. */
    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason {
        /** The user asked for the next track. */
        MANUAL,
        /** The current track played to its end. */
        COMPLETED
    }

    public final String id;
    public final String title;
    public final String description;
    public final String imageUri;
    public final String author;
    public final long created;
    /** The assets folder that asset tracks are relative to, or null for the top. */
    public String folder;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no track is current. setCurrentIndex does not check the range, and getCurrentItem
     * gives null for any invalid index.
     */
    private int currentIndex = -1;
    /** The play order while shuffling: a permutation of the indexes. */
    private int[] shuffleOrder;

    /**
     * Keeps the given list itself. build() and toPlaylist pass a fresh list, so later changes to
     * the builder do not show here.
     */
    Playlist(PlaylistBuilder builder, List<AudioItem> items) {
        this.id = builder.id;
        this.title = builder.name;
        this.description = builder.description;
        this.imageUri = builder.imageUri;
        this.author = builder.author;
        this.created = builder.created;
        this.shuffleMode = builder.shuffleMode;
        this.repeatMode = builder.repeatMode;
        this.items = items;
    }

    /**
     * Whether the track arrays hold an entry that expands into tracks (see {@link #TYPE_PODCAST}).
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Walks only as far as the shorter array. A podcast entry needs a non-empty file to count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PODCAST.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean isLoggingEnabled() {
        // Debug logging stays off unless the level of the "Playlist" tag is set to DEBUG or lower.
        return Log.isLoggable("Playlist", Log.DEBUG);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean canSelect(int index) {
        return isValidIndex(index);
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // With duplicates, the first matching track wins.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            // The first track with the url wins. A null url matches none.
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id, whatever its tracks. */
    public boolean isSameAs(Playlist other) {
        // Playlists without an id never count as the same, not even as themselves.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same tracks in the same order. */
    public boolean sameContentAs(Playlist other) {
        // Tracks are compared position by position with AudioItem.matches. Id, title and modes are
        // ignored.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** This very playlist object. */
    public boolean matches(Object other) {
        // Identity only, like Object.equals.
        return other == this;
    }

    /**
     * Draws a new play order for shuffling.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Each call draws afresh, so shuffling in mid-play changes where advance and previous go
        // next.
        Collections.shuffle(order);
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = order.get(i);
        }
    }

    /**
     * The shuffle order is redrawn only when missing or when the track count has changed, not on
     * wrap-around. Sequential order is rebuilt each time, e.g. {0, 1, 2} for three tracks. The
     * shuffle array is returned itself, so callers must not change it.
     */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.length != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * Gives -1 when the index is not in the order, as with currentIndex -1. advance then lands on
     * the order's first position, and previous lands on its last, or fails.
     */
    private int positionOf(int index, int[] order) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order. A finished track plays again with ONE_TRACK;
     * past the last track the order starts over with ALL_TRACKS and ends otherwise.
     *
     * @return false when there is no next track, the current one then stays
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a track that ended by itself repeats; a manual next moves on. currentIndex is left
        // as is, so the caller replays it.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int[] order = playOrder();
        // Example: order {2, 0, 1} with current 0 gives position 1 + 1 = 2, so track 1 comes next.
        int position = positionOf(currentIndex, order) + 1;
        // For example, three tracks with the current one at position 2 give position 3, which is
        // past the end.
        if (position >= order.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        // With ALL_TRACKS the wrap keeps the same shuffle order rather than drawing a new one.
        currentIndex = order[position];
        return true;
    }

    /**
     * Moves to the previous track of the play order; before the first one, to the last with
     * ALL_TRACKS.
     *
     * @return false when there is no previous track, the current one then stays
     */
    public boolean previous() {
        // No empty check is needed: an empty order gives position -2, which the wrap test below
        // refuses.
        int[] order = playOrder();
        int position = positionOf(currentIndex, order) - 1;
        if (position < 0) {
            // The length test matters because position -1 would index an empty array.
            if (repeatMode != RepeatMode.ALL_TRACKS || order.length == 0) {
                return false;
            }
            position = order.length - 1;
        }
        currentIndex = order[position];
        return true;
    }

    /**
     * Builds a playlist from a screen's track arrays. Entries of {@link #TYPE_PODCAST} expand into
     * the episodes of their feed, fetched over the network: off the main thread, where
     * {@link #cancel()} may stop it from another thread.
     */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public String description = "";
        public String imageUri = "";
        public String author = "";
        /**
         * Taken when the builder is made, not when build() runs.
         */
        public long created = System.currentTimeMillis();
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Tracks build up across addTracks calls.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, as these flags are read and set from threads other than the building one.
         */
        private volatile boolean started;
        private volatile boolean building;
        private volatile boolean cancelled;

        /**
         * A builder for the given component's playlist, which its class name identifies.
         */
        public PlaylistBuilder(Context context) {
            // Two instances of the same component class share an id, so isSameAs treats their
            // playlists as the same.
            this(context.getClass().getName(), "");
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            // The arrays are matched by position. Titles, descriptions and types must be at least
            // as long as files, or addTracks throws ArrayIndexOutOfBoundsException.
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Adds a track for each entry of the arrays (files are asset paths or urls, types are the
         * lower-case names of {@link AudioItem.Source} or {@link #TYPE_PODCAST}).
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            started = true;
            building = true;
            try {
                // Cancelling is checked between entries. A cancelled builder keeps the tracks
                // added so far.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if (TYPE_PODCAST.equals(types[i])) {
                        addEpisodes(files[i]);
                    } else {
                        // An unknown type throws IllegalArgumentException from valueOf and ends
                        // the whole add. Locale.US makes "file" become FILE whatever the device
                        // locale.
                        items.add(new AudioItem(titles[i], descriptions[i], files[i],
                                AudioItem.Source.valueOf(types[i].toUpperCase(Locale.US)), "", "", ""));
                    }
                }
            } finally {
                // In finally, so isBuilding goes false even when a bad type throws.
                building = false;
            }
            return this;
        }

        /**
         * Adds an item for each episode of the RSS feed at the url that has an enclosure. A feed
         * that cannot be read adds nothing; the other entries stand.
         */
        private void addEpisodes(String feedUrl) {
            HttpURLConnection connection = null;
            try {
                // A url that is not http or https fails this cast with ClassCastException, which
                // the catch below does not take.
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                // 15 s to connect and 30 s for each read. The whole fetch may take longer.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // Anything but 200 fails the feed. That includes a redirect HttpURLConnection does
                // not follow, such as http to https.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(connection.getInputStream(), null);
                String channelTitle = "";
                String channelAuthor = "";
                String title = "";
                String description = "";
                String url = "";
                String author = "";
                String year = "";
                boolean inItem = false;
                // Cancelling is also checked at each parser event, so a long feed stops part way.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                     event = parser.next()) {
                    // Null for text events. The literal-first equals below copes with that.
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            inItem = true;
                            // Reset at each item, so no field carries over from the previous
                            // episode.
                            title = description = url = author = year = "";
                        } else if ("enclosure".equals(tag) && inItem) {
                            String enclosure = parser.getAttributeValue(null, "url");
                            url = enclosure != null ? enclosure : "";
                        } else if ("title".equals(tag)) {
                            if (inItem) {
                                title = parser.nextText().trim();
                            } else {
                                channelTitle = parser.nextText().trim();
                            }
                        } else if ("itunes:author".equals(tag) || "author".equals(tag)) {
                            if (inItem) {
                                author = parser.nextText().trim();
                            } else {
                                channelAuthor = parser.nextText().trim();
                            }
                        } else if ("description".equals(tag) && inItem) {
                            description = parser.nextText().trim();
                        } else if ("pubDate".equals(tag) && inItem) {
                            Matcher matcher = YEAR.matcher(parser.nextText());
                            // The first standalone four-digit number in the date text, or "" when
                            // there is none.
                            year = matcher.find() ? matcher.group() : "";
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        // Episodes without an enclosure url are skipped. An episode's own author
                        // wins over the channel's.
                        if (url.length() > 0) {
                            items.add(new AudioItem(title, description, url, AudioItem.Source.FILE,
                                    author.length() > 0 ? author : channelAuthor, channelTitle, year));
                        }
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // Only logged. Episodes added from this feed before the failure stay in the list.
                Log.w("Playlist", "Unable to expand " + feedUrl, e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * \b on both sides keeps it from matching four digits inside a longer number.
         */
        private static final Pattern YEAR = Pattern.compile("\\b\\d{4}\\b");

        public Playlist build() {
            // A copy, so later addTracks calls do not change a playlist already built.
            return new Playlist(this, new ArrayList<>(items));
        }

        public void cancel() {
            // May be called from any thread. It takes effect at the next entry or parser event,
            // and tracks already added stay.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Whether adding tracks has begun. */
        public boolean isStarted() {
            return started;
        }

        /** Whether tracks are being added right now. */
        public boolean isBuilding() {
            return building;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files, with the time of saving, and loads it
     * back.
     */
    public static class PlaylistLoader {

        public enum CancelMode {
            /** Let a load or save run to its end. */
            NONE,
            /** Stop a load or save at its next step. */
            STOP
        }

        /**
         * Set from another thread while a load or save runs, hence volatile.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** When the loaded playlist was saved. */
        public long timestampMillis;

        private Playlist playlist;
        private JSONObject loaded;
        private volatile boolean loading;
        private volatile boolean saving;
        private volatile boolean cancelled;
        /**
         * Set on any failure and never cleared, so a loader keeps reporting a past failure.
         */
        private volatile boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            loading = true;
            try {
                String text;
                try (InputStream in = context.openFileInput(filename)) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end and never 0 for a non-empty buffer, so the loop
                    // ends only at end of stream or on STOP.
                    for (int n = in.read(buffer); n > 0 && cancelMode != CancelMode.STOP; n = in.read(buffer)) {
                        bytes.write(buffer, 0, n);
                    }
                    // UTF-8, matching what save writes.
                    text = bytes.toString("UTF-8");
                }
                // After a stop, loaded keeps its earlier value, null if there was none, so check
                // isCancelled() before calling toPlaylist.
                if (cancelMode == CancelMode.STOP) {
                    cancelled = true;
                    return;
                }
                loaded = new JSONObject(text);
                // A file without "saved" is rejected as not a playlist.
                timestampMillis = loaded.getLong("saved");
            } catch (JSONException e) {
                failed = true;
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                loading = false;
            }
        }

        /**
         * @return the loaded playlist
         */
        public Playlist toPlaylist(Context context) throws IOException {
            try {
                // Needs a completed load first, since loaded is null until then.
                PlaylistBuilder builder = new PlaylistBuilder(loaded.getString("id"), loaded.getString("title"));
                builder.description = loaded.getString("description");
                builder.imageUri = loaded.getString("imageUri");
                builder.author = loaded.getString("author");
                builder.created = loaded.getLong("created");
                // An unknown name throws IllegalArgumentException from valueOf, not IOException.
                builder.shuffleMode = ShuffleMode.valueOf(loaded.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(loaded.getString("repeatMode"));
                List<AudioItem> items = new ArrayList<>();
                JSONArray tracks = loaded.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    items.add(new AudioItem(track.getString("title"), track.getString("description"),
                            track.getString("url"), AudioItem.Source.valueOf(track.getString("source")),
                            track.getString("artist"), track.getString("album"), track.getString("year")));
                }
                Playlist result = new Playlist(builder, items);
                // Save leaves out a null folder, so its absence restores null, the top of the
                // assets.
                result.folder = loaded.optString("folder", null);
                // Restored without a range check; -1 restores "no track".
                result.setCurrentIndex(loaded.getInt("currentIndex"));
                return result;
            } catch (JSONException e) {
                failed = true;
                throw new IOException("Not a playlist file", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            saving = true;
            try {
                JSONObject json = new JSONObject();
                // Read back by load as timestampMillis.
                json.put("saved", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("imageUri", playlist.imageUri);
                json.put("author", playlist.author);
                json.put("created", playlist.created);
                // put with a null value drops the key, which is how a null folder is saved.
                json.put("folder", playlist.folder);
                // name() here pairs with valueOf in toPlaylist.
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.getCurrentIndex());
                JSONArray tracks = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.getItem(i);
                    // A null field is dropped by put, and toPlaylist then rejects the whole file
                    // on its getString.
                    tracks.put(new JSONObject()
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("url", item.url)
                            .put("source", item.source.name())
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year));
                }
                json.put("tracks", tracks);
                // Checked only after everything is built and before the file is opened, so a
                // stopped save leaves any existing file as it was.
                if (cancelMode == CancelMode.STOP) {
                    cancelled = true;
                    return;
                }
                // MODE_PRIVATE replaces an earlier file of the name rather than appending to it.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                failed = true;
                throw new IOException("Unable to write " + filename, e);
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                saving = false;
            }
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isFailed() {
            return failed;
        }
    }
}
