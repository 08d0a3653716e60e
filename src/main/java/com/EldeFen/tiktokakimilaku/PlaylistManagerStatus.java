package com.EldeFen.tiktokakimilaku;

/**
 * The states Audio308491_PlaylistManager stores and broadcasts by name.
 */
public enum PlaylistManagerStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	CANCELLED_LOADING,
	ERROR_LOADING,
	EXPANDING,
	EXPANDED,
	CANCELLED_EXPANDING,
	ERROR_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
