/*
 * Repeats a task on a Handler by having the wrapped runnable post itself again after each run
 * while scheduled is true. cancel() removes the pending post and clears the flag.
 */
package com.ixlerel.dev636428.app798604;

import android.os.Handler;

/**
 * Runs a task every delayMillis on the handler's thread until cancelled. Posting runnable starts
 * it; each run posts itself again while scheduled is set.
 */
public class DelayedTask {
	/**
	 * Handler() binds to the looper of the thread that builds the task, so every run happens on
	 * that thread.
	 */
	public final Handler handler = new Handler();
	public final long delayMillis;
	public final Runnable runnable;
	public boolean scheduled;

	public DelayedTask(final Runnable task) {
		this(task, 500L);
	}

	public DelayedTask(final Runnable task, final long delayMillis) {
		this.delayMillis = delayMillis;
		this.runnable = new Runnable() {
			@Override
			public void run() {
				task.run();
				if (scheduled) {
					handler.postDelayed(this, DelayedTask.this.delayMillis);
				}
			}
		};
	}

	public void cancel() {
		this.handler.removeCallbacks(this.runnable);
		// Clearing scheduled also stops a run that is already under way from posting itself again.
		this.scheduled = false;
	}
}
