/*
 * Saves the shared in-memory cache on the IntentService worker thread. The service goes to the
 * foreground first on newer Android, so the save can finish after it was started with
 * startForegroundService.
 */
package com.mivorio.dev775341.app914411;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.getCache holds for FILENAME to that file in the app's
 * files, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	private static final String EXTRA_FILENAME = "com.mivorio.dev775341.app914411.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * A service started with startForegroundService must go to the foreground (API 26 and up).
	 * The id keeps its notification apart from the download notification.
	 */
	static void startForeground(Service service, int id) {
		// Below API 26 nothing is posted, and the service runs as a plain background service.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
					.setSmallIcon(android.R.drawable.stat_notify_sync)
					.setOngoing(true)
					.build());
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before super queues the intent, so the foreground notification is up before
		// any work begins.
		startForeground(this, 2);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// ERROR is the default, so the reply is ERROR both when no map is held under that name and
		// when the write fails.
		String result = "ERROR";
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		if (cache != null) {
			try {
				// The whole file is rewritten from the map's current entries.
				cache.write(getFileStreamPath(filename));
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.mivorio.dev775341.app914411.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
