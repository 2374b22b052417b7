package com.elvovex.dj_feeling_good_remix_offline;

/**
 * Download listener bound to one AudioItem; every result is handed back to the activity together
 * with that item.
 */
final class Audioplayer_Main$16 implements Downloads.DownloadListener {
	
	final Audioplayer_Main this$0;
	final AudioItem val$item;
	
	Audioplayer_Main$16(
			Audioplayer_Main outer,
			AudioItem i) {
		this$0 = outer;
		val$item = i;
	}

	@Override
	public final void onDownloadFinished(DownloadResult result) {
	
		this$0.handleDownloadResult(val$item, result);
	}


	@Override
	public final void onDownloadStatus(String url, int error_code) {
		
		// Only statuses -1 and -3 are recorded
		if (error_code != -3 && error_code != -1)
		{
			return;
		}
		
		this$0.failedUrl = url;
		
	}
}
