/*
 * Exercises the download entries in a track's menu against a local HTTP server that serves 50000
 * zero bytes as WAV audio. The tests check the saved copy and its row indicator, the menu entries
 * offered before, during and after a download, playback from the copy, and cancelling. The server
 * starts before each test and stops after it. The slow flag makes the handler send small, spaced
 * writes, so a download is still in progress when the first progress broadcast arrives.
 */
package com.mivorio.dev775341.app914411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The track menu's download entries on Audio482585's downloadable track (row 2), served on this machine. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String SONG = "http://localhost:18081/audio/song.wav";
    /**
     * All zeros; only the length is compared with the downloaded file.
     */
    private static final byte[] BYTES = new byte[50000];

    private HttpServer server;
    /** Serve the song 1000 bytes every 20 ms, until the client goes away. */
    private volatile boolean slow;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Bound to the loopback address with the default backlog. If the port is already in use,
        // setUp fails.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18081), 0);
        server.createContext("/audio/song.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, BYTES.length);
            // Fast mode sends all 50000 bytes in one write with no pause. Slow mode sends 50
            // writes of 1000 bytes with 20 ms between them, about one second in all.
            int chunk = slow ? 1000 : BYTES.length;
            try (OutputStream out = exchange.getResponseBody()) {
                for (int sent = 0; sent < BYTES.length; sent += chunk) {
                    out.write(BYTES, sent, chunk);
                    out.flush();
                    Thread.sleep(slow ? 20 : 0);
                }
            } catch (IOException | InterruptedException e) {
                // A client that disconnects, as on cancel, makes a write fail. The exchange is
                // then closed and the handler returns.
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadForOfflineIsOfferedKeptOnReturnAndDeleted() throws Exception {
        ActivityController<Audio482585> controller = Device.launch(Audio482585.class, null);
        Audio482585 screen = controller.get();
        // Before any download, the row offers 11 and 12 alongside 6, 4 and 14.
        assertEquals(Arrays.asList(6, 4, 11, 12, 14), offered(screen, 2));
        // The file size and the indicator are checked right after choose, so the download has
        // completed by the time it returns.
        TrackMenu.choose(screen, 2, 12);
        AudioCacheService cache = Device.service(AudioCacheService.class);
        File copy = new File(cache.getFilePath(SONG));
        // The copy lies directly in the cache directory and holds all 50000 bytes.
        assertEquals(new File(cache.getCacheDirectory()), copy.getParentFile());
        assertEquals(BYTES.length, Files.size(copy.toPath()));
        assertEquals(android.R.drawable.stat_sys_download_done, indicator(screen));
        // Once the copy exists, 11 and 12 give way to 18 and 19.
        assertEquals(Arrays.asList(6, 4, 14, 18, 19), offered(screen, 2));

        // Leaving the screen and coming back in the same process keeps the copy in use.
        controller.pause().stop().restart().resume();
        Device.pump();
        TrackMenu.row(screen, 2).performClick();
        Device.pump();
        AudioService player = Device.service(AudioService.class);
        assertTrue(player.isPlaying());
        // isStreaming false shows that the row played the local copy rather than the server's
        // stream.
        assertFalse(player.isStreaming());

        // The playing track is stopped with 17 first, then 19 deletes the copy. The indicator goes
        // away and 11 and 12 are offered again.
        TrackMenu.choose(screen, 2, 17);
        TrackMenu.choose(screen, 2, 19);
        assertFalse(copy.exists());
        assertEquals(0, indicator(screen));
        assertTrue(offered(screen, 2).containsAll(Arrays.asList(11, 12)));
    }

    @Test
    public void otherScreenKeepsUsingItsDownloadOnReturn() throws Exception {
        // A saved list holding one FILE track whose uri is the song. It is stamped with the
        // current time, so it is loaded rather than expanded.
        PlaylistTest.writePlaylist(Device.app().getFileStreamPath("Audio482642_playlist.json"),
                System.currentTimeMillis(), "FILE", SONG);
        ActivityController<Audio482642> controller = Device.launch(Audio482642.class, null);
        Audio482642 screen = controller.get();
        // Row 0 is the song; choosing 12 downloads it, and 19 is offered afterwards.
        TrackMenu.choose(screen, 0, 12);
        assertTrue(TrackMenu.groups(screen, 0).contains(19));
        controller.pause().stop().restart().resume();
        Device.pump();
        TrackMenu.row(screen, 0).performClick();
        Device.pump();
        assertTrue(Device.service(AudioService.class).isPlaying());
        assertFalse(Device.service(AudioService.class).isStreaming());
    }

    @Test
    public void downloadAndPlayPlaysTheCopyOnceItLands() {
        Audio482585 screen = Device.launch(Audio482585.class, null).get();
        // Choosing 11 downloads and then plays. The current item keeps the remote uri, yet the
        // player is not streaming.
        TrackMenu.choose(screen, 2, 11);
        AudioService player = Device.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(SONG, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
    }

    @Test
    public void aSlowDownloadOffersCancelWhichRemovesThePartFile() {
        // The slow body takes about a second, long enough for a progress broadcast to arrive
        // before the download ends.
        slow = true;
        Audio482585 screen = Device.launch(Audio482585.class, null).get();
        List<List<Integer>> whileDownloading = new ArrayList<>();
        // The user opens the menu once the first progress shows, and cancels.
        IntentFilter progress = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);
        // The filter matches the progress action with the default category.
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistering first means that only the first progress broadcast takes a
                // snapshot and cancels.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                whileDownloading.add(offered(screen, 2));
                TrackMenu.choose(screen, 2, 13);
            }
        }, progress);
        TrackMenu.choose(screen, 2, 12);
        // There is exactly one snapshot. While downloading, the row offers 13 and 18 where 11, 12
        // and 14 stood before.
        assertEquals(Arrays.asList(Arrays.asList(6, 4, 13, 14, 18)), whileDownloading);
        AudioCacheService cache = Device.service(AudioCacheService.class);
        // After cancelling, the item's status is CANCELLED, the partial file is gone and the row
        // shows no indicator.
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(SONG).status);
        assertFalse(new File(cache.getFilePath(SONG)).exists());
        assertEquals(0, indicator(screen));
    }

    /** The row's menu without the sound entries, which depend on the device. */
    private static List<Integer> offered(Audio482585 screen, int row) {
        // The list is filtered in place, so TrackMenu.groups must return a mutable list.
        List<Integer> groups = TrackMenu.groups(screen, row);
        groups.removeAll(Arrays.asList(1, 2, 3));
        return groups;
    }

    /** The framework icon on row 2's indicator, 0 when it shows none. */
    private static int indicator(Audio482585 screen) {
        ImageView indicator = TrackMenu.row(screen, 2).findViewById(R.id.indicator);
        // Reads the resource id that the drawable was created from, which works only for drawables
        // loaded from a resource.
        return indicator.getVisibility() == View.VISIBLE ? shadowOf(indicator.getDrawable()).getCreatedFromResId() : 0;
    }
}
