/*
 * Declares what each interstitial helper must report: whether it is enabled, available and due to
 * show for an activity, its request type and whether it is preloading, plus a release step.
 * getNetworkName returns "none" unless a subclass overrides it.
 */
package com.ixlerel.dev636428.app798604;

import android.app.Activity;

/**
 * Stand-in base of the interstitial ad helpers. No ad network is part of this build; a helper
 * only tells whether it would load or show an interstitial.
 */
public abstract class InterstitialHelperBase {

    public String getNetworkName() {
        return "none";
    }

    protected abstract boolean isEnabled();

    protected abstract boolean isAvailable(Activity activity);

    protected abstract boolean shouldShow(Activity activity);

    protected abstract int getRequestType();

    protected abstract void release();

    protected abstract boolean isPreloading();
}
