/*
 * Reads the play mode from the default shared preferences. getPlayMode converts the stored name
 * with valueOf, so a stored string that is not a PlayMode name throws IllegalArgumentException
 * instead of falling back.
 */
package com.ixlerel.dev636428.app798604;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The audio settings kept in the default preferences.
 */
public final class PodcastPreferences {
	static final String KEY_PLAY_MODE = "play_mode";

	private PodcastPreferences() {
	}

	/**
	 * The stored play mode, STREAM when none is stored.
	 */
	public static PlayMode getPlayMode(final Context context) {
		return PlayMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PLAY_MODE, PlayMode.STREAM.name()));
	}
}
