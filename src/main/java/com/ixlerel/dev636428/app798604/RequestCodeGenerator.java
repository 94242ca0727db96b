/*
 * Issues request codes from one process-wide counter that starts at 1.
 */
package com.ixlerel.dev636428.app798604;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so PendingIntents made with them never replace each other.
 */
public final class RequestCodeGenerator {
	private static final AtomicInteger NEXT = new AtomicInteger(1);

	private RequestCodeGenerator() {
	}

	public static int next() {
		// getAndIncrement is atomic, so concurrent callers get different codes, for example 1 and
		// 2 and never both 1.
		return NEXT.getAndIncrement();
	}
}
