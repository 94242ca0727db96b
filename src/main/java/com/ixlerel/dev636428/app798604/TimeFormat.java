/*
 * Converts milliseconds to whole seconds, clamping negatives to zero, and splits them into hours,
 * minutes and seconds. 3,725,000 ms gives 3725 s, shown as "1:02:05", and 65,000 ms is shown as
 * "1:05".
 */
package com.ixlerel.dev636428.app798604;

import java.util.Locale;

/**
 * Formats a play time in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormat {
	private TimeFormat() {
	}

	public static String format(final int millis) {
		final int totalSeconds = Math.max(millis, 0) / 1000;
		final int hours = totalSeconds / 3600;
		final int minutes = (totalSeconds / 60) % 60;
		final int seconds = totalSeconds % 60;
		return hours > 0
				? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
				: String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
