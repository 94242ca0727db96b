/*
 * Reads the audio-cache switch from the default shared preferences on every call, so a changed
 * setting takes effect at the next check.
 */
package com.ixlerel.dev636428.app798604;

import android.preference.PreferenceManager;

/**
 * The audio cache settings, kept in the app's default shared preferences.
 */
public final class CachePrefs {
	static final String KEY_CACHE_ENABLED = "audio_cache_enabled";

	private CachePrefs() {
	}

	/**
	 * Whether downloads into the audio cache are allowed; on unless the setting was turned off.
	 */
	public static boolean isCacheEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext())
				.getBoolean(KEY_CACHE_ENABLED, true);
	}
}
