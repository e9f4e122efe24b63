package com.Ralrevan.RemediosNaturales;

/**
 * A track of a playlist: the audio file, its title, description and track type.
 */
public class AudioItem {
	public String title;
	public String file;
	public String description;
	public String trackType;

	public AudioItem(String file, String title, String description, String trackType) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
