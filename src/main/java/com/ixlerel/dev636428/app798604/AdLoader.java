/*
 * Declares only the callback through which a loader, such as AudioCacheMap, reports the new cache
 * state of each key.
 */
package com.ixlerel.dev636428.app798604;

/**
 * Something that loads content in the background and reports the state of each key it handles.
 */
public interface AdLoader {

	/**
	 * Hears every state change of a key.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
