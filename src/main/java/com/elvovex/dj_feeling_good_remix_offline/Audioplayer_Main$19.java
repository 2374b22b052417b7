package com.elvovex.dj_feeling_good_remix_offline;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast instead of the info dialog.
 */
final class Audioplayer_Main$19 implements Runnable {
	
	final Audioplayer_Main this$0;
	
	Audioplayer_Main$19(
			Audioplayer_Main outer) {
		this$0 = outer;
	}

	@Override
	public final void run() {
		
		this$0.removeDialog(3);
		
		// The activity serves as the Context, so this must run on the UI thread.
		Toast.makeText(
				this$0,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
