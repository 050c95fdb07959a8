/*
 * Runs on the IntentService worker thread and marks one finished download. It prefers the map that
 * AudioCacheService already holds, so that the screens see the change at once, and falls back to a
 * map read from disk. Either way the map is then written back to the file.
 */
package com.mivorio.dev775341.app914411;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download in the cache file AUDIO_CACHE_FILENAME (the one held by
 * AudioCacheService.getCache, else the file): KEY is cached at PATH with status DOWNLOADED. Then
 * it broadcasts SAVED, or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

	/**
	 * An intent with any other action is ignored, and no broadcast is sent for it.
	 */
	private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev775341.app914411.AudioCacheUpdater.action.SET_DOWNLOADED";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Notification id 3 keeps this service's notification apart from AudioCacheSaver's id 2.
		AudioCacheSaver.startForeground(this, 3);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			String filename = intent.getStringExtra("com.mivorio.dev775341.app914411.extra.AUDIO_CACHE_FILENAME");
			String key = intent.getStringExtra("com.mivorio.dev775341.app914411.extra.KEY");
			String path = intent.getStringExtra("com.mivorio.dev775341.app914411.extra.PATH");
			String result = "SAVED";
			try {
				File file = getFileStreamPath(filename);
				AudioCacheMap cache = AudioCacheService.getCache(filename);
				if (cache == null) {
					// A fresh map starts empty when the file does not exist yet, so the first
					// download creates the file.
					cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
					if (file.exists()) {
						cache.read(file);
					}
				}
				// The path is set before cached, and the status is set last, so a status listener
				// of the shared map sees a complete entry.
				cache.setFilePath(key, path);
				cache.setCached(key, true);
				cache.setStatus(key, CacheItem.Status.DOWNLOADED);
				// The map is written back even when it is the shared one, so the file follows the
				// memory state.
				cache.write(file);
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
			Intent broadcast = new Intent("com.mivorio.dev775341.app914411.AudioCacheUpdater.broadcast." + result);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// All the request's extras, KEY and PATH among them, are copied so the receiver can
			// match the reply to its request.
			broadcast.putExtras(intent);
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		}
	}
}
