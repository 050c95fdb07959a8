/*
 * Robolectric tests of behaviour the app's screens share: the toolbar, the colours of the
 * music-control ribbon, the permission chain behind setting a track as a system sound, the share
 * and go-to-current-track menu entries, and the image loader's decode format. Each test starts a
 * screen with Device.launch(...).get() and drives it by calling its menu and result callbacks
 * directly. It calls Device.pump before checking anything those callbacks start. canWriteSettings
 * changes the app-op state the screen reacts to, so it must run before the step it is meant to
 * affect.
 */
package com.mivorio.dev775341.app914411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {

    @Test
    public void eachScreenShowsItsTitleInTheToolbarWithoutUp() {
        check(Device.launch(Audio482585.class, null).get(), R.string.Audio482585_activity_title);
        check(Device.launch(Audio482642.class, null).get(), R.string.Audio482642_activity_title);
        check(Device.launch(Website687873.class, null).get(), R.string.Website687873_activity_title);
    }

    /**
     * Asserts that the toolbar shows the given string resource and that DISPLAY_HOME_AS_UP is
     * clear, so the screen has no up arrow. Masking tests only that bit, so other display options
     * may be on: options 0x0A give 0x0A & 0x04 = 0, which passes.
     */
    private static void check(AppCompatActivity screen, int title) {
        assertEquals(screen.getString(title), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        ActionBar actionBar = screen.getSupportActionBar();
        assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void ribbonTakesTheToolbarColours() {
        Audio482585 screen = Device.launch(Audio482585.class, null).get();
        int primary = screen.getResources().getColor(R.color.primary);
        assertEquals(primary, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        // The toolbar theme is a dark overlay: white text.
        assertEquals(Color.WHITE, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) screen.findViewById(R.id.time_total)).getCurrentTextColor());
    }

    @Test
    public void settingASoundAsksForWriteSettingsThenStorage() throws Exception {
        // Gives every data source a 5000 ms duration and no preparation delay, so whatever track
        // the screen loads prepares without a real media file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings access is denied before launch, so choosing a system sound must first
        // stop at the explanation dialog.
        canWriteSettings(false);
        Audio482642 screen = Device.launch(Audio482642.class, null).get();
        // Item id 0 in group 3 is the first track's alarm-sound entry, which the last assertion
        // confirms by reading back the default alarm sound.
        RoboMenuItem alarm = new RoboMenuItem(0);
        alarm.setGroupId(3);
        screen.onContextItemSelected(alarm);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(screen.getString(android.R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The positive button must lead to the system's manage-write-settings screen; the pump
        // lets the click's work finish before the started intent is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.pump();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

        // Granted on the settings screen: next the storage permission is asked for.
        canWriteSettings(true);
        // With access now allowed, the test hands back the settings screen's result itself with
        // request code 50. The screen must then ask for storage permission under request code 3.
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        // The grant is recorded on the application shadow before the result is delivered, so a
        // check made while handling the result sees it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Device.pump();
        // A non-null default alarm URI shows the chain reached the write after both grants.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareSendsWhatIsPlayingAndGoToCurrentTrackSaysThereIsNone() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        Audio482585 screen = Device.launch(Audio482585.class, null).get();
        // Before any track is chosen, the shared text falls back to the app's name.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to " + screen.getString(R.string.app_name), sharedText(screen));

        screen.onTrackClick(0);
        Device.pump();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to First Track", sharedText(screen));

        // Item id 2 in group 4 shares the third track from its long-press menu; the expected text
        // carries the track's title followed by its address.
        RoboMenuItem share = new RoboMenuItem(2);
        share.setGroupId(4);
        screen.onContextItemSelected(share);
        assertEquals("Listening to Downloadable Song http://localhost:18081/audio/song.wav", sharedText(screen));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Pops the next activity the screen started, checks that it is an ACTION_SEND intent and
     * returns its EXTRA_TEXT. Started intents are consumed one at a time, so each share in a test
     * needs exactly one call here, in order. With none pending, the null intent makes the call
     * fail with a NullPointerException.
     */
    private static String sharedText(Activity screen) {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Sets the write-settings app op for this app's own uid and package: MODE_ALLOWED when
     * allowed, MODE_ERRORED otherwise.
     */
    private static void canWriteSettings(boolean allowed) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void glideStartedByTheAppDecodesFullColour() throws Exception {
        // Glide.get builds the instance from the application context on first use, so the format
        // read back is the one the app's setup chose. The private field is read by reflection, and
        // getDeclaredField throws NoSuchFieldException if Glide has no field of that name.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
