package com.ixlerel.dev5820.app645061;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's metadata from its server's status page, /7.html on the stream's host:
 * a body of "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song".
 */
final class StreamInfoTask extends TrackInfoTask<String, StreamMetadata> {

    interface LoadCallback {
        void onLoad(StreamMetadata streamMetadata);

        /**
         * @param streamUrl the stream whose status page failed
         * @param code {@link #NOT_A_STATUS_PAGE}, {@link #NO_STATUS_PAGE} or {@link #UNREACHABLE}
         */
        void onError(String streamUrl, int code);
    }

    /** The page has no status figures. */
    static final int NOT_A_STATUS_PAGE = -1;
    /** The server could not be reached; it may answer later. */
    static final int UNREACHABLE = -2;
    /** The server answered with an error instead of the page. */
    static final int NO_STATUS_PAGE = -3;

    /**
     * DOTALL and the greedy last group let the song span lines and run up to the last </body>.
     */
    private static final Pattern BODY = Pattern.compile(
            "<body>(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final LoadCallback callback;
    private String streamUrl;
    private int errorCode;

    StreamInfoTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        // Only the first url is used. It is kept so that onError can report it.
        streamUrl = urls[0];
        Uri stream = Uri.parse(streamUrl);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // The server sends its stream, not the page, to a client that is not a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = NO_STATUS_PAGE;
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Reading stops once 64 KiB are held, so the kept page can reach 64 KiB plus one 4
                // KiB buffer.
                for (int n = in.read(buffer); n > 0 && page.size() < 65536; n = in.read(buffer)) {
                    page.write(buffer, 0, n);
                }
            }
            // find, not matches, so the figures may sit anywhere in the page. For example,
            // <body>3,1,10,100,7,128,Song</body> gives 3 listeners, online 1, bitrate 128 and song
            // "Song".
            Matcher figures = BODY.matcher(page.toString("UTF-8"));
            if (!figures.find()) {
                errorCode = NOT_A_STATUS_PAGE;
                return null;
            }
            return new StreamMetadata(Integer.parseInt(figures.group(1)), Integer.parseInt(figures.group(2)),
                    Integer.parseInt(figures.group(3)), Integer.parseInt(figures.group(4)),
                    Integer.parseInt(figures.group(5)), Integer.parseInt(figures.group(6)), figures.group(7).trim());
        } catch (IOException | NumberFormatException e) {
            // A figure too large for an int fails parseInt and counts as not a status page.
            errorCode = e instanceof NumberFormatException ? NOT_A_STATUS_PAGE : UNREACHABLE;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // Runs on the main thread, after doInBackground has set streamUrl and errorCode.
        if (metadata != null) {
            callback.onLoad(metadata);
        } else {
            callback.onError(streamUrl, errorCode);
        }
    }
}
