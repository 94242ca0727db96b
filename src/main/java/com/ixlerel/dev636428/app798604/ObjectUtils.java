/*
 * Static, non-instantiable helper for comparing references that may be null.
 */
package com.ixlerel.dev636428.app798604;

/**
 * Null-safe object helpers.
 */
public final class ObjectUtils {
	private ObjectUtils() {
	}

	/**
	 * True when both are null, or when a equals b.
	 */
	public static boolean equal(final Object a, final Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
