package com.Ralrevan.RemediosNaturales;

/**
 * What a TrackLookup found: whether the track could be read, and its tags (null when it has none).
 */
public class TrackLookupResult {
	public final boolean found;
	public final TrackMetadata metadata;

	public TrackLookupResult(boolean found, TrackMetadata metadata) {
		this.found = found;
		this.metadata = metadata;
	}
}
