package com.elvovex.dj_feeling_good_remix_offline;

/**
 * What the last request of a playlist manager left.
 */
public enum PlaylistStatus {
	/**
	 * Grouped by stage: loading, then expanding, then saving.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
