/*
 * Exercises StreamInfoTask, AssetInfoTask and HtmlFetchTask. Every test starts a task, then idles
 * the main looper so results reach the callbacks. The callbacks append to reported, so indexes
 * follow delivery order. A fresh LocalServer runs for each test and is closed after it, which
 * frees the fixed port for the next one. Stream tests serve the status page at /7.html, which a
 * task started with BASE + "/live" has to request.
 */
package com.ixlerel.dev5820.app645061;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private static final String STREAM = LocalServer.BASE + "/live";

    private final Host host = new Host();
    private final List<Object> reported = new ArrayList<>();
    /**
     * A success appends the StreamMetadata; a failure appends "url code", such as "…/live -1".
     */
    private final StreamInfoTask.LoadCallback streamCallback = new StreamInfoTask.LoadCallback() {
        @Override
        public void onLoad(StreamMetadata metadata) {
            reported.add(metadata);
        }

        @Override
        public void onError(String streamUrl, int code) {
            reported.add(streamUrl + " " + code);
        }
    };
    /**
     * Appends whatever the task delivers, including null.
     */
    private final TrackInfoCallback tagCallback = reported::add;
    private LocalServer server;

    @Before
    public void serve() throws Exception {
        server = new LocalServer();
    }

    @After
    public void stop() {
        server.close();
    }

    private void deliver() {
        // Runs what is queued on the main looper, where the tasks' results reach the callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aStreamsStatusPageGivesItsListenersAndBitrate() {
        // Seven comma-separated fields; the assertions map them in order to current listeners,
        // online, peak, max, unique, bitrate and description.
        server.serve("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Morning news</body></html>");

        new StreamInfoTask(streamCallback).execute(STREAM);
        deliver();

        StreamMetadata metadata = (StreamMetadata) reported.get(0);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.online);
        assertEquals(30, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Morning news", metadata.getDescription());
    }

    @Test
    public void aPageWithoutTheFiguresOrAnErrorIsABadPage() {
        AtomicInteger asked = new AtomicInteger();
        server.handle("/7.html", exchange -> {
            // The counter gives the first request a page without the figures and every later
            // request a 404. The test expects code -1 and then -3, in that order.
            if (asked.getAndIncrement() == 0) {
                LocalServer.send(exchange, 200, "text/html", "<html><body>Welcome</body></html>".getBytes());
            } else {
                LocalServer.send(exchange, 404, "text/html", "<html>Not found</html>".getBytes());
            }
        });

        new StreamInfoTask(streamCallback).execute(STREAM);
        new StreamInfoTask(streamCallback).execute(STREAM);
        deliver();

        assertEquals(STREAM + " -1", reported.get(0));
        assertEquals(STREAM + " -3", reported.get(1));
    }

    @Test
    public void anAssetsTagsReachTheCallback() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("welcome.wav");
        // The DataSource is built from the same descriptor, offset and length the task is expected
        // to use, so the shadow's metadata is keyed to that source.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Host");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        new AssetInfoTask(tagCallback).execute(asset);
        deliver();

        TrackInfo info = (TrackInfo) reported.get(0);
        assertEquals("Ann Host", info.artist);
        // A tag with no value comes back as an empty string, not null.
        assertEquals("", info.album);
        assertEquals("2026", info.year);
    }

    @Test
    public void aRemoteFileGivesItsTagsOrNullWhenUnreachable() {
        String url = LocalServer.BASE + "/music/evening.mp3";
        String gone = LocalServer.BASE + "/music/gone.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Evenings");
        // Setting this URL as the data source throws, and the task has to turn that into a null
        // result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(gone), new IllegalArgumentException("unreachable"));

        new HtmlFetchTask(tagCallback).execute(url);
        new HtmlFetchTask(tagCallback).execute(gone);
        deliver();

        assertEquals("Evenings", ((TrackInfo) reported.get(0)).album);
        assertNull(reported.get(1));
    }

    @Test
    public void aCancelledTaskReportsNothing() {
        server.serve("/7.html", "text/html", "<html><body>12,1,30,100,9,128,</body></html>");

        // execute returns the task, and cancelling it at once means AsyncTask calls onCancelled
        // instead of onPostExecute, so no callback fires.
        new StreamInfoTask(streamCallback).execute(STREAM).cancel(true);
        deliver();

        assertTrue(reported.isEmpty());
    }
}
