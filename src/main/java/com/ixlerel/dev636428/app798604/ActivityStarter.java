/*
 * Gives the app's screens one place to launch other activities; start passes the intent straight
 * to the given activity.
 */
package com.ixlerel.dev636428.app798604;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the app's screens.
 */
public final class ActivityStarter {
    private ActivityStarter() {
    }

    public static void start(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
