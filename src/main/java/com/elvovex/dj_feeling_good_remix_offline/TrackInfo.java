package com.elvovex.dj_feeling_good_remix_offline;

import android.app.Activity;
import android.media.MediaMetadataRetriever;

/**
 * The tags of a downloaded track.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String genre;

	/**
	 * Reads the tags of the file off the UI thread; the listener hears them on the UI thread, or
	 * onError runs there when they can't be read.
	 */
	static void read(Activity activity, String path, TrackInfoListener listener, Runnable onError) {
		// Each call starts its own thread.
		new Thread(() -> {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(path);
				TrackInfo info = new TrackInfo();
				// extractMetadata returns null for a missing tag, so any field may be null.
				info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
				activity.runOnUiThread(() -> listener.onTrackInfo(info));
			} catch (RuntimeException e) {
				activity.runOnUiThread(onError);
			} finally {
				try {
					// Runs on both paths so the retriever's native resources are freed.
					retriever.release();
				} catch (Exception e) {
					// Nothing is left to free
				}
			}
		}, "TrackInfo").start();
	}
}
