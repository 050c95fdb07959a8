/*
 * Runs an Android service that keeps one audio cache map in use, named by a filename key, and
 * queues downloads into it. Results come back as local broadcasts from separate downloader, saver,
 * loader and updater services, and a receiver for each is registered in onCreate. Each counted
 * download raises foregroundCount and posts the download notification. Its DOWNLOADED, CANCELLED
 * or ERROR result lowers the count, and at zero the service saves if anything changed, then leaves
 * the foreground. Maps are handed to the other services through the static caches map, keyed by
 * filename. savingFilename and loadingFilename let only one save and one load per key be
 * outstanding at a time.
 */
package com.mivorio.dev775341.app914411;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each AudioCache call is forwarded to currentCache. When it is null, the call does nothing or
 * returns a default: false, "" or CacheItem.empty().
 */
public class AudioCacheService extends Service implements AudioCache
{
	/**
	 * Filename key of the map in use, empty until a cache is loaded. Receivers compare it with the
	 * AUDIO_CACHE_FILENAME extra to tell whether a download belongs to this map.
	 */
	private String currentKey = "";
	/**
	 * A key waiting to be loaded once the outstanding save ends. It is cleared when the loader is
	 * started for it or its LOADED result arrives.
	 */
	private String queuedKey = "";
	/**
	 * The static map is created on first use. A null audioCache removes the key instead of storing
	 * null, and a null or empty key is ignored. Example: putCache("a", map) then putCache("a",
	 * null) leaves no entry for "a".
	 */
	public static void putCache(String key, AudioCacheMap audioCache)
	{
		if (key != null && key.length() > 0)
		{
			if (caches == null)
			{
				caches = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (caches != null)
			{
				if (audioCache != null)
				{
					caches.put(key, audioCache);
				}
				else
				{
					caches.remove(key);
				}
			}
		}
	}
	/**
	 * Returns null for a null or empty key, before any putCache, or for a key with no stored map.
	 */
	public static AudioCacheMap getCache(String key)
	{
		if (key != null && key.length() > 0 && caches != null)
		{
			return caches.get(key);
		}
		return null;
	}
	/**
	 * Stores a "notfound_" + key flag in the private AudioCacheService preferences. apply() writes
	 * it in the background. mergeAndDelete reads the flag through isNotFound to skip keys whose
	 * file is gone.
	 */
	private static void markNotFound(Context context, String key)
	{
		if (key != null && key.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + key, true);
					editor.apply();
				}
			}
		}
	}
	/**
	 * False for a null or empty key, and also when the flag was never written.
	 */
	private static boolean isNotFound(Context context, String key)
	{
		boolean result = false;
		if (key != null && key.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				result = prefs.getBoolean("notfound_" + key, false);
			}
		}
		return result;
	}
	/**
	 * Static, so every instance and the saver and loader services reach the same maps by key. It
	 * stays null until the first putCache.
	 */
	private static Map<String, AudioCacheMap> caches;
	/**
	 * When non-null, it hears each status change after the STATUS_CHANGE broadcast has gone out.
	 */
	private AudioCache.StatusListener listener;
	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Key with a saver run outstanding, or empty. startSaver skips a second run for this key, and
	 * the saver receiver ignores results for other filenames.
	 */
	private String savingFilename;
	/**
	 * Key with a loader run outstanding, or empty. startLoader skips a repeat, and non-merge
	 * loader results for other filenames are ignored.
	 */
	private String loadingFilename;
	/**
	 * URLs whose download result should count foregroundCount down. It is set back to null when
	 * its last URL is removed, so every reader checks for null first.
	 */
	private Set<String> pendingUrls;
	/**
	 * Millisecond timestamps. Changes are pending while lastChangeTime is greater than
	 * lastSaveTime.
	 */
	private long lastChangeTime, lastSaveTime;
	/**
	 * Capacity given to every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize()
	{
		return 1024;
	}
	/**
	 * Receives the result of a file delete made by the map. Success broadcasts DELETED with the
	 * key and path, and failure broadcasts an error with the unable_to_delete_file text.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleteResult(String key, String filePath, boolean deleted) {
			if (deleted)
			{
				broadcastDeleted(key, filePath);
			}
			else
			{
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};
	/**
	 * Created with the object, then replaced when a cache is switched, loaded or merged, and set
	 * to null in onDestroy.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), mapListener);
	/**
	 * Every status change stamps lastChangeTime, so saveIfChanged will write the map. The status
	 * is broadcast by its enum name together with the key.
	 */
	private AudioCache.StatusListener statusListener = new AudioCache.StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.Status status)
		{
			lastChangeTime = System.currentTimeMillis();
			// Broadcast the status change
			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev775341.app914411.AudioCache.broadcast.STATUS_CHANGE");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.mivorio.dev775341.app914411.extra.STATUS", status.name());
			broadcast.putExtra("com.mivorio.dev775341.app914411.extra.FILE", key);
			broadcastManager.sendBroadcast(broadcast);
			if (listener != null)
			{
				listener.onStatusChanged(key, status);
			}
		}
	};
	/**
	 * Every downloader broadcast is handled here, keyed by the FROM_URI extra. A download started
	 * under the current key is handled in full. One started under another key is handled against
	 * this map only if the map has an entry for the URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String key;
			String message;
			long progressBytes, totalBytes;
			String fileName = "";
			String cacheKey = intent.getStringExtra("com.mivorio.dev775341.app914411.extra.AUDIO_CACHE_FILENAME");
			// The cache filename extra is set by download() and cancelDownload() to the key in use
			// when the request was made.
			boolean isCurrentCache = (cacheKey != null && cacheKey.equals(currentKey));
			if ("com.mivorio.dev775341.app914411.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				key = intent.getStringExtra("com.mivorio.dev775341.app914411.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (isCurrentCache || currentCache.hasEntry(key))
					{
						String path = intent.getStringExtra("com.mivorio.dev775341.app914411.extra.TO_PATH");
						currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);
						// Recording the URL makes its later result lower foregroundCount, even for
						// a download this service did not queue itself.
						addPendingUrl(key);
						broadcastDownloading(key, path);
					}
				}
			}
			if ("com.mivorio.dev775341.app914411.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				key = intent.getStringExtra("com.mivorio.dev775341.app914411.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (isCurrentCache || currentCache.hasEntry(key))
					{
						String path = intent.getStringExtra("com.mivorio.dev775341.app914411.extra.TO_PATH");
						// The cached flag is set before the status change, so listeners see the
						// item as cached once DOWNLOADED is reported.
						currentCache.setCached(key, true);
						currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);
						if (intent.getBooleanExtra("com.mivorio.dev775341.app914411.extra.AUTOPLAY", false))
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev775341.app914411.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								// A cancelled PendingIntent only means no autoplay. The download
								// still counts as done.
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException ignore)
								{
									// Do nothing
								}
							}
						}
						// This is decided before the URL is removed, because isPending reads
						// pendingUrls and would return false afterwards.
						boolean decrement = (isCurrentCache || isPending(key));
						if (pendingUrls != null)
						{
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}
						broadcastDownloaded(key, path);
						// Each finished download takes one off the count. At zero the count is
						// clamped, changes are saved, and stopForeground(true) removes the
						// notification. Example: with two downloads queued, the first result
						// leaves 1 and the second leaves 0 and stops.
						if (decrement)
						{
							foregroundCount--;
							if (foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// The download belongs to another cache file, so let the updater record it there
					if (!isCurrentCache)
					{
						String path = intent.getStringExtra("com.mivorio.dev775341.app914411.extra.TO_PATH");
						// The updater needs the owning cache key, the URL and the file path, so
						// nothing is sent if any of them is missing.
						if (cacheKey != null && !cacheKey.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty())
						{
							// Send the request to the updater service
							Intent updater = new Intent("com.mivorio.dev775341.app914411.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// Copy everything from the downloader
								updater.putExtras(intent.getExtras());
							}
							// Except set the key and path properly
							updater.putExtra("com.mivorio.dev775341.app914411.extra.AUDIO_CACHE_FILENAME", cacheKey);
							updater.putExtra("com.mivorio.dev775341.app914411.extra.KEY", key);
							updater.putExtra("com.mivorio.dev775341.app914411.extra.PATH", path);
							// The updater is started as a foreground service, so on Android O and
							// later it must call startForeground soon after it starts.
							ContextCompat.startForegroundService(AudioCacheService.this, updater);
						}
					}
				}
			}
			if ("com.mivorio.dev775341.app914411.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				key = intent.getStringExtra("com.mivorio.dev775341.app914411.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (isCurrentCache || currentCache.hasEntry(key))
					{
						progressBytes = intent.getLongExtra("com.mivorio.dev775341.app914411.extra.PROGRESS_BYTES", 0);
						totalBytes = intent.getLongExtra("com.mivorio.dev775341.app914411.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.mivorio.dev775341.app914411.extra.TO_PATH");
						fileName = "";
						// Example: "/sdcard/cache/a.mp3" becomes "a.mp3". A path with no '/' falls
						// back to '\\', and a path with neither separator is shown whole.
						if (path != null)
						{
							// Show only the file name part of the path
							fileName = path;
							int index = fileName.lastIndexOf('/');
							if (index < 0)
							{
								index = fileName.lastIndexOf('\\');
							}
							if (index >= 0)
							{
								fileName = path.substring(index + 1);
							}
						}
						// The shared builder is reused, and the byte counts are cast to int for
						// setProgress. A total of 0 gives an empty bar.
						Notification progressNotification = getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build();
						// The same id as startForeground, so this replaces the foreground
						// notification rather than adding another.
						notificationManager.notify(R.id.audio_download_notification, progressNotification);
					}
				}
			}
			if ("com.mivorio.dev775341.app914411.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				key = intent.getStringExtra("com.mivorio.dev775341.app914411.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (isCurrentCache || currentCache.hasEntry(key))
					{
						currentCache.setStatus(key, CacheItem.Status.CANCELLED);
						// Only a download started under the current key, or one still pending,
						// takes the count down.
						boolean decrement = (isCurrentCache || isPending(key));
						if (decrement)
						{
							if (pendingUrls != null)
							{
								pendingUrls.remove(key);
								if (pendingUrls.isEmpty())
								{
									pendingUrls = null;
								}
							}
							foregroundCount--;
							if (foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			if ("com.mivorio.dev775341.app914411.FileDownloader.broadcast.ERROR".equals(action))
			{
				key = intent.getStringExtra("com.mivorio.dev775341.app914411.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (isCurrentCache || currentCache.hasEntry(key))
					{
						currentCache.setStatus(key, CacheItem.Status.ERROR);
						message = intent.getStringExtra("com.mivorio.dev775341.app914411.extra.ERROR_MESSAGE");
						// A non-empty message is sent with the key. Otherwise a generic error with
						// an empty FILE is sent.
						if (message != null && message.length() > 0)
						{
							broadcastErrorMessage(key, message);
						}
						else
						{
							broadcastError();
						}
						boolean decrement = (isCurrentCache || isPending(key));
						if (decrement)
						{
							if (pendingUrls != null)
							{
								pendingUrls.remove(key);
								if (pendingUrls.isEmpty())
								{
									pendingUrls = null;
								}
							}
							foregroundCount--;
							if (foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Results for the outstanding save only. Each of SAVED, CANCELLED and ERROR clears
	 * savingFilename, which allows the next save, and starts loading any queued key.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev775341.app914411.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev775341.app914411.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					// Set the last save time and broadcast the update
					lastSaveTime = System.currentTimeMillis();
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev775341.app914411.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev775341.app914411.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);

					savingFilename = "";
					if (queuedKey != null && queuedKey.length() > 0)
					{
						startLoader(queuedKey);
						queuedKey = "";
					}
				}
			}
			else if ("com.mivorio.dev775341.app914411.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev775341.app914411.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastCancelled(filename);
					savingFilename = "";
					if (queuedKey != null && queuedKey.length() > 0)
					{
						startLoader(queuedKey);
						queuedKey = "";
					}
				}
			}
			else if ("com.mivorio.dev775341.app914411.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev775341.app914411.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastError();
					savingFilename = "";
					if (queuedKey != null && queuedKey.length() > 0)
					{
						startLoader(queuedKey);
						queuedKey = "";
					}
				}
			}
		}
	}
	/**
	 * Loader results come in two modes. A plain load switches to the loaded map. A
	 * MERGE_AND_DELETE load folds the current items into the loaded map, adopts it under
	 * currentKey and removes the merged file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev775341.app914411.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				// If this is a merge then don't switch caches
				String filename = intent.getStringExtra("com.mivorio.dev775341.app914411.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.mivorio.dev775341.app914411.extra.MERGE_AND_DELETE", false);
				// A merge source with no file is only flagged, so later mergeAndDelete calls skip
				// it. The current cache is left as it is.
				if (merge)
				{
					// Add a flag to indicate there is no file to be merged
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}
			}
			else if ("com.mivorio.dev775341.app914411.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev775341.app914411.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.mivorio.dev775341.app914411.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev775341.app914411.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					boolean merge = intent.getBooleanExtra("com.mivorio.dev775341.app914411.extra.MERGE_AND_DELETE", false);
					if (merge)
					{
						// Merge the current cache into the loaded one and switch to it, then delete its file and mark it as not found
						AudioCacheMap cacheToMerge = null;
						// The flag is reused here to mean a stored map was found and merged.
						// Without one nothing is deleted or broadcast.
						merge = false;
						if (filename != null && filename.length() > 0 && !filename.equals(currentKey))
						{
							// Don't merge with the current cache
							cacheToMerge = getCache(filename);
							if (cacheToMerge != null)
							{
								if (cacheToMerge != null)
								{
									// The loaded map's delete and status events must reach this
									// service once it becomes the map in use.
									cacheToMerge.deleteListener = mapListener;
									cacheToMerge.statusListener = statusListener;
									if (cacheToMerge != currentCache && currentCache != null)
									{
										cacheToMerge.mergeFrom(currentCache);
									}
									// The loaded map now holds both sets of items and is stored
									// under currentKey, not under its own filename.
									currentCache = cacheToMerge;
									// Set the current cache into the map
									putCache(currentKey, currentCache);
								}
								merge = true;
							}
						}
						if (merge)
						{
							// Delete the merged file
							File file = getFileStreamPath(filename);
							String path = file.getAbsolutePath();
							if (file.exists())
							{
								// The file is deleted asynchronously by FileDeleteTask, and
								// nothing is done with its result.
								new FileDeleteTask(new FileDeleteTask.Listener() {
									@Override
									public void onComplete(boolean result) {
										// Nothing to do once the file is deleted
									}
								}).execute(path);
							}
							// Add a flag to indicate there is no file to be merged
							markNotFound(AudioCacheService.this, filename);
							// Now remove the merged cache from the map
							if (filename != null && filename.length() > 0 && caches != null)
							{
								// Removing the merged key from the static map means getCache no
								// longer returns the merged map under its old name.
								caches.remove(filename);
							}
							// Marking a change makes the next saveIfChanged write the merged map
							// under currentKey.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentKey))
					{
						// Normal case - set the current cache that was loaded from the file
						setCurrentKey(filename, true);
						if (filename.equals(queuedKey))
						{
							queuedKey = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			}
			else if ("com.mivorio.dev775341.app914411.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev775341.app914411.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.mivorio.dev775341.app914411.extra.MERGE_AND_DELETE", false);
				if (!merge && filename != null && filename.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}
	/**
	 * With merge false, the map being left is not copied into the new one. loadCache saves it
	 * first through saveCurrent.
	 */
	private void setCurrentKey(String key, boolean merge)
	{
		AudioCacheMap loadedCache = getCache(key);
		// With no stored map, a placeholder is stored under key at once, so lookups and downloads
		// work while the loader reads the file. When LOADED arrives for the same key, this method
		// runs again with merge true. If the loader has stored a different map under key by then,
		// this placeholder's items are merged into it. With merge true the placeholder is the map
		// in use, so its items are kept; else it is an empty one.
		if (loadedCache == null)
		{
			// There is no cache for the specified key yet, so start a new one and load it from its file
			currentCache = (merge && currentCache != null) ? currentCache : new AudioCacheMap(defaultCacheSize(), mapListener);
			currentCache.statusListener = statusListener;
			// Set the current cache into the map
			putCache(key, currentCache);
			startLoader(key);
		}
		else
		{
			// A map taken from the static store may carry listeners from elsewhere, so this
			// service's listeners are set on it before it is used.
			loadedCache.deleteListener = mapListener;
			loadedCache.statusListener = statusListener;
			if (merge && currentCache != null)
			{
				// Transfer all items to the loaded cache
				if (loadedCache != currentCache)
				{
					// mergeFrom is skipped when the stored map is already the one in use, since
					// merging a map into itself has nothing to add.
					loadedCache.mergeFrom(currentCache);
				}
			}
			// Switch to the loaded cache
			currentCache = loadedCache;
		}
		// The key is set in both branches, after startLoader, so a later LOADED for this key
		// matches currentKey.
		currentKey = key;
	}
	/**
	 * Results from the updater, which records a finished download in a cache file other than the
	 * current one. The count is lowered only for URLs this service still holds as pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String key;
			if ("com.mivorio.dev775341.app914411.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				key = intent.getStringExtra("com.mivorio.dev775341.app914411.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.mivorio.dev775341.app914411.extra.PATH");
					if (intent.getBooleanExtra("com.mivorio.dev775341.app914411.extra.AUTOPLAY", false))
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev775341.app914411.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException ignore)
							{
								// Do nothing
							}
						}
					}
					// A URL not pending here is still announced as downloaded, but foregroundCount
					// is left unchanged.
					if (isPending(key))
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}
						broadcastDownloaded(key, path);
						foregroundCount--;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.mivorio.dev775341.app914411.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				// Broadcast cancelled
				key = intent.getStringExtra("com.mivorio.dev775341.app914411.extra.KEY");
				// A cancel or error sends no broadcast from here. It only ends the pending state
				// and may end the foreground state.
				if (key != null && key.length() > 0 && isPending(key))
				{
					if (pendingUrls != null)
					{
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty())
						{
							pendingUrls = null;
						}
					}
					foregroundCount--;
					if (foregroundCount <= 0)
					{
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.mivorio.dev775341.app914411.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				// Broadcast error
				key = intent.getStringExtra("com.mivorio.dev775341.app914411.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key))
				{
					if (pendingUrls != null)
					{
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty())
						{
							pendingUrls = null;
						}
					}
					foregroundCount--;
					if (foregroundCount <= 0)
					{
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
	/**
	 * Set in onCreate, and used to post progress updates on the foreground notification id.
	 */
	private NotificationManager notificationManager;
	/**
	 * Built once by getNotificationBuilder and shared by the queued and progress notifications.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of downloads keeping the service in the foreground. It is raised per queued download
	 * and never allowed below zero.
	 */
	private int foregroundCount;
	/**
	 * The builder posts on the "audio_cache" channel. onCreate creates that channel on Android O
	 * and later, where a notification on an unknown channel is not shown.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
									  .setContentTitle(getString(R.string.status_downloading))
									  .setCategory(NotificationCompat.CATEGORY_SERVICE)
									  .setSmallIcon(android.R.drawable.stat_sys_download)
									  .setTicker("")
									  .setOnlyAlertOnce(true)
									  .setOngoing(true)
									  .setShowWhen(false);
		}
		return notificationBuilder;
	}
	/**
	 * Each call raises the count and re-posts under the same id, which replaces the notification
	 * instead of stacking another.
	 */
	private void startForegroundNotification(Notification notification)
	{
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}
	/**
	 * Binding hands out a ServiceBinder built around this instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * Listener registration happens once per receiver. Each null check creates its receiver,
	 * registers it with the local broadcast manager and resets the matching in-flight filename.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Low importance, hidden on the lock screen, with no badge, lights or vibration.
			NotificationChannel downloadChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			downloadChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			downloadChannel.setShowBadge(false);
			downloadChannel.enableLights(false);
			downloadChannel.enableVibration(false);
			notificationManager.createNotificationChannel(downloadChannel);
		}
		// Create the cache
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(defaultCacheSize(), mapListener);
		}
		currentCache.statusListener = statusListener;
		// Create the downloader receiver if necessary
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev775341.app914411.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev775341.app914411.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev775341.app914411.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev775341.app914411.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev775341.app914411.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		// Create the saver receiver if necessary
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev775341.app914411.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev775341.app914411.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev775341.app914411.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}
		}
		// Create the loader receiver if necessary
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev775341.app914411.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev775341.app914411.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev775341.app914411.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev775341.app914411.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		// Create the updater receiver if necessary
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev775341.app914411.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev775341.app914411.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev775341.app914411.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Save changes only
		saveIfChanged();
		// Clear listeners
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	/**
	 * Example: a change at 5000 and a save at 4000 gives true, and a save at 6000 gives false.
	 */
	private boolean hasPendingChanges()
	{
		return (lastChangeTime > lastSaveTime);
	}
	/**
	 * Saves under currentKey. startSaver does nothing when currentKey is empty or a save for it is
	 * already outstanding.
	 */
	private void saveIfChanged()
	{
		if (hasPendingChanges())
		{
			// There have been changes since last save
			startSaver(currentKey, currentCache);
		}
	}
	/**
	 * A request for the key already loading is dropped. loadingFilename is set before
	 * startService, so repeated calls in a row start the loader only once.
	 */
	final void startLoader(String key)
	{
		if (key != null && key.length() > 0)
		{
			if (!key.equals(loadingFilename))
			{
				// Start the loading service
				Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev775341.app914411.extra.FILENAME", key);
				loadingFilename = key;
				startService(intent);
				if (key.equals(queuedKey))
				{
					queuedKey = "";
				}
			}
		}
	}
	/**
	 * Commands are dispatched by action. START and SET_ITEM do nothing here, and START_NOT_STICKY
	 * keeps the system from restarting the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startID)
	{
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev775341.app914411.AudioCache.action.START"))
		{
			// Nothing to do
		}
		else if ("com.mivorio.dev775341.app914411.AudioCache.action.SAVE_CACHE".equals(action))
		{
			String filename = intent.getStringExtra("com.mivorio.dev775341.app914411.extra.FILENAME");
			// A missing filename falls back to the current key. With neither, startSaver receives
			// an empty key and does nothing.
			if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0)
			{
				filename = currentKey;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev775341.app914411.extra.ONLY_IF_CHANGED", false);
			// ONLY_IF_CHANGED skips the save when nothing changed since the last successful save.
			if (!onlyIfChanged || hasPendingChanges())
			{
				saveCache(filename);
			}
		}
		else if ("com.mivorio.dev775341.app914411.AudioCache.action.LOAD_CACHE".equals(action))
		{
			String filename = intent.getStringExtra("com.mivorio.dev775341.app914411.extra.FILENAME");
			// The same fallback as SAVE_CACHE. An empty result leaves startLoader doing nothing.
			if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0)
			{
				filename = currentKey;
			}
			startLoader(filename);
		}
		else if ("com.mivorio.dev775341.app914411.AudioCache.action.SET_ITEM".equals(action))
		{
			// Not handled here
		}
		else if ("com.mivorio.dev775341.app914411.AudioCache.action.DOWNLOAD".equals(action))
		{
			String url = intent.getStringExtra("com.mivorio.dev775341.app914411.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev775341.app914411.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev775341.app914411.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev775341.app914411.extra.AUTOPLAY_INTENT");
			download(url, overwrite, autoplay, autoplayIntent);
		}
		else if ("com.mivorio.dev775341.app914411.AudioCache.action.DELETE".equals(action))
		{
			String url = intent.getStringExtra("com.mivorio.dev775341.app914411.extra.FROM_URI");
			deleteCache(url);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}
	@Override
	public final void setPosition(String key, int position)
	{
		if (currentCache != null)
		{
			currentCache.setPosition(key, position);
		}
	}
	@Override
	public final void setPositionAndStatus(String key, int position, CacheItem.Status status)
	{
		if (currentCache != null)
		{
			currentCache.setPositionAndStatus(key, position, status);
		}
	}
	@Override
	public final void setStatus(String key, CacheItem.Status status)
	{
		if (currentCache != null)
		{
			currentCache.setStatus(key, status);
		}
	}
	/**
	 * Each broadcast helper sends through LocalBroadcastManager, so only receivers inside this app
	 * process get it. Each adds CATEGORY_DEFAULT, as the receivers here expect.
	 */
	private void broadcastAlreadyInCache(String url, String filePath)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev775341.app914411.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev775341.app914411.extra.FROM_URI", url);
		broadcast.putExtra("com.mivorio.dev775341.app914411.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(broadcast);
	}
	final void broadcastDownloaded(String url, String filePath)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev775341.app914411.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev775341.app914411.extra.FROM_URI", url);
		broadcast.putExtra("com.mivorio.dev775341.app914411.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(broadcast);
	}
	private void broadcastDownloading(String url, String filePath)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev775341.app914411.AudioCache.broadcast.DOWNLOADING");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev775341.app914411.extra.FROM_URI", url);
		broadcast.putExtra("com.mivorio.dev775341.app914411.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(broadcast);
	}
	final void broadcastDeleted(String url, String filePath)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev775341.app914411.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev775341.app914411.extra.FROM_URI", url);
		broadcast.putExtra("com.mivorio.dev775341.app914411.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(broadcast);
	}
	final void broadcastLoaded(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev775341.app914411.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev775341.app914411.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	/**
	 * The ERROR variant without a message carries only the FILE extra.
	 */
	private void broadcastErrorMessage(String file)
	{
		Intent broadcastError = new Intent();
		broadcastError.setAction("com.mivorio.dev775341.app914411.AudioCache.broadcast.ERROR");
		broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastError.putExtra("com.mivorio.dev775341.app914411.extra.FILE", file);
		broadcastManager.sendBroadcast(broadcastError);
	}
	final void broadcastErrorMessage(String file, String message)
	{
		Intent broadcastError = new Intent();
		broadcastError.setAction("com.mivorio.dev775341.app914411.AudioCache.broadcast.ERROR");
		broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastError.putExtra("com.mivorio.dev775341.app914411.extra.ERROR_MESSAGE", message);
		broadcastError.putExtra("com.mivorio.dev775341.app914411.extra.FILE", file);
		broadcastManager.sendBroadcast(broadcastError);
	}
	final void broadcastError()
	{
		Intent broadcastError = new Intent();
		broadcastError.setAction("com.mivorio.dev775341.app914411.AudioCache.broadcast.ERROR");
		broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
		// FILE is sent as an empty string, so listeners cannot tie this error to a key.
		broadcastError.putExtra("com.mivorio.dev775341.app914411.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcastError);
	}
	final void broadcastCancelled(String filename)
	{
		Intent broadcastCancelled = new Intent();
		broadcastCancelled.setAction("com.mivorio.dev775341.app914411.AudioCache.broadcast.CANCELLED");
		broadcastCancelled.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastCancelled.putExtra("com.mivorio.dev775341.app914411.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastCancelled);
	}
	/**
	 * Nothing happens for an empty key, a null map, or a key already being saved. savingFilename
	 * is set before the start, so a second call in a row is skipped.
	 */
	private void startSaver(String key, AudioCacheMap cache)
	{
		if (key != null && key.length() > 0)
		{
			if (cache != null)
			{
				// Save only if not currently being saved
				if (!key.equals(savingFilename))
				{
					// Put the cache into the static member so the saver can use it directly
					putCache(key, cache);
					// Start the saving service
					Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
					intent.putExtra("com.mivorio.dev775341.app914411.extra.FILENAME", key);
					savingFilename = key;
					// On Android O and later the saver must call startForeground soon after it is
					// started this way.
					ContextCompat.startForegroundService(AudioCacheService.this, intent);
				}
			}
		}
	}
	private void saveCache(String key)
	{
		startSaver(key, currentCache);
	}
	/**
	 * Stores the map under its own key before saving it, so the saver finds the right map.
	 */
	private void saveCurrent()
	{
		putCache(currentKey, currentCache);
		saveCache(currentKey);
	}
	/**
	 * key must be non-null. Reloading the current key does nothing. With no current key, the key
	 * is adopted with merge true, which keeps entries made before any load. Otherwise the current
	 * map is saved, then switched with merge false.
	 */
	@Override
	public final void loadCache(String key)
	{
		if (key.length() > 0)
		{
			// Save the current cache and load the new one
			if (currentCache != null)
			{
				if (key.equals(currentKey))
				{
					// Already the current cache
					return;
				}
				else if (currentKey == null || currentKey.length() <= 0)
				{
					setCurrentKey(key, true);
					return;
				}
				else
				{
					saveCurrent();
				}
			}
			setCurrentKey(key, false);
		}
	}
	/**
	 * ArraySet keeps one copy of each URL, so adding the same URL twice stores it once.
	 */
	private void addPendingUrl(String url)
	{
		if (pendingUrls == null)
		{
			pendingUrls = new ArraySet<String>();
		}
		pendingUrls.add(url);
	}
	final boolean isPending(String url)
	{
		return (pendingUrls != null && url != null && pendingUrls.contains(url));
	}
	/**
	 * Returns true when the URL is already pending, already cached with its file on disk, or newly
	 * queued. Returns false when there is no map, the URL is null or empty, or storage is
	 * unavailable.
	 */
	@Override
	public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent pendingIntent)
	{
		// If the file is already queued for download then skip it
		if (isPending(url))
		{
			return true;
		}
		if (currentCache != null)
		{
			if (url != null && url.length() > 0)
			{
				// With overwrite set, the cache check is skipped and the file is downloaded again.
				if (!overwrite && currentCache.isCached(url))
				{
					// Already in cache
					// Check if it really exists
					String cachedPath = currentCache.getFilePath(url);
					// A cached entry whose file is gone falls through and is downloaded again.
					File file = new File(cachedPath);
					if (file.exists()) {
						currentCache.setStatus(url, CacheItem.Status.READY);
						broadcastAlreadyInCache(url, cachedPath);
						return true;
					}
				}
				if (StorageUtils.isStorageAvailable())
				{
					// The notification is posted and counted only for a download that is queued,
					// whose result takes the count down again.
					Notification notification = getNotificationBuilder()
													.setContentText("")
													.build();
					startForegroundNotification(notification);
					// QUEUED here is what allows cancelDownload to cancel the download before it
					// starts.
					currentCache.setStatus(url, CacheItem.Status.QUEUED);
					// Make sure the cache directory exists
					new File(currentCache.getDirectory()).mkdirs();
					// Now create a path
					String path = currentCache.createFilePath(url);
					// Update the cache
					currentCache.setFilePath(url, path);
					// Send it to the downloader
					Intent downloader = new Intent(this, FileDownloader.class);
					// Fill in the downloader parameters
					downloader.putExtra("com.mivorio.dev775341.app914411.extra.FROM_URI", url);
					downloader.putExtra("com.mivorio.dev775341.app914411.extra.TO_PATH", currentCache.getFilePath(url));
					// Indicate we are willing to accept all audio MIME types
					downloader.putExtra("com.mivorio.dev775341.app914411.extra.ACCEPT_HEADER", "audio/*");
					downloader.putExtra("com.mivorio.dev775341.app914411.extra.AUTOPLAY", autoplay);
					// The current key travels with the request. If the cache is switched before
					// the download finishes, the receiver sees another key and hands the result to
					// the updater.
					downloader.putExtra("com.mivorio.dev775341.app914411.extra.AUDIO_CACHE_FILENAME", currentKey);
					downloader.putExtra("com.mivorio.dev775341.app914411.extra.TIMESTAMP", System.currentTimeMillis());
					if (pendingIntent != null) {
						downloader.putExtra("com.mivorio.dev775341.app914411.extra.AUTOPLAY_INTENT", pendingIntent);
					}
					downloader.putExtra("com.mivorio.dev775341.app914411.extra.OVERWRITE", false);
					// Do not allow HTML
					ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
					unacceptableMimeTypes.add("text/html");
					downloader.putStringArrayListExtra("com.mivorio.dev775341.app914411.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
					startService(downloader);
					// Pending is recorded last, so an early return above leaves no pending URL
					// without a queued download.
					addPendingUrl(url);
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * No overwrite, no autoplay, and no autoplay intent.
	 */
	public final boolean downloadDefault(String url)
	{
		return download(url, false, false, null);
	}
	/**
	 * An empty string is returned when there is no map.
	 */
	public final String getCacheDirectory()
	{
		String directory = "";
		if (currentCache != null)
		{
			directory = currentCache.getDirectory();
		}
		return directory;
	}
	/**
	 * Only an item in QUEUED or DOWNLOADING status gets a cancel request. The downloader's
	 * CANCELLED broadcast then updates the status and the count.
	 */
	@Override
	public final void cancelDownload(String key)
	{
		if (currentCache != null)
		{
			// Cancel the current download
			if (key != null && key.length() > 0)
			{
				// Cancel it if we _think_ it is downloading
				CacheItem.Status status = currentCache.getStatus(key);
				if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
				{
					Intent intent = new Intent("com.mivorio.dev775341.app914411.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.mivorio.dev775341.app914411.extra.FROM_URI", key);
					intent.putExtra("com.mivorio.dev775341.app914411.extra.TIMESTAMP", System.currentTimeMillis());
					intent.putExtra("com.mivorio.dev775341.app914411.extra.AUDIO_CACHE_FILENAME", currentKey);
					startService(intent);
				}
			}
		}
	}
	/**
	 * Returns true once the delete has been started or the state reset, before any asynchronous
	 * delete finishes. A failed delete is reported only by broadcast.
	 */
	@Override
	public final boolean deleteCache(String key)
	{
		// Deletes the downloaded file; the entry stays in the cache
		if (currentCache != null && key != null && key.length() > 0 && StorageUtils.isStorageAvailable() && currentCache.isCached(key))
		{
			String path = currentCache.getFilePath(key);
			if (path != null && path.length() > 0)
			{
				File file = new File(path);
				// If the file does not exist then make no error
				if (file.exists())
				{
					// The callback resets the item to not cached and READY only after the file is
					// really removed.
					new FileDeleteTask(new FileDeleteTask.Listener() {
						@Override
						public void onComplete(boolean result) {
							// The file has been deleted
							if (result)
							{
								// Now switch the state
								currentCache.setCached(key, false);
								currentCache.setStatus(key, CacheItem.Status.READY);
								broadcastDeleted(key, path);
							}
							else
							{
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				}
				else
				{
					// A missing file needs no delete. The item is reset at once and no DELETED
					// broadcast is sent.
					currentCache.setCached(key, false);
					currentCache.setStatus(key, CacheItem.Status.READY);
				}
			}
			return true;
		}
		return false;
	}
	/**
	 * CacheItem.empty() is returned when there is no map.
	 */
	public final CacheItem getItem(String key)
	{
		if (currentCache != null)
		{
			return currentCache.getItem(key);
		}
		return CacheItem.empty();
	}
	@Override
	public final boolean hasEntry(String key)
	{
		if (currentCache != null)
		{
			return currentCache.hasEntry(key);
		}
		return false;
	}
	@Override
	public final boolean isCached(String key)
	{
		if (currentCache != null)
		{
			return currentCache.isCached(key);
		}
		return false;
	}
	@Override
	public final String getFilePath(String key)
	{
		if (currentCache != null)
		{
			return currentCache.getFilePath(key);
		}
		return "";
	}
	@Override
	public final String getEntryFileName(String key)
	{
		if (currentCache != null)
		{
			return currentCache.getEntryFileName(key);
		}
		return "";
	}
	@Override
	public final void setCached(String key, boolean cached)
	{
		if (currentCache != null)
		{
			currentCache.setCached(key, cached);
		}
	}
	/**
	 * key must be non-null. Keys flagged as having no file, and the current key, are skipped. The
	 * loader then reports LOADED with MERGE_AND_DELETE, which the loader receiver merges.
	 */
	@Override
	public final void mergeAndDelete(String key)
	{
		if (key.length() > 0)
		{
			// If there was no file then there is nothing to merge
			if (!isNotFound(this, key) && !key.equals(currentKey))
			{
				// Perform the merge asynchronously
				Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev775341.app914411.extra.FILENAME", key);
				intent.putExtra("com.mivorio.dev775341.app914411.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}
}
