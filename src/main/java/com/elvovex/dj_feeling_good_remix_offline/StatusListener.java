package com.elvovex.dj_feeling_good_remix_offline;

/**
 * Something that reports the status changes of the cache's items to one callback.
 */
public interface StatusListener {
	interface StatusCallback {
		void onStatusChanged(String key, CacheItem.Status status);
	}

	/**
	 * One callback at a time. Downloads passes null when it closes.
	 */
	void setStatusCallback(StatusCallback callback);
}
