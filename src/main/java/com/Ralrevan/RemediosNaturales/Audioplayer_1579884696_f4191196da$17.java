package com.Ralrevan.RemediosNaturales;

final class Audioplayer_1579884696_f4191196da$17 implements
		TrackInfoListener {

	final Audioplayer_1579884696_f4191196da player;
	final AudioItem val$item;

	Audioplayer_1579884696_f4191196da$17(
			Audioplayer_1579884696_f4191196da player,
			AudioItem audioitem) {
		this.player = player;
		this.val$item = audioitem;
	}

	/**
	 * Fills the info fields from the item and, when present, the media info, using empty strings
	 * for a null result. It then replaces dialog 3 with dialog 2.
	 */
	@Override
	public final void onTrackInfo(TrackMetadata media) {
		player.removeDialog(3);
		Audioplayer_1579884696_f4191196da.access$5300(player);
		player.infoTitle = val$item.title;
		if (media != null) {
			player.infoArtist = media.artist;
			player.infoAlbum = media.album;
			player.infoGenre = media.genre;
		} else {
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
		}
		player.infoComment = "";
		player.infoFile = val$item.file;
		Audioplayer_1579884696_f4191196da.access$5100(player);
		player.infoDialogRequested = true;
		Audioplayer_1579884696_f4191196da.access$5500(player);
		player.showDialog(2);
	}
}
