/*
 * Holds the cache entries for each source URI, creating an entry on the first write to it, and
 * stores them in a compact binary file format. It reports status changes to an optional listener
 * and reports deletions of files replaced by a merge to an optional callback. Reads return a fresh
 * empty CacheItem for an untracked URI and add nothing to the map.
 */
package com.quaveza.funnysoundeffects;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps each tracked URI to its CacheItem. Every access is synchronized, so the service and a
 * worker thread can share one map.
 */
public class AudioCacheMap
{
	/**
	 * Shared empty map that has no delete callback.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	interface DeleteCallback
	{
		void onDeleteResult(String fromUri, String path, boolean success);
	}

	/**
	 * Read once without the lock and then called, so a listener can be set or cleared from any
	 * thread.
	 */
	volatile AudioCacheApi.StatusListener statusListener;
	volatile DeleteCallback deleteCallback;

	private final Map<String, CacheItem> items = new HashMap<>();

	AudioCacheMap(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	/**
	 * Callers must hold the map's lock. A missing URI gets a new READY item with an empty path.
	 */
	private CacheItem obtain(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	synchronized boolean contains(String uri) {
		return items.containsKey(uri);
	}

	synchronized boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.downloaded;
	}

	synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// The returned item for an untracked URI is detached, so changes to it never reach the
		// map.
		return item != null ? item : CacheItem.empty();
	}

	synchronized String getPath(String uri) {
		return getItem(uri).path;
	}

	synchronized void setPath(String uri, String path) {
		obtain(uri).path = path;
	}

	synchronized void setDownloaded(String uri, boolean downloaded) {
		obtain(uri).downloaded = downloaded;
	}

	synchronized void setProgress(String uri, int progress) {
		obtain(uri).progress = progress;
	}

	void setStatus(String uri, CacheItem.ItemStatus status) {
		synchronized (this) {
			obtain(uri).status = status;
		}
		// The listener runs after the lock is released, so the map is not locked during the
		// callback.
		AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null)
			listener.onStatusChanged(uri, status);
	}

	/**
	 * The folder sounds are downloaded into, inside the app's private files.
	 */
	String getDirectory() {
		return new File(FunnySoundEffectsApp.context.getFilesDir(), "sounds").getAbsolutePath();
	}

	String createPath(String uri) {
		// For example, a URI ending in /clips/boing.mp3 maps to <files dir>/sounds/boing.mp3.
		return new File(getDirectory(), Uri.parse(uri).getLastPathSegment()).getAbsolutePath();
	}

	/**
	 * Takes in the other map's items. Where both track a URI with different files, the merged-in
	 * entry wins and the file it replaces is deleted.
	 */
	void mergeWith(AudioCacheMap other) {
		Map<String, CacheItem> merged;
		// The other map is copied under its own lock, so the two locks are never held together.
		synchronized (other) {
			merged = new HashMap<>(other.items);
		}
		for (Map.Entry<String, CacheItem> entry : merged.entrySet()) {
			final String uri = entry.getKey();
			final String replaced;
			synchronized (this) {
				CacheItem old = items.put(uri, entry.getValue());
				// The old file is deleted only when it had a path and that path differs from the
				// new one. An old "/a.mp3" replaced by "/b.mp3" deletes "/a.mp3", while the same
				// path on both sides deletes nothing.
				replaced = old != null && old.path.length() > 0
						&& !old.path.equals(entry.getValue().path) ? old.path : null;
			}
			if (replaced != null) {
				new FileDeleteTask(new FileDeleteTask.ResultCallback() {
					@Override
					public void onResult(boolean success) {
						DeleteCallback callback = deleteCallback;
						if (callback != null)
							callback.onDeleteResult(uri, replaced, success);
					}
				}).execute(replaced);
			}
		}
	}

	/**
	 * The file holds the entry count, then for each entry the URI, the path and the downloaded
	 * flag. Progress and status are not stored.
	 */
	synchronized void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			out.writeUTF(entry.getKey());
			out.writeUTF(entry.getValue().path);
			out.writeBoolean(entry.getValue().downloaded);
		}
	}

	synchronized void read(DataInputStream in) throws IOException {
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = obtain(in.readUTF());
			item.path = in.readUTF();
			item.downloaded = in.readBoolean();
			// Status is rebuilt from the flag, DOWNLOADED or READY. Entries already in the map are
			// overwritten for each URI the file contains.
			item.status = item.downloaded ? CacheItem.ItemStatus.DOWNLOADED : CacheItem.ItemStatus.READY;
		}
	}
}
