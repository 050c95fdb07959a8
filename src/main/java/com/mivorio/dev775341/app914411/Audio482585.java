/*
 * Runs a playlist screen for one fixed set of audio tracks: a RecyclerView of rows plus a ribbon
 * of play, pause, previous, next, shuffle and repeat controls. Playback goes to AudioService and
 * downloads to AudioCacheService, both reached through the ServiceBinder reference handed back
 * when the activity binds to them. The playlist is built straight from resource arrays or, when
 * Playlist.isExpandable says so, obtained from the Audio482585_PlaylistManager service, which
 * answers through local broadcasts and passes the result through its static current playlist. The
 * audio service binding and the four receivers live from onStart to onStop, while the cache
 * binding lives from onCreate to onDestroy. Context-menu actions set sounds, share, show track
 * info through dialog 3 and then dialog 2, and drive downloads; the sound actions pass through a
 * write-settings and storage-permission chain kept in pendingPermissionType and pendingTrackIndex.
 */
package com.mivorio.dev775341.app914411;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own ribbon click listener and its own row-click and context-menu listener,
 * which is why refreshPlaylistView hands this to the AudioListAdapter constructor three times.
 */
public class Audio482585 extends MivorioActivity implements
        View.OnClickListener,
        AudioListAdapter.OnTrackClickListener,
        AudioListAdapter.OnTrackContextMenuListener
{
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    // App info
    int iconRes = -1;
    /**
     * Written only by onToolbarSwatchReady when the swatch has a real background color, and
     * painted onto the music controls ribbon there.
     */
    private int toolbarColor;
    /**
     * True from cacheConnection's onServiceConnected until a disconnect or the unbind in
     * onDestroy; onDestroy only unbinds while it is true, so unbinding twice is avoided.
     */
    private boolean cacheServiceBound;

    /**
     * Set to true when the framework asks for a non-configuration instance and reset to false in
     * every onPause.
     */
    private boolean retainingConfig;
    private AudioCacheService audioCacheService;
    /**
     * At most one refresh task is held. startCacheRefresh creates one only while this is null, and
     * onStop cancels and clears it, so a finished task still blocks new refreshes until the next
     * stop and start.
     */
    private Audio482585.CacheRefreshTask cacheRefreshTask;
    /**
     * The list shown in the adapter. It is built from resource arrays, replaced by the manager's
     * playlist on PLAYLIST_LOADED or PLAYLIST_EXPANDED, or replaced by the service's own instance
     * when they match on connect.
     */
    private Playlist playlist;
    /**
     * Null until audioConnection connects and cleared in onDestroy; almost every playback path
     * checks it before sending an action intent to the service class.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Decides whether the playlist is handled by the manager service (load, expand, save) or built
     * locally, and is kept across recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu starts the spinner when it finds this set.
     */
    private boolean progressPending;
    /**
     * Controls whether the options menu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * A request to start the first track, consumed together with autoPlayTrackIndex by
     * onServiceConnected or refreshPlaylistView, whichever sees a service and a playlist first.
     */
    private boolean autoPlayPending;
    /**
     * Track index taken from the AutoPlayTrack extra on a fresh start; -1 means no request, and
     * both consumers reset it to -1 whether or not playback actually starts.
     */
    private int autoPlayTrackIndex = -1;

    // Pending permission request info:
    private int pendingPermissionType = -1;
    /**
     * Paired with pendingPermissionType: the type is 1 for ringtone, 2 for notification sound or 3
     * for alarm, matching the context menu group ids and the permission request codes. Both are -1
     * when nothing is pending, and each outcome of the dialogs or permission prompts resets them.
     */
    private int pendingTrackIndex = -1;

    // Broadcast manager for app <-> service communication:
    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager listLayoutManager;

    // UI
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingCacheAction cachePending;
    /**
     * Held only when the menu kept its refresh item; while it is null, startRefreshProgress can
     * only record the request in progressPending.
     */
    private MenuItem refreshMenuItem;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused by showToast, so successive messages update the same
     * toast object.
     */
    private Toast toast = null;
    /**
     * The ribbon views are looked up lazily and cached; onStop clears titleView so setTrackTitle
     * looks it up again after a restart.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Both colors are overwritten by applyColorTheme during onCreate and again when the toolbar
     * swatch arrives; the inactive color is derived from the active one.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * updatePlayerUi looks this up again on every call, and onStop clears it, so POSITION_CHANGED
     * broadcasts are ignored until the next updatePlayerUi.
     */
    private SeekBar seekBar;

    // Track info dialog:
    private View trackInfoView;
    /**
     * Item whose track info is being fetched. A non-null value survives recreation as a parcelable
     * and makes onCreate treat track info as still loading.
     */
    AudioItem pendingItem;
    /**
     * The background info task for pendingItem; it is cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * A live stream whose uri equals this value skips the metadata request and shows empty
     * metadata. Declared volatile so that a write made on any thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be visible; its OK button and cancel listener clear it, and
     * onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo fields hold the text of dialog 2. fillTrackInfo fills them,
     * onSaveInstanceState saves them and onCreate restores them, so a rotated dialog shows the
     * same content.
     */
    String trackInfoTitle;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether the ribbon title may be overwritten.
     */
    private String statusText;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Vertical scroll of the info dialog's ScrollView; it is read from the live view only while
     * the dialog is showing, and restored after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoDescription;

    /**
     * serviceBinding is set before bindService and stays true until onStop resets both flags, so
     * onStart does not bind again while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Config settings:
    private boolean ringtoneEnabled = true;
    /**
     * Feature switches for the context menu. Each one gates both the menu entry and its handler in
     * onContextItemSelected.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The blinker's first tick starts from false and so hides the current time.
     */
    private boolean blinkVisible = false; // initial state before blinking

    // Blinks the current time while paused:
    private Blinker timeBlinker = new Blinker(new Runnable() {
        // Each call shows or hides the time view according to blinkVisible and then flips the
        // flag, so consecutive calls alternate: starting from false, the first call hides the view
        // and the second shows it.
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, so
     * runnables posted to it run on the UI thread whatever thread posts them.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    // Startup actions:
    // -----------------------------------------------------------------

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the ribbon and the list, restores track-info and refresh state, then obtains the
     * playlist in one of three ways: it starts a manager load, builds it locally, or waits on a
     * load already running. The cache service is bound here, and the audio service in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio482585_activity_title);

        // Get playlist ribbon player controls:
        ViewStub stub = findViewById(R.id.music_controls);
        // View.NO_ID as the inflated id leaves the inflated root with the id written in its own
        // layout instead of the stub's id. A failed inflation hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up play/pause buttons:
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Set up ribbon buttons click handlers:
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Get playlist list view:
        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a full relayout when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(listLayoutManager);

        // Get app info:
        if (iconRes == -1) {
            iconRes = AppUtils.getIconRes(this);
        }

        // Track info prefs:
        boolean loadTrackInfo = false;
        // loadTrackInfo becomes true when the dialog was showing or a fetch was in progress, and
        // later selects a playlist max age of 0 instead of one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            loadTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                loadTrackInfo = true;
            }

            trackInfoTitle =  savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the previous ribbon title back at once, before the service connects and
                // updatePlayerUi can replace it.
                setTrackTitle(statusText);
            }
            
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read extras to see which track to select:
        Intent intent = getIntent();
        // AutoPlayTrack names a track to start once the service is connected or the playlist view
        // is refreshed. -1 means none. A recreated screen has served it already.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Load playlist if needed:
        if (!Audio482585_PlaylistManager.isLoadingOrExpanding(this)) {
            // Runs only while the manager is idle. An expandable playlist is requested from the
            // manager and arrives later through PLAYLIST_LOADED, or through PLAYLIST_NOT_LOADED
            // followed by an expansion; otherwise the playlist is built synchronously below.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio482585_track_types, R.array.Audio482585_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, is the normal max age sent with
                // the LOAD request; 0 is sent instead when track info was showing or loading.
                long maxAge = 0;
                if (!showingTrackInfo && !loadTrackInfo) {
                    maxAge = 1000 * 60 * 60 * 24;
                }
                startPlaylistLoad(maxAge);
            } else {
                // Uses the same name, load mode, saved modes and class-name id as expandPlaylist,
                // so a local playlist and an expanded one are described alike.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio482585/playlist_0";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio482585_track_files,
                        R.array.Audio482585_track_titles,
                        R.array.Audio482585_track_descriptions,
                        R.array.Audio482585_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getCurrentShuffleMode();
                tracks.repeatMode = getCurrentRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();

                // Force load selection:
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy. A fresh start recomputes expandability, a recreated
            // screen keeps the saved value, and a running expansion shows the spinner, which is
            // deferred through progressPending until the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio482585_track_types, R.array.Audio482585_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio482585_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // 'Volume keys adjust playing stream volume'
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ad when UI is laid out:
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);

        // Get and save current display rotation:
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set initial color theme:
        applyColorTheme(-1);

        // The cache binding is opened here and closed in onDestroy, so it spans the whole created
        // lifetime while the audio binding spans only the started one.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * A foregroundColor of -1 means the toolbar theme decides; if the theme attribute is missing,
     * activeColor keeps its previous value. Play, pause, previous, next, title and both times get
     * the active color, while the shuffle and repeat indicators start with the inactive one until
     * updateShuffleIcon and updateRepeatIcon retint them.
     */
    private void applyColorTheme(int foregroundColor) {
        // Find color preferences for applied theme:
        if (foregroundColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                foregroundColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                activeColor = foregroundColor;
            }
        } else {
            activeColor = foregroundColor;
        }

        // The inactive color starts equal to the active one and is replaced only when a toolbar
        // theme is found to derive it from.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarThemeId), activeColor);
        }

        // Set ribbon colors:
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
          imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
          imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position and current track before the screen can be killed, so
     * restoreListScroll has a value to read on the next visit.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingConfig = false;
    }

    /**
     * Called when the activity is being recreated for a configuration change; the flag records
     * that until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the audio service unless it is bound or binding, registers the four receivers (each
     * guarded by null so they are not registered twice), starts the cache refresh, and draws the
     * current player state.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Start audio service:
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second onStart before the connection arrives skips
            // binding; the START intent carries PLAYER_TYPE 0.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev775341.app914411.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev775341.app914411.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Service's broadcasts:
        if (audioServiceReceiver == null) {
            // Only these five service actions reach AudioServiceReceiver, and it further ignores
            // them unless the service is on this playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev775341.app914411.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev775341.app914411.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev775341.app914411.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev775341.app914411.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev775341.app914411.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Ringtone Set receiver:
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev775341.app914411.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev775341.app914411.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist Manager receiver:
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev775341.app914411.Audio482585.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev775341.app914411.Audio482585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev775341.app914411.Audio482585.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev775341.app914411.Audio482585.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev775341.app914411.Audio482585.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Download cache receiver:
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev775341.app914411.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev775341.app914411.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // Does nothing until the cache service has connected; cacheConnection calls it again at
        // that point.
        startCacheRefresh();

        // Update UI with current state:
        updatePlayerUi();
    }

    /**
     * Only for expandable playlists: an EXPANDED status makes it expand again, and a SAVED status
     * makes it reload with a one-day max age; other statuses leave the list unchanged.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio482585_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 1000 * 60 * 60 * 24;
                startPlaylistLoad(maxAge);
            }
        }

    }

    /**
     * Undoes onStart in mirror order after persisting the playlist. It also clears the spinner and
     * progressPending, so a refresh still running at stop time does not show its spinner on return
     * unless something restarts it.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save current playlist, unless the playlist manager is busy with it:
        if (playlistExpandable && !Audio482585_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is saving or expanding, so this save does not run
            // alongside the manager's own work on the same file.
            savePlaylist();
        }

        // Cancelling with interruption stops the background loop, which checks isCancelled on each
        // iteration; clearing the field lets the next onStart start a fresh task.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbind audio service connection:
        if (serviceBound) {
            // Unbinds only when the connection has arrived; both flags are reset so the next
            // onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister broadcast receivers:
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister ringtone set broadcast receiver:
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister Playlist Manager broadcast receiver:
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cleared so that setTrackTitle and updatePlayerUi look these views up again after the
        // restart.
        titleView = null;
        seekBar = null;

        // Stop rotating refresh icon:
        stopRefreshProgress();
    }

    /**
     * Stops any track-info fetch and releases the cache binding opened in onCreate before the base
     * class finishes destruction.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        
        audioService = null;

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    /**
     * A background of -1 leaves the ribbon color unchanged, and the foreground is passed to
     * applyColorTheme, where -1 means the theme decides.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int foregroundColor) {
        if (toolbarBackgroundColor != -1) {
            toolbarColor = toolbarBackgroundColor;

            // Control the music controls ribbon color:
            final LinearLayout ribbon = findViewById(R.id.music_controls);
            if (ribbon != null) {
                ribbon.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(foregroundColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio482585_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * "Audio".toLowerCase() + "_event" gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Load/Refresh/Autoplay
    // ----------------------------------------------------------

    /**
     * Starts the playlist loading service.
     * @param maxAgeInMillis max expanded playlist age
     */
    private void startPlaylistLoad(long maxAgeInMillis) {
        // The manager answers with PLAYLIST_LOADED when a stored playlist no older than the max
        // age exists, or PLAYLIST_NOT_LOADED, which this activity answers with expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev775341.app914411.Audio482585.PlaylistManager.action.LOAD", null, this,
                Audio482585_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev775341.app914411.PlaylistManager.extra.FILENAME", "Audio482585_playlist.json");
        intent.putExtra("com.mivorio.dev775341.app914411.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * Starts the playlist expander service, saving the playlist after expanding.
     */
    private void expandPlaylist() {
        // Built on the application context. Replies arrive as PLAYLIST_EXPANDED, or as ERROR with
        // an ERROR_EXPANDING status, and both stop the spinner started below.
        Intent intent = new Intent("com.mivorio.dev775341.app914411.Audio482585.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio482585_PlaylistManager.class);

        // An empty playlist carrying the same name, modes and id as the locally built one.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio482585/playlist_0";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getCurrentShuffleMode();
        expander.repeatMode = getCurrentRepeatMode();
        expander.id = getClass().getName();

        // Set as the manager's static current playlist before startService, so it is in place when
        // the service handles EXPAND; the resource ids tell it which arrays to expand.
        Audio482585_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev775341.app914411.PlaylistManager.extra.FILES_RES_ID", R.array.Audio482585_track_files);
        intent.putExtra("com.mivorio.dev775341.app914411.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio482585_track_titles);
        intent.putExtra("com.mivorio.dev775341.app914411.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio482585_track_descriptions);
        intent.putExtra("com.mivorio.dev775341.app914411.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio482585_track_types);

        intent.putExtra("com.mivorio.dev775341.app914411.PlaylistManager.extra.FILENAME", "Audio482585_playlist.json");
        // Asks the manager to write the expanded playlist to the same json file, which is why the
        // EXPANDED handler below does not save it again.
        intent.putExtra("com.mivorio.dev775341.app914411.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Package-private entry point for the info listeners. It clears the pending fetch at once,
     * then posts the dialog work to handler so it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem audioItem, final AudioData data) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Closes the progress dialog before the result dialog; showingTrackInfo must
                    // be true before showDialog(2) because onPrepareDialog fills nothing
                    // otherwise, and the scroll is reset for a new track.
                    removeDialog(3);

                    fillTrackInfo(audioItem, data);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    // Fills the track info fields from the item and its stream metadata:
    private void fillTrackInfo(AudioItem audioItem, AudioData data) {
        String shoutcast;
        // Metadata counts only when it is non-null and not the shared empty instance, which is
        // what a live stream matching lastBadHtml receives.
        if (data != null && data != AudioData.empty()) {
            // The platform line separator joins the title parts and the five Shoutcast lines:
            // online or offline status (any non-zero status is online), current and unique
            // listeners, peak, maximum and bitrate.
            String nl = System.getProperty("line.separator");

            // A non-empty stream title goes under the item title after a blank line: item "Radio",
            // stream title "Song" and separator "\n" give "Radio\n\nSong".
            trackInfoTitle = data.getStreamTitle().length() > 0
                    ? audioItem.title + nl + nl + data.getStreamTitle()
                    : audioItem.title;

            // Shoutcast metadata:
            shoutcast = getString(data.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + nl
                    + getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + nl
                    + getString(R.string.metadata_peak_listeners, data.peakListeners) + nl
                    + getString(R.string.metadata_max_listeners, data.maxListeners) + nl
                    + getString(R.string.metadata_bitrate, data.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }

        // Artist, album and year are set empty on both paths, so onPrepareDialog hides those
        // sections; an empty Shoutcast string hides that one too.
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    // Context menu
    // ----------------------------------------------------------

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int track) {
        // Group ids are 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11 download
        // and play, 12 download for offline, 13 cancel download, 14 play, 16 pause, 17 stop,
        // 18 reset position and 19 delete download.
        // onContextItemSelected and the permission request codes rely on these numbers, and the
        // item id is the track index. A null item still gets the sound and share entries, under a
        // generic header.
        if (playlist != null) {
            // An invalid index adds no entries at all, not even a header.
            if (playlist.isValidIndex(track)) {
                AudioItem item = playlist.get(track);

                if (item != null) {
					menu.setHeaderTitle(item.title);

                    // Add 'track info' item to the context menu:
					menu.add(6, track, Menu.NONE,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title); 
				}
				
				// Add 'set as ringtone' item to the context menu:
				if (ringtoneEnabled && hasTelephony()) {
					menu.add(1, track, Menu.NONE,
							R.string.audio_context_menu_ringtone);
				}

                // Add 'set as notification sound' item to the context menu:
                if (notificationEnabled) {
                    menu.add(2, track, Menu.NONE,
                            R.string.audio_context_menu_notification_sound);
                }

                // Add 'set as alarm sound' item to the context menu:
                if (alarmEnabled) {
                    menu.add(3, track, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
                }

                // Add 'share' item to the context menu:
                if (shareEnabled) {
                    menu.add(4, track, Menu.NONE,
						R.string.audio_context_menu_share);
                }

                // Download and playback items, each where its handler acts on the track:
                if (item != null) {
                    // current means the service holds a matching playlist and this row is its
                    // current track; playing additionally requires the service to report playing.
                    boolean current = audioService != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(track);
                    boolean playing = current && audioService.isPlaying();
                    // Without a cache service every row counts as status NONE and not downloaded,
                    // so only the play or pause entry and possibly reset are offered.
                    CacheItem.Status status = audioCacheService != null ?
                            audioCacheService.getItem(item.uri).status : CacheItem.Status.NONE;
                    boolean downloading = status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
                    boolean downloaded = audioCacheService != null && audioCacheService.isCached(item.uri);

                    // Download entries appear only for downloadable, non-live tracks that are
                    // neither downloaded nor queued or downloading.
                    if (item.isDownloadable() && !item.type.isLiveStream() && !downloaded && !downloading) {
                        menu.add(11, track, Menu.NONE, R.string.audio_context_menu_download_and_play);
                        menu.add(12, track, Menu.NONE, R.string.audio_context_menu_download);
                    }
                    if (downloading) {
                        menu.add(13, track, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    // Play and pause are exclusive: pause appears only while this row is the one
                    // playing.
                    if (!playing) {
                        menu.add(14, track, Menu.NONE, R.string.play);
                    } else {
                        menu.add(16, track, Menu.NONE, R.string.pause);
                    }
                    // Stop appears when this row is playing or paused as the service's current
                    // track.
                    if (playing || (current && audioService.isPaused())) {
                        menu.add(17, track, Menu.NONE, R.string.stop);
                    }
                    // Reset appears for the current track or for any track with a cache entry, the
                    // two cases the group 18 handler acts on.
                    if (current || (audioCacheService != null && audioCacheService.hasEntry(item.uri))) {
                        menu.add(18, track, Menu.NONE, R.string.audio_context_menu_reset);
                    }
                    if (downloaded) {
                        menu.add(19, track, Menu.NONE, R.string.audio_context_menu_delete_download);
                    }
                }
            }
        }
    }

    /**
     * Called only once settings are writable. It stores the request, then either acts at once when
     * storage write is granted or asks for it. In that case the request code equals the permission
     * type, and onRequestPermissionsResult maps codes 1, 2 and 3 to ringtone, notification and
     * alarm.
     */
    private void setAsSoundWithPermission(int permissionType, int position) {

        // Await user input...
        pendingPermissionType = permissionType;
        pendingTrackIndex = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show confirm permission dialog:
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is read from pendingPermissionType at click
                                    // time, and it still equals the type stored above unless
                                    // another request replaced it while the dialog was open.
                                    ActivityCompat.requestPermissions(Audio482585.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;
                                // Cancel and any other button drop the pending request, just as
                                // the cancel listener does for back or an outside touch.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                        },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });

            } else {
                // Permission result returned via onRequestPermissionsResult:
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        } else {
            // Permission has already been granted
            switch (permissionType) {
                // Types outside 1 to 3 do nothing, but the pending pair is still cleared below.
                case 1: setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM); break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Decide whether to show the share option as action or not:
        if (shareMenuEnabled) {
            // With shareMenuEnabled the share item is always shown as an action with its icon;
            // otherwise it is removed from the menu.
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item survives only when needRefreshAction is set. A spinner requested before
        // the menu existed is started here now that refreshMenuItem is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the scroll position before the expansion replaces the list, so
            // refreshPlaylistView can restore it when PLAYLIST_EXPANDED arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();

                // Report refresh to analytics:
                String action = getAnalyticsEventName();
                String label = getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Each repeat item counts as handled only with a playlist; without one the item falls
            // through to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // The text comes from the service whenever it holds a track, even when that yields
            // nothing; only without a service track does it describe the activity playlist's
            // current item. An empty result falls back to "listening to" plus the app label.
            case R.id.share: {
                String playing = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared: for now-playing text "Song A" the
                    // text is listening_to formatted with "Song A", and a remote item then adds a
                    // space and its uri.
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        playing = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (playing.length() > 0) {
                            playing = playing + " ";
                        }
                        playing = playing + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    playing = describeNowPlaying(playlist.getCurrentItem());
                }

                String shareText = playing.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppLabel(this, AppUtils.getAppLabelId(this))) : playing;

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // Both shuffle items apply the mode but report not handled, so the base class also
            // sees the selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Stopping needs no playlist check: the stop action goes to whichever playlist the
            // service holds.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries matching the saved modes; a repeat mode other than ALL_TRACKS or
     * ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                MenuItem shuffleItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                int repeatModeId = R.id.repeat_mode_off; // default OFF
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(repeatModeId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Restoring/Saving instance state:
    // ---------------------------------------------------------------------

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when a fetch is pending, which matches the non-null test in onCreate that
        // marks info as loading.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Track info related:
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read from the live ScrollView only while the dialog is showing; otherwise
        // the key is absent and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh-related:
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Status text:
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Media playback related:
    // ----------------------------------------------------------

    // Toast-related:
    private void showToast(String message) {
        // Null or empty messages are dropped, which lets callers pass a null message to change a
        // mode silently.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * False without a service or a playlist; otherwise the result of Playlist.matches against the
     * service's playlist, the test that gates most ribbon updates and broadcast handling.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }

        return playlist.matches(audioService.getPlaylist());
    }

    /**
     * Moves this playlist's cursor even without a service, but sends PLAY only when the adapter
     * has an item at the position and the service is connected.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Get the adapter's item and start playing it:
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null &&
                audioService != null) {

            // The playlist is handed over before the PLAY intent so the TRACK_INDEX extra refers
            // to it; the retry count and auto-resume are reset for a user-started track.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev775341.app914411.extra.TRACK_INDEX", position);
            startService(intent);

            // Cleared so the next title update looks the view up again.
            titleView = null;

            // Bind service to track playback changes:
            if (!serviceBound) {
                // If the service is not yet bound, the PLAY intent itself is used to bind, and the
                // connection callback redraws the UI; otherwise the UI is redrawn right away.
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Update status otherwise:
                updatePlayerUi();
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, which is -1, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Report playback to analytics:
        String action = getAnalyticsEventName();
        String label = getActivityTitleForAnalytics();
    }

    // Player-related:
    // ----------------------------------------------------------

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Get service:
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            // serviceBinding is left set here; onStop resets both flags together.
            serviceBound = true;

            // Update UI:
            updatePlayerUi();

            // A service already paused on this playlist starts the time blink right away, because
            // no STATE_CHANGED broadcast will arrive for the pause that already happened.
            if (audioService != null && isPlayingThisPlaylist() &&
            audioService.getState() == AudioService.State.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                // A service without a playlist, or with an empty one, takes this activity's
                // playlist. A matching one replaces this activity's instance so both share one
                // object, and the adapter is pointed at it. A different, non-empty playlist is
                // left alone.
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    // No playlist yet, use own:
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.matches(playerPlaylist)) {
                        playlist = playerPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                
                // The autoplay request is served here when the service connects after the playlist
                // was shown; refreshPlaylistView serves it in the opposite order.
                if (autoPlayTrackIndex >= 0) {
                    // Start playback if requested:
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Start playback if requested:
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update icons:
            updateShuffleIcon(getCurrentShuffleMode());
            updateRepeatIcon(getCurrentRepeatMode());
        }

        // Called when the service's process goes away, not on unbind, so only the bound flag is
        // cleared.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Get service:
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheServiceBound = true;

            // The shared cache file is loaded first so that the per-screen file can then be merged
            // into it and deleted.
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio482585_cache.dat");
            // Repeats the refresh that onStart could not run while the cache service was still
            // unconnected.
            startCacheRefresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cachePending = null;
        }
    };

    private void setTrackTitle(String title) {

        // Recorded even when the view is missing, so saved state and later no_track comparisons
        // still see the latest text.
        statusText = title;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when playing and the service is on this playlist; exactly
        // one of the two buttons is visible whenever both exist.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Fires on STATUS_CHANGE and LOADED from the cache service, and redraws all rows because
         * the broadcast carries no row position.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track's download or play state changed: redraw the rows.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Reconciles the rows' cache states in the background while the screen is started:
    private void startCacheRefresh() {
        // Needs a connected cache service and no held task; see cacheRefreshTask for when a new
        // one can start.
        if (audioCacheService != null && cacheRefreshTask == null) {
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.execute();
        }
    }

    // Receives AudioService broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Broadcasts about another playlist, or any broadcast while no service is connected, are
         * ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // React to broadcast for current played playlist only:
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev775341.app914411.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.mivorio.dev775341.app914411.extra.STATE");

                intent.getIntExtra("com.mivorio.dev775341.app914411.extra.PLAYER_TYPE", 0);

                // valueOf throws for a null or unknown state name, so the service must always send
                // a State constant name in the STATE extra.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button at once and resets the seek bar and time to
                    // 0:00 before the track's position is known.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();

                        // Reset seekBar and timer text:
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // The seek bar is looked up here because this state can arrive after onStop
                    // cleared it.
                    case Stopped:

                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        // Reset seekBar and timer text:
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // A stopped track clears the title, but a no_track placeholder is kept.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing goes through updatePlayerUi, which also sets the duration and
                    // schedules progressUpdater.
                    case Playing:
                        updatePlayerUi();

                        // Refresh icons:
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;

                    // Paused starts blinking the current time. resetTimeBlink in the other states
                    // stops it.
                    case Paused:
                        // Paused shows the play button and starts blinking; every other state
                        // calls resetTimeBlink to stop it and leave the time visible.
                        updatePlayPauseButtons(false);

                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so their play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev775341.app914411.broadcast.POSITION_CHANGED".equals(action)) {

                // Positions arriving while the seek bar is unknown are dropped instead of looked
                // up.
                if (seekBar == null) {
                    return;
                }

                // The position defaults to 0 when missing, and the same value drives both the bar
                // and the formatted time.
                int position = intent.getIntExtra("com.mivorio.dev775341.app914411.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                String time = TimeFormatter.format(position);
                setCurrentTime(time);

            } else if ("com.mivorio.dev775341.app914411.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.mivorio.dev775341.app914411.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; text arriving while the service is
                // stopped blanks the title instead, unless the placeholder is already shown.
                if (text == null || text.length() == 0) {

                    text = getString(R.string.no_track);

                } else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {

                    text = "";
                }
                setTrackTitle(text);

            } else if ("com.mivorio.dev775341.app914411.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev775341.app914411.broadcast.ERROR".equals(action)) {

                // A null error message leaves the title unchanged.
                String error = intent.getStringExtra("com.mivorio.dev775341.app914411.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the current track selected:
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With a null service or playlist nothing happens. When the service has no playlist yet,
        // the new one is handed over directly without copying state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                // Playlist.sync is called before the instance comparison below.
                Playlist.sync();

                // When the service already holds the activity's own instance, the cursor is left
                // as is and only the state is copied.
                if (!servicePlaylist.isSameInstance(playlist)) {

                    // A different playlist that does not match is left in the service untouched,
                    // and the new playlist is not handed over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Set match current track index:
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it is set and points at the item
                    // actually playing; otherwise the playing item is looked up in the new list,
                    // first as an item and then by uri, and -1 means not found.
                    if (index == -1 ||
                        !AudioItem.areSame(servicePlaylist.get(index), audioService.getCurrentItem())) {

                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Try to find this item in the new list:
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                // Try to find this item in the new list (by url):
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one beyond the new list leaves the new playlist's cursor
                    // where it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Set current playlist's state:
                newPlaylist.state = audioService.getState();
            }

            // The retry count is reset because the service receives a new playlist object.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Playlist results arrive here only while the screen is started, because the receiver is
         * registered in onStart and removed in onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev775341.app914411.Audio482585.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced below, so it compares the service
                // against the old playlist: a service with no playlist or a matching one takes the
                // new list.
                boolean shouldUpdatePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

                // The manager passes the result through its static current playlist; a null there
                // leaves the activity unchanged.
                Playlist collectionPlaylist = Audio482585_PlaylistManager.getCurrentPlaylist();
                if (collectionPlaylist != null) {

                    // Copy reference locally:
                    playlist = collectionPlaylist;
                    // The saved repeat and shuffle modes override those stored in the loaded
                    // playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced first so its current track is carried into the new
                    // list; refreshPlaylistView then redraws and serves any autoplay request.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Update icons:
                    updateShuffleIcon(getCurrentShuffleMode());
                    updateRepeatIcon(getCurrentRepeatMode());

                    // Save playlist copy to storage:
                    savePlaylist();

                    // Hands the playlist over again when the service had none or a matching one,
                    // including the case where syncServicePlaylist returned early.
                    if (shouldUpdatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.State.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }

                }

            } else if ("com.mivorio.dev775341.app914411.Audio482585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable stored playlist, so the full expansion is started instead, and its own
                // reply arrives as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.mivorio.dev775341.app914411.Audio482585.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same sequence as PLAYLIST_LOADED but without saving, since the expansion was
                // asked to save its own result, and without redrawing the player.
                boolean shouldUpdatePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

                Playlist collectionPlaylist = Audio482585_PlaylistManager.getCurrentPlaylist();
                if (collectionPlaylist != null) {

                    // Copy reference locally:
                    playlist = collectionPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Update icons:
                    updateShuffleIcon(getCurrentShuffleMode());
                    updateRepeatIcon(getCurrentRepeatMode());

                    // The spinner below is stopped even when the manager had no playlist to
                    // deliver.
                    if (shouldUpdatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Enable the refresh action after updating:
                stopRefreshProgress();

            } else if ("com.mivorio.dev775341.app914411.Audio482585.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Audio482585_PlaylistManager has finished saving the playlist.
            } else if ("com.mivorio.dev775341.app914411.Audio482585.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status is ignored; a status name outside PlaylistStatus makes valueOf
                // throw.
                String statusValue = intent.getStringExtra("com.mivorio.dev775341.app914411.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // Only ERROR_EXPANDING stops the spinner; other error statuses leave it as it
                    // is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev775341.app914411.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev775341.app914411.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles clicks on the player's buttons.
     * 
     * @param view
     *            - player ribbon buttons
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        // Start playback:
        if (viewId == R.id.play) {

            // Unlike playTrack, this neither binds the service nor checks the adapter; it hands
            // over the playlist and plays its current index, or 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev775341.app914411.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev775341.app914411.extra.PLAYER_TYPE", 0);
                startService(intent);

                // Report playback to analytics:
                String action = getAnalyticsEventName();
                String label = getActivityTitleForAnalytics();
            }

        // Pause playback:
        } else if (viewId == R.id.pause) {
            // Pause and stop act on whatever the service is playing, without a playlist check.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        // Stop playback:
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.prev) {

            // When the service is on this playlist it moves the track; otherwise only the local
            // cursor moves and the rows are redrawn to show the new selection.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // No playlist error message:
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }

        } else if (viewId == R.id.next) {

            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {

                // MANUAL marks the step as user-driven, as opposed to the end of a track.
                playlist.next(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // No playlist error message:
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }

        } else if (viewId == R.id.indicator_shuffle) {

            // Change icon and shuffle mode:
            Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
            // Shuffle toggles between the two modes and reports the new one in a toast.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {

            // Change icon and repeat mode:
            Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (repeatMode) {
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                case ONE_TRACK:{
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * A null url counts as not different; while lastBadHtml is null, every non-null url counts as
     * different.
     */
    private boolean isDifferentFromLastBad(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * The first call creates the adapter and later calls only swap its playlist, so row listeners
     * are set once. Scroll is restored afterwards and then the autoplay request is served.
     */
    private void refreshPlaylistView() {
        
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio482585));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the first fully visible row saved by saveListPosition, or to the top when
        // none was saved.
        restoreListScroll();
        
        // Autoplay requested track:
        if (playlist != null && audioService != null) {

            // A requested track plays only if the service is stopped, or paused on a different
            // playlist; the request is consumed either way. Without a service the request waits
            // for onServiceConnected.
            if (autoPlayTrackIndex >= 0) {
                boolean alreadyPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !alreadyPlaying)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {

                boolean alreadyPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !alreadyPlaying)) {
                    // Start playback if requested:
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Without the menu item the request is recorded in progressPending, and onCreateOptionsMenu
     * applies it once the item exists.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears any deferred spinner request as well as the visible one.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressPending = false;
    }

    /**
     * Updates the UI in accordance with the current playback state.
     */
    private void updatePlayerUi() {

        // Returns at once when the layout has no seek bar, leaving the buttons and times as they
        // are.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Without a service on this playlist the ribbon is reset to idle: bar disabled at 0, play
        // button, 0:00 times, the no_track title and no blink.
        if (audioService == null ||
            !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        // A service without a track keeps the bar enabled at 0 but skips the title, times and
        // updater.
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            // Only update track name if empty or showing no track:
            if (titleView == null ||
                    statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                // The title is replaced only while the view has not been found yet or the title is
                // empty or the placeholder, so texts set by broadcasts are kept.
                String title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }

            // Update seekbar position and timer text:
            int position = audioService.getPosition();
            // A position of -1 is shown as 0 and 0:00, and a duration of -1 as 0:00.
            if (position != -1) {
                seekBar.setProgress(position);

                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);

                setCurrentTime("0:00");
            }

            // Set initial total time:
            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTime(TimeFormatter.format(duration));
            } else {
                setTotalTime("0:00");
            }

            // Starts the once-a-second updater only while playing; progressUpdater reschedules
            // itself until playback stops.
            if (audioService.isPlaying()) {
                // Update timer:
                seekBar.postDelayed(progressUpdater, 1000);
            }

        } else {
            seekBar.setProgress(0);

        }

        // A new listener is set on each call and reads audioService when it fires, so it follows
        // the latest connection.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only when the service is on this playlist; the time
                // text follows the drag in every case.
                if (fromUser) {
                    if (audioService != null) {

                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        String time = TimeFormatter.format(progress);
                        setCurrentTime(time);
                    }
                }
            }
        });

        // Update selected play/pause icons:
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Runs every 1000 ms while the service reports playing and stops rescheduling once playback
     * stops, the service is gone or the seek bar is cleared.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {

                    int position = audioService.getPosition();
                    // A position of -1 shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        String time = TimeFormatter.format(position);
                        setCurrentTime(time);
                    } else {
                        seekBar.setProgress(position);

                        setCurrentTime("0:00");
                    }

                    // Keep updating while playing:
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Handles saved shuffle and repeat modes:
    private SharedPreferences getPrefs() {
        // This named file holds PLAYLIST_MODE and REPEAT_MODE, separate from the activity-private
        // preferences that hold the list position.
        return getSharedPreferences("com.mivorio.dev775341.app914411.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        
        // SEQUENTIAL and unknown modes set the plain shuffle icon with the inactive tint; SHUFFLE
        // keeps the current drawable and uses the active tint.
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int tintColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = inactiveColor;
                    break;
                case SHUFFLE:
                    tintColor = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = inactiveColor;
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            // Show the icon with the current tint color:
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the new shuffle mode and saves it permanently.
     * @param shuffleMode the new shuffle mode
     * @param message toast text, or null for none
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        // The activity's playlist takes the mode and is reordered when shuffling.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service's playlist is reshuffled only when there is no activity playlist or
            // sharesOrderWith reports the two don't share an order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.sharesOrderWith(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        // Update visual
        updateShuffleIcon(shuffleMode);

        // Persistent change:
        SharedPreferences prefs = getPrefs();
        // commit writes synchronously, so the next getCurrentShuffleMode reads the new value.
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        // An unset key yields SEQUENTIAL; a stored name that is not a ShuffleMode constant makes
        // valueOf throw.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return null;
    }

    /**
     * Reads last-used shuffle mode, if set.
     * @return the last-used shuffle mode
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        // The stored preference comes first; the playlist, the service and finally SEQUENTIAL are
        // used only when no preferences object is available.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        // OFF shows the plain icon with the inactive tint, ONE_TRACK the repeat-one icon with the
        // active tint, and ALL_TRACKS the plain icon with the active tint.
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {

            int tintColor;
            switch (repeatMode) {

                case OFF: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = inactiveColor;
                    break;
                }

                case ONE_TRACK: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = activeColor;
                    break;
                }

                case ALL_TRACKS: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int attrColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    // The final setColorFilter below decides the visible tint, so ALL_TRACKS ends
                    // up in activeColor.
                    view.setColorFilter(attrColor);

                    tintColor = activeColor;
                    break;
                }

                default: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = inactiveColor;
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            // Show the icon with the current tint color:
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the new repeat mode and saves it permanently.
     * @param repeatMode the new repeat mode
     * @param message toast text, or null for none
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // The service is told through its setter and the activity's playlist through its field,
        // then the mode is drawn and persisted.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update visual
        updateRepeatIcon(repeatMode);

        // Persistent change:
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        // An unset key yields OFF; a stored name that is not a RepeatMode constant makes valueOf
        // throw.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        return null;
    }

    /**
     * Reads last-used repeat mode, if set.
     * @return the last-used repeat mode
     */
    private Playlist.RepeatMode getCurrentRepeatMode() {
        // Same order as getCurrentShuffleMode, with OFF as the last fallback.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private void restoreListScroll() {
        // Uses the activity-private preferences written by saveListPosition.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    private void saveListPosition() {
        if (listLayoutManager != null) {
            int firstVisibleItem = 0;

            // NO_POSITION, -1, occurs when no row is completely visible, for example in an empty
            // list, and is stored as 0.
            firstVisibleItem = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            firstVisibleItem = firstVisibleItem != RecyclerView.NO_POSITION ? firstVisibleItem : 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisibleItem);
                    // The player state name and current track index are stored next to the scroll
                    // position when a playlist exists.
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.state.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    private void savePlaylist() {

        Intent intent = new Intent("com.mivorio.dev775341.app914411.Audio482585.PlaylistManager.action.SAVE", null,
            Audio482585.this, Audio482585_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev775341.app914411.PlaylistManager.extra.FILENAME", "Audio482585_playlist.json");
        // The static current playlist is set before the service starts, so the SAVE request writes
        // this activity's playlist to the json file.
        Audio482585_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Stops blinking and forces the time visible so a stopped blink cannot leave it hidden; it
     * does nothing until the time view has been looked up.
     */
    private void resetTimeBlink() {
        if (timeBlinker != null &&
                currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Checks that a cached file exists for the given path:
    private boolean cacheFileExists(String path) {
        // False without a cache service or for a null or empty path. Otherwise it checks the
        // cache file on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    // Android M permission request callback:
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the permission types used as request codes; an empty grantResults means
        // the request was cancelled, and other codes go to the base class.
        switch (requestCode) {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted, set selected item as ringtone:
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted, set selected item as notification sound:
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted, set selected item as alarm sound:
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // No permission to show again until requested again:
        pendingPermissionType = -1;
        // Cleared for every request code, including codes handled by the base class.
        pendingTrackIndex = -1;
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        // The same click listener serves OK and Cancel and tells them apart by the button id; the
        // cancel listener covers back presses and outside touches.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Result from the modify settings screen:
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50 is the request code used when opening the system write-settings screen. If access was
        // granted, the stored request continues to the storage permission step; otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {

                if (pendingPermissionType != -1 &&
                    pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * OK opens the system screen for this package's write-settings access, and onActivityResult
     * picks up the stored request on return.
     */
    private void requestWriteSettingsPermission(int permissionType, int position) {
        // Await user input...
        pendingPermissionType = permissionType;
        pendingTrackIndex = position;

        // Show confirm permission dialog:
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev775341.app914411"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 the method returns true without asking the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }


    private boolean hasTelephony() {

        // A missing TelephonyManager is treated as having telephony; PHONE_TYPE_NONE, as on a
        // device without a phone radio, returns false.
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getRingtoneLabel(int ringtoneType) {
        
        // Only the three RingtoneManager types are accepted; any other value throws.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Sets the track selected from context menu as the given ringtone type.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {

        // Check we have available external storage to write to:
        if (!isExternalStorageMounted()) {
            // The checks run in order: external storage mounted, playlist present, valid index,
            // not a live stream, and for ringtones a phone radio. Each failure shows a toast and
            // stops.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
                playlist.get(trackIndex) : null;

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneLabel(ringtoneType)),
                Toast.LENGTH_LONG)
                .show();
            return;
        }

        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Set track as ringtone:
        Intent intent = new Intent(this, SetRingtoneService.class);
        // SetRingtoneService receives the item, the playlist folder and the ringtone type, and
        // reports through RINGTONE_SET or ERROR broadcasts.
        intent.putExtra("com.mivorio.dev775341.app914411.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev775341.app914411.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev775341.app914411.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Only the MEDIA_MOUNTED state counts; a read-only mount does not.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Our context menu custom handling:
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id is the track index set by onCreateTrackContextMenu, and the group id
        // selects the action.
        int audioItemIndex = item.getItemId();

        if (audioItemIndex != -1) {

            Intent messageIntent;

            // Groups 1, 2, 3, 4 and 6 are handled directly; the download and playback groups go to
            // the inner switch, whose unknown groups fall to the base class.
            switch (item.getGroupId()) {
                
				case 1: // ringtone
				    if (ringtoneEnabled) {
						// Writable settings go straight to the storage permission step; otherwise
						// write-settings access is requested first, and onActivityResult continues
						// the chain.
						if (canWriteSettings()) {
							setAsSoundWithPermission(1, audioItemIndex);
						} else {
							requestWriteSettingsPermission(1, audioItemIndex);
						}
					}
					break;
				
				case 2: // notification sound
				    if (notificationEnabled) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(2, audioItemIndex);
						} else {
							requestWriteSettingsPermission(2, audioItemIndex);
						}
					}
					break;
				
				case 3: // alarm sound
				    if (alarmEnabled) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(3, audioItemIndex);
						} else {
							requestWriteSettingsPermission(3, audioItemIndex);
						}
					}
					break;
				
				case 4: // share audio
                    // An item is described with describeNowPlaying; a missing playlist or item
                    // shows an error toast and nothing is shared.
                    if (shareEnabled) {
                        messageIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.get(audioItemIndex);

                            if (audioItem != null) {
                                String playing = describeNowPlaying(audioItem);
                                if (playing.length() == 0) {
                                    playing = getString(R.string.listening_to, AppUtils.getAppLabel(this, AppUtils.getAppLabelId(this)));
                                }

                                messageIntent = new Intent(android.content.Intent.ACTION_SEND);
                                messageIntent.setType("text/plain");
                                messageIntent.putExtra(android.content.Intent.EXTRA_TEXT, playing);
                            } else {
                                // No item error message:
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // No playlist error message:
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                        }
                        
                        if (messageIntent != null) {
                            startActivity(messageIntent);
                        }
                    }
                    break;

                case 6: // track info
                	// Only stores the item and opens progress dialog 3; its onPrepareDialog starts
                	// the actual fetch.
                	if (playlist != null) {
                		AudioItem audioItem = playlist.get(audioItemIndex);
                        if (audioItem != null) {
                            // Save pending audioItem and show dialog:
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                	}
                	break;

				default:
					switch (item.getGroupId()) {

                        case 18: // Reset
                            // The current track of the service's playlist is rewound to 0 and its
                            // cached position cleared; any other track has only its cached
                            // position cleared, which needs the cache service.
                            if (audioService != null && playlist != null) {
                                boolean reset = false;
                                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(audioItemIndex)) {

                                    // Stop and reset cursor:
                                    audioService.retryCount = 0;
                                    audioService.setAutoResume(false);
                                    audioService.seekTo(0);

                                    if (audioCacheService != null) {
                                        audioCacheService.setPosition(playlist.getUri(audioItemIndex), 0);
                                    }
                                    reset = true;
                                } else if (audioCacheService != null) {
                                    audioCacheService.setPosition(playlist.getUri(audioItemIndex), 0);
                                    reset = true;
                                }

                                if (reset) {
                                    // Refresh list to show new status:
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;

                        case 16: // Pause
						    // Pause and stop act only on the row that is the service's current
						    // track.
						    if (audioService != null && playlist != null &&
								(playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(audioItemIndex))) {
						        audioService.retryCount = 0;
						        audioService.setAutoResume(false);
								messageIntent = new Intent(audioService.getPauseAction(), null,
										this, audioService.getClass());
								startService(messageIntent);
							}
							break;

                        case 17: // Stop
						    if (audioService != null && playlist != null &&
								(playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(audioItemIndex))) {
						        audioService.retryCount = 0;
						        audioService.setAutoResume(false);
								messageIntent = new Intent(audioService.getStopAction(), null,
										this, audioService.getClass());
								startService(messageIntent);
                            }
							break;

                        // Groups 14 and 15 both play the row.
                        case 15: // Play
						case 14: // Play
							playTrack(audioItemIndex);

                            // Report playback to analytics:
                            String playAction = getAnalyticsEventName();
                            String playLabel = getActivityTitleForAnalytics();
							break;

                        case 11: // Download and play
                            // The download finishes by firing a PendingIntent that plays this
                            // track through AudioService, carrying the track index, playlist id,
                            // manager action prefix and title.
                            if (playlist != null) {
                                AudioItem audioItem = playlist.get(audioItemIndex);

                                if (audioItem != null &&
                                    audioItem.isDownloadable() &&
                                    !audioItem.type.isLiveStream()) {

                                    // A fresh request code per PendingIntent keeps them distinct,
                                    // so one pending playback does not replace another.
                                    int requestCode = RequestCodes.next();
                                    Playlist p = playlist;
                                    String title = audioItem.title;

                                    // Play intent to run once the download is done:
                                    Intent playIntent = new Intent(
                                        "com.mivorio.dev775341.app914411.audio.action.PLAY",
                                        null, this, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev775341.app914411.extra.TRACK_INDEX", audioItemIndex);
                                    playIntent.putExtra("com.mivorio.dev775341.app914411.extra.PLAYER_TYPE", 0);

                                    if (p != null) {
                                        playIntent.putExtra("com.mivorio.dev775341.app914411.extra.PLAYLIST_ID", p.id);
                                    }

                                    playIntent.putExtra("com.mivorio.dev775341.app914411.extra.PLAYLIST_MANAGER_PREFIX", Audio482585_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.mivorio.dev775341.app914411.extra.TITLE", title);
                                    }

                                    // A second PendingIntent, with its own request code, reloads
                                    // the playlist json and travels inside the play intent as
                                    // PLAYLIST_LOAD_INTENT.
                                    Intent loadIntent = Audio482585_PlaylistManager.createLoadIntent(this, "Audio482585_playlist.json");
                                    PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0);
                                    playIntent.putExtra("com.mivorio.dev775341.app914411.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                    PendingIntent onTaskDone = PendingIntent.getService(this,
                                        requestCode,
                                        playIntent,
                                        0);

                                    if (onTaskDone != null) {
                                        // With the cache service connected it downloads directly
                                        // with the completion intent; otherwise a DOWNLOAD intent
                                        // to the cache service carries AUTOPLAY true and the same
                                        // completion intent.
                                        if (audioCacheService != null) {
                                            audioCacheService.download(audioItem.uri,
                                                false, true, onTaskDone);
                                        } else {
                                            Intent intent = new Intent("com.mivorio.dev775341.app914411.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev775341.app914411.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.mivorio.dev775341.app914411.extra.AUTOPLAY", true);
                                            intent.putExtra("com.mivorio.dev775341.app914411.extra.AUTOPLAY_INTENT", onTaskDone);
                                            
                                            startService(intent);
                                        }
                                        
                                        // Report download to analytics:
                                        String action = getAnalyticsEventName();
                                        String label = getActivityTitleForAnalytics();
                                    } else {

                                        Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;

                        case 12: // Download for Offline
                            if (playlist != null) {
                                AudioItem audioItem = playlist.get(audioItemIndex);

                                if (audioItem != null &&
                                    audioItem.isDownloadable() &&
                                    !audioItem.type.isLiveStream()) {

                                    // A plain download without autoplay, either through the
                                    // connected service or through a DOWNLOAD intent with AUTOPLAY
                                    // false.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadDefault(audioItem.uri);
                                    } else {
                                        Intent intent = new Intent("com.mivorio.dev775341.app914411.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev775341.app914411.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev775341.app914411.extra.AUTOPLAY", false);
                                        
                                        startService(intent);
                                    }
                                }
                            }
                            break;

                        case 13: // Cancel Download
                            // Cancelling needs the connected cache service; there is no intent
                            // fallback.
                            if (playlist != null && audioCacheService != null) {
                                AudioItem audioItem = playlist.get(audioItemIndex);

                                if (audioItem != null) {
                                    audioCacheService.cancelDownload(audioItem.uri);
                                }
                            }
                            break;
                            
                        case 19: // Delete Download
                            // Deletes through the connected service, or through a DELETE intent to
                            // the cache service when it is not connected.
                            if (playlist != null) {
                                AudioItem audioItem = playlist.get(audioItemIndex);

                                if (audioItem != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.deleteCache(audioItem.uri);
                                    } else {
                                        Intent intent = new Intent("com.mivorio.dev775341.app914411.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev775341.app914411.extra.FROM_URI", audioItem.uri);

                                        startService(intent);
                                    }
                                }
                            }
                            break;
	
						default:
							return super.onContextItemSelected(item);
					}
            }

            // Every handled group reports true, including cases where nothing happened because a
            // check failed.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    // Layout/UI generation related functions:
    // ----------------------------------------------------------

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 2 shows the collected track info and dialog 3 the indeterminate progress while it
        // is fetched; other ids go to the base class.
        switch (id) {

            case 2:

                // Track info dialog:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Closing the dialog by OK or cancel clears the flag so a
                                // recreated screen does not show it again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:

                // Getting track info progress dialog:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch, drops the pending item
                // and removes the dialog so it is created fresh next time.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;

                            // Reset pending audioItem:
                            pendingItem = null;

                            // Dismiss:
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the trackInfo fields each time it is shown; dialog 3 starts the
        // fetch for pendingItem.
        if (id == 2) { // track info

            // Nothing is filled when the dialog is not meant to be showing or the view has not
            // been inflated.
            if (!showingTrackInfo ||
                    trackInfoView == null) {
                return;
            }

            // Update title:
            TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
            // An empty or null title shows the track_has_no_title text.
            if (titleTextView != null) {
                titleTextView.setText(trackInfoTitle != null &&
                        trackInfoTitle.length() > 0 ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title));
            }

            View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
            View artistDelimiterView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider line and text are shown together when its value is
            // non-empty and hidden together otherwise; the same pattern repeats for album, year,
            // Shoutcast and description.
            if (trackInfoArtist != null &&
                    trackInfoArtist.length() > 0) {

                if (artistHeaderView != null) {
                    artistHeaderView.setVisibility(View.VISIBLE);
                }

                if (artistDelimiterView != null) {
                    artistDelimiterView.setVisibility(View.VISIBLE);
                }

                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeaderView != null) {
                    artistHeaderView.setVisibility(View.GONE);
                }

                if (artistDelimiterView != null) {
                    artistDelimiterView.setVisibility(View.GONE);
                }

                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }

            View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
            View albumDelimiterView = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null &&
                    trackInfoAlbum.length() > 0) {

                if (albumHeaderView != null) {
                    albumHeaderView.setVisibility(View.VISIBLE);
                }

                if (albumDelimiterView != null) {
                    albumDelimiterView.setVisibility(View.VISIBLE);
                }

                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeaderView != null) {
                    albumHeaderView.setVisibility(View.GONE);
                }

                if (albumDelimiterView != null) {
                    albumDelimiterView.setVisibility(View.GONE);
                }

                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            }

            View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
            View yearDelimiterView = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null &&
                    trackInfoYear.length() > 0) {

                if (yearHeaderView != null) {
                    yearHeaderView.setVisibility(View.VISIBLE);
                }

                if (yearDelimiterView != null) {
                    yearDelimiterView.setVisibility(View.VISIBLE);
                }

                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeaderView != null) {
                    yearHeaderView.setVisibility(View.GONE);
                }

                if (yearDelimiterView != null) {
                    yearDelimiterView.setVisibility(View.GONE);
                }

                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastDelimiterView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null &&
                    trackInfoShoutcast.length() > 0) {

                if (shoutcastHeaderView != null) {
                    shoutcastHeaderView.setVisibility(View.VISIBLE);
                }

                if (shoutcastDelimiterView != null) {
                    shoutcastDelimiterView.setVisibility(View.VISIBLE);
                }

                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeaderView != null) {
                    shoutcastHeaderView.setVisibility(View.GONE);
                }

                if (shoutcastDelimiterView != null) {
                    shoutcastDelimiterView.setVisibility(View.GONE);
                }

                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            }

            View noteHeaderView = trackInfoView.findViewById(R.id.description_heading);
            View noteDelimiterView = trackInfoView.findViewById(R.id.description_line);
            TextView noteView = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null &&
                    trackInfoDescription.length() > 0) {

                if (noteHeaderView != null) {
                    noteHeaderView.setVisibility(View.VISIBLE);
                }

                if (noteDelimiterView != null) {
                    noteDelimiterView.setVisibility(View.VISIBLE);
                }

                if (noteView != null) {
                    noteView.setText(trackInfoDescription);
                    noteView.setVisibility(View.VISIBLE);

                    // The scroll is restored only in the description section, and it is posted so
                    // it runs after the text has been laid out.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Restore scroll:
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (noteHeaderView != null) {
                    noteHeaderView.setVisibility(View.GONE);
                }

                if (noteDelimiterView != null) {
                    noteDelimiterView.setVisibility(View.GONE);
                }

                if (noteView != null) {
                    noteView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) { // getting track info
            // Without a pending item, for example after recreation, the dialog is removed in a
            // posted runnable so it runs after the current showDialog call returns.
            final AudioItem audioItem = pendingItem;
            if (audioItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }

                return;
            }

            // A live stream whose uri equals lastBadHtml shows empty metadata at once instead of
            // requesting it again.
            if (audioItem.type.isLiveStream()) {
                if (isDifferentFromLastBad(audioItem.uri)) {
                    pendingItem = audioItem;

                    // Request stream metadata from the audio uri:
                    StreamInfoTask task = new StreamInfoTask(new Audio482585StreamInfoListener(this, audioItem));
                    pendingTask = task;

                    task.execute(audioItem.uri);
                } else {
                    showTrackInfo(audioItem, AudioData.empty());
                }
            } else {
                // Non-live items are read through the file info listener, from an asset descriptor
                // when the item is an asset or from the uri otherwise.
                pendingItem = audioItem;
                TrackInfoListener audioListener = new Audio482585FileInfoListener(this, audioItem);
                if (audioItem.isAsset()) {
                    // Read info from the asset file:
                    AssetInfoTask task = new AssetInfoTask(audioListener);
                    pendingTask = task;

                    try {
                        String assetPath = audioItem.uri;

                        // A non-empty playlist folder prefixes the asset path: folder "music" and
                        // uri "a.mp3" open "music/a.mp3".
                        String playlistFolder = playlist.folder;
                        if (playlistFolder != null && !"".equals(playlistFolder)) {
                            assetPath = playlistFolder + "/" + assetPath;
                        }

                        task.execute(getAssets().openFd(assetPath));
                    } catch (IOException e) {
                        e.printStackTrace();

                        // When the asset cannot be opened, the fetch is dropped and a runnable
                        // posted to handler shows the basic info instead.
                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Audio482585BasicInfoRunnable(this, audioItem));
                        }
                    }
                } else {
                    // Request audio info from online uri:
                    UrlInfoTask task = new UrlInfoTask(audioListener);
                    pendingTask = task;

                    task.execute(audioItem.uri);
                }
            }
        }
    }

    // Helper stuff:
    // ----------------------------------------------------------

    private String describeNowPlaying(AudioItem selectedItem) {
        // A null item yields listening_to formatted with an empty string.
        String nowPlaying = "";
        String title = "";

        if (selectedItem != null) {
            title = selectedItem.title;

            if (title != null && title.length() > 0) {
                String album = selectedItem.album;
                String artist = selectedItem.artist;
                String shoutcast = selectedItem.shoutcast;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;

                // The parts that exist appear in the order album, artist, Shoutcast,
                // comma-separated in parentheses: title "Song" with only artist "Band" gives "Song
                // (Band)".
                if (hasAlbum || hasArtist || hasShoutcast) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasShoutcast) {
                            title += ", " + shoutcast;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasShoutcast) {
                            title += ", " + shoutcast;
                        }
                    } else if (hasShoutcast) {
                        title += shoutcast;
                    }

                    title += ")";
                }

                // Remote items add a space and their uri after the title.
                if (selectedItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += selectedItem.uri;
                }
            } else {
                // Without a title the uri alone is used; with neither, the text stays empty.
                String uri = selectedItem.uri;
                if (uri != null && uri.length() > 0) {
                    title = selectedItem.uri;
                }
            }

            nowPlaying = title;
        }

        // The result is always wrapped in the listening_to string, so callers receive the
        // formatted sentence rather than the bare title.
        return getString(R.string.listening_to, nowPlaying);
    }

    // Updates the cache states of the playlist's items in the background:
    final class CacheRefreshTask extends AsyncTask {

        /**
         * Runs on a background thread and reads the activity's playlist and service fields
         * directly; it returns a Boolean that tells onPostExecute whether to redraw.
         */
        @Override
        protected final Object doInBackground(Object... params) {
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            // Does nothing without both a playlist and a cache service; storage and network
            // availability are read once for the whole pass.
            if (currentPlaylist != null && audioCacheService != null) {
                boolean storageAvailable = StorageUtils.isStorageAvailable();
                boolean networkAvailable = DeviceState.isNetworkAvailable();
                // With a service, each row's cache flags are reconciled and its play state is
                // written; without one, only the cache flags are reconciled.
                if (audioService != null) {
                    boolean playingThis = playlist.matches(audioService.getPlaylist());
                    // When the service is not on this playlist, the empty item stands in as the
                    // current item.
                    AudioItem currentItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.get(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A row marked cached whose file is gone, or whose storage is
                                // unavailable, is unmarked; a DOWNLOADED row not marked cached is
                                // marked cached when its file exists and otherwise set to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && cacheFileExists(cacheItem.filePath))) {
                                        audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && cacheFileExists(cacheItem.filePath)) {
                                        audioCacheService.setCached(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // With the network up, a QUEUED row is downloaded again when it is
                                // downloadable and not live; a row left PLAYING or STREAMING that
                                // is not the service's current track is set to STOPPED.
                                CacheItem.Status state = cacheItem.status;
                                if (networkAvailable && state == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.downloadDefault(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other service state the row is
                            // skipped unchanged.
                            if (playingThis && isCurrent) {
                                CacheItem.Status playState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playState = CacheItem.Status.STREAMING;
                                    } else {
                                        playState = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.Status.PAUSED;
                                }
                                audioCacheService.setStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cache flags are reconciled, and the continue
                    // statements skip rows needing no change, so changed is set only after a
                    // write.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.get(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && cacheFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && cacheFileExists(cacheItem.filePath)) {
                                        audioCacheService.setCached(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Cancelling skips onPostExecute, so a cancelled pass does not redraw.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground decides the redraw, which also requires that the
            // task was not cancelled and the list still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
