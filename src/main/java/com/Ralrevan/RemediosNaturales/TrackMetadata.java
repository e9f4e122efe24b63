package com.Ralrevan.RemediosNaturales;

/**
 * The tags read from a track's file; a tag the file lacks is blank.
 */
public class TrackMetadata {
	public final String artist;
	public final String album;
	public final String genre;

	public TrackMetadata(String artist, String album, String genre) {
		this.artist = artist == null ? "" : artist;
		this.album = album == null ? "" : album;
		this.genre = genre == null ? "" : genre;
	}
}
