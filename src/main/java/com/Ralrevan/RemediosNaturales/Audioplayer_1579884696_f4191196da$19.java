package com.Ralrevan.RemediosNaturales;

import android.widget.Toast;

final class Audioplayer_1579884696_f4191196da$19 implements
		Runnable {

	final Audioplayer_1579884696_f4191196da player;

	Audioplayer_1579884696_f4191196da$19(
			Audioplayer_1579884696_f4191196da player) {
		this.player = player;
	}

	/**
	 * Closes dialog 3 and shows a long toast; 1 is Toast.LENGTH_LONG.
	 */
	@Override
	public final void run() {
		player.removeDialog(3);
		Toast.makeText(player, 
				R.string.unable_to_get_track_info, 1).show();
	}

}
