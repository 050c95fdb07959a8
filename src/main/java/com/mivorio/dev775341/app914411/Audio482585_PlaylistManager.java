/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread and reports each
 * outcome as a local broadcast. Every job moves a status through setStatus, which keeps it in a
 * volatile field and commits it to private SharedPreferences, so the static is... helpers can read
 * it from other components. The most recent loaded or expanded playlist sits in the static
 * currentPlaylist, which EXPAND starts from and SAVE writes out. CANCEL is handled in
 * onStartCommand on the main thread, flagging the service and the active loader or expander while
 * a job may still run on the worker thread; onDestroy also cancels unfinished work unless a save
 * is in progress.
 */
package com.mivorio.dev775341.app914411;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio482585_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev775341.app914411.Audio482585.PlaylistManager.";
	private static final String ACTION_LOAD = "com.mivorio.dev775341.app914411.Audio482585.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev775341.app914411.Audio482585.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev775341.app914411.Audio482585.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev775341.app914411.Audio482585.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev775341.app914411.Audio482585.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev775341.app914411.Audio482585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev775341.app914411.Audio482585.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev775341.app914411.Audio482585.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev775341.app914411.Audio482585.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev775341.app914411.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.mivorio.dev775341.app914411.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev775341.app914411.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev775341.app914411.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev775341.app914411.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev775341.app914411.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev775341.app914411.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev775341.app914411.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev775341.app914411.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev775341.app914411.Audio482585.PlaylistManager";
	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

	/**
	 * A new loader or expander is created for each job and is read from onStartCommand and
	 * onDestroy on the main thread; volatile lets those see the newest one.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and checked by LOAD and EXPAND; no code in this class sets it back to false
	 * for the life of the instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives each service instance, which stops once its queue is empty,
	 * and is shared with the static getter and setter.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio482585_PlaylistManager() {
		super("Audio482585_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio482585_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 disables the staleness check in loadPlaylist, so loads started here never
		// end as STALE; the 24-hour default in onHandleIntent applies only when this extra is
		// absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. Cancel leaves
	 * the status the caller set.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus playlistStatus;

		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null) {
			try {
				// The current time is taken before the read, and the file's age is measured
				// against it.
				long now = System.currentTimeMillis();
				fileStore.readFile(this, fileName);
				if (!fileStore.isCancelled() && !fileStore.isFailed()) {
					// Example: with maxAgeMillis 86,400,000 and a timestamp 25 hours old, age is
					// 90,000,000, which is above the limit, so the result is STALE and null. A
					// timestamp in the future gives a negative age and also counts as stale.
					long age = now - fileStore.timestampMillis;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = fileStore.buildPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears about the playlist here, before onHandleIntent sends the
					// loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				} else if (fileStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException ex) {
				playlistStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ex) {
				ex.printStackTrace();
				playlistStatus = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(playlistStatus);
		}

		return playlist;
	}

	/**
	 * Answers from the persisted value, not the instance field, so it works with any
	 * ContextWrapper and reflects the last committed status even after the service is gone.
	 * UNKNOWN means no status was ever written; a stored name that matches no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = context
				.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(SHARED_PREFS_KEY_STATUS)) {
				playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFS_KEY_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name fails at once with ERROR_SAVING. Otherwise the
	 * status goes SAVING, then SAVED with a saved broadcast, or ERROR_SAVING with an error
	 * broadcast if writing throws.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		fileStore = new Playlist.PlaylistLoader(playlist);
		if (fileStore != null) {
			try {
				fileStore.writeFile(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/*
	 * Status methods
	 */

	private void setStatus(PlaylistStatus status) {
		// The field is updated before persisting, and broadcastError reads the field, so setStatus
		// has to come before each broadcastError call.
		this.status = status;
		writeStatus(SHARED_PREFS_KEY_STATUS, status);
	}

	/*
	 * Notification methods
	 */

	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();

		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);

		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = this.getSharedPreferences(
				SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the current status name, which is how receivers tell a cancel from a
	 * failure; the file name and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers let other components ask about in-flight work through the persisted status
	 * without binding to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so nothing may send before onCreate has run.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a loader still reading or writing is marked
		// cancelled through its state field.
		if (status != PlaylistStatus.SAVING) {
			if (fileStore != null) {
				if (fileStore.isReading() || fileStore.isWriting()) {
					fileStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isExpanding() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its worker thread, one intent at a time in arrival order.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default maximum age is one day, 86,400,000 ms.
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 24 * 60 * 60 * 1000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMs);
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is neither stored in currentPlaylist nor broadcast as loaded.
					if (cancelled
							|| ((fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// The not-loaded broadcast carries the status loadPlaylist left, such as
						// STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why.
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist resultPlaylist = null;

				// Expansion always starts from currentPlaylist; without one it ends with
				// ERROR_EXPANDING and no playlist id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;

					// Missing resource ids default to 0, and getStringArray throws
					// Resources.NotFoundException for 0, so callers must supply all four.
					int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);

					// A null file name passes this check, because "".equals(null) is false, and is
					// then rejected by savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander carries the id, name, description, album, artist and
							// image of the current playlist; expand combines them with the four
							// resource arrays and build returns the new playlist.
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.name);
							if (expander != null) {
                                String[] filesArray = resources.getStringArray(filesArrayResId);
                                String[] titlesArray = resources.getStringArray(titlesArrayResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsArrayResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesArrayResId);

                                expander.description = playlist.description;
                                expander.album = playlist.album;
                                expander.artist = playlist.artist;
                                expander.image = playlist.image;
								resultPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray,
										trackTypesArray).build();
							}
						}
					}
					// A cancel seen on the expander takes priority over any result; the final
					// !cancelled test keeps a second error from being sent after the cancel branch
					// above has already reported.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (resultPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(resultPlaylist);
						if (resultPlaylist != null) {
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast goes out, so
							// receivers that call getCurrentPlaylist get the expanded playlist,
							// and the optional save then writes it.
							currentPlaylist = resultPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(resultPlaylist, fileName);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again or changes it to ERROR_SAVING, so the status read
				// elsewhere ends as SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}
		// The intent still goes to super, which queues it for onHandleIntent, where CANCEL takes
		// no further action.
		return super.onStartCommand(intent, flags, startId);
	}
}
