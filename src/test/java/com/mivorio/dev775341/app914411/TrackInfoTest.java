/*
 * Robolectric tests of the track-info dialog, which is opened through the track-info entry of a
 * track's long-press menu. For the live stream, the screen fetches a status page from a loopback
 * HTTP server that each test starts and stops; the fields below control its reply code, body and
 * timing. For file and asset tracks, the tags come from metadata registered with
 * ShadowMediaMetadataRetriever. assertInfo checks the newest dialog, and the request counter shows
 * whether a result was reused or fetched again.
 */
package com.mivorio.dev775341.app914411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String NL = System.getProperty("line.separator");
    /**
     * A comma-separated status line. The expected texts trace it: 12 listeners, 40 peak, 100 max,
     * 9 unique and 128 kbps. Everything after the sixth comma is the song, commas included.
     */
    private static final String STATUS = "<html><body>12,1,40,100,9,128,Some Song, Part 2</body></html>";
    /**
     * The expected title text: the stream's name, an empty line, then the song from the status
     * line.
     */
    private static final String SONG = "Live Radio" + NL + NL + "Some Song, Part 2";
    /**
     * The stream section followed by the description section, each closed by the '|' that
     * assertInfo appends.
     */
    private static final String LISTENERS = "The stream is online" + NL + "Listeners: 12 (9 unique)" + NL
            + "Peak listeners: 40" + NL + "Max listeners: 100" + NL + "Bitrate: 128 kbps|A live radio stream.|";

    /** The live stream's Shoutcast server: answers /7.html with code and body, after gate opens. */
    private HttpServer server;
    /**
     * Counts status requests during a test; the server thread increments it while the test thread
     * reads it, hence atomic.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Released by the first request, so a test can wait until the screen's lookup has reached the
     * server.
     */
    private final CountDownLatch asked = new CountDownLatch(1);
    /**
     * The handler waits on this before answering. It is already complete by default, so replies go
     * out at once; a test that swaps in an open future holds the reply back. Like code and body,
     * it is volatile because the server thread reads what the test thread sets.
     */
    private volatile CompletableFuture<Void> gate = CompletableFuture.completedFuture(null);
    private volatile int code = 200;
    private volatile String body = STATUS;

    @Before
    public void startServer() throws IOException {
        // Bound to loopback on the fixed port the screens' live-stream lookups reach; a backlog of
        // 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18082), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            asked.countDown();
            // Blocks this server thread until the gate completes, after the request has been
            // counted and the latch released.
            gate.join();
            // The body is encoded as ISO-8859-1, and its exact byte length is sent as the content
            // length.
            byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Completing the gate first lets a handler still waiting on join finish, so stop(0) leaves
        // no thread blocked.
        gate.complete(null);
        server.stop(0);
    }

    @Test
    public void liveStreamShowsSongAndListenersAndSurvivesRotation() {
        // Track 2 here and track 3 on the other screen are the live-stream entry, so each screen's
        // first lookup makes one status request.
        askTrackInfo(Device.launch(Audio482642.class, null).get(), 2);
        assertInfo(SONG, LISTENERS);
        ActivityController<Audio482585> controller = Device.launch(Audio482585.class, null);
        askTrackInfo(controller.get(), 3);
        assertInfo(SONG, LISTENERS);

        // After recreation, the dialog is shown again from kept info; the count of 2 below proves
        // that no third request was made.
        controller.recreate();
        Device.pump();
        // Android shows a recreated screen's managed dialogs again; Robolectric's ShadowActivity keeps none.
        controller.get().showDialog(2);
        assertInfo(SONG, LISTENERS);
        // The dialog shown again must belong to the new activity, not to the destroyed one.
        assertSame(controller.get(), ShadowDialog.getLatestDialog().getOwnerActivity());
        assertEquals(2, requests.get());
    }

    @Test
    public void failedLookupToastsAndTheStreamIsNotAskedAgain() {
        // An error page on one screen, a page that is no status line on the other.
        Object[][] cases = {{Audio482585.class, 3, 500, STATUS}, {Audio482642.class, 2, 200, "<html>busy</html>"}};
        // Each case holds the screen class, the live stream's row on it, the HTTP status and the
        // body.
        for (Object[] c : cases) {
            code = (Integer) c[2];
            body = (String) c[3];
            // Reset for each case, because the server and its counter outlive the loop.
            requests.set(0);
            @SuppressWarnings("unchecked")
            Activity screen = Device.launch((Class<? extends Activity>) c[0], null).get();
            askTrackInfo(screen, (Integer) c[1]);
            // Dialog id 3 is the wait dialog, and it must be gone once the lookup has failed.
            assertNull(c[0] + " wait dialog", shadowOf(screen).getDialogById(3));
            assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
            assertEquals(1, requests.get());

            ShadowToast.reset();
            // Asking again for the same track reuses the failure: the dialog opens with only the
            // title and the description, with no toast and no new request.
            askTrackInfo(screen, (Integer) c[1]);
            assertInfo("Live Radio", "A live radio stream.|");
            assertEquals(0, ShadowToast.shownToastCount());
            assertEquals(1, requests.get());
        }
    }

    @Test
    public void fileAndAssetTagsShowAndTracksWithoutTagsShowOnlyTitleAndDescription() throws IOException {
        // Each openFd gives a new descriptor; an asset is known by where it starts in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The downloadable song's tags are keyed by its address, the asset's by the key the
        // transform above builds from its start offset.
        addTags(DataSource.toDataSource("http://localhost:18081/audio/song.wav"), "Some Artist", "Some Album", "1999");
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio482642/playlist_1/track3.wav");
        addTags(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                "Other Artist", "Other Album", "2001");
        afd.close();

        // Track 2 of the first screen is the downloadable song and track 0 of the second is the
        // playlist's third track. Track 1 of the first has no tags, so only its description shows.
        askTrackInfo(Device.launch(Audio482585.class, null).get(), 2);
        assertInfo("Downloadable Song", "Some Artist|Some Album|1999|A song to download and keep.|");
        askTrackInfo(Device.launch(Audio482642.class, null).get(), 0);
        assertInfo("Third Track", "Other Artist|Other Album|2001|Tracks listed in a playlist file.|");
        askTrackInfo(Device.launch(Audio482585.class, null).get(), 1);
        assertInfo("Second Track", "Another short track shipped with the app.|");
    }

    @Test
    public void cancellingTheWaitCancelsTheLookup() throws InterruptedException {
        // An open gate makes the server hold its reply, so the lookup is still running when the
        // wait dialog is cancelled.
        gate = new CompletableFuture<>();
        Audio482585 screen = Device.launch(Audio482585.class, null).get();
        screen.onContextItemSelected(trackInfoItem(3));
        // Waits at most ten seconds for the lookup's request to reach the server.
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        // The task is captured before cancelling, because cancelling clears the screen's reference
        // to it.
        TrackInfoTask task = screen.pendingTask;

        wait.cancel();
        // Runs the main looper so the cancel handling has finished before the task is checked.
        ShadowLooper.idleMainLooper();
        assertNull(screen.pendingTask);
        assertTrue(task.isCancelled());
        // Letting the reply through after the cancel must change nothing: the wait dialog stays
        // the latest dialog and no toast appears.
        gate.complete(null);
        Device.pump();
        assertSame(wait, ShadowDialog.getLatestDialog());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** Picks "track info" (group 6, item id = track) in the track's long-press menu. */
    private static RoboMenuItem trackInfoItem(int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        return item;
    }

    /**
     * Selecting the item only starts the work; pumping lets the lookup finish and its dialog show
     * before the caller asserts.
     */
    private static void askTrackInfo(Activity screen, int track) {
        screen.onContextItemSelected(trackInfoItem(track));
        Device.pump();
    }

    /**
     * Registers artist, album and year for one data source; any retriever set to an equal source
     * gets these values back from the shadow.
     */
    private static void addTags(DataSource source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** The info dialog's title, then the text of each section shown (artist, album, year, stream, description). */
    private static void assertInfo(String title, String sections) {
        // The newest dialog must be an AlertDialog that is showing; earlier dialogs are not looked
        // at.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        StringBuilder shown = new StringBuilder();
        int[][] ids = {{R.id.artist_heading, R.id.artist_text}, {R.id.album_heading, R.id.album_text},
                {R.id.year_heading, R.id.year_text}, {R.id.shoutcast_heading, R.id.shoutcast_text},
                {R.id.description_heading, R.id.description_text}};
        for (int[] section : ids) {
            TextView text = dialog.findViewById(section[1]);
            // The heading and the text of a section must be shown or hidden together.
            assertEquals(text.getVisibility(), dialog.findViewById(section[0]).getVisibility());
            // Each visible section adds its text and a '|', and hidden ones add nothing: artist
            // 'A' with description 'D' alone gives 'A|D|'.
            shown.append(text.getVisibility() == View.VISIBLE ? text.getText() + "|" : "");
        }
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(sections, shown.toString());
    }
}
