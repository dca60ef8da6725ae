/*
 * Exercises the audio cache through intents and direct calls against a local com.sun HttpServer
 * with three paths. /song.mp3 returns 20000 bytes of audio, /page.mp3 returns an HTML page, and
 * /stream.mp3 sends 1 KB chunks slowly until the client goes away. A LocalBroadcastManager
 * receiver records each DOWNLOADED and DELETED action for the assertions. Tests cover a download
 * with autoplay and a repeat download of a cached URL. Others cover an HTML answer, cancelling
 * mid-stream, saving and restoring the map, items kept when the map file is set later, and
 * deletion. The last checks AudioCacheMap's file naming and capacity eviction.
 */
package com.lannerel.myapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService with its downloader, saver and loader, as the app drives them, against an
 * HTTP server on 127.0.0.1. ServiceHost plays the system's part.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Extra names are this prefix plus a suffix such as FROM_URI or AUTOPLAY.
     */
    private static final String EXTRA = "com.lannerel.myapp.extra.";
    private static final String DOWNLOADED = "com.lannerel.myapp.AudioCache.broadcast.DOWNLOADED";
    private static final String DELETED = "com.lannerel.myapp.AudioCache.broadcast.DELETED";
    /**
     * Filled in setUp; the size is what /song.mp3 serves and what the stored file must match.
     */
    private static final byte[] AUDIO = new byte[20000];

    private Application app;
    private ServiceHost host;
    private HttpServer server;
    private ExecutorService executor;
    private final CountDownLatch streaming = new CountDownLatch(1);
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };

    @Before
    public void setUp() throws IOException {
        // Each byte holds its index cast to byte, so a shifted or truncated copy would not compare
        // equal.
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        // Port 0 lets the system pick a free port, which url reads back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the slow stream handler run while other requests are answered.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/song.mp3", ex -> answer(ex, "audio/mpeg", AUDIO));
        server.createContext("/page.mp3", ex -> answer(ex, "text/html; charset=utf-8",
                "<html><body>Not found</body></html>".getBytes("UTF-8")));
        server.createContext("/stream.mp3", this::stream);
        server.start();
        IntentFilter filter = new IntentFilter(DOWNLOADED);
        filter.addAction(DELETED);
        // An intent matches only if the filter holds all of its categories, so this keeps
        // broadcasts with the default category matching.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Ends the cache service the test used before the server and its threads are stopped.
        host.service(AudioCacheService.class).onDestroy();
        server.stop(0);
        // shutdownNow interrupts the stream handler's sleep, which its catch treats as the end of
        // the download.
        executor.shutdownNow();
    }

    @Test
    public void downloadIntentStoresFileAndSendsAutoplayIntent() throws IOException {
        String url = url("/song.mp3");
        // A broadcast PendingIntent with a test action; the test later looks for that action among
        // the application's sent broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        app.startService(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        host.deliverStarted();

        AudioCacheService service = host.service(AudioCacheService.class);
        // The stored file must hold exactly the served bytes.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getCachePath(url)).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).state);
        assertTrue(service.isDownloaded(url));
        assertTrue(broadcasts.contains(DOWNLOADED));
        // Robolectric records every broadcast the application sends, including the one fired
        // through the autoplay PendingIntent.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));
    }

    @Test
    public void downloadOfACachedItemLeavesTheForegroundReleased() {
        String url = url("/song.mp3");
        AudioCacheService service = host.service(AudioCacheService.class);
        // Called directly rather than through a DOWNLOAD intent.
        service.downloadFile(url);
        host.deliverStarted();
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second download of a cached URL returns true, keeps the foreground released and leaves
        // the item at READY.
        assertTrue(service.downloadFile(url));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(CacheItem.Status.READY, service.getCacheItem(url).state);
    }

    @Test
    public void htmlAnswerEndsInErrorWithoutFile() {
        // The text/html content type must be refused: ERROR state, no final or partial file and no
        // DOWNLOADED broadcast.
        String url = url("/page.mp3");
        AudioCacheService service = host.service(AudioCacheService.class);
        service.downloadFile(url);
        host.deliverStarted();

        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url).state);
        assertFalse(service.isDownloaded(url));
        assertFalse(new File(service.getCachePath(url)).exists());
        assertFalse(new File(service.getPartialPath(url)).exists());
        assertFalse(broadcasts.contains(DOWNLOADED));
    }

    @Test
    public void cancelStopsRunningDownload() throws InterruptedException {
        String url = url("/stream.mp3");
        AudioCacheService service = host.service(AudioCacheService.class);
        service.downloadFile(url);
        // the system hands the downloader its request and the download runs on
        Intent request = shadowOf(app).getNextStartedService();
        // Start id 100 is arbitrary; the latch waits until the server has flushed its first chunk,
        // so the download is really running.
        host.service(FileDownloader.class).onStartCommand(request, 0, 100);
        assertTrue(streaming.await(10, TimeUnit.SECONDS));

        // Cancelled mid-stream; no final file and no partial file may remain.
        service.cancelDownload(url);
        host.deliverStarted();

        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(url).state);
        assertFalse(new File(service.getCachePath(url)).exists());
        assertFalse(new File(service.getPartialPath(url)).exists());
    }

    @Test
    public void savedCacheIsRestoredByFreshService() {
        String url = url("/song.mp3");
        String name = "restore_test.dat";
        AudioCacheService first = host.service(AudioCacheService.class);
        // The file name under which SAVE_CACHE writes the map into the app's files dir.
        first.setCurrentFile(name);
        first.downloadFile(url);
        host.deliverStarted();
        app.startService(cacheIntent("SAVE_CACHE"));
        host.deliverStarted();
        String path = first.getCachePath(url);
        assertTrue(app.getFileStreamPath(name).exists());

        // a new process: the service is gone and no map is held in memory
        first.onDestroy();
        // With this entry cleared, the second service can learn about the download only from the
        // saved file.
        AudioCacheService.putCacheMap(name, null);
        // A new host, so the second service is not the instance created earlier.
        ServiceHost fresh = new ServiceHost(app);
        app.startService(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", name));
        fresh.deliverStarted();
        AudioCacheService second = fresh.service(AudioCacheService.class);
        second.setCurrentFile(name);

        assertTrue(second.isDownloaded(url));
        assertEquals(CacheItem.Status.DOWNLOADED, second.getCacheItem(url).state);
        // The restored item must point at the same file, not at a newly named one.
        assertEquals(path, second.getCachePath(url));
        second.onDestroy();
    }

    @Test
    public void itemsFromBeforeTheFileIsSetAreKeptWhenItLoads() {
        String url = url("/song.mp3");
        AudioCacheService service = host.service(AudioCacheService.class);
        service.downloadFile(url);
        host.deliverStarted();
        // Setting the file after the download loads it; the item added before must survive the
        // load.
        service.setCurrentFile("later_file.dat");
        host.deliverStarted();
        assertTrue(service.isDownloaded(url));
    }

    @Test
    public void deleteRemovesFileAndItemIsReadyAgain() throws InterruptedException {
        String url = url("/song.mp3");
        AudioCacheService service = host.service(AudioCacheService.class);
        service.downloadFile(url);
        host.deliverStarted();
        File file = new File(service.getCachePath(url));
        assertTrue(file.exists());

        // Delete is requested by intent, so it goes through the service's command handling.
        app.startService(cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", url));
        host.deliverStarted();
        // the file is deleted by an AsyncTask, which reports back on the main thread
        for (int i = 0; i < 500 && !broadcasts.contains(DELETED); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(file.exists());
        assertFalse(service.isDownloaded(url));
        // The item stays in the map, back at READY.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(url).state);
    }

    @Test
    public void mapKeepsFileNamesApartAndDeletesFileOfItemDroppedOverCapacity()
            throws IOException {
        host.service(AudioCacheService.class);  // chooses the cache directory
        List<String> deleted = new ArrayList<>();
        // Capacity 1; the listener records a key only on success when the file is gone, so it
        // counts real deletions.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, success) -> {
            if (success && !new File(path).exists()) deleted.add(key);
        });
        String first = "http://127.0.0.1/a/song.mp3";
        String second = "http://127.0.0.1/b/song.mp3";
        // The first URL's file is created on disk, so dropping it has something to delete.
        map.setFileName(first, map.newFileName(first));
        File file = new File(map.getPath(first));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setDownloaded(first, true);
        // Both URLs end in song.mp3, yet the name proposed for the second must differ from the
        // first item's path.
        assertNotEquals(map.getItem(first).path, map.newFileName(second));

        // A second key in a map of capacity 1 drops the first, whose file must then be deleted and
        // reported once.
        map.setState(second, CacheItem.Status.QUEUED);
        assertEquals(List.of(first), deleted);
        assertFalse(map.contains(first));
    }

    private Intent cacheIntent(String action) {
        // Action strings are this prefix plus the short name, for example DOWNLOAD or SAVE_CACHE.
        return new Intent("com.lannerel.myapp.AudioCache.action." + action, null, app,
                AudioCacheService.class);
    }

    private String url(String path) {
        // The port chosen at startup, so every test talks to its own server.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The body length is sent up front, so the client gets a fixed Content-Length.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Audio for 10 s, a KB at a time, unless the client goes away first. */
    private void stream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        // A length of 0 makes HttpExchange send a chunked body with no fixed end.
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            // 500 chunks of 1024 bytes at 20 ms each, about 500 KB over 10 s.
            for (int i = 0; i < 500; i++) {
                out.write(new byte[1024]);
                out.flush();
                // Only the first countDown matters; later calls leave the latch at zero.
                streaming.countDown();
                Thread.sleep(20);
            }
        } catch (IOException | InterruptedException e) {
            // the download was stopped
        }
    }
}
