/*
 * Interstitial helper that reports the network name appbrain but answers false to every enabled,
 * available, show and preloading check and requests type NONE, so it never reports itself ready.
 */
package com.ixlerel.dev636428.app798604;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {

	@Override
	public final String getNetworkName() {
		return "appbrain";
	}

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
