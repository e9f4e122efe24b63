package com.Ralrevan.RemediosNaturales;

/**
 * Fills the activity's info fields from the lookup result, then replaces dialog 3 with dialog 2.
 */
final class Audioplayer_1579881863_83bbc460bd$17 implements TrackInfoListener{
	final Audioplayer_1579881863_83bbc460bd activity;
	final AudioItem item;

	Audioplayer_1579881863_83bbc460bd$17(final Audioplayer_1579881863_83bbc460bd audioFileActivity, final AudioItem audioItem) {
		super();
		this.activity = audioFileActivity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata trackMetadata) {
		// Dialog 3 is removed first, so it is closed whichever branch below runs.
		this.activity.removeDialog(3);
		Audioplayer_1579881863_83bbc460bd.access$5300(this.activity);
		// The title and URL always come from the item, never from trackMetadata.
		this.activity.infoTitle = this.item.title;

		if(trackMetadata == null) {
			// Unknown track info, show empty fields
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
			this.activity.infoComment = "";
		}
		else{
			this.activity.infoArtist = trackMetadata.artist;
			this.activity.infoAlbum = trackMetadata.album;
			this.activity.infoGenre = trackMetadata.genre;
			// The comment field is blank in both branches.
			this.activity.infoComment = "";
		}

		this.activity.infoUrl = this.item.file;
		Audioplayer_1579881863_83bbc460bd.access$5100(this.activity);
		// The flag is set before showDialog(2), so it is already true while the dialog is being
		// built.
		this.activity.trackInfoShown = true;
		Audioplayer_1579881863_83bbc460bd.access$5500(this.activity);
		this.activity.showDialog(2);
	}
}
