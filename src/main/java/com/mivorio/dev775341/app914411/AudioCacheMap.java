/*
 * Keeps per-URL cache state (file path, cached flag, status, playback position) in an
 * insertion-ordered map capped at maxSize, dropping the oldest entry and deleting its downloaded
 * file once the cap is passed. Setters create missing entries through entry(), while getters
 * return defaults for unknown keys without adding them. Status changes go to statusListener and
 * file deletions to deleteListener. Most methods lock the instance, and read and write load and
 * save the tab-separated form.
 */
package com.mivorio.dev775341.app914411;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries by URL, oldest first. Past maxSize entries the oldest is dropped and its
 * downloaded file deleted. Saved as one line per entry: key, path, cached, status, position,
 * separated by tabs.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleteResult(String key, String filePath, boolean deleted);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public DeleteListener deleteListener;
	public AudioCache.StatusListener statusListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		items = new LinkedHashMap<String, CacheItem>() {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// LinkedHashMap calls this after each new key is inserted; with maxSize 3, a
				// fourth key makes size 4, so the first-inserted entry is removed.
				if (size() <= maxSize) {
					return false;
				}
				CacheItem item = eldest.getValue();
				// The entry is dropped either way; only a cached entry with a path has a file to
				// delete.
				if (item.cached && item.filePath.length() > 0) {
					File file = new File(item.filePath);
					// A file that is already gone also counts as deleted.
					boolean deleted = file.delete() || !file.exists();
					if (AudioCacheMap.this.deleteListener != null) {
						AudioCacheMap.this.deleteListener.onDeleteResult(item.key, item.filePath, deleted);
					}
				}
				return true;
			}
		};
	}

	/**
	 * Inserting a new key here can evict the oldest entry before the new item is returned.
	 */
	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(key);
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean hasEntry(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	public synchronized void setCached(String key, boolean cached) {
		entry(key).cached = cached;
	}

	public synchronized CacheItem.Status getStatus(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.status : CacheItem.Status.NONE;
	}

	public synchronized void setStatus(String key, CacheItem.Status status) {
		CacheItem item = entry(key);
		// The listener fires only on a real change, and it runs while this map's lock is held.
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	}

	public synchronized void setPosition(String key, int position) {
		entry(key).position = position;
	}

	public synchronized void setPositionAndStatus(String key, int position, CacheItem.Status status) {
		setPosition(key, position);
		setStatus(key, status);
	}

	public synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.filePath : "";
	}

	public synchronized void setFilePath(String key, String filePath) {
		entry(key).filePath = filePath;
	}

	public synchronized String getEntryFileName(String key) {
		String path = getFilePath(key);
		return path.length() > 0 ? new File(path).getName() : "";
	}

	/**
	 * A copy of the entry, or CacheItem.empty() when there is none.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.copy() : CacheItem.empty();
	}

	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev775341.app914411/files/audio").getPath();
	}

	/**
	 * A path in getDirectory() named after the URL's file, numbered ("song-1.mp3") when a file or
	 * another entry has the name already.
	 */
	public synchronized String createFilePath(String url) {
		// For "song.mp3" the dot is at 4, giving base "song" and extension ".mp3"; a name without
		// a dot, or with the dot first, stays whole as the base.
		String name = URLUtil.guessFileName(url, null, null);
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(getDirectory(), name);
		// Tries song.mp3, then song-1.mp3, song-2.mp3 and so on, skipping names used by an
		// existing file or by another URL's entry.
		for (int i = 1; file.exists() || isPathTaken(url, file.getPath()); i++) {
			file = new File(getDirectory(), base + "-" + i + extension);
		}
		return file.getPath();
	}

	private boolean isPathTaken(String url, String path) {
		for (CacheItem item : items.values()) {
			// This URL's own entry does not block its own path.
			if (path.equals(item.filePath) && !item.key.equals(url)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the other map's entries in, replacing entries with the same key.
	 */
	public void mergeFrom(AudioCacheMap other) {
		// Copies are taken under the other map's lock, and that lock is released before this one
		// is taken, so the two locks are never held together.
		List<CacheItem> copies = new ArrayList<CacheItem>();
		synchronized (other) {
			for (CacheItem item : other.items.values()) {
				copies.add(item.copy());
			}
		}
		synchronized (this) {
			for (CacheItem item : copies) {
				items.put(item.key, item);
			}
		}
	}

	synchronized void read(File file) throws IOException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// The limit -1 keeps trailing empty fields, so an entry with an empty path still
				// splits into 5 fields.
				String[] fields = line.split("\t", -1);
				if (fields.length != 5) {
					throw new IOException("Bad cache entry: " + line);
				}
				CacheItem item = new CacheItem(fields[0]);
				item.filePath = fields[1];
				item.cached = Boolean.parseBoolean(fields[2]);
				item.status = CacheItem.Status.valueOf(fields[3]);
				item.position = Integer.parseInt(fields[4]);
				// Loaded entries are added to any already present; a repeated key replaces its
				// entry, and a new key can evict the oldest.
				items.put(item.key, item);
			}
		} catch (IllegalArgumentException e) {
			// Catches bad enum names from valueOf and bad numbers from parseInt, whose
			// NumberFormatException is an IllegalArgumentException.
			throw new IOException("Bad cache entry in " + file, e);
		}
	}

	synchronized void write(File file) throws IOException {
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
			for (CacheItem item : items.values()) {
				// Field order must match what read() parses: key, path, cached, status, position.
				writer.write(item.key + "\t" + item.filePath + "\t" + item.cached + "\t" + item.status.name() + "\t" + item.position + "\n");
			}
		}
	}
}
