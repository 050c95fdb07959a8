/*
 * Checks the two screens' playlist managers and the Playlist type. The managers are tested on
 * expanding the bundled list when no usable saved file exists, loading a fresh saved file, failed
 * loads, refresh, cancel, a play request that waits for its list, and shuffle and repeat modes
 * that persist; Playlist on its next and previous rules. Saved files are written by writePlaylist,
 * which DownloadTest also uses. Each start() launches Audio482642, reads its titles, destroys it
 * and pumps, so its save has finished before the status or the file is read.
 */
package com.mivorio.dev775341.app914411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.PopupMenu;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The file in the app's files directory that Audio482642's manager saves to and loads from.
     */
    private static final String FILE = "Audio482642_playlist.json";

    @Test
    public void expandableListIsExpandedSavedAndLoadedFromItsFile() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // First start: no file, so the manager expands tracks.m3u and saves the result.
        assertEquals(Arrays.asList("Third Track", "Fourth Track", "Live Radio"), start());
        // readStatus gives the manager's last outcome; SAVED follows the expand-and-save path.
        assertEquals(PlaylistStatus.SAVED, Audio482642_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        File saved = app.getFileStreamPath(FILE);
        assertTrue(saved.exists());

        // A fresh file is loaded instead of expanding again.
        writePlaylist(saved, System.currentTimeMillis(), "ASSET", "Saved Track");
        assertEquals(Arrays.asList("Saved Track"), start());

        // A file older than a day, or one that can't be read, is expanded again.
        writePlaylist(saved, System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L, "ASSET", "Old Track");
        assertEquals(3, start().size());
        // The file is overwritten with text that is not JSON, then the manager is asked directly
        // to load it.
        try (FileOutputStream out = new FileOutputStream(saved)) {
            out.write("not json".getBytes("UTF-8"));
        }
        app.startService(Audio482642_PlaylistManager.createLoadIntent(app, FILE));
        Device.pump();
        // The failed load is reported as ERROR_LOADING. The next start falls back to expanding and
        // ends SAVED again.
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio482642_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        assertEquals(3, start().size());
        assertEquals(PlaylistStatus.SAVED, Audio482642_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));

        // So is a file with a track of a type that the app doesn't play: its load fails.
        writePlaylist(saved, System.currentTimeMillis(), "VIDEO", "Film");
        // The file is valid JSON but the track type is VIDEO; the load fails the same way, and the
        // next start expands the three bundled tracks.
        app.startService(Audio482642_PlaylistManager.createLoadIntent(app, FILE));
        Device.pump();
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio482642_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        assertEquals(3, start().size());
    }

    @Test
    public void refreshReExpandsWithTheSpinnerRunningMeanwhile() {
        ActivityController<Audio482642> controller = Device.launch(Audio482642.class, null);
        Audio482642 screen = controller.get();
        android.view.MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The refresh item has no action view while idle. Clicking it sets one, and the pump lets
        // the expansion finish, after which the action view is cleared.
        assertNull(MenuItemCompat.getActionView(refresh));

        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        Device.pump();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(PlaylistStatus.SAVED, Audio482642_PlaylistManager.readStatus(screen));
        assertEquals(3, titles(screen).size());
    }

    @Test
    public void cancelEndsLoadsAndExpansionsAsCancelled() {
        Context app = RuntimeEnvironment.getApplication();
        String prefix = Audio482585_PlaylistManager.getActionPrefix();
        // The cancel is queued ahead of the load and the pump delivers them in that order, so the
        // load ends as CANCELLED_LOADING.
        app.startService(new Intent(prefix + "action.CANCEL", null, app, Audio482585_PlaylistManager.class));
        app.startService(Audio482585_PlaylistManager.createLoadIntent(app, "Audio482585_playlist.json"));
        Device.pump();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio482585_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        // An empty list built by a bare expander is set as current before the expand request,
        // which a cancel then ends as CANCELLED_EXPANDING.
        Audio482585_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(app).build());
        app.startService(new Intent(prefix + "action.EXPAND", null, app, Audio482585_PlaylistManager.class));
        Device.pump();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio482585_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));

        Audio482642_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(app).build());
        String prefix642 = Audio482642_PlaylistManager.getActionPrefix();
        // The same cancel-then-expand order for the other manager, using its own action prefix.
        app.startService(new Intent(prefix642 + "action.CANCEL", null, app, Audio482642_PlaylistManager.class));
        app.startService(new Intent(prefix642 + "action.EXPAND", null, app, Audio482642_PlaylistManager.class));
        Device.pump();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio482642_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aPlayRequestWaitingForTheListIsServedByItsExpansion() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        Context app = RuntimeEnvironment.getApplication();
        // A download's autoplay asks for track 1 of a list that the player doesn't hold, and no
        // saved copy exists: the screen expands it, and the expanded list is handed to the player.
        Intent play = new Intent("com.mivorio.dev775341.app914411.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.mivorio.dev775341.app914411.extra.TRACK_INDEX", 1)
                .putExtra("com.mivorio.dev775341.app914411.extra.PLAYLIST_ID", Audio482642.class.getName())
                .putExtra("com.mivorio.dev775341.app914411.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, Audio482642_PlaylistManager.createLoadIntent(app, FILE), 0));
        // The play intent goes straight to the service with start id 1. It names the list by the
        // screen's class name and carries a PendingIntent for the load. Launching the screen then
        // lets the expansion reach the player, which plays index 1, the second expanded title.
        Device.service(AudioService.class).onStartCommand(play, 0, 1);
        Device.launch(Audio482642.class, null);
        assertEquals("Fourth Track", Device.service(AudioService.class).getNowPlayingText());
    }

    @Test
    public void shuffleAndRepeatModesSurviveARestart() {
        ActivityController<Audio482585> controller = Device.launch(Audio482585.class, null);
        Audio482585 screen = controller.get();
        // One click on each indicator turns shuffle on and repeat to a single track, as the
        // checked items below confirm.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        controller.pause().stop().destroy();

        Audio482585 restarted = Device.launch(Audio482585.class, null).get();
        // A PopupMenu is used only to get an empty Menu. The options are inflated into it, and
        // onPrepareOptionsMenu sets their checked states.
        Menu menu = new PopupMenu(restarted, restarted.findViewById(R.id.recycler)).getMenu();
        restarted.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        restarted.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void aLoadedListPlaysShuffledAfterTheProcessRestarts() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            listed.add("Track " + i);
        }
        // Twenty FILE tracks stamped with the current time, so the list is loaded rather than
        // expanded.
        writePlaylist(RuntimeEnvironment.getApplication().getFileStreamPath(FILE), System.currentTimeMillis(), "FILE",
                listed.toArray(new String[0]));
        ActivityController<Audio482642> controller = Device.launch(Audio482642.class, null);
        controller.get().findViewById(R.id.indicator_shuffle).performClick();
        controller.pause().stop().destroy();
        Device.pump();
        // restartProcess resets Device's statics, services and singletons. The shuffle setting
        // therefore has to survive outside that in-memory state.
        Device.restartProcess();

        Audio482642 screen = Device.launch(Audio482642.class, null).get();
        screen.onTrackClick(0);
        Device.pump();
        List<String> played = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            played.add(Device.service(AudioService.class).getNowPlayingText());
            // The title is read before each click, so the loop collects 20 titles across 19 moves
            // to the next track and one final click.
            screen.findViewById(R.id.next).performClick();
            Device.pump();
        }
        // Each track once, not in list order (20 of the 20! orders would give it).
        assertEquals(new HashSet<>(listed), new HashSet<>(played));
        assertNotEquals(listed, played);
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        // Three asset tracks, a, b and c, titled A, B and C, with null descriptions.
        Playlist playlist = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication())
                .expand(new String[] {"a", "b", "c"}, new String[] {"A", "B", "C"}, new String[3],
                        new String[] {"asset", "asset", "asset"}).build();
        playlist.setCurrentIndex(2);
        // At the last track with repeat off, an automatic advance returns null and the index stays
        // at 2. A manual next then wraps to a, and previous goes back to c.
        assertNull(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("a", playlist.next(Playlist.AdvanceMode.MANUAL).uri);
        assertEquals("c", playlist.previous().uri);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, an automatic advance wraps from c to a.
        assertEquals("a", playlist.next(Playlist.AdvanceMode.AUTOMATIC).uri);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, an automatic advance repeats a, while a manual next still moves to b.
        assertEquals("a", playlist.next(Playlist.AdvanceMode.AUTOMATIC).uri);
        assertEquals("b", playlist.next(Playlist.AdvanceMode.MANUAL).uri);

        // Shuffled, a full round of next visits every track once.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        boolean[] seen = new boolean[3];
        // Three manual nexts after shuffling must mark all three indices once each.
        for (int i = 0; i < 3; i++) {
            playlist.next(Playlist.AdvanceMode.MANUAL);
            seen[playlist.getCurrentIndex()] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
    }

    /** Starts the screen, reads its list and closes it again, letting its last save finish. */
    private static java.util.List<String> start() {
        ActivityController<Audio482642> controller = Device.launch(Audio482642.class, null);
        java.util.List<String> titles = titles(controller.get());
        controller.pause().stop().destroy();
        Device.pump();
        return titles;
    }

    private static java.util.List<String> titles(Audio482642 screen) {
        // The adapter is cast to AudioListAdapter to read each item's title; any other adapter
        // type fails the cast.
        RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(((AudioListAdapter) adapter).getItem(i).title);
        }
        return titles;
    }

    /** Saves Audio482642's playlist file with tracks of one type, each titled by its uri. */
    static void writePlaylist(File file, long timestamp, String type, String... titles) throws Exception {
        JSONArray tracks = new JSONArray();
        for (String title : titles) {
            // The uri and the title are both the given string, the description is empty, and every
            // track shares the one type.
            tracks.put(new JSONObject().put("uri", title).put("title", title).put("description", "").put("type", type));
        }
        // The id is the screen's class name, the same value that a play request passes as its
        // playlist id.
        JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", Audio482642.class.getName())
                .put("name", "Audio482642/playlist_1").put("folder", "Audio482642/playlist_1").put("tracks", tracks);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }
}
