/*
 * Links AndromoApplication's foreground changes to its own applyForegroundState through a static
 * listener.
 */
package com.ixlerel.dev636428.app798604;

import android.app.Application;

/**
 * Connects the app's services at start-up.
 */
public final class AppServices {
    private AppServices() {
    }

    /** Hands the application's foreground changes on to the session tracking. */
    public static void init(Application application) {
        // Replaces any listener set before; the application argument is not used.
        AndromoApplication.foregroundListener = new AndromoApplication.ForegroundListener() {
            @Override
            public void onForegroundChanged(boolean isForeground) {
                AndromoApplication.applyForegroundState(isForeground);
            }
        };
    }
}
