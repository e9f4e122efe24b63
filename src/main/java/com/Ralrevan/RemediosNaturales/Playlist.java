package com.Ralrevan.RemediosNaturales;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. PlaylistFile saves it to and loads it from the app's
 * private files; PlaylistBuilder makes a new one from resource arrays.
 */
public class Playlist {
	public String id;
	public String name;
	public String title;
	public String subtitle;
	public String description;
	public String author;
	public String copyright;
	public String imageUrl;
	public String folder;
	public List<AudioItem> tracks = new ArrayList<AudioItem>();
	public long lastModified;

	/**
	 * A playlist file in JSON, stamped with the time it was saved. Setting state to CANCELLED from
	 * another thread stops a load in progress.
	 */
	public static class PlaylistFile {
		public enum FileState { IDLE, LOADING, SAVING, FINISHED, ERROR, CANCELLED }

		public volatile FileState state = FileState.IDLE;
		/** Time of the save, in milliseconds since the epoch. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isLoading() {
			return state == FileState.LOADING;
		}

		public boolean isSaving() {
			return state == FileState.SAVING;
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		public boolean hasError() {
			return state == FileState.ERROR;
		}

		/**
		 * Reads the file; a missing file throws FileNotFoundException. A cancel leaves the
		 * playlist unread and the state CANCELLED.
		 */
		public void load(Context context, String fileName) throws IOException {
			state = FileState.LOADING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				InputStream in = context.openFileInput(fileName);
				try {
					byte[] buffer = new byte[4096];
					int n;
					while ((n = in.read(buffer)) > 0) {
						if (isCancelled()) {
							return;
						}
						bytes.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				Playlist pl = fromJson(json.getJSONObject("playlist"));
				if (isCancelled()) {
					return;
				}
				timestamp = json.getLong("timestamp");
				playlist = pl;
				state = FileState.FINISHED;
			} catch (JSONException e) {
				state = FileState.ERROR;
				throw new IOException(fileName + ": " + e.getMessage(), e);
			} catch (IOException e) {
				if (!isCancelled()) {
					state = FileState.ERROR;
				}
				throw e;
			}
		}

		/**
		 * Returns the playlist loaded, or the one this file was made with.
		 */
		public Playlist read(Context context) {
			return playlist;
		}

		public void save(Context context, String fileName) throws IOException {
			state = FileState.SAVING;
			try {
				JSONObject json = new JSONObject();
				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp);
				json.put("playlist", toJson(playlist));
				FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				state = FileState.FINISHED;
			} catch (JSONException e) {
				state = FileState.ERROR;
				throw new IOException(fileName + ": " + e.getMessage(), e);
			} catch (IOException e) {
				state = FileState.ERROR;
				throw e;
			}
		}

		private static JSONObject toJson(Playlist pl) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("id", pl.id);
			json.put("name", pl.name);
			json.put("title", pl.title);
			json.put("subtitle", pl.subtitle);
			json.put("description", pl.description);
			json.put("author", pl.author);
			json.put("copyright", pl.copyright);
			json.put("imageUrl", pl.imageUrl);
			json.put("folder", pl.folder);
			json.put("lastModified", pl.lastModified);
			JSONArray tracks = new JSONArray();
			if (pl.tracks != null) {
				for (AudioItem item : pl.tracks) {
					JSONObject track = new JSONObject();
					track.put("file", item.file);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("trackType", item.trackType);
					tracks.put(track);
				}
			}
			json.put("tracks", tracks);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist pl = new Playlist();
			pl.id = json.optString("id", null);
			pl.name = json.optString("name", null);
			pl.title = json.optString("title", null);
			pl.subtitle = json.optString("subtitle", null);
			pl.description = json.optString("description", null);
			pl.author = json.optString("author", null);
			pl.copyright = json.optString("copyright", null);
			pl.imageUrl = json.optString("imageUrl", null);
			pl.folder = json.optString("folder", null);
			pl.lastModified = json.optLong("lastModified");
			JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				pl.tracks.add(new AudioItem(track.optString("file", null), track.optString("title", null),
						track.optString("description", null), track.optString("trackType", null)));
			}
			return pl;
		}
	}

	/**
	 * Makes a new playlist from an id, a name, the metadata set on it and the tracks of four
	 * parallel arrays. cancel() may be called from another thread.
	 */
	public static class PlaylistBuilder {
		private static final int NEW = 0, STARTED = 1, RUNNING = 2, FINISHED = 3;

		public String title;
		public String subtitle;
		public String description;
		public String author;
		public String copyright;
		public String imageUrl;
		public String folder;
		/** Tracks that come before the ones added; left unchanged. */
		public List<AudioItem> tracks;
		public long lastModified;

		private final String id;
		private final String name;
		private final List<AudioItem> added = new ArrayList<AudioItem>();
		private boolean mismatched;
		private volatile int state = NEW;
		private volatile boolean cancelled;

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds one track per entry of the arrays, which must all have the same length.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state = STARTED;
			int count = files.length;
			if (titles.length != count || descriptions.length != count || trackTypes.length != count) {
				mismatched = true;
				return this;
			}
			for (int i = 0; i < count && !cancelled; i++) {
				added.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		/**
		 * Returns the new playlist, or null when cancelled or when the arrays did not line up.
		 */
		public Playlist build() {
			if (cancelled || mismatched) {
				return null;
			}
			state = RUNNING;
			Playlist pl = new Playlist();
			pl.id = id;
			pl.name = name;
			pl.title = title;
			pl.subtitle = subtitle;
			pl.description = description;
			pl.author = author;
			pl.copyright = copyright;
			pl.imageUrl = imageUrl;
			pl.folder = folder;
			pl.lastModified = lastModified;
			if (tracks != null) {
				pl.tracks.addAll(tracks);
			}
			pl.tracks.addAll(added);
			state = FINISHED;
			return cancelled ? null : pl;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isStarted() {
			return state == STARTED && !cancelled;
		}

		public boolean isRunning() {
			return state == RUNNING && !cancelled;
		}

		public boolean isFinished() {
			return state == FINISHED && !cancelled;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}
}
