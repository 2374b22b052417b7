/*
 * A variant of the player screen that hands its own listener objects to the base activity's
 * factory methods. Those listeners store track info in this class's trackInfo fields, and the last
 * line of dialog 2 shows the track's description instead of its URL. A failed download's URL is
 * held in failedDownloadUrl and moved into the base failedUrl only when the result arrives, so the
 * base toast logic still sees it.
 */
package com.elvovex.dj_feeling_good_remix_offline;

import android.widget.Toast;

/**
 * The player screen with its own callbacks: its track info shows the description in place of the
 * file.
 */
public class Audioplayer_1585301737_b5f6a1c020 extends Audioplayer_Main {
	// The URL of the last download that failed
	String failedDownloadUrl;
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment,
			trackInfoDescription;

	// Hands the failed URL on with the download result
	static void reportDownloadResult(Audioplayer_1585301737_b5f6a1c020 outer, AudioItem item,
							DownloadResult result) {
		// Clearing the field afterwards keeps a later download from reporting an old URL. A
		// success carries the URL across as well, but handleDownloadResult ignores it when the
		// path is set.
		outer.failedUrl = outer.failedDownloadUrl;
		outer.failedDownloadUrl = null;
		outer.handleDownloadResult(item, result);
	}

	@Override
	Downloads.DownloadListener newDownloadListener(AudioItem item) {
		return new ItemDownloadListener(this, item);
	}

	@Override
	TrackInfoListener newTrackInfoListener(AudioItem item) {
		return new ItemTrackInfoListener(this, item);
	}

	@Override
	Runnable newTrackInfoFallback(AudioItem item) {
		return new TrackInfoFallback(this, item);
	}

	@Override
	Runnable newTrackInfoFailure() {
		return new TrackInfoFailure(this);
	}

	@Override
	void clearTrackInfo() {
		// Only this class's fields are cleared. The base info fields are left as they were.
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoGenre = trackInfoComment =
				trackInfoDescription = null;
		trackInfoReady = false;
	}

	@Override
	void applyTrackInfo() {
		setTrackInfoText(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre,
				trackInfoComment, R.string.label_description, trackInfoDescription);
	}

	static final class ItemDownloadListener
		implements Downloads.DownloadListener
	{

		@Override
		public final void onDownloadFinished(DownloadResult downloadResult)
		{
			reportDownloadResult(outer, audioItem, downloadResult);
		}

		@Override
		public final void onDownloadStatus(String url, int status)
		{
			// Only these two status values record the URL. Any other status leaves it unchanged.
			if (status == -3 || status == -1)
			{
				outer.failedDownloadUrl = url;
			}
		}

		final Audioplayer_1585301737_b5f6a1c020 outer;
		final AudioItem audioItem;

		ItemDownloadListener(Audioplayer_1585301737_b5f6a1c020 outer, AudioItem audioItem)
		{
			this.outer = outer;
			this.audioItem = audioItem;
		}
	}

	static final class ItemTrackInfoListener
		implements TrackInfoListener
	{

		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			// Dismisses the progress dialog 3 that the long press opened.
			outer.removeDialog(3);
			outer.clearTrackInfo();
			outer.trackInfoTitle = audioItem.title;
			// When info is null, the fields get empty strings, which setTrackInfoText skips. Only
			// the heading and the description then show.
			if (trackInfo != null)
			{
				outer.trackInfoArtist = trackInfo.artist;
				outer.trackInfoAlbum = trackInfo.album;
				outer.trackInfoGenre = trackInfo.genre;
			} else
			{
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoGenre = "";
			}
			outer.trackInfoComment = "";
			outer.trackInfoDescription = audioItem.description;
			// applyTrackInfo discards dialog 2, so the showDialog below builds it again with this
			// track's text.
			outer.applyTrackInfo();
			outer.trackInfoReady = true;
			outer.refreshViews();
			outer.showDialog(2);
		}

		final Audioplayer_1585301737_b5f6a1c020 outer;
		final AudioItem audioItem;

		ItemTrackInfoListener(Audioplayer_1585301737_b5f6a1c020 outer, AudioItem audioItem)
		{
			this.outer = outer;
			this.audioItem = audioItem;
		}
	}

	static final class TrackInfoFallback
		implements Runnable
	{

		@Override
		public final void run()
		{
			outer.removeDialog(3);
			outer.clearTrackInfo();
			// The views refresh here while trackInfoReady is still false from clearTrackInfo,
			// before the new fields are filled in.
			outer.refreshViews();
			outer.trackInfoTitle = audioItem.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoGenre = "";
			outer.trackInfoComment = "";
			outer.trackInfoDescription = audioItem.description;
			outer.applyTrackInfo();
			outer.trackInfoReady = true;
			outer.showDialog(2);
		}

		final Audioplayer_1585301737_b5f6a1c020 outer;
		final AudioItem audioItem;

		TrackInfoFallback(Audioplayer_1585301737_b5f6a1c020 outer, AudioItem audioItem)
		{
			this.outer = outer;
			this.audioItem = audioItem;
		}
	}

	static final class TrackInfoFailure
		implements Runnable
	{

		@Override
		public final void run()
		{
			outer.removeDialog(3);
			// Previously built track info is left untouched. Only the progress dialog goes and a
			// toast shows.
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		final Audioplayer_1585301737_b5f6a1c020 outer;

		TrackInfoFailure(Audioplayer_1585301737_b5f6a1c020 outer)
		{
			this.outer = outer;
		}
	}
}
