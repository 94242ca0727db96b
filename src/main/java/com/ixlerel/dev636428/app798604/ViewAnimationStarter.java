/*
 * Runnable that starts a stored animation on a view when it runs, holding the view weakly so a
 * pending task does not keep it alive.
 */
package com.ixlerel.dev636428.app798604;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class ViewAnimationStarter implements Runnable {
	private final WeakReference<View> viewRef;
	private final Animation animation;

	public ViewAnimationStarter(View view, Animation animation) {
		this.viewRef = new WeakReference<View>(view);
		this.animation = animation;
	}

	@Override
	public final void run() {
		View view = viewRef.get();
		if (view != null && animation != null) {
			// A view hidden with GONE since construction is skipped rather than animated.
			if (view.getVisibility() == View.GONE) return;
			view.startAnimation(animation);
		}
	}
}
