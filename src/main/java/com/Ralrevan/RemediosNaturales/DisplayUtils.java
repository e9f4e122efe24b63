package com.Ralrevan.RemediosNaturales;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The orientation and width of the screen, from the context's configuration and display metrics.
 */
public final class DisplayUtils {
	private DisplayUtils() {
	}

	public static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/** The screen's width in pixels. */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
