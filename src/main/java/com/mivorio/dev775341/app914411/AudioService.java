/*
 * Runs one MediaPlayer at a time for the playlist's current track. A PLAY start command either
 * plays an index of the playlist it already holds or, for another playlist id, fires the load
 * PendingIntent and waits until handOver brings that playlist back on the main thread. open
 * releases the old player, picks the data source and prepares asynchronously. onPrepared then
 * resumes a saved position and starts, onCompletion advances, and onError retries before stopping.
 * Each state change is copied into the playlist and broadcast locally, and the bound
 * AudioCacheService supplies downloaded paths and keeps positions.
 */
package com.mivorio.dev775341.app914411;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current track of its playlist: an asset under the playlist's folder, the downloaded
 * copy when the cache has one, else the uri as a stream. The screens bind it for its state, start
 * it with the play, pause, stop, previous and next actions, and follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Preparing lasts from open until onPrepared, and Stopped follows stop or a service that has
     * not played yet.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    /**
     * Start actions are ACTION plus PLAY, PAUSE, STOP, PREVIOUS or NEXT. Broadcasts are BROADCAST
     * plus a name such as STATE_CHANGED, and extras are EXTRA plus their name.
     */
    private static final String ACTION = "com.mivorio.dev775341.app914411.audio.action.";
    private static final String EXTRA = "com.mivorio.dev775341.app914411.extra.";
    private static final String BROADCAST = "com.mivorio.dev775341.app914411.broadcast.";

    /** Player errors on one track that are retried before playback gives up. */
    private static final int MAX_RETRIES = 3;

    /** The running service, which the playlist managers' calls reach on the main thread. */
    private static AudioService instance;

    /** Retries made on the current track; the screens reset it when they hand over a track. */
    public int retryCount;

    private Playlist playlist;
    private MediaPlayer player;
    /** The track in the player, null when stopped. */
    private AudioItem item;
    private State state = State.Stopped;
    /**
     * True only between onPrepared and release, and the player's position and duration are read
     * only then.
     */
    private boolean prepared;
    /**
     * Set only in open, and only when the uri is used as it is.
     */
    private boolean streaming;
    /** Resume when the audio focus comes back after a transient loss paused playback. */
    private boolean autoResume;
    /**
     * Kept from the last PLAY that carried it and echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;
    /** A play request waiting for its playlist to load: the playlist id and the track index. */
    private String pendingPlaylistId;
    private int pendingIndex;
    /**
     * Null until the binding connects. Until then no cached copy is used and no position is saved.
     */
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast works only for a binder from this process, since it takes the service
            // object itself out of a ServiceBinder.
            cacheService = (AudioCacheService) ((ServiceBinder<?>) binder).reference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so the static handOver can reach the running service.
        instance = this;
        // BIND_AUTO_CREATE starts the cache service if it is not running, and onDestroy unbinds it
        // again.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        release();
        unbindService(cacheConnection);
        // The field is cleared only when it still points to this object, so a newer instance is
        // left in place.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so it only returns.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // When the extra is missing, the previous player type is kept.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // A request for another playlist waits for that playlist, and without a load intent it
            // is dropped. A missing PLAYLIST_ID plays the index in the playlist held now.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist manager loads it and hands it over through onPlaylistLoaded.
                if (loadIntent != null) {
                    // Only one request waits at a time. For example, PLAY for "b" and then for "c"
                    // leaves only "c" waiting, and "b" arriving later is ignored. The current
                    // track keeps playing meanwhile.
                    pendingPlaylistId = playlistId;
                    pendingIndex = index;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent means the playlist will not arrive, so the wait
                        // is dropped.
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // A pause from the user must not be undone by a later focus gain.
            autoResume = false;
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // previous and next return null when there is no track to move to, and then playback
            // is left as it is.
            if (playlist != null && playlist.previous() != null) {
                playCurrent();
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL) != null) {
                playCurrent();
            }
        }
        // After the process is killed the service is not restarted.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /**
     * Called on a playlist manager's worker thread. A play request that waits for this playlist
     * gets it on the main thread and plays its track.
     */
    private static void handOver(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A playlist that nobody waits for, or one with another id, is ignored.
                if (service != null && loaded != null && loaded.id != null &&
                        loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public State getState() {
        return state;
    }

    public boolean hasTrack() {
        return item != null;
    }

    public AudioItem getCurrentItem() {
        return item;
    }

    public String getNowPlayingText() {
        return item != null && item.title != null ? item.title : "";
    }

    public int getDuration() {
        // Answers -1 when the track is not prepared, which covers Preparing and Stopped.
        return prepared ? player.getDuration() : -1;
    }

    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // The broadcast carries the requested position, not the one the player reports
            // afterwards.
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            send(intent);
        }
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** True while the player reads a remote uri rather than an asset or a downloaded copy. */
    public boolean isStreaming() {
        // The null check on item makes this false after release or stop.
        return item != null && streaming;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the call has no effect, and getRepeatMode keeps answering OFF.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Resumes a paused track that is already at index, else starts the track at index. Index -1,
     * no current track, starts the first track in play order.
     */
    private void play(int index) {
        // Here next(MANUAL) moves the playlist to its first track in play order and that index is
        // used. If next returns null, -1 goes on to isValidIndex as it is.
        if (index == -1 && playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL) != null) {
            index = playlist.getCurrentIndex();
        }
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Asking for the track already held only resumes it from Paused. While it plays or
        // prepares, nothing happens, and the track is not restarted.
        if (item != null && AudioItem.areSame(item, playlist.get(index))) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    private void playCurrent() {
        // A track chosen anew starts with no retries, while fail calls open directly so that its
        // count is kept.
        retryCount = 0;
        open();
    }

    /** Opens the playlist's current track in a new player and prepares it. */
    private void open() {
        // Releasing first frees the old player and clears prepared, streaming and item, so no
        // value from the last track carries over.
        release();
        item = playlist.getCurrentItem();
        if (item == null) {
            stop();
            return;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The screens hear Preparing, the new title and TRACK_CHANGED before the data source is
        // set, so a failure later still follows these broadcasts.
        setState(State.Preparing);
        sendNowPlayingText();
        send(broadcast("TRACK_CHANGED"));
        try {
            // The path is taken only when the cache marks the uri as cached. The file must also
            // still exist below, or the uri is streamed instead.
            String path = cacheService != null && cacheService.isCached(item.uri) ? cacheService.getFilePath(item.uri) : null;
            if (item.isAsset()) {
                // For example, folder "music" and uri "a.mp3" give the asset "music/a.mp3", and an
                // empty folder gives "a.mp3".
                String asset = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(asset);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The player no longer needs the descriptor once setDataSource returns, so it is
                // closed here.
                descriptor.close();
            } else if (path != null && new File(path).exists()) {
                player.setDataSource(path);
            } else {
                // A uri that is not http or https, such as a local path, does not count as
                // streaming.
                streaming = item.isRemote();
                player.setDataSource(item.uri);
            }
            // Preparing is asynchronous, and onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Only downloadable items resume from a saved position. For example, a saved 90000 ms in a
        // 300000 ms track seeks to 90000, while a saved position at or past the end starts from 0.
        int saved = item.isDownloadable() && cacheService != null ? cacheService.getItem(item.uri).position : 0;
        if (saved > 0 && saved < mp.getDuration()) {
            mp.seekTo(saved);
        }
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested each time a track starts, and its losses come back through
        // onAudioFocusChange.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (item.isDownloadable() && cacheService != null) {
            // The position is reset so the finished track starts from the beginning next time.
            cacheService.setPosition(item.uri, 0);
        }
        // Releasing first also clears prepared, so the stop below does not save the end position
        // over the zero.
        release();
        // AUTOMATIC lets the playlist's repeat and shuffle modes decide, and null ends playback.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC) != null) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Retries the track while retryCount is below MAX_RETRIES, then stops and reports ERROR. */
    private void fail() {
        // With MAX_RETRIES at 3, a track gets four attempts: the first open and three reopens. The
        // fourth failure stops playback.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            open();
            return;
        }
        // The title is read before stop, because stop releases the player and clears item.
        String title = TextUtils.isEmpty(item.title) ? item.uri : item.title;
        stop();
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_service_error, title));
        send(intent);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // On a gain, playback resumes only after a transient loss paused it, and the flag is then
        // cleared either way.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume && state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            autoResume = false;
        } else if (state == State.Playing) {
            pause();
            autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    private void pause() {
        // Only a playing track is paused. Each pause saves the position, so it survives the
        // player's release.
        if (state == State.Playing) {
            player.pause();
            savePosition();
            setState(State.Paused);
        }
    }

    private void stop() {
        // The position is saved before release, since release clears prepared and item, which
        // savePosition needs.
        savePosition();
        release();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        setState(State.Stopped);
        sendNowPlayingText();
        // stopSelf ends the started state, and the service lives on while screens stay bound.
        stopSelf();
    }

    /** Keeps a podcast's position in the cache, from where onPrepared resumes it. */
    private void savePosition() {
        // prepared is true only while item is set, so item is never null here.
        if (prepared && item.isDownloadable() && cacheService != null) {
            cacheService.setPosition(item.uri, player.getCurrentPosition());
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
        item = null;
    }

    private void setState(State newState) {
        // The state is broadcast on every call, even when it is unchanged.
        state = newState;
        if (playlist != null) {
            // The playlist keeps the player's state, which its rows show.
            playlist.state = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        // The player type goes along with each state change so receivers can tell which player
        // type the state belongs to.
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        send(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        send(intent);
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        // Every category of an intent must be in a receiver's filter for the intent to match, so
        // receivers must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        // Local broadcasts stay inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
