package com.Ralrevan.RemediosNaturales;

import android.content.Intent;

/**
 * Player screen of the playlist kept by Audioplayer_1579881863_83bbc460bd_PlaylistManager.
 */
public class Audioplayer_1579881863_83bbc460bd extends PlayerScreen {
	/** The file of the track in dialog 2. */
	String infoUrl;
	/** Why the last lookup failed; cleared once a track is found. */
	String trackLookupError;
	/** Set when dialog 2 is asked for. */
	boolean trackInfoShown;

	public Audioplayer_1579881863_83bbc460bd() {
		super(Audioplayer_1579881863_83bbc460bd_PlaylistManager.getActionPrefix(), R.string.playlist_83bbc460bd,
				R.array.files_83bbc460bd, R.array.titles_83bbc460bd, R.array.descriptions_83bbc460bd,
				R.array.track_types_83bbc460bd);
	}

	@Override
	Intent createLoadIntent(String fileName) {
		return Audioplayer_1579881863_83bbc460bd_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1579881863_83bbc460bd_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1579881863_83bbc460bd_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	TrackLookup.TrackCallback createTrackCallback(AudioItem item) {
		return new Audioplayer_1579881863_83bbc460bd$16(this, item);
	}

	/** Hands a lookup's result on to $17, $18 or $19, on the main thread. */
	static void access$3300(Audioplayer_1579881863_83bbc460bd activity, AudioItem item, TrackLookupResult result) {
		activity.showResult(result, new Audioplayer_1579881863_83bbc460bd$19(activity),
				new Audioplayer_1579881863_83bbc460bd$18(activity, item),
				new Audioplayer_1579881863_83bbc460bd$17(activity, item));
	}

	/** Writes the info fields into the text of dialog 2. */
	static void access$5100(Audioplayer_1579881863_83bbc460bd activity) {
		activity.composeInfo(activity.infoUrl);
	}

	/** A track was found, so the last lookup error no longer holds. */
	static void access$5300(Audioplayer_1579881863_83bbc460bd activity) {
		activity.trackLookupError = null;
	}

	/** Drops the last dialog 2, so that showDialog(2) builds it from the fields anew. */
	static void access$5500(Audioplayer_1579881863_83bbc460bd activity) {
		activity.removeDialog(2);
	}
}
