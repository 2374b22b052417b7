package com.elvovex.dj_feeling_good_remix_offline;

/**
 * Hears a track's tags, on the UI thread.
 */
public interface TrackInfoListener {
	/**
	 * Called only on success. A failure runs the onError passed to TrackInfo.read instead.
	 */
	void onTrackInfo(TrackInfo info);
}
