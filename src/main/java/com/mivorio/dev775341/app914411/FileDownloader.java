/*
 * Downloads one URI to a file per start intent, on the IntentService worker thread. onHandleIntent
 * reads the extras, and downloadFile works out the target file, holds a Wi-Fi lock and runs
 * FileFetcher.download with a DownloadProgressListener. Results go out as local broadcasts:
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each carrying the request's own
 * extras. Cancel intents are handled in onStartCommand on the main thread, which sets volatile
 * flags that the worker and the listener read. The fields fromUri and timestamp record the current
 * request, and cancel requests are checked against them.
 */
package com.mivorio.dev775341.app914411;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev775341.app914411.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev775341.app914411.extra.ACCEPT_HEADER";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev775341.app914411.extra.FROM_URI";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev775341.app914411.FileDownloader.broadcast.DOWNLOADED";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev775341.app914411.extra.TO_PATH";
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev775341.app914411.extra.TIMESTAMP";
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev775341.app914411.FileDownloader.broadcast.DOWNLOADING";
	private static final String ACTION_CANCEL = "com.mivorio.dev775341.app914411.FileDownloader.action.CANCEL";
	private static final String EXTRA_OVERWRITE = "com.mivorio.dev775341.app914411.extra.OVERWRITE";
	public static final String BROADCAST_ERROR = "com.mivorio.dev775341.app914411.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev775341.app914411.FileDownloader.broadcast.CANCELLED";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev775341.app914411.extra.ERROR_MESSAGE";
	public static final String BROADCAST_PROGRESS = "com.mivorio.dev775341.app914411.FileDownloader.broadcast.PROGRESS";
	private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev775341.app914411.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev775341.app914411.extra.TOTAL_BYTES";

	/**
	 * Set in onCreate, which runs before any intent is handled, so every broadcast method can use
	 * it.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	/**
	 * The URI and start timestamp of the latest request, written by the worker and read by
	 * onStartCommand to match cancels.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Replaced for each download and kept in a field so that onStartCommand and onDestroy can flag
	 * the fetch that is running.
	 */
	DownloadProgressListener progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the target file when it was downloaded, or when it already exists and overwrite is
	 * false. Returns null when either argument is null, or after an IOException, once an error has
	 * been broadcast.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypeList, boolean overwrite, Intent originIntent) {
		File result = null;
		if (fromUri != null && toPath != null) {
			File toFile = new File(toPath);
			// A directory target gets a name guessed from the URI, so a URI ending in report.pdf
			// goes to that directory plus report.pdf; a null guess throws.
			if (toFile.isDirectory()) {
				String filename = URLUtil.guessFileName(fromUri, null, null);
				if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				toFile = new File(toFile,filename);
			}
			// An existing file with overwrite false is returned as is, with no DOWNLOADING
			// broadcast and no fetch.
			if (overwrite || !toFile.exists()) {
				WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
				try {
					if (wifiLock != null) {
						// Without reference counting, the single release in finally undoes the
						// acquire.
						wifiLock.setReferenceCounted(false);
						try {
							wifiLock.acquire();
						} catch (UnsupportedOperationException e) {
							e.printStackTrace();
						}

					}
					String filePath = toFile.getAbsolutePath();
					Intent downloadingBroadcast = new Intent();
					downloadingBroadcast.setAction(BROADCAST_DOWNLOADING);
					downloadingBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The request's extras go in first, so the URI and resolved absolute path put
					// next overwrite any keys of the same name.
					if (originIntent != null) downloadingBroadcast.putExtras(originIntent.getExtras());
					downloadingBroadcast.putExtra(EXTRA_FROM_URI,fromUri);
					downloadingBroadcast.putExtra(EXTRA_TO_PATH,filePath);
					broadcastManager.sendBroadcast(downloadingBroadcast);
					progressListener = new DownloadProgressListener(fromUri, new Intent(originIntent));
					// Only IOException is caught here; any other exception from the fetch passes
					// up through onHandleIntent.
					FileFetcher.download(fromUri, toFile, acceptHeader, unacceptableMimeTypeList, progressListener);
					result = toFile;
				} catch (IOException ioe) {
					ioe.printStackTrace();
					broadcastError(fromUri,ioe.getMessage(),originIntent);
				} finally {
					// Runs on success and on error, so the lock is never left held after this
					// call.
					if (wifiLock != null && wifiLock.isHeld()) {
						wifiLock.release();
					}
				}
			} else {
				result = toFile;
			}
		}
		return result;
	}

	private void broadcastCancelled(String fromUri, Intent originIntent) {
		Intent cancelledBroadcast = new Intent();
		cancelledBroadcast.setAction(BROADCAST_CANCELLED);
		cancelledBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (originIntent != null) cancelledBroadcast.putExtras(originIntent.getExtras());
		cancelledBroadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(cancelledBroadcast);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent originIntent) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(BROADCAST_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (originIntent != null) errorBroadcast.putExtras(originIntent.getExtras());
		errorBroadcast.putExtra(EXTRA_FROM_URI,fromUri);
		errorBroadcast.putExtra(EXTRA_ERROR_MESSAGE,errorMessage);
		broadcastManager.sendBroadcast(errorBroadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags both the service and the active listener so a fetch still on the worker thread
		// sees the stop.
		cancelled = true;
		if(progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel request was handled in onStartCommand; it is no download.
		if (ACTION_CANCEL.equals(intent.getAction())) return;
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		// A missing timestamp reads as 0, which turns off the age check in onStartCommand.
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP,0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypeList = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwriting is the default when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE,true);
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri,getString(R.string.error_invalid_parameters),intent);
		} else {
			File cachedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypeList, overwrite, intent);
			// Cancellation is checked before the result, so a cancelled request never gets
			// DOWNLOADED, even if a file came back.
			if (cancelled) {
				broadcastCancelled(fromUri,intent);
			} else if (cachedFile != null) {
				String filePath = cachedFile.getAbsolutePath();
				Intent downloadedBroadcast = new Intent();
				downloadedBroadcast.setAction(BROADCAST_DOWNLOADED);
				downloadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) downloadedBroadcast.putExtras(intent.getExtras());
				downloadedBroadcast.putExtra(EXTRA_FROM_URI,fromUri);
				downloadedBroadcast.putExtra(EXTRA_TO_PATH,filePath);
				broadcastManager.sendBroadcast(downloadedBroadcast);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String intentUri = intent.getStringExtra(EXTRA_FROM_URI);
				long intentTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				boolean match = true;
				// A cancel is refused only when both timestamps are set and the cancel is older:
				// cancel 100 against a request stamped 200 does not match.
				if (intentTimestamp != 0 && timestamp !=0 && intentTimestamp < timestamp) {
					match = false;
				}
				// A null URI cancels whatever is running, an empty URI cancels nothing, and any
				// other URI must equal the current one.
				if (intentUri == null || (intentUri.length() > 0 && intentUri.equals(fromUri) && match)) {
					cancelled = true;
					if (progressListener != null) progressListener.cancelled = true;
					broadcastCancelled(fromUri, intent);
					stopSelf();
				}
			}
		}
		// Cancel intents also reach the queue here, where onHandleIntent drops them.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sends progress for one request and tells the fetcher, through its return value, when to
	 * stop.
	 */
	final class DownloadProgressListener implements FileFetcher.DownloadCallback {

		volatile boolean cancelled;
		private Intent sourceIntent;
		private String fromUri;
		/**
		 * Stays 0 until setTotalBytes is called, and that 0 is what progress broadcasts then
		 * carry.
		 */
		private long totalBytes;
		DownloadProgressListener(String fromUri,Intent sourceIntent) {
			this.fromUri = fromUri;
			this.sourceIntent = sourceIntent;
		}

		// At least 2 MiB, or 5% of the total size if larger.
		@Override
		public final int getBufferSize() {
			// For 100 MiB the buffer is 5 MiB; for 10 MiB, 5% is 0.5 MiB, so 2 MiB is used.
			return Math.max((int) (0.05*totalBytes), 2 * 1024 * 1024);
		}

		// Returns true when the download has been cancelled.
		@Override
		public final boolean reportProgress(long progressBytes) {
			// Once cancelled, no more progress broadcasts are sent.
			if (!cancelled) {
				Intent progressBroadcast = new Intent();
				progressBroadcast.setAction(BROADCAST_PROGRESS);
				progressBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (sourceIntent != null)
					progressBroadcast.putExtras(sourceIntent.getExtras());
				progressBroadcast.putExtra(EXTRA_FROM_URI, fromUri);
				progressBroadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
				progressBroadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(progressBroadcast);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}
}
