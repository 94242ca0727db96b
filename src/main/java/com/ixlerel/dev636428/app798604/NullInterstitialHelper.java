/*
 * Interstitial helper with no network behind it: every enabled, available, show and preloading
 * check answers false, and there is nothing to release.
 */
package com.ixlerel.dev636428.app798604;

import android.app.Activity;

public final class NullInterstitialHelper extends InterstitialHelperBase {

	@Override
	protected final boolean isEnabled() {
		return false;
	}

	@Override
	protected final boolean isAvailable(Activity activity) {
		return false;
	}

	@Override
	protected final boolean shouldShow(Activity activity) {
		return false;
	}

	@Override
	protected final int getRequestType() {
		return InterstitialRequestType.NONE;
	}

	@Override
	protected final void release() {
		// NOP
	}

	@Override
	protected final boolean isPreloading() {
		return false;
	}
}
