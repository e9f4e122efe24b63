package com.Ralrevan.RemediosNaturales;

final class Audioplayer_1579884696_f4191196da$18 implements
		Runnable {

	final Audioplayer_1579884696_f4191196da player;
	final AudioItem val$item;

	Audioplayer_1579884696_f4191196da$18(
			Audioplayer_1579884696_f4191196da player,
			AudioItem audioitem) {
		this.player = player;
		this.val$item = audioitem;
	}

	/**
	 * Used when no media info is available. Artist, album, genre and comment are cleared so values
	 * from an earlier item are not shown.
	 */
	@Override
	public final void run() {
		player.removeDialog(3);
		Audioplayer_1579884696_f4191196da.access$5300(player);
		Audioplayer_1579884696_f4191196da.access$5500(player);
		player.infoTitle = val$item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoGenre = "";
		player.infoComment = "";
		player.infoFile = val$item.file;
		Audioplayer_1579884696_f4191196da.access$5100(player);
		player.infoDialogRequested = true;
		player.showDialog(2);
	}

}
