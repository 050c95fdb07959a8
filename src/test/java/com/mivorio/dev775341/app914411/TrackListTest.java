/*
 * Robolectric tests of the track list on the screens: its rows, tapping and long-pressing a row,
 * the adapter after the screen is destroyed, and the image view whose height follows its width.
 * The row helpers read only the rows the RecyclerView has laid out, so their results depend on
 * screen height. The measuring helpers hold the image's parent to exactly 300 pixels wide with
 * free height, which makes the derived sizes predictable.
 */
package com.mivorio.dev775341.app914411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackListTest {

    /** A screen tall enough for four rows. */
    @Test
    @Config(qualifiers = "h800dp")
    public void eachScreenListsEveryTrackOfItsPlaylist() {
        // The first screen's rows come in playlist order, with the live stream last.
        assertEquals(Arrays.asList(
                "First Track / A short track shipped with the app.",
                "Second Track / Another short track shipped with the app.",
                "Downloadable Song / A song to download and keep.",
                "Live Radio / A live radio stream."), rows(Device.launch(Audio482585.class, null).get()));
        // The second screen's playlist file expands into its tracks.
        assertEquals(Arrays.asList(
                "Third Track / Tracks listed in a playlist file.",
                "Fourth Track / Tracks listed in a playlist file.",
                "Live Radio / A live radio stream."), rows(Device.launch(Audio482642.class, null).get()));
    }

    @Test
    public void tappingTheThirdRowPlaysTheThirdTrackAndMarksItsRow() {
        // Only the downloadable song's address gets media info: a 5000 ms track with no
        // preparation delay, so the player can prepare the tapped third track.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:18081/audio/song.wav"),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        Audio482585 screen = Device.launch(Audio482585.class, null).get();
        // Row index 2 is the third row; clicking it must start the service with that same index.
        list(screen).getChildAt(2).performClick();
        Device.pump();
        Intent play = null;
        // Scans every service started so far and keeps the last PLAY intent, so earlier starts
        // with other actions do not matter.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if ("com.mivorio.dev775341.app914411.audio.action.PLAY".equals(intent.getAction())) {
                play = intent;
            }
        }
        assertNotNull(play);
        assertEquals(2, play.getIntExtra("com.mivorio.dev775341.app914411.extra.TRACK_INDEX", -1));
        // The running service must agree with the intent: current index 2, and playing.
        AudioService service = Device.service(AudioService.class);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        RecyclerView list = list(screen);
        // Only the playing row's title is bold; every other laid-out row stays normal.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            assertEquals("row " + i, i == 2 ? Typeface.BOLD : Typeface.NORMAL, title.getTypefaceStyle());
        }
        ImageView indicator = list.getChildAt(2).findViewById(R.id.indicator);
        // The playing row's indicator must show the platform play icon, checked through the
        // resource the drawable was created from.
        assertEquals(android.R.drawable.ic_media_play, shadowOf(indicator.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void longPressOpensTheTrackMenuWhoseEntriesReachTheirHandlers() {
        Audio482585 screen = Device.launch(Audio482585.class, null).get();
        // Row 1 is the second track, so the shared text is expected to name it.
        View row = list(screen).getChildAt(1);
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share", "Play"), longPress(row));
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 4 in the menu list is the Share entry.
        shadowOf(entries).performItemClick(4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("Second Track"));

        // Without a phone radio there is no ringtone entry.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Long-pressing the same row again must give a menu without the ringtone entry, so the
        // menu reads the phone type each time it opens.
        assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm sound", "Share", "Play"),
                longPress(row));
    }

    @Test
    public void finishingTheScreenLeavesTheListWithoutAnAdapter() {
        ActivityController<Audio482585> controller = Device.launch(Audio482585.class, null);
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());
        // Runs pause, stop and destroy in order. The list view is still held by the test
        // afterwards and must be left without an adapter.
        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }

    @Test
    public void aspectRatioImageViewDerivesItsHeightFromItsWidth() {
        // The drawable is 200x100 and the parent is 300 wide, so adjusting by width gives a height
        // of 300 * 100 / 200 = 150.
        AspectRatioImageView image = image(Robolectric.buildAttributeSet().addAttribute(R.attr.adjustBy, "width").build());
        assertEquals("300x150", measure(image, null));
        // Capped at half the width of the ancestor named by ratioParent: the height follows 150.
        image = image(Robolectric.buildAttributeSet().addAttribute(R.attr.adjustBy, "width")
                .addAttribute(R.attr.ratioParent, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
        // The parent carries the recycler id, so it is the named ancestor. The ratio uses 0.5 *
        // 300 = 150 as the width, giving 150 * 100 / 200 = 75 high, while the measured width stays
        // 300.
        assertEquals("300x75", measure(image, R.id.recycler));
        // In a window that holds no such ancestor the walk ends at the root and the size stays.
        image = image(Robolectric.buildAttributeSet().addAttribute(R.attr.adjustBy, "width")
                .addAttribute(R.attr.ratioParent, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
        // The image becomes the content view of a plain activity, so none of its ancestors carries
        // the recycler id.
        Robolectric.buildActivity(Activity.class).setup().get()
                .setContentView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The image's own parent is measured at 300 wide, so the result does not depend on the
        // size of the activity's window.
        assertEquals("300x150", measureWithin((View) image.getParent(), image));
    }

    /**
     * Builds the view from the given attributes, showing a 200x100 drawable whose proportions the
     * height is derived from.
     */
    private static AspectRatioImageView image(AttributeSet attrs) {
        AspectRatioImageView image = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        image.setImageDrawable(drawable);
        return image;
    }

    /**
     * Puts the image, at full width and free height, in a FrameLayout that takes parentId as its
     * id when one is given, then measures that layout.
     */
    private static String measure(View image, Integer parentId) {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setLayoutParams(new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (parentId != null) {
            parent.setId(parentId);
        }
        parent.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return measureWithin(parent, image);
    }

    /**
     * Measures the parent at exactly 300 pixels wide with unspecified height, then reports the
     * image's measured size as 'WxH'.
     */
    private static String measureWithin(View parent, View image) {
        parent.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return image.getMeasuredWidth() + "x" + image.getMeasuredHeight();
    }

    private static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.recycler);
    }

    /**
     * Reads the title and description of each child the list has laid out. Rows not laid out are
     * missing, so the count depends on screen height.
     */
    private static List<String> rows(Activity screen) {
        RecyclerView list = list(screen);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.description)).getText());
        }
        return rows;
    }

    /**
     * Collects the titles of the items TrackMenu.open returns for the row, in menu order.
     * String.valueOf turns a null title into 'null' rather than failing.
     */
    private static List<String> longPress(View row) {
        List<String> labels = new ArrayList<>();
        for (android.view.MenuItem item : TrackMenu.open(row)) {
            labels.add(String.valueOf(item.getTitle()));
        }
        return labels;
    }
}
