package com.elvovex.dj_feeling_good_remix_offline;

import android.content.Context;
import android.content.res.Configuration;

final class DisplayUtils {
	private DisplayUtils() {
	}

	/**
	 * True when the screen's size is large or more.
	 */
	static boolean isLargeScreen(Context context) {
		// The mask keeps only the size bits. The size constants rise from small to xlarge, so
		// extra-large screens count too.
		int size = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The display's width in pixels.
	 */
	static int getScreenWidth(Context context) {
		// Follows the current orientation, so it changes on rotation.
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
