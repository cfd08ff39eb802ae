package com.mivorio.dev516441.app480089;

/*
 * The state of a PlaylistManager, kept in its shared prefs.
 */
public enum PlaylistStatus {
	/**
	 * Loading, expanding and saving each have a running, a success and an error constant.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING,
	EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
