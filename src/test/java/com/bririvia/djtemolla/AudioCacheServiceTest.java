/*
 * Each test gets a new Host, whose service starts with its static cache maps cleared. It also gets
 * an HttpServer on a free loopback port, which answers three paths with 100-byte bodies. Tests
 * call the service directly, then use runUntil to deliver the started intents and run the main
 * looper until a condition holds. heard keeps each cache broadcast as its last name segment plus
 * any STATUS value, so waits compare short strings such as "DOWNLOADED".
 */
package com.bririvia.djtemolla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioCacheService as a bound client drives it, with its downloads served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Only the cache service's broadcasts are recorded; FileDownloader's own use a different
     * prefix.
     */
    private static final String BROADCAST = "com.bririvia.djtemolla.AudioCache.broadcast.";

    private Host host;
    private AudioCacheService cache;
    private HttpServer server;
    private String base;
    private List<String> heard;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        cache = host.cache;
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers 100 zero bytes and differs only in status and Content-Type. /page.mp3
        // succeeds as HTTP but is typed as HTML with a charset parameter.
        serve("/song.mp3", 200, "audio/mpeg");
        serve("/broken.mp3", 500, "text/plain");
        serve("/page.mp3", 200, "text/html; charset=utf-8");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        heard = host.record(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR",
                BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "CANCELLED");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, final int code, final String type) {
        server.createContext(path, exchange -> {
            byte[] body = new byte[100];
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /**
     * Makes the named cache current; it has no saved file yet, which its loader reports.
     */
    private void useCache(String name) throws Exception {
        cache.setCurrentCache(name);
        // Clearing heard afterwards makes the next runUntil wait for a fresh broadcast.
        host.runUntil(() -> heard.contains("ERROR"));
        heard.clear();
    }

    private static void saveMap(File file, String key) throws IOException {
        // Capacity 10 and no drop listener. The key is marked downloaded under saved.mp3, though
        // no such file is created.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFileName(key, "saved.mp3");
        map.setDownloaded(key, true);
        map.save(file);
    }

    /**
     * Counts only starts not yet delivered. runUntil takes each start off the list with
     * getNextStartedService, so a count of 0 is expected after a run.
     */
    private int startedDownloads() {
        int count = 0;
        for (Intent intent : shadowOf(host.app).getAllStartedServices()) {
            count += intent.getComponent().getClassName().equals(FileDownloader.class.getName()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void aDownloadEndsInTheCacheAndIsNotFetchedTwice() throws Exception {
        String url = base + "/song.mp3";
        assertTrue(cache.downloadItem(url));
        // A second request while the first is pending starts no second download.
        assertTrue(cache.downloadItem(url));
        assertEquals(1, startedDownloads());

        host.runUntil(() -> heard.contains("DOWNLOADED"));
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(url).status);
        File file = new File(cache.getCachePath(url));
        // The file sits directly in the cache directory and holds the whole 100-byte body.
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertEquals(100, file.length());

        // Once cached, a request starts no download, is answered with ALREADY_IN_CACHE and takes
        // the service out of the foreground.
        assertTrue(cache.downloadItem(url));
        assertEquals(0, startedDownloads());
        host.runUntil(() -> heard.contains("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aServerErrorOrAnHtmlAnswerEndsInError() throws Exception {
        // A 500 and an HTML answer must each leave an ERROR status and no file.
        for (String url : Arrays.asList(base + "/broken.mp3", base + "/page.mp3")) {
            heard.clear();
            cache.downloadItem(url);
            host.runUntil(() -> heard.contains("ERROR"));
            assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(url).status);
            assertFalse(cache.isCached(url));
            assertFalse(new File(cache.getCachePath(url)).exists());
        }
    }

    @Test
    public void cancellingAQueuedDownloadEndsItCancelled() throws Exception {
        String url = base + "/song.mp3";
        cache.downloadItem(url);
        // Both calls run before any intent is delivered, so the cancel meets a download still in
        // the queue.
        cache.cancelDownload(url);

        host.runUntil(() -> cache.getCacheItem(url).status == CacheItem.Status.CANCELLED);
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getCachePath(url)).exists());
    }

    @Test
    public void deletingACachedItemRemovesItsFile() throws Exception {
        String url = base + "/song.mp3";
        cache.downloadItem(url);
        host.runUntil(() -> heard.contains("DOWNLOADED"));
        File file = new File(cache.getCachePath(url));

        assertTrue(cache.deleteCacheItem(url));
        // The file is checked only after DELETED is heard.
        host.runUntil(() -> heard.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void switchingCachesSavesTheOldOneAndLoadsTheNewOne() throws Exception {
        useCache("first.cache");
        // first.cache gets an entry marked downloaded only in memory. second.cache is written to
        // disk beforehand with a different key.
        cache.setItemFlag("http://127.0.0.1/a.mp3", true);
        cache.setItemStatus("http://127.0.0.1/a.mp3", CacheItem.Status.DOWNLOADED);
        saveMap(host.app.getFileStreamPath("second.cache"), "http://127.0.0.1/b.mp3");

        cache.setCurrentCache("second.cache");
        // The switch must both save the old map and load the new file; the two broadcasts may come
        // in either order.
        host.runUntil(() -> heard.contains("SAVED") && heard.contains("LOADED"));

        assertTrue(cache.isCached("http://127.0.0.1/b.mp3"));
        assertFalse(cache.isCached("http://127.0.0.1/a.mp3"));
        // Reading first.cache from disk proves that its in-memory entry was written during the
        // switch.
        assertTrue(AudioCacheMap.load(host.app.getFileStreamPath("first.cache")).isCached("http://127.0.0.1/a.mp3"));
    }

    @Test
    public void saveCacheOnlyIfChangedWaitsForAChange() throws Exception {
        useCache("first.cache");
        Intent save = new Intent("com.bririvia.djtemolla.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra("com.bririvia.djtemolla.extra.ONLY_IF_CHANGED", true);
        cache.onStartCommand(save, 0, 1);
        // With nothing changed since loading, the conditional save starts nothing.
        assertNull(shadowOf(host.app).peekNextStartedService());

        // A status change marks the map as changed, so the same save request now goes through.
        cache.setItemStatus("http://127.0.0.1/a.mp3", CacheItem.Status.QUEUED);
        cache.onStartCommand(save, 0, 2);
        host.runUntil(() -> heard.contains("SAVED"));
        assertTrue(AudioCacheMap.load(host.app.getFileStreamPath("first.cache")).hasItem("http://127.0.0.1/a.mp3"));
    }

    @Test
    public void aPendingCacheIsMergedAndItsFileDeleted() throws Exception {
        useCache("first.cache");
        File other = host.app.getFileStreamPath("other.cache");
        saveMap(other, "http://127.0.0.1/b.mp3");

        cache.loadPendingCache("other.cache");
        // Waits for the merge and also for the pending file to be gone.
        host.runUntil(() -> heard.contains("LOADED") && !other.exists());
        assertTrue(cache.isCached("http://127.0.0.1/b.mp3"));

        // A second call for the deleted file starts nothing.
        cache.loadPendingCache("other.cache");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheGoesIntoThatCachesFile() throws Exception {
        String url = base + "/song.mp3";
        useCache("first.cache");
        cache.downloadItem(url);
        // The switch comes before the download has been delivered, let alone finished.
        cache.setCurrentCache("second.cache");

        host.runUntil(() -> heard.contains("DOWNLOADED"));
        assertFalse(cache.isCached(url));
        // The item is polled from first.cache's saved file until it appears there.
        host.runUntil(() -> AudioCacheMap.load(host.app.getFileStreamPath("first.cache")).isCached(url));
    }

    @Test
    public void theMapDropsItsLeastRecentlyUsedItemWithItsFile() throws Exception {
        final List<String> dropped = new ArrayList<>();
        // Capacity 2; the listener records each dropped key and whether its file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> dropped.add(key + " " + success));
        // Real files are created so that the drop can delete b's file.
        new File(map.getDirectory()).mkdirs();
        for (String key : Arrays.asList("a", "b")) {
            map.setFileName(key, key + ".mp3");
            assertTrue(new File(map.getPath(key)).createNewFile());
        }
        File b = new File(map.getPath("b"));
        // A lookup counts as a use and moves a ahead of b, so b is least recently used when c
        // arrives.
        map.isCached("a");

        map.setFileName("c", "c.mp3");

        assertEquals(Arrays.asList("b true"), dropped);
        assertFalse(b.exists());
        assertFalse(map.hasItem("b"));
        assertTrue(map.hasItem("a"));
    }
}
