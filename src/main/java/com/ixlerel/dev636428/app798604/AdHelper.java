/*
 * Keeps one app-wide interstitial helper in a static field. init fills that field and the
 * lifecycle hooks read it. Banners are never attached; their container is hidden instead.
 */
package com.ixlerel.dev636428.app798604;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network layer. The app's ad network is "none": no banner is attached, and
 * the interstitial helper is NullInterstitialHelper, which never loads or shows anything.
 */
public final class AdHelper {
    /**
     * Null until init runs, and the hooks below do nothing while it is.
     */
    static InterstitialHelperBase interstitialHelper;

    private AdHelper() {
    }

    public static void init(Context context) {
        interstitialHelper = new NullInterstitialHelper();
    }

    /** With no network the banner container stays empty and takes no room. */
    public static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** Releases the interstitial helper's ad when it has nothing to preload. */
    public static void onActivityCreated() {
        if (interstitialHelper != null && !interstitialHelper.isPreloading()) {
            interstitialHelper.release();
        }
    }

    /**
     * Runs the same check as onActivityCreated, for callers that refresh a screen that already
     * exists.
     */
    public static void refresh() {
        onActivityCreated();
    }
}
