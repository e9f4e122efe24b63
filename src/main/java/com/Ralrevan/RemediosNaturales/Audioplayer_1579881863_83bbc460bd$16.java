package com.Ralrevan.RemediosNaturales;

/**
 * Lookup callback bound to one item. Results are forwarded to the activity together with that same
 * item.
 */
final class Audioplayer_1579881863_83bbc460bd$16 implements TrackLookup.TrackCallback{
	final Audioplayer_1579881863_83bbc460bd activity;
	final AudioItem item;

	Audioplayer_1579881863_83bbc460bd$16(final Audioplayer_1579881863_83bbc460bd activity, final AudioItem audioItem) {
		super();
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onResult(final TrackLookupResult trackLookupResult) {
		Audioplayer_1579881863_83bbc460bd.access$3300(this.activity, this.item, trackLookupResult);
	}

	@Override
	public void onError(String msg, int replyCode) {
		// Only these reply codes keep their message
		if(replyCode == -3 || replyCode == -1) {
			// Other reply codes leave trackLookupError unchanged.
			activity.trackLookupError = msg;
		}
	}
}
