package com.mivorio.dev775341.app914411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The track menu's download entries on Audio482585's downloadable track (row 2), served on this machine. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String SONG = "http://localhost:18081/audio/song.wav";
    private static final byte[] BYTES = new byte[50000];

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18081), 0);
        server.createContext("/audio/song.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, BYTES.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BYTES);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadForOfflineIsShownKeptAcrossARestartAndDeleted() throws Exception {
        ActivityController<Audio482585> controller = Device.launch(Audio482585.class, null);
        Audio482585 screen = controller.get();
        choose(screen, 12);
        AudioCacheService cache = Device.service(AudioCacheService.class);
        File copy = new File(cache.getFilePath(SONG));
        assertEquals(new File(cache.getCacheDirectory()), copy.getParentFile());
        assertEquals(BYTES.length, Files.size(copy.toPath()));
        assertEquals(android.R.drawable.stat_sys_download_done, indicator(screen));

        controller.pause().stop().destroy();
        Device.restartProcess();
        screen = Device.launch(Audio482585.class, null).get();
        assertEquals(android.R.drawable.stat_sys_download_done, indicator(screen));

        choose(screen, 19);
        assertFalse(copy.exists());
        assertEquals(0, indicator(screen));
    }

    @Test
    public void downloadAndPlayPlaysTheCopyOnceItLands() {
        Audio482585 screen = Device.launch(Audio482585.class, null).get();
        choose(screen, 11);
        AudioService player = Device.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(SONG, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
    }

    private static void choose(Audio482585 screen, int group) {
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        Device.pump();
    }

    /** The framework icon on row 2's indicator, 0 when it shows none. */
    private static int indicator(Audio482585 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        ImageView indicator = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.indicator);
        return indicator.getVisibility() == View.VISIBLE ? shadowOf(indicator.getDrawable()).getCreatedFromResId() : 0;
    }
}
