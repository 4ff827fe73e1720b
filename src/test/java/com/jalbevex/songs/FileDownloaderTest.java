/*
 * Exercises the audio cache's download and delete paths end to end against a loopback HTTP server
 * whose answer depends on the requested path. Each test asks the cache controller, or the
 * FileDownloader service directly, for a file and runs the services through the shared harness. It
 * then checks the broadcasts, item statuses, files on disk and saved maps. The server records each
 * request's Accept header in accepts, so tests can count requests. Most tests first call fetch,
 * which queues a download, runs FileDownloader and waits for that URI's DOWNLOADED broadcast, and
 * then check later behaviour such as repeats, deletion or map saving.
 */
package com.jalbevex.songs;

import static com.jalbevex.songs.AudioCacheServiceTest.P;
import static com.jalbevex.songs.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.*;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * Downloads and deletions of the audio cache, against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Body of every successful answer, 100,000 bytes; setUp fills it from a Random seeded with 1,
     * so its content is the same in every test and a downloaded file can be compared byte for
     * byte.
     */
    static final byte[] DATA = new byte[100_000];

    AudioCacheServiceTest.Harness h;
    HttpServer server;
    String base;
    /**
     * Accept header of each request the server handled, in arrival order; server threads add to it
     * and tests read it only after waiting for a broadcast.
     */
    final List<String> accepts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The fixed seed makes refilling on each setUp produce the same bytes again.
        new Random(1).nextBytes(DATA);
        // missing: 404; page: an HTML answer; slow: endless chunks; any other name: DATA
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pooled executor lets a long "slow" answer run while other requests are served, which
        // cancelSkipsQueuedRequestsMadeBeforeIt needs.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().add("Content-Type", path.contains("page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // In this HTTP server a length of 0 means a chunked answer with no Content-Length, so
            // a "slow" download reports a total size of 0 (checked in
            // cancelDownloadStopsARunningDownload); other paths declare 100,000 bytes. A 404
            // answer still sends DATA as its body.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, path.contains("slow") ? 0 : DATA.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // For "slow" paths this writes 1000 chunks of 1000 bytes with 10 ms pauses, about
                // ten seconds, so a download is still running when a cancel arrives; other paths
                // skip the loop.
                for (int i = 0; i < 1000 && path.contains("slow"); i++) {
                    out.write(DATA, 0, 1000);
                    out.flush();
                    Thread.sleep(10);
                }
                out.write(DATA);
            }
            catch(Exception e) {
                // the client went away
            }
        });
        server.start();
        // Port 0 in the server address lets the system choose a free port, so the base URI must be
        // built from the port actually bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        h = new AudioCacheServiceTest.Harness();
    }

    @After
    public void tearDown() {
        // Closes the harness before stopping the server without delay, which cuts off any "slow"
        // answer still being written.
        h.close();
        server.stop(0);
    }

    /** Downloads the file of that name through the controller and waits for it. */
    String fetch(String name) throws Exception {
        String uri = base + name;
        // download returns true for a URI that has not been fetched yet.
        assertTrue(h.controller.download(uri));
        h.run(FileDownloader.class);
        // Matching on the URI matters because earlier fetches in the same test leave their own
        // DOWNLOADED events in the harness's list.
        h.waitFor(() -> h.events.stream().anyMatch(e -> e.getAction().endsWith("AudioCache.broadcast.DOWNLOADED")
                && uri.equals(e.getStringExtra(P + "extra.FROM_URI"))));
        return uri;
    }

    /**
     * Status extras of every STATUS_CHANGE event, in the order the harness recorded them.
     */
    List<String> statuses() {
        return h.events.stream().filter(e -> e.getAction().endsWith("STATUS_CHANGE"))
                .map(e -> e.getStringExtra(P + "extra.STATUS")).collect(Collectors.toList());
    }

    @Test
    public void downloadIntentFetchesTheFileAndAutoplays() throws Exception {
        // An empty map registered and selected under "download" gives the finished download a
        // selected map, which AudioCacheSaver writes out at the end of the test.
        AudioCacheService.putCache("download", new AudioCacheMap());
        h.controller.selectFile("download");
        Notification[] shown = new Notification[1];
        NotificationManager manager = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter progress = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // On each progress broadcast the receiver copies the current download notification, so
        // shown[0] holds the one seen at the last progress report, while the download was still
        // running.
        LocalBroadcastManager.getInstance(h.app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                shown[0] = shadowOf(manager).getNotification(R.id.audio_download_notification);
            }
        }, progress);
        String uri = base + "song.mp3";
        // The autoplay PendingIntent carries the "test.AUTOPLAY" action, so the first broadcast
        // the app sends after the download can be identified.
        PendingIntent autoplay = PendingIntent.getBroadcast(h.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        h.send(AudioCacheServiceTest.Harness.action("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        h.run(FileDownloader.class);
        Intent downloaded = h.await("AudioCache.broadcast.DOWNLOADED");

        String path = new File(h.controller.getCacheDirectory(), "song.mp3").getPath();
        assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(path, h.controller.getFilePath(uri));
        assertTrue(h.controller.isCached(uri));
        assertArrayEquals(DATA, Files.readAllBytes(new File(path).toPath()));
        // A new download passes through exactly three statuses in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertEquals(Arrays.asList("audio/*"), accepts);
        // The progress maximum equals the declared Content-Length, 100,000.
        assertEquals(DATA.length, shown[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shadowOf(h.service.get()).isForegroundStopped());
        assertEquals("test.AUTOPLAY", shadowOf(h.app).getBroadcastIntents().get(0).getAction());
        h.run(AudioCacheSaver.class);
        h.await("AudioCache.broadcast.SAVED");
    }

    @Test
    public void repeatsComeFromTheCacheAndFailuresReportWhy() throws Exception {
        // A repeat of a cached URI still returns true, but answers ALREADY_IN_CACHE and starts no
        // service.
        String uri = fetch("again.mp3");
        assertTrue(h.controller.download(uri));
        assertEquals(uri, h.await("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
        assertNull(shadowOf(h.app).getNextStartedService());

        // "missing" yields a 404 and "page" a text/html content type; each must end as ERROR with
        // a message that names its cause.
        for (String name : new String[] {"missing.mp3", "page.mp3"}) {
            h.events.clear();
            h.controller.download(base + name);
            h.run(FileDownloader.class);
            Intent error = h.await("AudioCache.broadcast.ERROR");
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").matches(".*(404|text/html).*"));
            assertEquals(ERROR, h.controller.getItem(base + name).status);
        }
        // Three requests in all: again.mp3 once plus the two failures; the repeat made none.
        assertEquals(3, accepts.size());
    }

    @Test
    public void aCachedTrackStaysOutOfTheForegroundAndTheNextDownloadSavesTheMap() throws Exception {
        // The map is selected and saved before the repeat, so the later save in this test is the
        // second one.
        AudioCacheService.putCache("kept", new AudioCacheMap());
        h.controller.selectFile("kept");
        String cached = fetch("cached.mp3");
        h.run(AudioCacheSaver.class);
        h.await("AudioCache.broadcast.SAVED");
        // A cached URI must not move the cache service into the foreground.
        assertTrue(h.controller.download(cached));
        h.await("AudioCache.broadcast.ALREADY_IN_CACHE");
        assertTrue(shadowOf(h.service.get()).isForegroundStopped());

        String next = fetch("next.mp3");
        assertTrue(shadowOf(h.service.get()).isForegroundStopped());
        h.run(AudioCacheSaver.class);
        // Two SAVED broadcasts: one after cached.mp3 and one after next.mp3.
        h.waitFor(() -> h.count("AudioCache.broadcast.SAVED") == 2);
        // A fresh map loaded from storage under "kept" shows that the save reached disk, not only
        // the map held in memory.
        AudioCacheMap map = new AudioCacheMap();
        map.load(h.app, "kept", new CancellationFlag());
        assertTrue(map.isCached(next));
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        String uri = base + "slow.mp3";
        h.controller.download(uri);
        ServiceController<FileDownloader> downloader = h.run(FileDownloader.class);
        // The first progress report has a total of 0 because the chunked "slow" answer has no
        // length.
        assertEquals(0, h.await("FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.TOTAL_BYTES", -1));
        // While running, the item's file path is a .tmp file that already exists on disk.
        File temp = new File(h.controller.getFilePath(uri));
        assertTrue(temp.getName().endsWith(".tmp") && temp.exists());

        h.controller.cancelDownload(uri);
        // cancelDownload starts FileDownloader with a cancel intent; delivering it with start id 2
        // to the instance already running the download lets it stop that download.
        downloader.withIntent(shadowOf(h.app).getNextStartedService()).startCommand(0, 2);
        h.waitFor(() -> h.controller.getItem(uri).status == CANCELLED);
        // Cancelling removes the partial .tmp file.
        assertFalse(temp.exists());
        assertTrue(shadowOf(h.service.get()).isForegroundStopped());
    }

    @Test
    public void deleteRemovesACachedFileOnly() throws Exception {
        String first = fetch("first.mp3");
        String second = fetch("second.mp3");
        String path = h.controller.getFilePath(first);
        // The first file is deleted through a DELETE intent to the service and the second through
        // deleteItem, so both ways are covered; the wait needs both DELETED broadcasts.
        h.send(AudioCacheServiceTest.Harness.action("DELETE").putExtra(P + "extra.FROM_URI", first));
        assertTrue(h.controller.deleteItem(second));
        h.waitFor(() -> h.count("AudioCache.broadcast.DELETED") == 2);
        for (String uri : new String[] {first, second}) {
            CacheItem item = h.controller.getItem(uri);
            // A deleted item stays known to the controller as READY and unlocked, but is no longer
            // cached.
            assertTrue(item.status == READY && !item.locked && !h.controller.isCached(uri));
        }
        assertFalse(new File(path).exists());

        // deleteItem refuses an unknown URI and queues nothing for it.
        assertFalse(h.controller.deleteItem(base + "never.mp3"));
        assertFalse(h.controller.isQueued(base + "never.mp3"));
    }

    @Test
    public void downloadForAnotherFileGoesToTheUpdater() throws Exception {
        AudioCacheService.putCache("before", new AudioCacheMap());
        h.controller.selectFile("before");
        String uri = base + "moved.mp3";
        h.controller.download(uri);
        // Switching the selected file after queuing means the finished download no longer belongs
        // to the current map, so FileDownloader's own DOWNLOADED broadcast must be handled by
        // AudioCacheUpdater.
        h.controller.selectFile("after");
        h.run(FileDownloader.class);
        h.await("FileDownloader.broadcast.DOWNLOADED");
        h.run(AudioCacheUpdater.class);
        assertEquals(uri, h.await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // Loading "before" from storage shows the updater wrote the download into the map that was
        // selected when it was queued.
        AudioCacheMap map = new AudioCacheMap();
        map.load(h.app, "before", new CancellationFlag());
        assertTrue(map.isCached(uri));
        assertFalse(h.controller.isQueued(uri));
    }

    @Test
    public void cancelSkipsQueuedRequestsMadeBeforeIt() throws Exception {
        ServiceController<FileDownloader> downloader = null;
        // Three requests with timestamps 10, 20 and 30 and targets 1.tmp, 2.tmp and 3.tmp; the
        // first is the long "slow" download, the others wait behind it in the same service
        // instance.
        for (long time = 1; time <= 3; time++) {
            String name = time == 1 ? "slow.mp3" : "queued.mp3";
            Intent request = new Intent(h.app, FileDownloader.class).putExtra(P + "extra.FROM_URI", base + name)
                    .putExtra(P + "extra.TO_PATH", h.app.getFilesDir() + "/" + time + ".tmp")
                    .putExtra(P + "extra.TIMESTAMP", time * 10);
            // The first request builds and starts the service; later ones reuse that instance with
            // start ids 2 and 3.
            downloader = downloader == null ? Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1)
                    : downloader.withIntent(request).startCommand(0, (int) time);
        }
        for (String name : new String[] {"queued.mp3", "slow.mp3"}) {
            // Both cancels carry timestamp 25: they end the requests stamped 10 and 20 and leave
            // the one stamped 30.
            downloader.withIntent(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", base + name)
                    .putExtra(P + "extra.TIMESTAMP", 25L)).startCommand(0, 4);
        }
        // Two CANCELLED broadcasts and one DOWNLOADED are expected from the three requests.
        h.waitFor(() -> h.count("FileDownloader.broadcast.CANCELLED") == 2 && h.count("FileDownloader.broadcast.DOWNLOADED") == 1);
        assertEquals(30, h.await("FileDownloader.broadcast.DOWNLOADED").getLongExtra(P + "extra.TIMESTAMP", 0));
        // The finished request's file is found at its target path without the .tmp suffix.
        assertTrue(new File(h.app.getFilesDir(), "3").exists());
    }
}
