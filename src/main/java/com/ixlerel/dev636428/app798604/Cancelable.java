/*
 * Contract for a one-way stop request that running work polls.
 */
package com.ixlerel.dev636428.app798604;

/**
 * A stop request that long-running work checks between steps.
 */
public interface Cancelable {
	void cancel();

	boolean isCancelled();
}
