/*
 * Static helpers that read the app id from an integer resource and handle the shared preferences
 * menu item by opening PreferencesActivity.
 */
package com.ixlerel.dev636428.app798604;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

/**
 * App-wide ids and the options-menu items shared by the screens.
 */
public final class AppNames {
    private AppNames() {
    }

    public static int getAppId(Context context) {
        return context.getResources().getInteger(R.integer.app_id);
    }

    /** Opens the preferences screen for its menu item; returns false for any other item. */
    public static boolean handleMenuItem(Activity activity, MenuItem item) {
        if (item.getItemId() == R.id.preferences) {
            ActivityStarter.start(activity, new Intent(activity, PreferencesActivity.class));
            return true;
        }
        // Returning false lets the caller pass the item on to its own handling.
        return false;
    }
}
