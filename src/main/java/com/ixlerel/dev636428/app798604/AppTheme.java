/*
 * Answers theme queries with fixed values, index 0 and the app_name string, whatever context or
 * index is passed.
 */
package com.ixlerel.dev636428.app798604;

import android.content.Context;

/**
 * The app's theme. The app has one, at index 0.
 */
public final class AppTheme {
    private AppTheme() {
    }

    public static int getDefaultIndex(Context context) {
        return 0;
    }

    public static String getAppName(Context context, int themeIndex) {
        return context.getString(R.string.app_name);
    }
}
