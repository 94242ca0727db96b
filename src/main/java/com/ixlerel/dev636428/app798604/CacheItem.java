/*
 * Plain mutable record of one track's cache entry: its CacheState, pin flag, file name, path and
 * resume position. empty() gives a fresh entry in state NONE, and copy() gives a separate entry
 * whose later changes do not reach the original.
 */
package com.ixlerel.dev636428.app798604;

/**
 * What the audio cache knows of one track, keyed by the track's URI in AudioCacheMap.
 */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	/**
	 * True while the track's file is held in the cache; pinned items are never evicted.
	 */
	public boolean pinned;
	public String fileName = "";
	public String path = "";
	/**
	 * Resume position in milliseconds.
	 */
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}

	/**
	 * Copies field by field. The strings are shared, which does no harm because strings cannot
	 * change.
	 */
	final CacheItem copy() {
		CacheItem item = new CacheItem();
		item.state = state;
		item.pinned = pinned;
		item.fileName = fileName;
		item.path = path;
		item.progress = progress;
		return item;
	}
}
