package com.Ralrevan.RemediosNaturales;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the info dialog. No info fields are changed.
 */
final class Audioplayer_1579881863_83bbc460bd$19 implements Runnable{
	final Audioplayer_1579881863_83bbc460bd activity;
	Audioplayer_1579881863_83bbc460bd$19(final Audioplayer_1579881863_83bbc460bd audioFileActivity) {
		super();
		this.activity = audioFileActivity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
