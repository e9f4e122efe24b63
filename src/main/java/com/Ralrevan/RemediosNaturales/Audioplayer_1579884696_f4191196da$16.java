package com.Ralrevan.RemediosNaturales;

final class Audioplayer_1579884696_f4191196da$16 implements
		TrackLookup.TrackCallback {

	final Audioplayer_1579884696_f4191196da player;
	final AudioItem val$item;

	Audioplayer_1579884696_f4191196da$16(
			Audioplayer_1579884696_f4191196da player, AudioItem audioitem) {
		this.player = player;
		this.val$item = audioitem;
	}

	@Override
	public final void onResult(TrackLookupResult song) {
		Audioplayer_1579884696_f4191196da.access$3300(player,
				val$item, song);
	}

	/**
	 * Only status codes -3 and -1 store their message in trackMessage; any other code is ignored.
	 */
	@Override
	public final void onError(String s, int i) {
		if (i == -3 || i == -1)
			player.trackMessage = s;
	}

}
