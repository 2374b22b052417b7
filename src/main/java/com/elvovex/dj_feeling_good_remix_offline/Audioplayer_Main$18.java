package com.elvovex.dj_feeling_good_remix_offline;

/**
 * Fallback that shows dialog 2 with only the item's title and file, every other info field empty.
 */
final class Audioplayer_Main$18 implements Runnable {
	
	final Audioplayer_Main this$0;
	final AudioItem val$item;
	
	Audioplayer_Main$18(
			Audioplayer_Main outer,
			AudioItem ai_obj) {
		this$0 = outer;
		val$item = ai_obj;
	}

	@Override
	public final void run() {
		
		this$0.removeDialog(3);
		
		this$0.clearTrackInfo();
		
		// The views are refreshed here before the fields are filled, unlike the listener path,
		// which refreshes afterwards.
		this$0.refreshViews();
		
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoFile = val$item.file;
		this$0.applyTrackInfo();
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}
}
