/*
 * A mutable record of one cached track: its file path, cached flag, status and position. copy
 * builds a field-for-field duplicate, so a caller can keep a snapshot apart from the live entry.
 */
package com.mivorio.dev775341.app914411;

/**
 * One entry of an AudioCacheMap: the download state of a track, keyed by its URL.
 */
public class CacheItem {

	public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	public String key;
	public String filePath = "";
	public boolean cached;
	public Status status = Status.NONE;
	public int position;

	public CacheItem(String key) {
		this.key = key;
	}

	final CacheItem copy() {
		CacheItem item = new CacheItem(key);
		item.filePath = filePath;
		item.cached = cached;
		item.status = status;
		item.position = position;
		return item;
	}

	public static CacheItem empty() {
		return new CacheItem("");
	}
}
