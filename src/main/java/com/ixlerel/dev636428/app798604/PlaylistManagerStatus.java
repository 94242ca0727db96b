/*
 * Enum of the playlist manager's states. Loading, expanding and saving each have an in-progress
 * value and their outcomes, plus UNKNOWN for no known state.
 */
package com.ixlerel.dev636428.app798604;

/**
 * The playlist manager's latest status, kept in its preferences and sent with its broadcasts.
 */
public enum PlaylistManagerStatus {
	UNKNOWN,
	LOADING,
	/** Loaded, and younger than the maximum age. */
	FRESH,
	/** The saved playlist is older than the maximum age. */
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
