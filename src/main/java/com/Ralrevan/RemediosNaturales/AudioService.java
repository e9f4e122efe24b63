package com.Ralrevan.RemediosNaturales;

/**
 * Told by the playlist managers of every playlist they load or expand. It keeps the last one it
 * was told of; the app has no player yet to hand it on to.
 */
public class AudioService {
	private static Playlist playlist;

	static Playlist getPlaylist() {
		return playlist;
	}

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
