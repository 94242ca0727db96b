/*
 * Static helpers that decide from Build.MANUFACTURER and Build.MODEL whether wallpaper changes are
 * blocked. If they are not, openChooser offers every app that handles ACTION_SET_WALLPAPER.
 * canUseChooser is simply the negation of the block check, and openChooser does no check of its
 * own.
 */
package com.ixlerel.dev636428.app798604;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

/**
 * Device checks and the system wallpaper picker, used when the "set as" chooser is not available.
 */
public final class WallpaperSupport {

    private WallpaperSupport() {
    }

    /**
     * Amazon's Kindle Fire devices do not let apps change the wallpaper.
     */
    public static boolean isWallpaperBlocked() {
        // The manufacturer match ignores case, but the model prefixes are matched
        // case-sensitively.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER)
                && (Build.MODEL.startsWith("Kindle Fire") || Build.MODEL.startsWith("KF"));
    }

    /**
     * The system wallpaper picker exists wherever wallpapers are not blocked.
     */
    public static boolean canUseChooser() {
        return !isWallpaperBlocked();
    }

    /**
     * Opens the chooser of the apps that pick a wallpaper.
     */
    public static void openChooser(final Activity activity) {
        final Intent pick = new Intent(Intent.ACTION_SET_WALLPAPER);
        activity.startActivity(Intent.createChooser(pick,
                activity.getString(R.string.wallpaper_chooser_title)));
    }
}
