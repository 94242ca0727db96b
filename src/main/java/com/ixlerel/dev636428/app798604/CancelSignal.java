/*
 * Holds one flag that cancel() sets for good.
 */
package com.ixlerel.dev636428.app798604;

/**
 * Cancelable that can be set from one thread and read from another.
 */
public class CancelSignal implements Cancelable {
	/**
	 * Declared volatile so a cancel made on one thread is seen by another.
	 */
	private volatile boolean cancelled;

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
