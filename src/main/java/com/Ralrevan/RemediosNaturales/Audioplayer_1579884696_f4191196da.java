package com.Ralrevan.RemediosNaturales;

import android.content.Intent;

/**
 * Player screen of the playlist kept by Audioplayer_1579884696_f4191196da_PlaylistManager.
 */
public class Audioplayer_1579884696_f4191196da extends PlayerScreen {
	/** The file of the track in dialog 2. */
	String infoFile;
	/** Why the last lookup failed; cleared once a track is found. */
	String trackMessage;
	/** Set when dialog 2 is asked for. */
	boolean infoDialogRequested;

	public Audioplayer_1579884696_f4191196da() {
		super(Audioplayer_1579884696_f4191196da_PlaylistManager.getActionPrefix(), R.string.playlist_f4191196da,
				R.array.files_f4191196da, R.array.titles_f4191196da, R.array.descriptions_f4191196da,
				R.array.track_types_f4191196da);
	}

	@Override
	Intent createLoadIntent(String fileName) {
		return Audioplayer_1579884696_f4191196da_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1579884696_f4191196da_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1579884696_f4191196da_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackLookup.TrackCallback createTrackCallback(AudioItem item) {
		return new Audioplayer_1579884696_f4191196da$16(this, item);
	}

	/** Hands a lookup's result on to $17, $18 or $19, on the main thread. */
	static void access$3300(Audioplayer_1579884696_f4191196da activity, AudioItem item, TrackLookupResult result) {
		activity.showResult(result, new Audioplayer_1579884696_f4191196da$19(activity),
				new Audioplayer_1579884696_f4191196da$18(activity, item),
				new Audioplayer_1579884696_f4191196da$17(activity, item));
	}

	/** Writes the info fields into the text of dialog 2. */
	static void access$5100(Audioplayer_1579884696_f4191196da activity) {
		activity.composeInfo(activity.infoFile);
	}

	/** A track was found, so the last lookup error no longer holds. */
	static void access$5300(Audioplayer_1579884696_f4191196da activity) {
		activity.trackMessage = null;
	}

	/** Drops the last dialog 2, so that showDialog(2) builds it from the fields anew. */
	static void access$5500(Audioplayer_1579884696_f4191196da activity) {
		activity.removeDialog(2);
	}
}
