/*
 * Runs File.delete on the first path in doInBackground, on a worker thread, then hands its result
 * to the listener in onPostExecute on the main thread; a null listener is skipped.
 */
package com.mivorio.dev775341.app914411;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports the outcome on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface Listener {
		void onComplete(boolean result);
	}

	private final Listener listener;

	public FileDeleteTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (listener != null) {
			listener.onComplete(result);
		}
	}
}
