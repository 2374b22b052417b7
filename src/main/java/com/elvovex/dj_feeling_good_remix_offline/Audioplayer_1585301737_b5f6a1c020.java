package com.elvovex.dj_feeling_good_remix_offline;

/**
 * The player screen with its own callbacks: its track info shows the description in place of the
 * file.
 */
public class Audioplayer_1585301737_b5f6a1c020 extends Audioplayer_Main {
	// The URL of the last download that failed
	String downloadErrorMessage;
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment,
			trackInfoDescription;

	// The download-result, apply, clear and refresh steps that the callbacks call
	static void access$3300(Audioplayer_1585301737_b5f6a1c020 outer, AudioItem item,
							DownloadResult result) {
		outer.failedUrl = outer.downloadErrorMessage;
		outer.downloadErrorMessage = null;
		outer.handleDownloadResult(item, result);
	}

	static void access$5100(Audioplayer_1585301737_b5f6a1c020 outer) {
		outer.applyTrackInfo();
	}

	static void access$5300(Audioplayer_1585301737_b5f6a1c020 outer) {
		outer.clearTrackInfo();
	}

	static void access$5500(Audioplayer_1585301737_b5f6a1c020 outer) {
		outer.refreshViews();
	}

	@Override
	Downloads.DownloadListener newDownloadListener(AudioItem item) {
		return new Audioplayer_1585301737_b5f6a1c020$16(this, item);
	}

	@Override
	TrackInfoListener newTrackInfoListener(AudioItem item) {
		return new Audioplayer_1585301737_b5f6a1c020$17(this, item);
	}

	@Override
	Runnable newTrackInfoFallback(AudioItem item) {
		return new Audioplayer_1585301737_b5f6a1c020$18(this, item);
	}

	@Override
	Runnable newTrackInfoFailure() {
		return new Audioplayer_1585301737_b5f6a1c020$19(this);
	}

	@Override
	void clearTrackInfo() {
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoGenre = trackInfoComment =
				trackInfoDescription = null;
		trackInfoReady = false;
	}

	@Override
	void applyTrackInfo() {
		setTrackInfoText(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre,
				trackInfoComment, R.string.label_description, trackInfoDescription);
	}
}
