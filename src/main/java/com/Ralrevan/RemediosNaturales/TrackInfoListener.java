package com.Ralrevan.RemediosNaturales;

/**
 * Receives the tags read for a track, or null when there are none.
 */
public interface TrackInfoListener {
	void onTrackInfo(TrackMetadata trackMetadata);
}
