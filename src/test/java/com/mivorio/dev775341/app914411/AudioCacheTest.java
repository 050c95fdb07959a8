/*
 * Drives AudioCacheService against a local HTTP server under Robolectric: setUp starts the server
 * with a fast file, a slow file and an HTML page, and records every progress broadcast. The tests
 * cover a full download with its saved cache file and a reload, a download started before any
 * cache is named, the refusal of HTML and cancelling during a transfer, and a download that
 * finishes after the service has switched to another cache. Each test names its own cache file,
 * and each asynchronous step is followed by Device.pump() before the assertions.
 */
package com.mivorio.dev775341.app914411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Static and refilled with 7 in setUp, so every test and the served body use the same 300,000
     * bytes that the downloaded file is compared with.
     */
    private static final byte[] SONG = new byte[300000];

    private HttpServer server;
    private String base;
    private final List<Intent> progress = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // Marks external storage as mounted, which is what StorageUtils.isStorageAvailable checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Arrays.fill(SONG, (byte) 7);
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio/song.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        // Dribbles 1 KB every 20 ms, about 10 s in all, until the client goes away.
        server.createContext("/audio/slow.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            // 500 KB is declared but sent slowly, so a cancelled client closes the connection
            // while the loop is still writing.
            exchange.sendResponseHeaders(200, 500 * 1024);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 500; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // A write to a closed client throws, and the handler then closes the exchange
                // instead of finishing the loop.
                exchange.close();
            }
        });
        // A 200 answer with an HTML body under a .wav name; the test expects it to end in ERROR
        // with no file kept.
        server.createContext("/audio/page.wav", exchange -> {
            byte[] page = "<html><body>Not found</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/";
        // Records every progress broadcast for the whole test; the assertions read the last one.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent);
            }
        }, filter(FileDownloader.BROADCAST_PROGRESS));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadLandsIsSavedLoadedByANewServiceAndDeleted() throws IOException {
        AudioCacheService service = Device.service(AudioCacheService.class);
        service.loadCache("playlist.cache");
        Device.pump();
        String url = base + "song.wav";
        // A broadcast PendingIntent; its sending is checked later among the application's
        // broadcast intents.
        PendingIntent play = PendingIntent.getBroadcast(app(), 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.download(url, false, true, play));
        Device.pump();

        CacheItem item = service.getItem(url);
        assertTrue(item.cached);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        File file = new File(item.filePath);
        // The file lands directly in the service's cache directory and holds exactly the served
        // bytes.
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertTrue(Arrays.equals(SONG, Files.readAllBytes(file.toPath())));
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(sent -> "test.PLAY".equals(sent.getAction())));
        // The last progress broadcast reports both progress and total equal to the full 300,000
        // bytes.
        Intent last = progress.get(progress.size() - 1);
        assertEquals(url, last.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertEquals(SONG.length, last.getLongExtra("com.mivorio.dev775341.app914411.extra.PROGRESS_BYTES", 0));
        assertEquals(SONG.length, last.getLongExtra("com.mivorio.dev775341.app914411.extra.TOTAL_BYTES", 0));
        // The named cache is written as a file in the app's files directory, which the reload
        // below reads.
        assertTrue(app().getFileStreamPath("playlist.cache").exists());
        // Asked again, the copy is there: no download, and the ongoing notification stays gone.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(service.download(url, false, false, null));
        Device.pump();
        assertTrue(shadowOf(service).isForegroundStopped());

        // A new start of the app: nothing in memory, the cache comes back from its file.
        service.onDestroy();
        Device.pump();
        AudioCacheService.putCache("playlist.cache", null);
        // A freshly built service knows nothing of the url until loadCache reads the file again.
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(restarted.isCached(url));
        restarted.loadCache("playlist.cache");
        Device.pump();
        assertTrue(restarted.isCached(url));
        // The reloaded entry keeps the same file path and takes its file name from the url's last
        // segment.
        assertEquals(file.getPath(), restarted.getFilePath(url));
        assertEquals("song.wav", restarted.getEntryFileName(url));

        // Deleting removes the file and puts the item back to READY rather than dropping the
        // entry.
        assertTrue(restarted.deleteCache(url));
        Device.pump();
        assertFalse(file.exists());
        assertFalse(restarted.isCached(url));
        assertEquals(CacheItem.Status.READY, restarted.getItem(url).status);
    }

    @Test
    public void aDownloadMadeBeforeTheCacheIsNamedIsKeptInTheNamedCache() {
        AudioCacheService service = Device.service(AudioCacheService.class);
        String url = base + "song.wav";
        // The download starts before loadCache has named any cache.
        service.downloadDefault(url);
        Device.pump();
        assertTrue(service.isCached(url));
        service.loadCache("named.cache");
        Device.pump();
        assertTrue(service.isCached(url));
    }

    @Test
    public void htmlIsRefusedAndCancelStopsASlowDownload() {
        AudioCacheService service = Device.service(AudioCacheService.class);
        service.loadCache("cancel.cache");
        Device.pump();
        String page = base + "page.wav";
        service.downloadDefault(page);
        Device.pump();
        // The HTML answer ends in ERROR, and the path the item was given has no file left behind.
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertFalse(service.isCached(page));
        assertFalse(new File(service.getFilePath(page)).exists());

        String slow = base + "slow.wav";
        // The user cancels once the first progress shows.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                service.cancelDownload(slow);
            }
        }, filter(FileDownloader.BROADCAST_PROGRESS));
        service.downloadDefault(slow);
        Device.pump();
        // A cancelled download ends as CANCELLED rather than ERROR, and its partial file is
        // removed.
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(slow).status);
        assertFalse(service.isCached(slow));
        assertFalse(new File(service.getFilePath(slow)).exists());
    }

    @Test
    public void downloadForAnotherCacheIsRecordedThereAndMergedBack() {
        AudioCacheService service = Device.service(AudioCacheService.class);
        service.loadCache("first.cache");
        Device.pump();
        String url = base + "song.wav";
        // The screen switches to another cache while the download runs.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Switching caches from the first progress broadcast means the download finishes
                // while second.cache is current.
                service.loadCache("second.cache");
            }
        }, filter(FileDownloader.BROADCAST_PROGRESS));
        service.downloadDefault(url);
        Device.pump();
        // The finished download is not added to the cache that became current.
        assertFalse(service.hasEntry(url));
        // Reads first.cache straight from disk to show that the result was recorded in the cache
        // that started the download.
        AudioCacheMap first = new AudioCacheMap(10, null);
        try {
            first.read(app().getFileStreamPath("first.cache"));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        assertTrue(first.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(url));

        // Merging pulls first.cache's entries into the current cache and then deletes its file.
        service.mergeAndDelete("first.cache");
        Device.pump();
        assertTrue(service.isCached(url));
        assertTrue(new File(service.getFilePath(url)).exists());
        assertFalse(app().getFileStreamPath("first.cache").exists());
    }

    /**
     * The filter carries CATEGORY_DEFAULT, which is needed to match broadcasts that add that
     * category, as SetRingtoneService's do.
     */
    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private static Application app() {
        return Device.app();
    }
}
