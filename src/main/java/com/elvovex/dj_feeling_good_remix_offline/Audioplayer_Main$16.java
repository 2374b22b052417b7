package com.elvovex.dj_feeling_good_remix_offline;

/**
 * Download listener bound to one AudioItem; a successful result is handed back to the activity
 * together with that item.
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
	public final void onDownloaded(DownloadResult result) {
	
		this$0.handleDownloadResult(val$item, result);
	}


	@Override
	public final void onDownloadFailed(String url, int error_code) {
		
		// Only -1 and -3 errors are recorded
		if (error_code != -3 && error_code != -1)
		{
			return;
		}
		
		this$0.failedUrl = url;
		
	}
}
