/*
 * Robolectric tests that drive the audio cache service, the file downloader and the cache updater
 * by intents against a local HTTP server. Most tests first serve a path or register a handler on
 * the server, and record the broadcasts they expect. They then start or bind a component through
 * Host and check the broadcast actions in the order they were sent, along with the cache entries
 * and the files on disk. Before each test the external storage is marked mounted and a new server
 * is started; after each test the server is closed.
 */
package com.ixlerel.dev5820.app645061;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Actions are built as CACHE + "action." + name and broadcasts as CACHE + "broadcast." + name,
     * while extras share the EXTRA prefix.
     */
    private static final String APP = "com.ixlerel.dev5820.app645061.";
    private static final String CACHE = APP + "AudioCache.";
    private static final String EXTRA = APP + "extra.";
    private static final String URL = LocalServer.BASE + "/music/evening.mp3";
    /**
     * These bytes are not real audio; the tests only compare them byte for byte with what ends up
     * in the cache.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private LocalServer server;

    @Before
    public void serve() throws Exception {
        // Each test sees the external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new LocalServer();
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Builds an explicit intent for AudioCacheService with no data uri; name is the action's last
     * part, for example DOWNLOAD or DELETE.
     */
    private Intent cacheIntent(String action) {
        return new Intent(CACHE + "action." + action, null, app, AudioCacheService.class);
    }

    private void download() {
        host.start(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", URL));
    }

    @Test
    public void downloadFetchesTheFileIntoTheCache() throws Exception {
        server.serve("/music/evening.mp3", 200, "audio/mpeg", AUDIO);
        // The list returned by record collects broadcasts of the named actions in the order they
        // are sent, so index 0 is the first one.
        List<Intent> sent = Host.record(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED",
                CACHE + "broadcast.ALREADY_IN_CACHE");

        download();

        assertEquals(CACHE + "broadcast.DOWNLOADING", sent.get(0).getAction());
        assertEquals(CACHE + "broadcast.DOWNLOADED", sent.get(1).getAction());
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(URL).status);
        assertTrue(cache.isCached(URL));
        File file = new File(cache.getCachedPath(URL));
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        // Once the download is done, the service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Asked again, it is already there and nothing stays in the foreground
        download();
        assertEquals(CACHE + "broadcast.ALREADY_IN_CACHE", sent.get(2).getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerIsRefused() {
        // The server answers 200, but with an HTML content type, so the body must not be kept as
        // audio.
        server.serve("/music/evening.mp3", 200, "text/html; charset=utf-8", "<html>Not found</html>".getBytes());
        List<Intent> sent = Host.record(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ERROR");

        download();

        // Only ERROR arrives and DOWNLOADED is never sent; the entry ends in the ERROR state and
        // no file is left at the cached path.
        assertEquals(1, sent.size());
        assertEquals(CACHE + "broadcast.ERROR", sent.get(0).getAction());
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(URL).status);
        assertFalse(new File(cache.getCachedPath(URL)).exists());
    }

    @Test
    public void deleteRemovesTheFile() {
        server.serve("/music/evening.mp3", 200, "audio/mpeg", AUDIO);
        download();
        AudioCacheService cache = host.service(AudioCacheService.class);
        File file = new File(cache.getCachedPath(URL));
        // Recording starts after the download, so the list holds only what the delete sends.
        List<Intent> sent = Host.record(CACHE + "broadcast.DELETED");

        host.start(cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", URL));

        assertFalse(file.exists());
        // DELETED carries the path of the removed file in TO_PATH.
        assertEquals(file.getPath(), sent.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(cache.isCached(URL));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // half is 2 MiB (2,097,152 bytes). The handler declares 8 MiB, sends the first 2 MiB, then
        // waits on goOn for up to 10 seconds before writing the other 6 MiB.
        int half = 2 * 1024 * 1024;
        CountDownLatch halfSent = new CountDownLatch(1);
        CountDownLatch goOn = new CountDownLatch(1);
        // The two latches keep the transfer stopped partway through until the cancel has been
        // sent.
        server.handle("/music/long.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 4L * half);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[half]);
                out.flush();
                halfSent.countDown();
                goOn.await(10, TimeUnit.SECONDS);
                out.write(new byte[3 * half]);
            } catch (IOException | InterruptedException stopped) {
                // the app hung up
            }
        });
        String url = LocalServer.BASE + "/music/long.mp3";
        File file = new File(app.getCacheDir(), "long.mp3");
        String downloader = APP + "FileDownloader.";
        List<Intent> sent = Host.record(downloader + "broadcast.DOWNLOADED", downloader + "broadcast.CANCELLED",
                downloader + "broadcast.ERROR");

        host.command(new Intent(app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "TO_PATH", file.getPath()));
        // Waits until the first 2 MiB are flushed, so the cancel reaches a download that is still
        // running.
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        host.command(new Intent(downloader + "action.CANCEL", null, app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url));
        // The server may only go on after the cancel, so the download cannot finish before the
        // cancel is seen.
        goOn.countDown();
        host.drain();

        // Every broadcast received is CANCELLED, never DOWNLOADED or ERROR, and the partly written
        // file is gone.
        assertTrue(sent.size() > 0);
        for (Intent intent : sent) {
            assertEquals(downloader + "broadcast.CANCELLED", intent.getAction());
        }
        assertFalse(file.exists());

        // The same url is fetched again with OVERWRITE false. Because the cancelled file was
        // deleted, this run writes the whole 4 × 2,097,152 = 8,388,608 bytes. goOn is already at
        // zero, so the handler does not wait this time.
        sent.clear();
        host.command(new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "TO_PATH", file.getPath()).putExtra(EXTRA + "OVERWRITE", false));
        host.drain();

        assertEquals(downloader + "broadcast.DOWNLOADED", sent.get(0).getAction());
        assertEquals(4L * half, file.length());
    }

    @Test
    public void aCancelWithNoExtrasIsAnswered() {
        String downloader = APP + "FileDownloader.";
        List<Intent> sent = Host.record(downloader + "broadcast.CANCELLED");

        // A CANCEL with no FROM_URI still gets exactly one CANCELLED in reply.
        host.start(new Intent(downloader + "action.CANCEL", null, app, FileDownloader.class));

        assertEquals(1, sent.size());
    }

    @Test
    public void saveCacheThenLoadCacheBringsTheEntriesBack() {
        // Binds the service and reaches its instance through the binder's weak reference, so it
        // can call methods on the service directly.
        AudioCacheService cache = (AudioCacheService) ((ServiceBinder) host.bind(AudioCacheService.class)).serviceRef.get();
        // Points the cache at test_cache.dat, and drain lets that switch complete before the entry
        // is edited.
        cache.switchToFile("test_cache.dat");
        host.drain();
        cache.setItemPinned(URL, true);
        cache.setItemSizeAndStatus(URL, 42, CacheItem.CacheState.DOWNLOADED);
        List<Intent> sent = Host.record(CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED");

        // Saves the entry as pinned, with size 42 and state DOWNLOADED, then changes it in memory
        // to unpinned and NONE. LOAD_CACHE has to bring back the saved values: DOWNLOADED, 42 and
        // cached.
        host.start(cacheIntent("SAVE_CACHE"));
        cache.setItemPinned(URL, false);
        cache.setItemStatus(URL, CacheItem.CacheState.NONE);
        host.start(cacheIntent("LOAD_CACHE"));

        assertEquals(CACHE + "broadcast.SAVED", sent.get(0).getAction());
        assertEquals(CACHE + "broadcast.LOADED", sent.get(1).getAction());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(URL).status);
        assertEquals(42, cache.getItem(URL).size);
        assertTrue(cache.isCached(URL));
    }

    @Test
    public void updaterRecordsADownloadInAnotherCacheFile() throws Exception {
        // The path lies in the directory that a new AudioCacheMap reports.
        String path = new AudioCacheMap().getDirectory() + "/evening.mp3";
        List<Intent> sent = Host.record(APP + "AudioCacheUpdater.broadcast.SAVED");

        // The updater writes into other_cache.dat. A fresh AudioCacheMap loaded from that file,
        // with a new CancelSignal, must show the url as DOWNLOADED at this path.
        host.start(new Intent(APP + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other_cache.dat")
                .putExtra(EXTRA + "KEY", URL)
                .putExtra(EXTRA + "PATH", path));

        assertEquals(1, sent.size());
        AudioCacheMap other = new AudioCacheMap();
        other.load(app, "other_cache.dat", new CancelSignal());
        assertTrue(other.isCached(URL));
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getStatus(URL));
        assertEquals(path, other.getCachedPath(URL));
    }
}
