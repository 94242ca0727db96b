/*
 * Loads the defaults from one_signal_preferences into the default shared preferences.
 */
package com.ixlerel.dev636428.app798604;

import android.support.v7.preference.PreferenceManager;

/**
 * One-time set-up run by AndromoApplication.onCreate.
 */
public final class AppSetup {
    private AppSetup() {
    }

    /** Writes the default values of the app's preferences screen once. */
    public static void init() {
        // With readAgain set to false, the call skips the write once defaults were applied before,
        // so values the user changed stay.
        PreferenceManager.setDefaultValues(AndromoApplication.getAppContext(), R.xml.one_signal_preferences, false);
    }
}
