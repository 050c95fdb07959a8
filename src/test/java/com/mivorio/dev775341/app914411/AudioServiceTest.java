/*
 * Drives the two player screens and AudioService under Robolectric and checks several behaviours:
 * the now-playing ribbon, the track menus, auto-play extras, playback errors and copying a track
 * to the alarm sound. Every source is given a length of 5 s. Each test launches a screen through
 * Device, acts on its views or menus, then advances the main looper's clock or pumps before it
 * asserts. This lets started intents, main-thread messages and background work finish first. The
 * click and elapse helpers always end with Device.pump for the same reason.
 */
package com.mivorio.dev775341.app914411;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Each source gets a MediaInfo with a duration of 5000 ms and no preparation delay. So the
     * total time reads 0:05, and a track ends once more than 5000 ms of looper time have passed.
     */
    @Before
    public void setUp() {
        // The device's media: every source plays for 5 s unless a test makes it unplayable.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    @Test
    public void ribbonFollowsPlaybackFromPlayToStop() {
        // Play before any track was chosen starts the first one.
        Audio482585 screen = Device.launch(Audio482585.class, null).get();
        // The pump inside click delivers the service's started intent before the ribbon is read,
        // so the title and the total are already set.
        click(screen, R.id.play);
        assertEquals("First Track", text(screen, R.id.track_title));
        assertEquals("0:05", text(screen, R.id.time_total));
        // Moving the main looper's clock on by 2000 ms moves the shadow player to 2 s, which the
        // ribbon shows as 0:02.
        elapse(2000);
        assertEquals("0:02", text(screen, R.id.time_current));

        // Pause shows play and blinks the time; the seek bar seeks; play resumes from there.
        click(screen, R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The visibility is sampled, then compared 500 ms later. Whether the time starts out shown
        // or hidden, a blink must have flipped it in between.
        View time = screen.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        elapse(500);
        assertNotEquals(shown, time.getVisibility());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The seek bar's listener is called directly with progress 4000 and fromUser true, as a
        // drag to 4 s would do. The next play resumes there, so the clock reads 0:04.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        click(screen, R.id.play);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("0:04", text(screen, R.id.time_current));

        // Next, then prev, moves one track forward and one back in the list.
        click(screen, R.id.next);
        assertEquals("Second Track", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("First Track", text(screen, R.id.track_title));

        // Repeat one track replays it; with repeat off the end of a track moves on to the next.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        // Waiting 5500 ms runs past the 5000 ms end of the track. With single repeat the title
        // stays the same and the service is still playing.
        elapse(5500);
        assertEquals("First Track", text(screen, R.id.track_title));
        assertTrue(Device.service(AudioService.class).isPlaying());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        // With repeat off, the same 5500 ms wait ends the track and the automatic advance moves on
        // to the second one.
        elapse(5500);
        assertEquals("Second Track", text(screen, R.id.track_title));

        // Stop from the options menu. The pump lets the service's state reach the ribbon, which
        // falls back to the no_track string, 0:00 and the play button.
        shadowOf(screen).clickMenuItem(R.id.stop);
        Device.pump();
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void otherScreenPlaysTrackOfItsExpandedList() {
        Audio482642 screen = Device.launch(Audio482642.class, null).get();
        // Row 1 is the second entry of this screen's expanded list, which the assertions show is
        // Fourth Track.
        screen.onTrackClick(1);
        Device.pump();
        assertEquals("Fourth Track", text(screen, R.id.track_title));
        elapse(1000);
        assertEquals("0:01", text(screen, R.id.time_current));
        assertEquals("0:05", text(screen, R.id.time_total));
    }

    @Test
    public void otherScreensTrackMenuRewindsPausesAndStopsThePlayingTrack() {
        Audio482642 screen = Device.launch(Audio482642.class, null).get();
        screen.onTrackClick(1);
        elapse(2000);
        AudioService player = Device.service(AudioService.class);
        // The entries at indices 5 to 7 of row 1's menu are checked while the track plays. After
        // the pause, 14 takes the place of 16 in the same slots.
        assertEquals(Arrays.asList(16, 17, 18), TrackMenu.groups(screen, 1).subList(5, 8));
        // After about 2000 ms of playback, choosing 18 must bring the position back under 1000 ms.
        TrackMenu.choose(screen, 1, 18);
        assertTrue(player.getPosition() < 1000);
        TrackMenu.choose(screen, 1, 16);
        assertTrue(player.isPaused());
        assertEquals(Arrays.asList(14, 17, 18), TrackMenu.groups(screen, 1).subList(5, 8));
        TrackMenu.choose(screen, 1, 17);
        // Choosing 17 leaves the shared service stopped. Row 2's menu below has no playback or
        // download entries.
        assertTrue(player.isStopped());
        // A live stream is neither downloaded nor playing: just play.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14), TrackMenu.groups(screen, 2));
    }

    @Test
    public void launchedWithATrackToPlayEachScreenPlaysItOnceNotAgainAfterARotation() {
        // Each screen is checked on its own, with the same row index 1 giving each screen's own
        // second title.
        autoPlay(Audio482585.class, "Second Track");
        autoPlay(Audio482642.class, "Fourth Track");
    }

    /**
     * Launches cls with AutoPlayTrack 1, pauses, then recreates the activity as a rotation would.
     * If the new instance acted on the extra again, the service would be playing, so isPaused
     * shows that the extra was used only once.
     */
    private static <T extends Activity> void autoPlay(Class<T> cls, String title) {
        ActivityController<T> controller = Device.launch(cls, new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals(title, text(controller.get(), R.id.track_title));
        click(controller.get(), R.id.pause);
        controller.recreate();
        Device.pump();
        assertTrue(Device.service(AudioService.class).isPaused());
    }

    @Test
    public void unplayableSourceShowsErrorInRibbon() {
        // ShadowMediaPlayer makes setting this data source throw. So picking row 2 fails: the
        // ribbon shows the error text built from the track title, and the service ends stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:18081/audio/song.wav"),
                new IOException("unsupported"));
        Audio482585 screen = Device.launch(Audio482585.class, null).get();
        screen.onTrackClick(2);
        Device.pump();
        assertEquals("Unable to play Downloadable Song", text(screen, R.id.track_title));
        assertTrue(Device.service(AudioService.class).isStopped());
    }

    @Test
    public void assetTrackBecomesDefaultAlarmAndLiveStreamIsRefused() throws IOException {
        // Writing the alarm sound needs the storage permission and mounted external storage, both
        // set up before launch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio482585 screen = Device.launch(Audio482585.class, null).get();
        // A menu item with group 3 and item id 0 goes straight to onContextItemSelected. The file
        // behind the resulting alarm uri must equal the asset byte for byte.
        screen.onContextItemSelected(trackMenuItem(3, 0));
        Device.pump();
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM);
        try (InputStream copy = screen.getContentResolver().openInputStream(alarm);
             InputStream asset = screen.getAssets().open("Audio482585/playlist_0/track1.wav")) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }

        // The same group for track 3, a live stream, is refused, and a toast gives the reason.
        screen.onContextItemSelected(trackMenuItem(3, 3));
        Device.pump();
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a bare menu item that carries only the group id and the item id, without inflating
     * any menu.
     */
    private static RoboMenuItem trackMenuItem(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        return item;
    }

    private static String text(Activity screen, int id) {
        // The id must name a TextView, or the cast throws.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void click(Activity screen, int id) {
        // The pump after the click finishes the work the click started before the caller's next
        // assertion.
        screen.findViewById(id).performClick();
        Device.pump();
    }

    private static void elapse(int millis) {
        // Moves the main looper's fake clock forward, running the messages that fall due in that
        // span, then pumps whatever they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Device.pump();
    }
}
