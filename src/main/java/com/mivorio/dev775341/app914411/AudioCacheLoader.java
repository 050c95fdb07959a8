/*
 * Runs on the IntentService worker thread, one request at a time, so a load never blocks the main
 * thread. The loaded map replaces the one AudioCacheService holds for that file name only when the
 * whole file is read without error.
 */
package com.mivorio.dev775341.app914411;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME (in the app's files) into a new AudioCacheMap, hands it to
 * AudioCacheService.putCache under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR,
 * echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	private static final String EXTRA_FILENAME = "com.mivorio.dev775341.app914411.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev775341.app914411.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		// getFileStreamPath resolves the name inside the app's private files directory.
		File file = getFileStreamPath(filename);
		if (!file.exists()) {
			result = "FILE_NOT_FOUND";
		} else {
			try {
				// The map has no delete listener, so when the file holds more entries than
				// defaultCacheSize, the oldest cached files are deleted during read without being
				// reported.
				AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				cache.read(file);
				AudioCacheService.putCache(filename, cache);
				result = "LOADED";
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		// The outcome becomes the action suffix, for example ...AudioCacheLoader.broadcast.LOADED.
		Intent broadcast = new Intent("com.mivorio.dev775341.app914411.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		// The merge flag defaults to false and is only echoed, so the receiver decides whether to
		// merge.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
