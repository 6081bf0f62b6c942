/*
 * Tests AudioCacheService against a local HTTP server on a free port. The server's song.mp3 sends
 * audio only to a client whose Accept header starts with audio/, page.mp3 always sends HTML, and
 * slow.mp3 trickles bytes. Each test sends the service the intent a screen's menu would send.
 * runNext then runs the helper service the app started (FileDownloader, AudioCacheLoader or
 * AudioCacheSaver), and await polls while idling the main looper until a broadcast or a status
 * shows the outcome.
 */
package com.melvevik.oussamaansalmane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** AudioCacheService started by the intents the screens send, its helper services run as the system would. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String PREFIX = "com.example.audioplayer.";
    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;
    /**
     * Counted down in tearDown to end slow.mp3's trickle.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String song;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Port 0 takes any free port; the URI of song is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Audio only for a client that asks for it, as a server choosing by the Accept header does.
        server.createContext("/song.mp3", ex -> send(ex,
                String.valueOf(ex.getRequestHeaders().getFirst("Accept")).startsWith("audio/") ? "audio/mpeg" : "text/html"));
        server.createContext("/page.mp3", ex -> send(ex, "text/html"));
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares 1048576 bytes (1 << 20); at 100 bytes every 20 ms the body would take about
            // 210 s, far past await's 10 s limit, so the download is still running when it is
            // cancelled.
            ex.sendResponseHeaders(200, 1 << 20);
            // A trickle of 100 bytes every 20 ms, until the client hangs up or the test ends.
            try {
                // await returns true once released; an IOException when the client hangs up also
                // ends the loop.
                while (!release.await(20, TimeUnit.MILLISECONDS)) {
                    ex.getResponseBody().write(new byte[100]);
                    ex.getResponseBody().flush();
                }
            } catch (InterruptedException | IOException ignored) {
            }
            ex.close();
        });
        // A pool of threads, so the slow handler does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        song = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";

        broadcasts = Broadcasts.receive(PREFIX + "AudioCache.broadcast.", "ALREADY_IN_CACHE", "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "LOADED");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
    }

    @After
    public void tearDown() {
        // Released before stop, so the slow handler leaves its loop.
        release.countDown();
        server.stop(0);
    }

    private static void send(HttpExchange ex, String type) throws IOException {
        byte[] body = "ID3 song".getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type);
        // The exact body length is sent, so the client reads all eight bytes and the response
        // ends.
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** The intent a screen's context menu sends. */
    private void request(String action, String uri, boolean autoplay) {
        // Uses startId 1; the overwrite request later uses 2.
        controller.withIntent(new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", uri).putExtra(PREFIX + "extra.AUTOPLAY", autoplay)).startCommand(0, 1);
    }

    /** Runs the service the app started last, as the system would. */
    private <T extends Service> ServiceController<T> runNext(Class<T> type) {
        // Takes the next started intent and fails unless it is for the expected service, so an
        // unexpected start shows up here.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Deadline of 10 s. Each round idles the main looper so broadcasts posted from download
        // threads are delivered, then sleeps 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private Intent last(String name) {
        // Searches from the newest broadcast back and returns null when there is none.
        for (int i = broadcasts.size() - 1; i >= 0; i--)
            if (broadcasts.get(i).getAction().equals(PREFIX + "AudioCache.broadcast." + name))
                return broadcasts.get(i);
        return null;
    }

    /**
     * STATUS extras of the STATUS_CHANGE broadcasts in arrival order.
     */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (intent.getAction().endsWith("STATUS_CHANGE"))
                statuses.add(intent.getStringExtra(PREFIX + "extra.STATUS"));
        return statuses;
    }

    private File downloadSong() throws Exception {
        request("DOWNLOAD", song, true);
        runNext(FileDownloader.class);
        await(() -> last("DOWNLOADED") != null);
        // The DOWNLOADED broadcast's TO_PATH names the file that was written.
        return new File(last("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
    }

    private String[] cachedFiles() {
        return new File(app.getCacheDir(), "audio").list();
    }

    @Test
    public void downloadsIntoTheCacheFolderThenAnswersAlreadyInCache() throws Exception {
        File file = downloadSong();
        assertEquals(song, last("DOWNLOADING").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertTrue(last("DOWNLOADED").getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
        assertEquals("ID3 song", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertArrayEquals(new String[] {file.getName()}, cachedFiles());
        // One download runs through QUEUED, DOWNLOADING and DOWNLOADED, in that order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());

        // A second request for a cached URI answers ALREADY_IN_CACHE with the same path and the
        // AUTOPLAY it was given, and starts no downloader.
        request("DOWNLOAD", song, false);
        shadowOf(Looper.getMainLooper()).idle();
        Intent hit = last("ALREADY_IN_CACHE");
        assertEquals(file.getPath(), hit.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(hit.getBooleanExtra(PREFIX + "extra.AUTOPLAY", true));
        assertEquals(null, shadowOf(app).getNextStartedService());

        // Told to overwrite, it fetches the file again over the copy it has.
        Files.write(file.toPath(), "old".getBytes("UTF-8"));
        broadcasts.clear();
        controller.withIntent(new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", song).putExtra(PREFIX + "extra.OVERWRITE", true)).startCommand(0, 2);
        runNext(FileDownloader.class);
        await(() -> last("DOWNLOADED") != null);
        assertEquals("ID3 song", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    @Test
    public void refusesAnHtmlAnswer() throws Exception {
        String page = song.replace("song", "page");
        request("DOWNLOAD", page, false);
        runNext(FileDownloader.class);
        // An HTML answer ends in ERROR and leaves no file in the cache folder.
        await(() -> cache.getStatus(page) == CacheItem.CacheState.ERROR);
        assertNotNull(last("ERROR"));
        assertFalse(cache.isCached(page));
        assertArrayEquals(new String[0], cachedFiles());
    }

    @Test
    public void cancelsASlowDownload() throws Exception {
        String slow = song.replace("song", "slow");
        request("DOWNLOAD", slow, false);
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        await(() -> cache.getStatus(slow) == CacheItem.CacheState.DOWNLOADING);
        cache.cancelDownload(slow);
        // cancelDownload starts another intent, and it is handed to the running downloader as
        // start 2.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // A cancelled download leaves no partial file behind.
        await(() -> cache.getStatus(slow) == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(slow));
        assertArrayEquals(new String[0], cachedFiles());
    }

    @Test
    public void deletesTheFile() throws Exception {
        File file = downloadSong();
        request("DELETE", song, false);
        await(() -> last("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(cache.isCached(song));
        // After deletion the entry is kept with status READY.
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(song));
    }

    @Test
    public void aDeletionEndingAfterTheServiceIsDestroyedStillReportsDeleted() throws Exception {
        File file = downloadSong();
        request("DELETE", song, false);
        // The service is destroyed right after the delete request, yet DELETED still arrives and
        // the file is gone.
        controller.destroy();
        await(() -> last("DELETED") != null);
        assertFalse(file.exists());
    }

    @Test
    public void theSelectedIndexSurvivesTheServiceBeingDestroyedAndCreatedAgain() throws Exception {
        // Selecting an index file starts AudioCacheLoader, which broadcasts LOADED.
        cache.select("Audio94230_cache.dat");
        runNext(AudioCacheLoader.class);
        await(() -> last("LOADED") != null);
        cache.setStatus(song, CacheItem.CacheState.QUEUED);
        // Destroying the service starts AudioCacheSaver, which writes the index under the app's
        // files folder.
        controller.destroy();
        runNext(AudioCacheSaver.class);
        await(() -> new File(app.getFilesDir(), "Audio94230_cache.dat").exists());

        // A new service that selects the same file reads back the song's QUEUED status.
        AudioCacheService again = Robolectric.buildService(AudioCacheService.class).create().get();
        again.select("Audio94230_cache.dat");
        runNext(AudioCacheLoader.class);
        await(() -> again.contains(song));
        assertEquals(CacheItem.CacheState.QUEUED, again.getStatus(song));
    }
}
