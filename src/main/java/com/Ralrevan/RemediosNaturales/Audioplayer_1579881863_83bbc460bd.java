/*
 * Wires this player screen to its playlist manager and handles the info lookup for one track.
 * PlayerScreen gets the manager's action prefix and this playlist's resources, and asks the
 * manager for load intents and the loaded playlist. A lookup reports through TrackLookupCallback:
 * reply codes UNREADABLE and NOT_FOUND store their message, while a result goes to showResult with
 * three handlers. Two handlers fill the inherited info fields, set infoUrl and show dialog 2; the
 * third shows a toast. All three first remove dialog 3.
 */
package com.Ralrevan.RemediosNaturales;

import android.content.Intent;
import android.widget.Toast;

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
		// PlayerScreen gets the manager's action prefix, this playlist's name string and its four
		// arrays of files, titles, descriptions and track types.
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
		// The loaded playlist is read from the manager, not held in the activity, so
		// setCurrentPlaylist must go through the manager as well.
		return Audioplayer_1579881863_83bbc460bd_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1579881863_83bbc460bd_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	TrackLookup.TrackCallback createTrackCallback(AudioItem item) {
		// Each lookup gets its own callback holding the activity and the item, so the handlers
		// show that item's title and file.
		return new TrackLookupCallback(this, item);
	}

	/**
	 * Hands a lookup's result on to ShowTrackInfo, ShowTitleAndFile or ShowLookupFailed, on the main
	 * thread.
	 */
	static void showLookupResult(Audioplayer_1579881863_83bbc460bd activity, AudioItem item, TrackLookupResult result) {
		// All three handlers share the activity; only the two that fill dialog 2 also need the
		// item.
		activity.showResult(result, new ShowLookupFailed(activity),
				new ShowTitleAndFile(activity, item),
				new ShowTrackInfo(activity, item));
	}

	/** Writes the info fields into the text of dialog 2. */
	static void composeTrackInfo(Audioplayer_1579881863_83bbc460bd activity) {
		// Uses infoUrl, so both info handlers set it before calling this.
		activity.composeInfo(activity.infoUrl);
	}

	/** A track was found, so the last lookup error no longer holds. */
	static void clearLookupError(Audioplayer_1579881863_83bbc460bd activity) {
		activity.trackLookupError = null;
	}

	/** Drops the last dialog 2, so that showDialog(2) builds it from the fields anew. */
	static void removeInfoDialog(Audioplayer_1579881863_83bbc460bd activity) {
		activity.removeDialog(2);
	}

	static final class TrackLookupCallback implements TrackLookup.TrackCallback{
		final Audioplayer_1579881863_83bbc460bd activity;
		final AudioItem item;

		TrackLookupCallback(final Audioplayer_1579881863_83bbc460bd activity, final AudioItem audioItem) {
			super();
			this.activity = activity;
			this.item = audioItem;
		}

		@Override
		public final void onResult(final TrackLookupResult trackLookupResult) {
			Audioplayer_1579881863_83bbc460bd.showLookupResult(this.activity, this.item, trackLookupResult);
		}

		@Override
		public void onError(String msg, int replyCode) {
			// Only these reply codes keep their message
			if(replyCode == TrackLookup.UNREADABLE || replyCode == TrackLookup.NOT_FOUND) {
				// The message is not cleared here; only a handler that fills dialog 2 clears it,
				// through clearLookupError.
				activity.trackLookupError = msg;
			}
		}
	}

	static final class ShowTrackInfo implements TrackInfoListener{
		final Audioplayer_1579881863_83bbc460bd activity;
		final AudioItem item;

		ShowTrackInfo(final Audioplayer_1579881863_83bbc460bd audioFileActivity, final AudioItem audioItem) {
			super();
			this.activity = audioFileActivity;
			this.item = audioItem;
		}

		@Override
		public final void onTrackInfo(final TrackMetadata trackMetadata) {
			this.activity.removeDialog(3);
			Audioplayer_1579881863_83bbc460bd.clearLookupError(this.activity);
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
				// infoComment is emptied in both branches, so dialog 2 never shows a comment.
				this.activity.infoComment = "";
			}

			this.activity.infoUrl = this.item.file;
			Audioplayer_1579881863_83bbc460bd.composeTrackInfo(this.activity);
			this.activity.trackInfoShown = true;
			// The old dialog 2 is dropped after the fields and text are set and before
			// showDialog(2), so the new dialog is built from them.
			Audioplayer_1579881863_83bbc460bd.removeInfoDialog(this.activity);
			this.activity.showDialog(2);
		}
	}

	static final class ShowTitleAndFile implements Runnable{
		final Audioplayer_1579881863_83bbc460bd activity;
		final AudioItem item;

		ShowTitleAndFile(final Audioplayer_1579881863_83bbc460bd audioFileActivity, final AudioItem audioItem) {
			super();
			this.activity = audioFileActivity;
			this.item = audioItem;
		}

		@Override
		public final void run() {
			// Does the same as ShowTrackInfo with no metadata, but drops dialog 2 before setting
			// the fields; this is safe because showDialog(2) still comes last.
			this.activity.removeDialog(3);
			Audioplayer_1579881863_83bbc460bd.clearLookupError(this.activity);
			Audioplayer_1579881863_83bbc460bd.removeInfoDialog(this.activity);
			this.activity.infoTitle = this.item.title;
			this.activity.infoAlbum = "";
			this.activity.infoArtist = "";
			this.activity.infoGenre = "";
			this.activity.infoComment = "";
			this.activity.infoUrl = this.item.file;

			Audioplayer_1579881863_83bbc460bd.composeTrackInfo(this.activity);
			this.activity.trackInfoShown = true;
			this.activity.showDialog(2);
		}
	}

	static final class ShowLookupFailed implements Runnable{
		final Audioplayer_1579881863_83bbc460bd activity;
		ShowLookupFailed(final Audioplayer_1579881863_83bbc460bd audioFileActivity) {
			super();
			this.activity = audioFileActivity;
		}

		@Override
		public final void run() {
			this.activity.removeDialog(3);
			// On failure, the info fields, infoUrl and trackInfoShown keep their earlier values.
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
