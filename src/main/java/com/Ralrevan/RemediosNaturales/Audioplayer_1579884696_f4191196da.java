package com.Ralrevan.RemediosNaturales;

import android.content.Intent;
import android.widget.Toast;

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
		return new TrackLookupCallback(this, item);
	}

	/**
	 * Hands a lookup's result on to ShowTrackInfo, ShowTitleAndFile or ShowLookupFailed, on the main
	 * thread.
	 */
	static void showLookupResult(Audioplayer_1579884696_f4191196da activity, AudioItem item, TrackLookupResult result) {
		activity.showResult(result, new ShowLookupFailed(activity),
				new ShowTitleAndFile(activity, item),
				new ShowTrackInfo(activity, item));
	}

	/** Writes the info fields into the text of dialog 2. */
	static void composeTrackInfo(Audioplayer_1579884696_f4191196da activity) {
		activity.composeInfo(activity.infoFile);
	}

	/** A track was found, so the last lookup error no longer holds. */
	static void clearLookupError(Audioplayer_1579884696_f4191196da activity) {
		activity.trackMessage = null;
	}

	/** Drops the last dialog 2, so that showDialog(2) builds it from the fields anew. */
	static void removeInfoDialog(Audioplayer_1579884696_f4191196da activity) {
		activity.removeDialog(2);
	}

	static final class TrackLookupCallback implements
			TrackLookup.TrackCallback {

		final Audioplayer_1579884696_f4191196da player;
		final AudioItem item;

		TrackLookupCallback(
				Audioplayer_1579884696_f4191196da player, AudioItem audioitem) {
			this.player = player;
			this.item = audioitem;
		}

		@Override
		public final void onResult(TrackLookupResult result) {
			Audioplayer_1579884696_f4191196da.showLookupResult(player,
					item, result);
		}

		/**
		 * Only UNREADABLE and NOT_FOUND store their message in trackMessage; any other code is
		 * ignored.
		 */
		@Override
		public final void onError(String message, int replyCode) {
			if (replyCode == TrackLookup.UNREADABLE || replyCode == TrackLookup.NOT_FOUND)
				player.trackMessage = message;
		}

	}

	static final class ShowTrackInfo implements
			TrackInfoListener {

		final Audioplayer_1579884696_f4191196da player;
		final AudioItem item;

		ShowTrackInfo(
				Audioplayer_1579884696_f4191196da player,
				AudioItem audioitem) {
			this.player = player;
			this.item = audioitem;
		}

		/**
		 * Fills the info fields from the item and, when present, the media info, using empty strings
		 * for a null result. It then replaces dialog 3 with dialog 2.
		 */
		@Override
		public final void onTrackInfo(TrackMetadata media) {
			player.removeDialog(3);
			Audioplayer_1579884696_f4191196da.clearLookupError(player);
			player.infoTitle = item.title;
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
			player.infoFile = item.file;
			Audioplayer_1579884696_f4191196da.composeTrackInfo(player);
			player.infoDialogRequested = true;
			Audioplayer_1579884696_f4191196da.removeInfoDialog(player);
			player.showDialog(2);
		}
	}

	static final class ShowTitleAndFile implements
			Runnable {

		final Audioplayer_1579884696_f4191196da player;
		final AudioItem item;

		ShowTitleAndFile(
				Audioplayer_1579884696_f4191196da player,
				AudioItem audioitem) {
			this.player = player;
			this.item = audioitem;
		}

		/**
		 * Used when no media info is available. Artist, album, genre and comment are cleared so values
		 * from an earlier item are not shown.
		 */
		@Override
		public final void run() {
			player.removeDialog(3);
			Audioplayer_1579884696_f4191196da.clearLookupError(player);
			Audioplayer_1579884696_f4191196da.removeInfoDialog(player);
			player.infoTitle = item.title;
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
			player.infoComment = "";
			player.infoFile = item.file;
			Audioplayer_1579884696_f4191196da.composeTrackInfo(player);
			player.infoDialogRequested = true;
			player.showDialog(2);
		}

	}

	static final class ShowLookupFailed implements
			Runnable {

		final Audioplayer_1579884696_f4191196da player;

		ShowLookupFailed(
				Audioplayer_1579884696_f4191196da player) {
			this.player = player;
		}

		/**
		 * Closes dialog 3 and shows a long toast.
		 */
		@Override
		public final void run() {
			player.removeDialog(3);
			Toast.makeText(player,
					R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

	}
}
