package com.elvovex.dj_feeling_good_remix_offline;

/**
 * Fills the activity's track-info fields for one item and shows dialog 2 once dialog 3 has been
 * removed.
 */
final class Audioplayer_Main$17 implements TrackInfoListener {
	
	final Audioplayer_Main this$0;
	final AudioItem val$item;
	
	Audioplayer_Main$17(
			Audioplayer_Main outer,
			AudioItem i) {
		this$0 = outer;
		val$item = i;
		
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this$0.removeDialog(3);
		
		this$0.clearTrackInfo();
		// The title and file always come from the item; artist, album and genre come from info, or
		// empty strings when info is null.
		this$0.infoTitle = val$item.title;
		
		if (info != null)
		{
			this$0.infoArtist = info.artist;
			this$0.infoAlbum = info.album;
			this$0.infoGenre = info.genre;
		}
		else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoFile = val$item.file;
		this$0.applyTrackInfo();
		// Set after applyTrackInfo, so the flag only turns true once the fields have been applied.
		this$0.trackInfoReady = true;
		
		this$0.refreshViews();
		this$0.showDialog(2);
	}
}
