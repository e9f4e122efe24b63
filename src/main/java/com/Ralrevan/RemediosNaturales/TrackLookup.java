package com.Ralrevan.RemediosNaturales;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

/**
 * Looks a track up, off the main thread: its file, a name in the app's files folder, and the tags
 * MediaMetadataRetriever reads from it. The callback hears of each problem met through onError,
 * then of the outcome through onResult.
 */
public class TrackLookup implements Runnable {
	/** Reply codes of onError: no such file, a file without tags, a file that can't be read. */
	public static final int NOT_FOUND = -1, NO_TAGS = -2, UNREADABLE = -3;

	/** Answers a lookup. */
	public interface TrackCallback {
		void onResult(TrackLookupResult trackLookupResult);

		void onError(String message, int replyCode);
	}

	private final File file;
	private final TrackCallback callback;

	public TrackLookup(Context context, AudioItem item, TrackCallback callback) {
		this.file = new File(context.getFilesDir(), item.file);
		this.callback = callback;
	}

	@Override
	public void run() {
		if (!file.isFile()) {
			callback.onError("No such file: " + file, NOT_FOUND);
			callback.onResult(new TrackLookupResult(false, null));
			return;
		}
		boolean found = false;
		TrackMetadata tags = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getPath());
			found = true;
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			if (artist != null || album != null || genre != null) {
				tags = new TrackMetadata(artist, album, genre);
			} else {
				callback.onError("No tags in " + file, NO_TAGS);
			}
		} catch (RuntimeException e) {
			callback.onError(file + ": " + e.getMessage(), UNREADABLE);
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// Nothing is left to free.
			}
		}
		callback.onResult(new TrackLookupResult(found, tags));
	}
}
