package com.Ralrevan.RemediosNaturales;

/**
 * Fallback path: shows dialog 2 with only the item's title and URL. Every other info field is
 * blank, as with null metadata.
 */
final class Audioplayer_1579881863_83bbc460bd$18 implements Runnable{
	final Audioplayer_1579881863_83bbc460bd activity;
	final AudioItem item;

	Audioplayer_1579881863_83bbc460bd$18(final Audioplayer_1579881863_83bbc460bd audioFileActivity, final AudioItem audioItem) {
		super();
		this.activity = audioFileActivity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audioplayer_1579881863_83bbc460bd.access$5300(this.activity);
		Audioplayer_1579881863_83bbc460bd.access$5500(this.activity);
		this.activity.infoTitle = this.item.title;
		this.activity.infoAlbum = "";
		this.activity.infoArtist = "";
		this.activity.infoGenre = "";
		this.activity.infoComment = "";
		this.activity.infoUrl = this.item.file;

		Audioplayer_1579881863_83bbc460bd.access$5100(this.activity);
		this.activity.trackInfoShown = true;
		this.activity.showDialog(2);
	}
}
