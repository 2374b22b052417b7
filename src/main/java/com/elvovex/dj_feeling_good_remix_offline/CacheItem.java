package com.elvovex.dj_feeling_good_remix_offline;

/**
 * One entry of an {@link AudioCacheMap}: the file that a track is stored in, whether that file is
 * downloaded, and how far its download has come.
 */
public class CacheItem {
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public String fileName;
	public boolean available;
	public int progress;
	/**
	 * READY is also what AudioCacheMap.read assumes when the status is missing. The fields are
	 * changed under the owning map's lock.
	 */
	public Status status = Status.READY;

	/**
	 * An item with no file that is not available and READY.
	 */
	public static CacheItem empty() {
		// A new instance each call, so callers can change it without affecting any other item.
		return new CacheItem();
	}
}
