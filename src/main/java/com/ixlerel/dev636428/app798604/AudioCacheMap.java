/*
 * Keeps cache entries keyed by URI, in insertion order, under the object's lock. Every writer
 * creates the entry if it is missing, changes it, and then calls trim outside the lock. trim
 * evicts the oldest unpinned entries beyond the capacity and deletes their files. The status and
 * delete callbacks are only called after the lock is released. load and save move the whole map to
 * and from a private file, and AudioCacheLoader and AudioCacheSaver call them from their workers.
 */
package com.ixlerel.dev636428.app798604;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's entries keyed by track URI, oldest first. Past the capacity the oldest
 * unpinned entries are dropped and their files deleted. Safe to use from several threads; the
 * listener and callback are called outside the lock.
 */
public class AudioCacheMap {

	/**
	 * Hears the file deletions of dropped entries.
	 */
	public interface MapDeleteCallback {
		void onDeleteResult(String fromUri, String toPath, boolean result);
	}

	/**
	 * Stands for "no cache yet"; it holds nothing.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Insertion order is the eviction order. putAll on an existing key replaces the value but
	 * keeps its place, so rewriting an entry does not make it newer.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	/**
	 * Entries beyond this count are evicted unless pinned, so pinned entries can hold the map
	 * above it. A capacity of 0 drops every unpinned entry as soon as it is written.
	 */
	private final int capacity;
	/**
	 * Read once into a local before each call, so the null check and the call see the same
	 * callback.
	 */
	public volatile MapDeleteCallback deleteCallback;
	public volatile AdLoader.StatusListener statusListener;

	public AudioCacheMap() {
		this(AudioCacheService.getCacheCapacity(), null);
	}

	public AudioCacheMap(int capacity, MapDeleteCallback deleteCallback) {
		this.capacity = capacity;
		this.deleteCallback = deleteCallback;
	}

	/**
	 * The entry for the key, created if missing; the caller holds the lock.
	 */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * A copy of the entry, or an empty item if there is none.
	 */
	public final synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item.copy() : CacheItem.empty();
	}

	public final synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	public final synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		// Cached means pinned: an entry that exists but is unpinned answers false.
		return item != null && item.pinned;
	}

	public final synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item.path : "";
	}

	public final synchronized String getFileName(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item.fileName : "";
	}

	public final void setCached(String key, boolean cached) {
		synchronized (this) {
			obtain(key).pinned = cached;
		}
		trim();
	}

	/**
	 * Names the file in the cache directory, which also sets the item's path.
	 */
	public final void setFileName(String key, String fileName) {
		String path = new File(getDirectory(), fileName).getAbsolutePath();
		synchronized (this) {
			CacheItem item = obtain(key);
			item.fileName = fileName;
			item.path = path;
		}
		trim();
	}

	public final void setPath(String key, String path) {
		synchronized (this) {
			CacheItem item = obtain(key);
			item.path = path;
			item.fileName = new File(path).getName();
		}
		trim();
	}

	public final void setProgress(String key, int progress) {
		synchronized (this) {
			obtain(key).progress = progress;
		}
		trim();
	}

	public final void setStatus(String key, CacheItem.CacheState status) {
		setProgressAndStatus(key, -1, status);
	}

	/**
	 * A negative progress leaves the progress as it is.
	 */
	public final void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = obtain(key);
			if (progress >= 0) {
				item.progress = progress;
			}
			// Compared before the write, so setting the same state twice notifies only once.
			changed = (item.state != status);
			item.state = status;
		}
		AdLoader.StatusListener listener = statusListener;
		if (changed && listener != null) {
			// Called outside the lock, so the map stays unlocked while the listener runs.
			listener.onStatusChanged(key, status);
		}
		trim();
	}

	/**
	 * The folder of cached files, in the app's external cache folder.
	 */
	public final String getDirectory() {
		return new File(AndromoApplication.getAppContext().getExternalCacheDir(), "audio").getAbsolutePath();
	}

	/**
	 * A file name that is the same for the same URI, keeping the URI's extension.
	 */
	public final String createFileName(String uri) {
		String segment = Uri.parse(uri).getLastPathSegment();
		int dot = (segment != null) ? segment.lastIndexOf('.') : -1;
		String extension = (dot >= 0) ? segment.substring(dot) : "";
		return UUID.nameUUIDFromBytes(uri.getBytes(Charset.forName("UTF-8"))).toString() + extension;
	}

	private synchronized LinkedHashMap<String, CacheItem> snapshot() {
		LinkedHashMap<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			copy.put(entry.getKey(), entry.getValue().copy());
		}
		return copy;
	}

	/**
	 * Adds the other map's entries, which replace entries of the same key.
	 */
	public final void mergeFrom(AudioCacheMap other) {
		// The snapshot is taken under the other map's lock, which is released before this map's
		// lock is taken, so the two locks are never held together here.
		LinkedHashMap<String, CacheItem> entries = other.snapshot();
		synchronized (this) {
			items.putAll(entries);
		}
		trim();
	}

	/**
	 * Drops the oldest unpinned entries past the capacity and deletes their files.
	 */
	private void trim() {
		// Example: capacity 2 with A, B (pinned), C and D in that order. A is dropped, leaving 3
		// counted. B is skipped. C is dropped, leaving 2, and the loop stops at D. B and D are
		// kept.
		LinkedHashMap<String, CacheItem> dropped = new LinkedHashMap<String, CacheItem>();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				if (items.size() - dropped.size() <= capacity) {
					break;
				}
				if (!entry.getValue().pinned) {
					dropped.put(entry.getKey(), entry.getValue());
				}
			}
			// Removed in one step after the loop, because removing while iterating entrySet would
			// throw ConcurrentModificationException.
			items.keySet().removeAll(dropped.keySet());
		}
		// Files are deleted outside the lock. Entries with an empty path, or with no file on disk,
		// are dropped without a callback.
		for (Map.Entry<String, CacheItem> entry : dropped.entrySet()) {
			String path = entry.getValue().path;
			File file = new File(path);
			if (path.length() > 0 && file.exists()) {
				boolean result = file.delete();
				MapDeleteCallback callback = deleteCallback;
				if (callback != null) {
					callback.onDeleteResult(entry.getKey(), path, result);
				}
			}
		}
	}

	private static boolean isCancelled(Cancelable cancelable) {
		return cancelable != null && cancelable.isCancelled();
	}

	/**
	 * Adds the entries of a file in the app's files folder. A cancelled load adds nothing.
	 *
	 * @throws java.io.FileNotFoundException if there is no such file
	 */
	public final void load(Context context, String filename, Cancelable cancelable) throws IOException {
		// Entries are collected separately and added only after the whole file has been read, so a
		// cancelled or failing load leaves the map unchanged.
		LinkedHashMap<String, CacheItem> loaded = new LinkedHashMap<String, CacheItem>();
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			// File layout: an int count, then for each entry the key, the state name, pinned, the
			// file name, the path and the progress. save writes them in the same order.
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				if (isCancelled(cancelable)) {
					return;
				}
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				// valueOf throws IllegalArgumentException for a state name the enum does not have;
				// it is not caught here.
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.pinned = in.readBoolean();
				item.fileName = in.readUTF();
				item.path = in.readUTF();
				item.progress = in.readInt();
				loaded.put(key, item);
			}
		} finally {
			in.close();
		}
		synchronized (this) {
			items.putAll(loaded);
		}
		trim();
	}

	/**
	 * Writes the entries to a file in the app's files folder. A cancelled save leaves the file as
	 * it was.
	 */
	public final void save(Context context, String filename, Cancelable cancelable) throws IOException {
		LinkedHashMap<String, CacheItem> entries = snapshot();
		// Writes to a .tmp file that is renamed over the target only at the end, so a failed or
		// cancelled save never leaves a half-written file under the real name.
		String tempName = filename + ".tmp";
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(tempName, Context.MODE_PRIVATE)));
		boolean written = false;
		try {
			out.writeInt(entries.size());
			for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
				if (isCancelled(cancelable)) {
					// A return here leaves written false, so finally deletes the temp file and the
					// rename is skipped. The caller sees a normal return and must check the signal
					// itself.
					return;
				}
				CacheItem item = entry.getValue();
				// writeUTF throws NullPointerException on a null string, so the key, file name and
				// path must be non-null for the save to succeed.
				out.writeUTF(entry.getKey());
				out.writeUTF(item.state.name());
				out.writeBoolean(item.pinned);
				out.writeUTF(item.fileName);
				out.writeUTF(item.path);
				out.writeInt(item.progress);
			}
			written = true;
		} finally {
			out.close();
			if (!written) {
				context.deleteFile(tempName);
			}
		}
		// A false from renameTo is turned into an IOException.
		if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(filename))) {
			throw new IOException("Unable to write " + filename);
		}
	}
}
