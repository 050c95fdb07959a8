/*
 * Presents a playlist of audio tracks in a RecyclerView with a play/pause/seek control bar, and
 * drives playback through a bound AudioService while a bound AudioCacheService tracks per-track
 * downloads. onCreate either builds the playlist at once from resource arrays or asks
 * Audio482642_PlaylistManager to load or expand it; the manager's answer comes back as a local
 * broadcast. onStart binds the player and registers four local receivers, and onStop saves,
 * unbinds and unregisters them, so the UI is only fed while the screen is started. Shuffle and
 * repeat modes live in SharedPreferences and are copied onto both this screen's playlist and the
 * service's. Context menu items carry the action in their group id and the track position in their
 * item id.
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
import android.content.res.AssetFileDescriptor;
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
 * Acts as the click listener for its own control buttons and as the adapter's row-click and
 * row-context-menu callback, so every user action on the list or the bar lands in this class.
 */
public class Audio482642 extends MivorioActivity implements
        View.OnClickListener,
        AudioListAdapter.OnTrackClickListener,
        AudioListAdapter.OnTrackContextMenuListener {

    /**
     * Request codes for the storage permission prompt. Each one also stands for a sound type:
     * setSoundWithPermission and onRequestPermissionsResult map 1, 2 and 3 to RingtoneManager's
     * ringtone, notification and alarm types.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_AUDIO = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending set-as-sound action.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Context menu group for the track-info entry; it must differ from the action groups 1 to 4
     * and 11 to 19 that onContextItemSelected also switches on.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; the wait
     * dialog starts the info lookup each time it is prepared.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;

    /**
     * Preference file holding the repeat and shuffle modes as enum names, which are read back with
     * valueOf.
     */
    private static final String PREFS_NAME = "com.mivorio.dev775341.app914411.AudioActivity";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    private static final String AUDIO_ACTIVITY = "Audio";
    /**
     * File name under which the playlist manager service loads, saves and expands the playlist.
     */
    private static final String PLAYLIST_NAME = "Audio482642_playlist.json";
    /**
     * When the cache service connects, it loads CACHE_MAP_NAME and then merges in and removes the
     * data stored under CACHE_MAP_KEY.
     */
    private static final String CACHE_MAP_NAME = "audio_cache.dat";
    private static final String CACHE_MAP_KEY = "Audio482642_cache.dat";

    /**
     * Keys for the instance-state bundle written in onSaveInstanceState and read back in onCreate.
     */
    private static final String TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    /**
     * Saves whether a refresh spinner was requested before the refresh menu item existed, so a
     * recreated screen can start the spinner once its menu is built.
     */
    private static final String REFRESH_PENDING_KEY = "StartProgressWhenActionReady";
    private static final String REFRESH_NEEDED_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

    private static boolean initialized = true;

    /**
     * Shared across instances and used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means the label id has not been looked up yet; onCreate resolves it once, and the share
     * actions use the label as fallback text.
     */
    int appLabelId = -1;

    /**
     * Set from the binder in onServiceConnected. While the player service is not connected, most
     * actions check it for null and either do nothing or fall back to local playlist changes.
     */
    private AudioService audioService;
    /**
     * audioBound is true from onServiceConnected until onStop or a disconnect. audioBinding is set
     * as soon as bindService is called, so onStart does not bind a second time while a connection
     * is still pending.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * When true, the next service connection or playlist refresh plays track 0 if no autoplay
     * index is set; both paths reset it after use.
     */
    private boolean startPlaybackPending;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // settings
    private boolean ringtoneEnabled = true;
    /**
     * Feature switches for the context menu; a false value hides its entry in
     * onCreateTrackContextMenu and makes onContextItemSelected ignore that group.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, the share menu item is forced into the toolbar with its icon; when false,
     * onCreateOptionsMenu removes it.
     */
    private boolean shareInToolbar = true;

    /**
     * The sound request waiting on a permission step and the track position it applies to; -1 in
     * either means nothing is pending. Both outlive the dialog and the settings screen so that
     * onActivityResult and onRequestPermissionsResult can resume the action, and every exit path
     * resets both to -1.
     */
    private int m_iPendingRequestType = -1;
    private int m_iPendingItemIndex = -1;

    // set when the activity is about to be recreated for a configuration change
    private boolean retainingConfig;
    /**
     * Display rotation captured in onCreate from the default display.
     */
    private int m_iDisplayRotation = -1;
    /**
     * Defers the refresh spinner: startRefreshAnimation sets it when refreshItem is still null,
     * and onCreateOptionsMenu starts the spinner once the item exists.
     */
    private boolean refreshPending;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when refreshNeeded is
     * false and the item is removed.
     */
    private MenuItem refreshItem;
    /**
     * Whether the track list comes from the playlist manager (load or expand) rather than being
     * built directly in onCreate. It also gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu. It is set for expandable playlists and saved
     * across recreation.
     */
    private boolean refreshNeeded;

    /**
     * Track position taken from the caller intent's AutoPlayTrack extra on a fresh start; -1 means
     * none. Whichever of onServiceConnected and refreshPlaylistView first sees it with both a
     * playlist and the service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * A single toast reused by showToast, so a new message replaces the previous one instead of
     * queueing behind it.
     */
    private Toast m_Toast = null;
    private PlayerType playerType = PlayerType.STREAM;

    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheMap cacheMap;
    /**
     * Text fields for the track-info dialog, filled by setTrackInfo and saved across recreation;
     * an empty or null field hides its section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Mirror of the text last put in the title view. Several paths compare it with the no_track
     * string to decide whether to overwrite or blank the title.
     */
    private String statusText;
    /**
     * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and reapplied
     * after the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * True while the track-info dialog is up; its OK button and its cancel listener clear it.
     */
    boolean showingTrackInfo;
    /**
     * The inflated info layout kept from onCreateDialog so that onPrepareDialog and
     * onSaveInstanceState can reach its views.
     */
    private View trackInfoView;
    /**
     * This screen's playlist. After a matching service connection it becomes the same instance the
     * service plays, so index changes made here also show up in the service.
     */
    private Playlist playlist;
    /**
     * The item whose info is being fetched; non-null means a lookup is in progress. It is saved as
     * a parcelable so a recreated screen can reopen the wait dialog.
     */
    AudioItem trackInfoItem;
    /**
     * The running info lookup, cancelled when the wait dialog is cancelled or the screen is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * A stream uri held here makes isDifferentFromLast false, so onPrepareDialog shows that stream
     * with empty info instead of starting a new lookup. volatile makes a write from any thread
     * visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Builds the share text for an item as "title (album, artist, year)", keeping only the
     * non-empty parts in that order with commas between them. For example, a title Song with no
     * album, artist X and year 1999 gives "Song (X, 1999)", and a title alone gives just "Song".
     * The result is always wrapped by the listening_to format string, including when the item is
     * null and the inner text stays empty.
     */
    private String getListeningText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesis is only opened when at least one of the three fields has text,
                // so a title with none of them never gets an empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    trackText = title + " (";

                    if (hasAlbum) {
                        trackText += album;
                        if (hasArtist) {
                            trackText += ", " + artist;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            trackText += artist;
                            if (hasYear) {
                                trackText += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                trackText += year;
                            }
                        }
                    }

                    trackText += ")";
                } else {
                    trackText = title;
                }

                // Remote tracks also carry their uri after a space, so the shared text includes
                // the stream or file address.
                if (item.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Sets a track as a system sound once WRITE_EXTERNAL_STORAGE is held. The pending type and
     * position are stored first so the rationale dialog and onRequestPermissionsResult can finish
     * the job later. Without the permission it either shows the rationale, whose OK requests the
     * permission with the same code, or asks directly, then returns. With the permission, the code
     * is mapped to a RingtoneManager type and setAsSound runs at once. A code outside 1 to 3 does
     * nothing, and the pending fields are cleared either way.
     */
    private void setSoundWithPermission(int iAndroidReqCode, int iItemIndex) {
        // must get permission before trying to set sound
        m_iPendingRequestType = iAndroidReqCode;
        m_iPendingItemIndex = iItemIndex;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // permission not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // should show explanation
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any button other than OK, including the negative one, drops the
                                // pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // okay
                                        ActivityCompat.requestPermissions(
                                                Audio482642.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                m_iPendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // no
                                        m_iPendingRequestType = -1;
                                        m_iPendingItemIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                m_iPendingRequestType = -1;
                                m_iPendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // show request
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        iAndroidReqCode);
            }
            // result will be returned in onRequestPermissionsResult callback
            return;
        }
        // got permission
        int iSoundType = 0;
        switch (iAndroidReqCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_AUDIO:
                iSoundType = RingtoneManager.TYPE_RINGTONE;
                setAsSound(iItemIndex, iSoundType);
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                iSoundType = RingtoneManager.TYPE_NOTIFICATION;
                setAsSound(iItemIndex, iSoundType);
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                iSoundType = RingtoneManager.TYPE_ALARM;
                setAsSound(iItemIndex, iSoundType);
                break;
        }
        // The action ran synchronously, so nothing stays pending.
        m_iPendingRequestType = -1;
        m_iPendingItemIndex = -1;
        return;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting a copy no older
     * than lMaxAgeMillisecs: 0 forces a fresh copy, and 24 * 60 * 60 * 1000 = 86,400,000 ms allows
     * one up to a day old. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver, and PLAYLIST_NOT_LOADED starts an expand.
     */
    private void requestPlaylistLoad(long lMaxAgeMillisecs) {
        Intent loadIntent = new Intent(
                "com.mivorio.dev775341.app914411.Audio482642.PlaylistManager.action.LOAD",
                null,
                this,
                Audio482642_PlaylistManager.class);
        loadIntent.putExtra(
                "com.mivorio.dev775341.app914411.PlaylistManager.extra.FILENAME",
                PLAYLIST_NAME);
        loadIntent.putExtra("com.mivorio.dev775341.app914411.PlaylistManager.extra.MAX_AGE_MILLISECS", lMaxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Fills the info dialog fields from a lookup result. With real stream data, the title gets the
     * stream title after a blank line, and the stream section lists online or offline status,
     * current and unique listeners, peak and max listeners, and bitrate, one per line using the
     * platform line separator. With null or the AudioData.empty() instance (compared by
     * reference), only the item title is used and the stream section stays empty, so it is hidden.
     * Artist, album and year are always cleared, and the description is the item's own.
     */
    private void setTrackInfo(AudioItem item, AudioData data) {
        String description = "";

        if (data != null && data != AudioData.empty()) {
            String nl = System.getProperty("line.separator");
            if (data.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + data.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            description = getString(data.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    nl + getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + nl +
                    getString(R.string.metadata_peak_listeners, data.peakListeners) + nl +
                    getString(R.string.metadata_max_listeners, data.maxListeners) + nl +
                    getString(R.string.metadata_bitrate, data.bitrate);
        } else {
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a lookup by showing its result. infoTask and trackInfoItem are cleared at once so a
     * later state save does not record a finished lookup. The dialog work is posted to the
     * main-thread handler, so the wait dialog is removed and the info dialog opened on the UI
     * thread whatever thread called this.
     */
    void showTrackInfo(final AudioItem item, final AudioData data) {
        infoTask = null;

        trackInfoItem = null;
        if (handler == null) {
            return;
        }

        handler.post(
                new Runnable() {
                    public void run() {
                        // Removing instead of dismissing makes the next showDialog for the wait
                        // dialog recreate and prepare it, which starts a fresh lookup.
                        removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        setTrackInfo(item, data);
                        // A new result always opens scrolled to the top.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        isDifferentFromLast(item.uri);
                    }
                }
        );
    }

    /**
     * Both start as the same value. applyToolbarColors replaces them with theme or toolbar colors,
     * and the mode indicators read them when retinting.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Tints the shuffle button for the given mode. SHUFFLE applies the active color to the current
     * drawable; SEQUENTIAL resets the shuffle icon with the inactive color; any other value does
     * the same and returns early. A missing button makes this a no-op.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int buttonColor;
            switch (mode) {
                case SHUFFLE:
                    buttonColor = activeColor;
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    buttonColor = inactiveColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both playlists, updates the indicator, saves the mode and shows an
     * optional toast. The local playlist is shuffled first. The service's playlist is shuffled
     * only when sharesOrderWith reports it does not share order with the local one, or there is no
     * local one, so a shared order is shuffled once rather than twice. Turning shuffle off only
     * changes the mode field; it does not restore any earlier order here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String sToastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist apl = null;
        if (audioService != null) {
            apl = audioService.getPlaylist();
        }
        if (apl != null) {
            apl.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean bShuffle =
                        (playlist != null)
                                ? !apl.sharesOrderWith(playlist)
                                : true;
                if (bShuffle) {
                    apl.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // save in prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (sToastMessage != null && sToastMessage.length() > 0) {
            showToast(sToastMessage);
        }
    }

    /**
     * Sets the repeat icon and tint for a mode. ONE_TRACK shows the repeat-one icon, while
     * ALL_TRACKS and OFF show the plain repeat icon. ONE_TRACK and ALL_TRACKS use the active
     * color; OFF and unknown values use the inactive one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int buttonColor;
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    buttonColor = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            ThemeUtils.resolveColor(
                                    this,
                                    R.attr.colorPrimary));
                    buttonColor = activeColor;
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    buttonColor = inactiveColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, updates the indicator and
     * saves the mode. A null or empty message skips the toast, which is how the options menu calls
     * it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String sToastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // save in prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (sToastMessage != null && sToastMessage.length() > 0) {
            showToast(sToastMessage);
        }
    }

    /**
     * The same click listener serves both buttons, so listeners must tell OK from Cancel by the
     * which argument. The cancel listener covers back and outside taps, which fire no button.
     */
    private void showConfirmDialog(String sMessage, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(sMessage)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows the pause button only when bPlaying is true and the service is playing this screen's
     * playlist; otherwise the play button shows. Views are looked up lazily and cached in the
     * fields.
     */
    private void updatePlayPauseButtons(boolean bPlaying) {
        boolean bControlling = bPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (bControlling) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (bControlling) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound and the path names an existing file; an unbound
     * service or an empty path counts as not cached. CacheSyncTask calls this from its background
     * thread.
     */
    private boolean isCachedFile(String url) {
        boolean cached = false;
        if (audioCacheService != null) {
            if (url != null && url.length() > 0) {
                File file = new File(url);
                cached = file.exists();
            }
        }
        return cached;
    }

    /**
     * A null uri returns false, so onPrepareDialog treats such a live stream as already failed and
     * shows it without info.
     */
    private boolean isDifferentFromLast(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Records the pending sound request and explains why write access to system settings is
     * needed. OK opens the system screen that grants that access to this package; its result
     * returns to onActivityResult under REQUEST_WRITE_SETTINGS, which resumes through
     * setSoundWithPermission. Cancel or dismissal drops the pending request.
     */
    private void requestWriteSettingsPermission(int iRequestType, int iItemIndex) {
        // must get permission before trying to set sound
        m_iPendingRequestType = iRequestType;
        m_iPendingItemIndex = iItemIndex;
        // show explanation
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // okay
                                Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                grantIntent.setData(Uri.parse("package:com.mivorio.dev775341.app914411"));
                                startActivityForResult(grantIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // cancel ringtone
                                m_iPendingRequestType = -1;
                                m_iPendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancelled
                        m_iPendingRequestType = -1;
                        m_iPendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Connection to the player service. On connect it takes the service from the binder, refreshes
     * the bar, and resumes blinking if playback is paused. It then reconciles playlists: an empty
     * or missing service playlist is replaced by ours, a matching one is adopted so both sides
     * share one instance, and a different one is left playing. Finally it consumes a pending
     * autoplay, preferring autoPlayTrack over startPlaybackPending.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service comes from the binder's reference field; the code below checks it for
            // null before use.
            audioService = (AudioService) binder.reference.get();

            audioBound = true;

            updatePlayerViews();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                final AudioService.State mediaState = audioService.getState();
                if (mediaState == AudioService.State.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                // check for a playlist change
                Playlist apl = audioService.getPlaylist();
                // The service has nothing queued, so this screen's list becomes the service's
                // list, and any earlier retry and auto-resume state is dropped.
                if (apl == null || apl.size() == 0) {
                    // start new playlist
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(apl)) {
                    // same playlist
                    playlist = apl;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    // After this screen adopts the service's instance, the adapter is pointed at
                    // it too, so row highlights follow the service's current index.
                    AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(apl);
                    }
                }
                // An explicit autoplay index wins over the play-first-track request, and both are
                // cleared so a later reconnection does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else {
                    if (startPlaybackPending) {
                        playTrack(0);
                        startPlaybackPending = false;
                    }
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;

    /**
     * Connection to the cache service, which stays bound from onCreate to onDestroy rather than
     * per start. On connect it loads the cache map, merges in and removes the other stored map,
     * and only then starts the sync, so the sync runs after both calls. A disconnect clears the
     * flag and the map reference but keeps audioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.reference.get();

            cacheBound = true;

            audioCacheService.loadCache(CACHE_MAP_NAME);
            audioCacheService.mergeAndDelete(CACHE_MAP_KEY);
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheMap = null;
        }
    };

    /**
     * Any cache status change or load broadcast redraws every row, since the rows show per-track
     * cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // a track's download or play state changed
            RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reconciles the rows' cache states in the background while the screen is started.
     */
    private void startCacheSync() {
        if (audioCacheService != null && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Feeds player broadcasts into the control bar. Every broadcast is ignored unless the service
     * is playing this screen's playlist, so playback of another list does not change this screen.
     * STATE_CHANGED switches the bar by state and redraws the rows, POSITION_CHANGED moves the
     * seek bar, and NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev775341.app914411.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev775341.app914411.extra.STATE");
                intent.getIntExtra("com.mivorio.dev775341.app914411.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no State constant.
                final AudioService.State mediaState = AudioService.State.valueOf(stateName);
                // update UI based on new state
                switch (mediaState) {
                    // A new track is starting: the title is refreshed, the pause button shown,
                    // blinking stopped, and the seek bar put back to zero before the new duration
                    // is known.
                    case Preparing:
                        // update track name
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // reset seek bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayerViews();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Blinking the elapsed time marks the paused state.
                    case Paused:
                        // show play button
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // The title is blanked only when it shows something other than the no_track
                    // text, so that placeholder stays in place.
                    case Stopped:
                        resetSeekBar();
                        // show play button
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // also remove current track title
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
                if (audioAdapter != null) {
                    audioAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev775341.app914411.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is used directly as seek bar progress, in the same unit as the
                    // duration set as the bar's maximum in updatePlayerViews.
                    int newPos = intent.getIntExtra("com.mivorio.dev775341.app914411.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);
                    setCurrentTimeText(TimeFormatter.format(newPos));
                }
            } else if ("com.mivorio.dev775341.app914411.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // update track name
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev775341.app914411.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. While the player is stopped, a
                // real title that arrives is blanked unless the placeholder is already shown,
                // matching the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev775341.app914411.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev775341.app914411.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev775341.app914411.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
        }
    }

    /**
     * Reacts to the playlist manager's results. A loaded or expanded playlist is taken from the
     * manager's static current slot, given the saved modes, synced into the service, shown, and
     * reflected in the indicators. A load also saves the state and refreshes the bar, while an
     * expand stops the spinner. A failed load starts an expand, and an expand error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev775341.app914411.Audio482642.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // switch to new playlist
                boolean bChanged = true;
                // && binds tighter than ||, so bChanged is false when there is no service, or when
                // the service holds a playlist that does not match ours. With no service playlist,
                // or a matching one, it stays true and the service is switched to the new list
                // below.
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)) {
                    bChanged = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // now get global playlist manager instance
                Playlist apl = Audio482642_PlaylistManager.getCurrentPlaylist();
                if (apl != null) {
                    playlist = apl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylistState();

                    // bChanged can only be true when audioService is non-null, so these calls
                    // always have a service.
                    if (bChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerViews();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        final AudioService.State mediaState = audioService.getState();
                        if (mediaState == AudioService.State.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev775341.app914411.Audio482642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand the playlist
                startPlaylistExpand();
            } else if ("com.mivorio.dev775341.app914411.Audio482642.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev775341.app914411.Audio482642.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // switch to new playlist
                boolean bChanged = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)) {
                    bChanged = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // now get global playlist manager instance
                Playlist apl = Audio482642_PlaylistManager.getCurrentPlaylist();
                if (apl != null) {
                    playlist = apl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (bChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev775341.app914411.Audio482642.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev775341.app914411.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status names no PlaylistStatus constant; only
                    // ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Moves the service onto a freshly loaded playlist while keeping its place; nothing happens
     * without both a service and a playlist. If the service already holds a list that is a
     * different instance, the new one must match it or the service is left alone. The current
     * index is carried over: kept when it still points at what the service plays, otherwise found
     * by the playing item, then by its uri. Example: the old index is 3 but the service plays item
     * B; B found at 5 in the new list sets index 5. The service state is then copied on and the
     * list handed over.
     */
    private void applyLoadedPlaylist(Playlist apl) {
        if (audioService != null && apl != null) {
            Playlist currentApl = audioService.getPlaylist();
            if (currentApl != null) {
                Playlist.sync();
                // The receiver has already stored the new list in playlist before calling, so this
                // asks whether the service already plays that very instance.
                boolean bSame = currentApl.isSameInstance(playlist);
                if (!bSame) {
                    boolean bUpgrade = currentApl.matches(apl);
                    if (!bUpgrade) {
                        return;
                    }
                    // for updates, try to maintain current track position
                    int iNewTrack = -1;
                    int iCurrentTrack = currentApl.getCurrentIndex();
                    if (iCurrentTrack == -1 ||
                            !AudioItem.areSame(
                                    currentApl.get(iCurrentTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            iNewTrack = apl.indexOf(item);
                            // When the item itself is not found, a track with the same uri counts
                            // as the same track.
                            if (iNewTrack == -1) {
                                iNewTrack = apl.indexOfUri(item.uri);
                            }
                        }
                    } else {
                        iNewTrack = iCurrentTrack;
                    }
                    // An index of -1, or one past the end, leaves the new list's own current index
                    // unchanged.
                    if (apl.isValidIndex(iNewTrack)) {
                        apl.setCurrentIndex(iNewTrack);
                    }
                }
                apl.state = audioService.getState();
            }
            audioService.setPlaylist(apl);
            audioService.retryCount = 0;
        }
    }

    /**
     * Views cached after their first lookup. titleView and seekBar are dropped in onStop, and
     * titleView also in playTrack, so they are looked up again when next needed.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;

    /**
     * Redraws the control bar from the service. The seek bar is looked up on every call, and the
     * method does nothing without it. When the service plays this playlist, the bar is enabled;
     * once the player is prepared, the bar gets the duration as its maximum, the position (or 0
     * when the service reports -1), both time labels, and a one-second progress poll while
     * playing. Otherwise the bar is disabled and zeroed, the title shows no_track, blinking stops,
     * and the rows are redrawn.
     */
    private void updatePlayerViews() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // update play/pause button & track time
                if (titleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int nPos = audioService.getPosition();
                if (nPos != -1) {
                    seekBar.setProgress(nPos);
                    setCurrentTimeText(TimeFormatter.format(nPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int nTotal = audioService.getDuration();
                setTotalTimeText(nTotal != -1 ? TimeFormatter.format(nTotal) : "0:00");

                // Starts the one-second poll; progressUpdater reposts itself for as long as
                // playback lasts.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is replaced on every call. A drag by the user seeks the service only
            // when this playlist is the one playing, but the elapsed-time label follows the thumb
            // either way.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(
                                SeekBar seekBar,
                                int progress,
                                boolean fromUser) {
                            if (fromUser && audioService != null) {
                                // change time when user moves cursor
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
            );
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.notifyDataSetChanged();
            }
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Polls the service position once a second while it plays and reposts itself; once playback
     * stops it is not reposted. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int nPos = audioService.getPosition();
            if (nPos != -1) {
                seekBar.setProgress(nPos);
                setCurrentTimeText(TimeFormatter.format(nPos));
            } else {
                seekBar.setProgress(nPos);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Starts playing the given position. The local current index is set first, so the list shows
     * the choice even when nothing else can happen. Without an adapter item or a bound service it
     * stops there. Otherwise the service gets this playlist with retries and auto-resume reset,
     * and is started with the play action and the track index; startService keeps the service
     * running on its own beyond the binding.
     */
    private void playTrack(int iPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(iPosition);
        }
        AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = audioAdapter != null
                ? audioAdapter.getItem(iPosition)
                : null;
        if (item == null ||
                audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoResume(false);
        Intent audioIntent = new Intent(
                audioService.getPlayAction(),
                null,
                Audio482642.this,
                audioService.getClass());
        audioIntent.putExtra("com.mivorio.dev775341.app914411.extra.TRACK_INDEX", iPosition);
        startService(audioIntent);
        // Forces the next setTrackTitle to look the title view up again.
        titleView = null;
        // If not yet bound, bind with the same intent and let onServiceConnected refresh the bar;
        // otherwise refresh now.
        if (!audioBound) {
            audioBinding = true;
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayerViews();
        }
    }

    /**
     * Evaluates to "audio_event": the lower-cased activity type plus a suffix.
     */
    private static String getEventName() {
        return AUDIO_ACTIVITY.toLowerCase() + "_event";
    }

    /**
     * Sets up the screen: inflates the control bar, wires the buttons and list, restores saved
     * fields, reads the autoplay index, then gets a playlist. If the manager is still busy from
     * before, its broadcast will deliver the list; an expandable list is requested from the
     * manager; any other list is built at once. It ends by loading the ad, setting theme colors,
     * and binding the cache service for the whole lifetime of the screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio482642_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout instead of
            // taking a new one.
            stub.setInflatedId(View.NO_ID);
            View newControls = stub.inflate();
            if (newControls == null) {
                // there were no controls, so hide them
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons missing from the layout are skipped; each one found routes to onClick.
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
        ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indButton = findViewById(R.id.indicator_shuffle);
        if (indButton != null) {
            indButton.setOnClickListener(this);
        }
        indButton = findViewById(R.id.indicator_repeat);
        if (indButton != null) {
            indButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // The list's own size does not depend on its rows, so content changes need no full
        // relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppUtils.getAppLabelId(this);
        }

        // This local variable shadows the field. The local becomes true also when a lookup was
        // running at save time, while the field keeps only the saved dialog flag. Both are checked
        // when picking the playlist's maximum age below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_KEY);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            // check for async operations
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(REFRESH_PENDING_KEY);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        Intent callerIntent = getIntent();
        // A recreated screen has served its autoplay track already.
        if (callerIntent != null && savedInstanceState == null) {
            autoPlayTrack = callerIntent.getIntExtra("AutoPlayTrack", -1);
            callerIntent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // When the manager is still loading or expanding, no new request is sent. The flags are
        // recomputed only on a fresh start, since a recreated screen restored them from the
        // bundle, and a running expand brings the spinner back.
        boolean createList = true;
        // see if the manager is still active
        if (Audio482642_PlaylistManager.isLoadingOrExpanding(this)) {
            createList = false;
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio482642_track_types,
                        R.array.Audio482642_track_files);
            }
            if (Audio482642_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        if (createList) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio482642_track_types,
                    R.array.Audio482642_track_files);
            // A screen showing or fetching track info takes only a fresh copy (age 0); otherwise a
            // copy up to 86,400,000 ms (one day) old is accepted. refreshNeeded keeps the refresh
            // action in the menu.
            if (playlistExpandable) {
                long maxAge =
                        (this.showingTrackInfo ||
                                showingTrackInfo)
                                ? 0 // is showing metadata
                                : 24 * 60 * 60 * 1000; // max 24 hours old
                refreshNeeded = true;

                requestPlaylistLoad(maxAge);
            } else {
                // A list that cannot be expanded is built at once from the resource arrays. Its
                // name must equal the one in startPlaylistExpand so that matches() holds
                // across both paths.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio482642/playlist_1";
                expander = expander.addTracks(
                        this,
                        R.array.Audio482642_track_files,
                        R.array.Audio482642_track_titles,
                        R.array.Audio482642_track_descriptions,
                        R.array.Audio482642_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        }

        // control volume buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad goes into its layout slot; onDelayedAdLoad repeats this.
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout, AdConfig.Placement.CONTENT);

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            m_iDisplayRotation = display.getRotation();
        }

        // -1 asks for theme-derived colors until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);

        // Bound here and unbound in onDestroy, unlike the player service, which follows onStart
        // and onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    private int toolbarColor;

    /**
     * Receives the toolbar's colors. A background color of -1 leaves the control bar as it is, and
     * a text color of -1 falls back to theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(
            int toolbarBackgroundColor,
            int titleTextColor) {
        if (toolbarBackgroundColor != -1) {
            toolbarColor = toolbarBackgroundColor;

            // give the music controls the toolbar color
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleTextColor);
    }

    /**
     * Picks the active color from the given title color or, for -1, from the toolbar theme's
     * foreground, keeping the previous value if no theme is found. It derives the inactive color
     * from the theme and tints the controls. Play, pause, prev, next and the time and title texts
     * get the active color; both mode indicators get the inactive one until updateShuffleIndicator
     * and updateRepeatIndicator retint them.
     */
    private void applyToolbarColors(int titleTextColor) {
        if (titleTextColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            activeColor = titleTextColor;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId), activeColor);
        }
        ImageView image = findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        image = findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // set indicator colors
        image = findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Negative positions, such as a row with no adapter position, are ignored.
     */
    @Override
    public void onTrackClick(int iPosition) {
        if (iPosition < 0) {
            return;
        }
        playTrack(iPosition);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control bar clicks. Play and pause need a bound service, and play hands the service
     * this playlist first, which switches it to this list. Prev and next go to the service when it
     * plays this list; otherwise they only move the local cursor and redraw the rows, or show an
     * error if there is no playlist. Shuffle toggles between its two modes, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int buttonId = v.getId();
        if (buttonId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent audioIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        Audio482642.this,
                        audioService.getClass());
                audioIntent.putExtra(
                        "com.mivorio.dev775341.app914411.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                audioIntent.putExtra("com.mivorio.dev775341.app914411.extra.PLAYER_TYPE", 0);
                startService(audioIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (buttonId == R.id.pause) {
            if (audioService != null) {
                Intent audioIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        Audio482642.this,
                        audioService.getClass());
                startService(audioIntent);
            }
        } else if (buttonId == R.id.stop) {
            if (audioService != null) {
                Intent audioIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        Audio482642.this,
                        audioService.getClass());
                startService(audioIntent);
            }
        } else if (buttonId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent audioIntent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        Audio482642.this,
                        audioService.getClass());
                startService(audioIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
                if (audioAdapter != null) {
                    audioAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent audioIntent = new Intent(
                        audioService.getNextAction(),
                        null,
                        Audio482642.this,
                        audioService.getClass());
                startService(audioIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
                if (audioAdapter != null) {
                    audioAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (buttonId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the managed dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog to fill, and both its OK button and cancel clear showingTrackInfo. The wait
     * dialog is an indeterminate spinner whose cancel stops the running lookup and removes the
     * dialog, so the next showDialog builds it anew and starts a new lookup.
     */
    @Override
    protected Dialog onCreateDialog(int iId) {
        Dialog dialog = null;
        switch (iId) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                View infoView = inflater.inflate(R.layout.audio_track_info, null);
                trackInfoView = infoView;
                DialogInterface.OnClickListener trackInfoButtonListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        };
                DialogInterface.OnCancelListener trackInfoCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        };
                dialog = new android.support.v7.app.AlertDialog.Builder(
                        this)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, trackInfoButtonListener)
                        .setOnCancelListener(trackInfoCancelListener)
                        .create();
                break;
            case DIALOG_WAIT_FOR_TRACK_INFO:
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener listener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                                }
                            }
                        };
                progDialog.setOnCancelListener(listener);
                break;
            default:
                dialog = super.onCreateDialog(iId);
                break;
        }
        return dialog;
    }

    /**
     * Fills dialogs each time they are shown. The info dialog shows each of artist, album, year,
     * stream and description, with its heading and divider, only when its text is non-empty; it
     * uses a placeholder for a missing title and restores the scroll offset after layout.
     * Preparing the wait dialog is what starts a lookup for trackInfoItem: live streams go through
     * StreamInfoTask, assets through AssetInfoTask on an opened file descriptor, and anything else
     * through UrlInfoTask.
     */
    @Override
    protected void onPrepareDialog(int iDialog, Dialog dialog) {
        super.onPrepareDialog(iDialog, dialog);
        switch (iDialog) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = null;
                    View heading = null;
                    View line = null;
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(
                                (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                        ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the description text has been
                                // laid out; scrolling earlier would have no content height to
                                // scroll within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_WAIT_FOR_TRACK_INFO:
                final AudioItem item = trackInfoItem;
                // With no item to look up, for example on a recreated screen whose lookup already
                // finished, the dialog is removed on the next loop pass instead of while it is
                // being shown.
                if (item == null) {
                    if (handler != null) {
                        handler.post(
                                new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                                    }
                                }
                        );
                    }
                    break;
                }
                if (item.type.isLiveStream()) {
                    // A stream whose uri equals lastBadHtml is not looked up again and is shown
                    // with the empty result.
                    if (isDifferentFromLast(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new Audio482642StreamInfoListener(this, item));
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        // lookup already failed for this stream, show entry with no info
                        showTrackInfo(item, AudioData.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoListener listener = new Audio482642FileInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            AssetFileDescriptor afd;
                            String assetPath;

                            String filePath = item.uri;
                            String directory = playlist.folder;
                            // The asset path joins the playlist folder and the item uri with a
                            // slash; for example, folder tracks and uri a.mp3 give tracks/a.mp3. A
                            // null or empty folder leaves the uri as the path.
                            if ((directory == null) || ("".equals(directory))) {
                                assetPath = filePath;
                            } else {
                                assetPath = directory + '/' + filePath;
                            }

                            afd = getAssets().openFd(assetPath);

                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio482642BasicInfoRunnable(this, item));
                            }
                        }
                    } else {
                        UrlInfoTask fileTask = new UrlInfoTask(listener);
                        infoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
                break;
        }
    }

    /**
     * Only the base behavior; this screen reads its saved fields in onCreate instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Supplies the layout that the base class sets as content.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio482642_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return AUDIO_ACTIVITY;
    }

    /**
     * Uses the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Inflates the list menu, then adjusts it. Share is forced into the toolbar with its icon when
     * shareInToolbar is set, or removed otherwise. The refresh item is kept and remembered only
     * when refreshNeeded is set, and a spinner deferred in refreshPending starts on it now;
     * otherwise the item is removed and refreshItem cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInToolbar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    /**
     * Cancels a running lookup and unbinds the cache service bound in onCreate; the player service
     * was already unbound in onStop. When state is saved, onSaveInstanceState has already recorded
     * trackInfoItem by this point.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        super.onDestroy();
    }

    /**
     * Display name of a RingtoneManager type for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Hands a track to SetRingtoneService to become a system sound, after checks in this order:
     * external storage mounted, a playlist present, a valid index, not a live stream, and, for
     * ringtones, a phone radio. Each failed check shows a toast and returns. The item, the
     * playlist folder and the type go to the service as extras.
     */
    private void setAsSound(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(index)
                ? playlist.get(index)
                : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            // not applicable for live streams
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }
        if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
            // not applicable for wifi-only devices
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent newIntent = new Intent(this, SetRingtoneService.class);
        newIntent.putExtra("com.mivorio.dev775341.app914411.SetRingtoneService.AUDIO_ITEM", item);
        newIntent.putExtra("com.mivorio.dev775341.app914411.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        // 1=ringtone, 2=notification, 4=alarm
        newIntent.putExtra("com.mivorio.dev775341.app914411.SetRingtoneService.RINGTONE_TYPE", type);
        startService(newIntent);
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE makes this false.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Decodes a context menu choice: the group id picks the action and the item id is the track
     * position. Group 6 opens info; 1 to 3 set a sound after the settings and storage permission
     * steps; 4 shares; 11 and 12 download, with or without autoplay; 13 cancels a download; 14 and
     * 15 play; 16 and 17 pause and stop; 18 resets the saved position; 19 deletes the cached file.
     * Unknown groups and item id -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.get(id);
                    if (trackItem != null) {
                        // showDialog prepares the wait dialog, which reads trackInfoItem to start
                        // the lookup, so trackInfoItem must be set first.
                        trackInfoItem = trackItem;
                        showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    }
                }
                break;
            case 1:
                if (ringtoneEnabled) {
                    // Write access to system settings is checked first. Without it, the user goes
                    // to the system screen, and the storage permission step follows on return.
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_AUDIO, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_AUDIO, id);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, id);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, id);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.get(id);
                        if (shareItem != null) {
                            String shareText = getListeningText(shareItem);
                            // The app label stands in when the item text comes out empty.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppLabel(this, appLabelId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // cache and play
                if (playlist != null) {
                    AudioItem cacheItem = playlist.get(id);
                    // Only downloadable, non-live tracks are cached; others are ignored silently.
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // it is not matched to an earlier PendingIntent for the same service and
                        // action that carries other extras.
                        int requestCode = RequestCodes.next();
                        String trackTitle = cacheItem.title;
                        // This play request runs when the download finishes. It carries the
                        // playlist id, the manager's action prefix and a load intent, so the
                        // player can get this playlist back without the screen.
                        Intent actionIntent = new Intent(
                                "com.mivorio.dev775341.app914411.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        actionIntent.putExtra(
                                "com.mivorio.dev775341.app914411.extra.TRACK_INDEX",
                                id);
                        actionIntent.putExtra("com.mivorio.dev775341.app914411.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            actionIntent.putExtra(
                                    "com.mivorio.dev775341.app914411.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        actionIntent.putExtra(
                                "com.mivorio.dev775341.app914411.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio482642_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            actionIntent.putExtra(
                                    "com.mivorio.dev775341.app914411.extra.TITLE",
                                    trackTitle);
                        }
                        Intent loadIntent = Audio482642_PlaylistManager.createLoadIntent(
                                this,
                                PLAYLIST_NAME);
                        actionIntent.putExtra(
                                "com.mivorio.dev775341.app914411.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));
                        PendingIntent autoIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                actionIntent,
                                0);
                        // A null PendingIntent shows an error and skips the download.
                        if (autoIntent != null) {
                            // Without a bound cache service, the download with autoplay is sent as
                            // a service intent; with one, download is called directly with the
                            // same autoplay PendingIntent.
                            if (audioCacheService == null) {
                                // not bound, so send the request as an intent
                                actionIntent = new Intent(
                                        "com.mivorio.dev775341.app914411.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                actionIntent.putExtra(
                                        "com.mivorio.dev775341.app914411.extra.FROM_URI",
                                        cacheItem.uri);
                                actionIntent.putExtra(
                                        "com.mivorio.dev775341.app914411.extra.AUTOPLAY",
                                        true);
                                actionIntent.putExtra(
                                        "com.mivorio.dev775341.app914411.extra.AUTOPLAY_INTENT",
                                        autoIntent);
                                startService(actionIntent);
                            } else {
                                audioCacheService.download(
                                        cacheItem.uri,
                                        false,
                                        true,
                                        autoIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            case 12:
                // cache
                if (playlist != null) {
                    AudioItem cacheItem = playlist.get(id);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        // Same unbound/bound split as above, with autoplay off.
                        if (audioCacheService == null) {
                            // not bound, so send the request as an intent
                            Intent actionIntent = new Intent(
                                    "com.mivorio.dev775341.app914411.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            actionIntent.putExtra(
                                    "com.mivorio.dev775341.app914411.extra.FROM_URI",
                                    cacheItem.uri);
                            actionIntent.putExtra(
                                    "com.mivorio.dev775341.app914411.extra.AUTOPLAY",
                                    false);
                            startService(actionIntent);
                        } else {
                            audioCacheService.downloadDefault(cacheItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.get(id);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the track the service is currently playing from this
            // playlist; other rows are ignored.
            case 16:
                // pause
                if (audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrent(id)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent actionIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio482642.this,
                            audioService.getClass());
                    startService(actionIntent);
                }
                break;
            case 17:
                // stop
                if (audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrent(id)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent actionIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio482642.this,
                            audioService.getClass());
                    startService(actionIntent);
                }
                break;
            case 18:
                // remove from cache
                boolean bUpdated = false;
                // For the playing track, the player is also sought back to 0. Either way, the
                // cache service's stored position for that uri is set to 0 when the service is
                // bound, and the rows are redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrent(id)) {
                        // playing the item being removed
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(id), 0);
                        }
                        bUpdated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(id), 0);
                        bUpdated = true;
                    }
                    if (bUpdated) {
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // delete cached file
                if (playlist != null) {
                    AudioItem deleteItem = playlist.get(id);
                    if (deleteItem != null) {
                        // Deletion works even when the cache service is unbound, by sending the
                        // request as a service intent.
                        if (audioCacheService == null) {
                            // not bound, so send the request as an intent
                            Intent actionIntent = new Intent(
                                    "com.mivorio.dev775341.app914411.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            actionIntent.putExtra(
                                    "com.mivorio.dev775341.app914411.extra.FROM_URI",
                                    deleteItem.uri);
                            startService(actionIntent);
                        } else {
                            audioCacheService.deleteCache(deleteItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the selection as consumed, including ones whose checks
        // failed.
        return true;
    }

    /**
     * Checks the submenu entries that match the saved modes. SEQUENTIAL checks the shuffle-off
     * entry and any other shuffle mode the on entry; repeat checks single or all, or off for any
     * other mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // update shuffle submenu
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                shuffleItem = subMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        // update repeat submenu
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                repeatItem = subMenu.findItem(menuId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. The shuffle entries apply their mode but leave itemHandled false,
     * so the base class also receives them. Repeat entries are handled only when there is a
     * playlist and are otherwise passed on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean itemHandled = true;
        switch (id) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio482642.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.share:
                String shareText = "";
                // Share text comes from the service when it is prepared: its now-playing text
                // unless that is the placeholder, plus the uri of a remote item. Otherwise it
                // comes from the local current item, and the app label is the last fallback.
                if (audioService != null &&
                        audioService.isPrepared()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null &&
                            audioTitle.length() > 0 &&
                            !audioTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        if (playingItem.isRemote()) {
                            String urlLink = playingItem.uri;
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += urlLink;
                        }
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    shareText = getListeningText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppLabel(this, appLabelId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position is saved before the expand so the rebuilt list can scroll back
                // to it.
                saveListPosition();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                itemHandled = false;
        }
        if (itemHandled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the first fully visible row whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * On coming back after being stopped, an expandable playlist may have changed. A manager
     * status of EXPANDED starts a new expand, SAVED reloads a copy up to one day old, and other
     * statuses leave the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio482642_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A lookup in progress is saved as its item so onCreate can reopen the wait dialog. The info
     * dialog's scroll offset is read live from its view only while the dialog shows; otherwise no
     * scroll value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(REFRESH_PENDING_KEY, refreshPending);
        outState.putBoolean(REFRESH_NEEDED_KEY, refreshNeeded);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Reads the player type and binds the player service once; the audioBinding flag blocks a
     * second bind while one is pending. It then registers each local receiver not already
     * registered, starts the cache sync and redraws the bar. Binding alone does not start
     * playback; the START action intent is only used to bind.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent startIntent = new Intent(
                    "com.mivorio.dev775341.app914411.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev775341.app914411.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev775341.app914411.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev775341.app914411.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev775341.app914411.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev775341.app914411.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev775341.app914411.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev775341.app914411.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev775341.app914411.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev775341.app914411.Audio482642.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev775341.app914411.Audio482642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev775341.app914411.Audio482642.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev775341.app914411.Audio482642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev775341.app914411.Audio482642.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev775341.app914411.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev775341.app914411.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        startCacheSync();
        updatePlayerViews();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. The sync task is cancelled and cleared so the next start can run a new one, the
     * player is unbound, all four receivers are unregistered and nulled, the cached title and seek
     * bar views are dropped, and the spinner is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio482642_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * With the refresh item present, the progress layout is put in its place; otherwise the
     * request is remembered in refreshPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Restores the plain refresh icon and drops any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshPending = false;
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it
     * afterwards. An empty playlist with this screen's name, load mode, modes and id is placed in
     * the manager's current slot first, so the expanded result carries the same identity and
     * matches the list built directly in onCreate. The result returns as a PLAYLIST_EXPANDED or
     * ERROR broadcast, and the spinner runs until then.
     */
    private void startPlaylistExpand() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev775341.app914411.Audio482642.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio482642_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio482642/playlist_1";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio482642_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra(
                "com.mivorio.dev775341.app914411.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio482642_track_files);
        expandIntent.putExtra(
                "com.mivorio.dev775341.app914411.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio482642_track_titles);
        expandIntent.putExtra(
                "com.mivorio.dev775341.app914411.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio482642_track_descriptions);
        expandIntent.putExtra(
                "com.mivorio.dev775341.app914411.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio482642_track_types);
        expandIntent.putExtra("com.mivorio.dev775341.app914411.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        expandIntent.putExtra("com.mivorio.dev775341.app914411.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter on first use (with this screen as context
     * and both listeners) or swapping the playlist into the existing one, then restores the saved
     * scroll position. With a service bound, it also consumes a pending autoplay. The track plays
     * only when the service is stopped, or paused on another list, so a track paused on this list
     * is not restarted. autoPlayTrack is cleared even when the track did not play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter audioAdapter = new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio482642
            );
            recyclerView.setAdapter(audioAdapter);
        } else {
            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
            if (listAdapter != null) {
                AudioListAdapter audioAdapter = (AudioListAdapter) listAdapter;
                audioAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean bSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !bSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (startPlaybackPending) {
                    boolean bSamePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !bSamePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing is pending, so startPlaybackPending is left untouched.
                    return;
                }
            }
            startPlaybackPending = false;
        }
    }

    /**
     * The shared preference file that holds the two modes; the list position uses the activity's
     * own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Prefers the saved mode. Because the saved lookup already supplies OFF when no value is
     * stored, the playlist, service and OFF fallbacks apply only when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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

    /**
     * Returns OFF when nothing is stored; valueOf throws if the stored name is not a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String repeatModeName = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(repeatModeName);
        }

        return null;
    }

    /**
     * Returns SEQUENTIAL when nothing is stored; valueOf throws on an unknown name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String shuffleModeName = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        return null;
    }

    /**
     * Scrolls to the row saved by saveListPosition under listIndex in the activity's own
     * preferences, or to row 0 when none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row (0 when none is fully visible), along with the
     * playlist's state name and current index. commit writes before returning.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * False whenever the service or the playlist is missing; otherwise matches decides.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlayingCurrent = false;
        if (audioService != null && playlist != null) {
            isPlayingCurrent = playlist.matches(audioService.getPlaylist());
        }
        return isPlayingCurrent;
    }

    /**
     * Below API 23, write access needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Toggled on each Blinker tick, so the elapsed-time label alternates between visible and
     * invisible while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    private Blinker blinker =
            new Blinker(
                    new Runnable() {
                        @Override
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
                    }
            );

    /**
     * Leaves the label visible when blinking stops; does nothing if the label was never looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The save intent carries only the file name; the playlist itself is handed over through the
     * manager's static current slot, so that slot must be set before the service starts.
     */
    private void savePlaylistState() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev775341.app914411.Audio482642.PlaylistManager.action.SAVE",
                null,
                this,
                Audio482642_PlaylistManager.class);
        saveIntent.putExtra(
                "com.mivorio.dev775341.app914411.PlaylistManager.extra.FILENAME",
                PLAYLIST_NAME);
        Audio482642_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());

        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * True only when external storage is mounted for reading and writing.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Empty or null messages are skipped; otherwise the shared toast's text is replaced and the
     * toast shown again.
     */
    private void showToast(String sMessage) {
        if (sMessage == null || sMessage.length() == 0) {
            return;
        }
        if (m_Toast == null) {
            m_Toast = Toast.makeText(
                    this,
                    "",
                    Toast.LENGTH_SHORT);
        }
        if (m_Toast != null) {
            m_Toast.setText(sMessage);
            m_Toast.show();
        }
    }

    /**
     * Marks that the instance is being torn down for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // our activity will be destroyed but it will be recreated right away due to configuration changes
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Finishes a storage permission request. When the first result is a grant, setAsSound runs
     * with the stored position and the sound type for the code; an empty result array means the
     * prompt was cancelled. Other codes go to the base class. The pending fields are cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int iRequestCode, String[] arrPermissions, int[] arrGrantResults) {
        int iSoundType = 0;
        switch (iRequestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_AUDIO:
                // If request is cancelled, the result arrays are empty.
                if (arrGrantResults.length > 0
                        && arrGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    iSoundType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(m_iPendingItemIndex, iSoundType);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (arrGrantResults.length > 0
                        && arrGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    iSoundType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(m_iPendingItemIndex, iSoundType);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (arrGrantResults.length > 0
                        && arrGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    iSoundType = RingtoneManager.TYPE_ALARM;
                    setAsSound(m_iPendingItemIndex, iSoundType);
                }
                break;
            default:
                super.onRequestPermissionsResult(iRequestCode, arrPermissions, arrGrantResults);
                break;
        }
        m_iPendingRequestType = -1;
        m_iPendingItemIndex = -1;
        return;
    }

    /**
     * Handles the return from the system write-settings screen. If access was granted and a
     * request is pending, setSoundWithPermission continues with the storage permission step; if
     * not, the pending request is dropped. Every result also reaches the base class.
     */
    @Override
    public void onActivityResult(int iRequestCode, int iResultCode, Intent oReturnData) {
        switch (iRequestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (m_iPendingRequestType != -1 &&
                            m_iPendingItemIndex != -1) {
                        // try setting the sound again
                        setSoundWithPermission(m_iPendingRequestType, m_iPendingItemIndex);
                    }
                } else {
                    // cancel setting ringtone
                    m_iPendingRequestType = -1;
                    m_iPendingItemIndex = -1;
                }
                break;
            default:
        }
        super.onActivityResult(iRequestCode, iResultCode, oReturnData);
        return;
    }

    /**
     * Adds one entry per enabled action. The group id names the action, the item id is the
     * position, and onContextItemSelected decodes both. The ringtone entry is left out on devices
     * without a phone radio, since setAsSound refuses type 1 there. Download (11, 12), cancel
     * (13), play (14), pause (16), stop (17), reset (18) and delete (19) entries appear only where
     * their handlers act on the track.
     */
    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.get(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (trackItem != null) {
                // current means the service plays this list and this row is its current track;
                // playing adds that the track is actually playing.
                boolean current = audioService != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrent(position);
                boolean playing = current && audioService.isPlaying();
                // Without a bound cache service, the status is taken as NONE and nothing is
                // treated as downloaded.
                CacheItem.Status status = audioCacheService != null
                        ? audioCacheService.getItem(trackItem.uri).status
                        : CacheItem.Status.NONE;
                boolean downloading = status == CacheItem.Status.QUEUED ||
                        status == CacheItem.Status.DOWNLOADING;
                boolean downloaded = audioCacheService != null && audioCacheService.isCached(trackItem.uri);
                // Download entries appear only for downloadable, non-live tracks that are neither
                // cached nor queued or downloading.
                if (trackItem.isDownloadable() && !trackItem.type.isLiveStream() && !downloaded && !downloading) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (downloading) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                if (playing) {
                    menu.add(16, position, 0, R.string.pause);
                } else {
                    menu.add(14, position, 0, R.string.play);
                }
                // Stop is offered while the row is playing, or paused as the current track.
                if (playing || (current && audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.stop);
                }
                // Reset needs either the current track or an existing cache entry, since it clears
                // the stored position.
                if (current || (audioCacheService != null && audioCacheService.hasEntry(trackItem.uri))) {
                    menu.add(18, position, 0, R.string.audio_context_menu_reset);
                }
                if (downloaded) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with the files on storage and, when the player
     * is bound, with what it is playing; activity must be set before execute. Cached entries whose
     * file is missing, or whose storage is unavailable, lose their cached flag. DOWNLOADED entries
     * are flagged cached if the file exists or reset to NONE otherwise. Queued downloads restart
     * while the network is up, and playing markers move to the row actually playing. onPostExecute
     * redraws the list only if something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio482642 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean synced = false;
            // Without a playlist or a bound cache service there is nothing to compare, and false
            // means no redraw.
            if (activity.playlist == null ||
                    activity.audioCacheService == null) {
                return synced;
            }
            final boolean usingCache = StorageUtils.isStorageAvailable();
            final boolean canDownload = DeviceState.isNetworkAvailable();
            if (activity.audioService != null) {
                boolean playingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                // Every use of isViewedItem below is paired with playingCurrentPlaylist, so the
                // placeholder item never marks a row as playing while another list is being
                // played.
                AudioItem viewedItem = playingCurrentPlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                int cnt = activity.playlist.size();
                // Checking isCancelled on each pass through the loop lets onStop end a long pass
                // early.
                for (int i = 0; i < cnt && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.get(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isViewedItem = item.isSameAs(viewedItem);
                        if (activity.audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                // Storage being unavailable counts the same as a missing file.
                                boolean checkCache = usingCache && activity.isCachedFile(cacheItem.filePath);
                                if (!checkCache) {
                                    activity.audioCacheService.setCached(uri, false);
                                    synced = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean checkCache = usingCache && activity.isCachedFile(cacheItem.filePath);
                                if (checkCache) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                synced = true;
                            }
                            CacheItem.Status cacheState = cacheItem.status;
                            // cacheState is the status of the item fetched above. Queued downloads
                            // are restarted only when a network is available, and a PLAYING or
                            // STREAMING status left on a row that is not the one playing from this
                            // list becomes STOPPED.
                            if (canDownload && cacheState == CacheItem.Status.QUEUED) {
                                if (item.isDownloadable() &&
                                        !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadDefault(item.uri);
                                }
                            } else if ((cacheState == CacheItem.Status.PLAYING ||
                                    cacheState == CacheItem.Status.STREAMING) &&
                                    (!playingCurrentPlaylist || !isViewedItem)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                synced = true;
                            }
                        }

                        // The row actually playing gets STREAMING or PLAYING, depending on the
                        // service's mode, or PAUSED; a stopped player leaves the row's status as
                        // it is.
                        if (playingCurrentPlaylist && isViewedItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                }
                                synced = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                synced = true;
                            }
                        }
                    }
                }
            } else {
                // not bound, only check files
                int cnt = activity.playlist.size();
                for (int i = 0; i < cnt && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.get(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (activity.audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                boolean checkCache = usingCache && activity.isCachedFile(cacheItem.filePath);
                                if (checkCache) {
                                    // A cached entry whose file still exists needs no change and
                                    // does not count as synced.
                                    continue;
                                }
                                activity.audioCacheService.setCached(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                boolean checkCache = usingCache && activity.isCachedFile(cacheItem.filePath);
                                if (checkCache) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                            }
                            synced = true;
                        }
                    }
                }
            }
            return synced;
        }

        @Override
        protected void onPostExecute(Object objSyncStatus) {
            // doInBackground returns a boxed Boolean, so the cast recovers the flag.
            boolean synced = (Boolean) objSyncStatus;
            if (isCancelled() || !synced) {
                return;
            }
            if (activity.recyclerView != null) {
                RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
