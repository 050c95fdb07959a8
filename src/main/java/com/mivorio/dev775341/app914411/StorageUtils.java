/*
 * Read-only, shared, removed and unmounted storage states all make the check false; only
 * MEDIA_MOUNTED passes.
 */
package com.mivorio.dev775341.app914411;

import android.os.Environment;

public final class StorageUtils {

	private StorageUtils() {
	}

	/**
	 * True when external storage, where downloads are cached, is mounted for reading and writing.
	 */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
