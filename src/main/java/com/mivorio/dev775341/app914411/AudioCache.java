/*
 * Lets clients read and change cache entries, each keyed by a track URL, together with their saved
 * playback position, download status and downloaded file path.
 */
package com.mivorio.dev775341.app914411;

import android.app.PendingIntent;

/**
 * The download cache as AudioCacheService offers it to its clients. Keys are track URLs.
 */
public interface AudioCache {

	/**
	 * AudioCacheMap calls this only when a key's status actually changes, and it calls it while
	 * holding the map's lock.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}

	void setPosition(String key, int position);

	void setPositionAndStatus(String key, int position, CacheItem.Status status);

	void setStatus(String key, CacheItem.Status status);

	void loadCache(String key);

	boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

	void cancelDownload(String key);

	boolean deleteCache(String key);

	boolean hasEntry(String key);

	boolean isCached(String key);

	/**
	 * AudioCacheMap answers an empty string, not null, for a key it does not hold.
	 */
	String getFilePath(String key);

	String getEntryFileName(String key);

	void setCached(String key, boolean cached);

	void mergeAndDelete(String key);
}
