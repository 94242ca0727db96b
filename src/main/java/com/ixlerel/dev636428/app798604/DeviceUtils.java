/*
 * Static helpers. One builds a chooser for sharing a line of text with the app's name. The other
 * asks the system UserManager whether setting a wallpaper is blocked for the current user.
 */
package com.ixlerel.dev636428.app798604;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.UserManager;

/**
 * Device checks and intents shared by the screens.
 */
public final class DeviceUtils {
    private DeviceUtils() {
    }

    /** A chooser that shares a line about the app as plain text. */
    public static Intent createShareIntent(Activity activity) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_app_text, activity.getString(R.string.app_name)));
        return Intent.createChooser(send, activity.getString(R.string.share_using));
    }

    /** True when the device's user may not set a wallpaper. */
    public static boolean isRestricted() {
        Context context = AndromoApplication.getAppContext();
        // With no app context, or below Android N, the check gives false and treats the user as
        // unrestricted.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        // A missing UserManager also counts as unrestricted.
        return userManager != null && userManager.hasUserRestriction(UserManager.DISALLOW_SET_WALLPAPER);
    }
}
