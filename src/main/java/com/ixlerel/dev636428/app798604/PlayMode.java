package com.ixlerel.dev636428.app798604;

/**
 * How remote tracks are played.
 */
public enum PlayMode {
	/** Played straight from the network. */
	STREAM
}
