package com.Ralrevan.RemediosNaturales;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import static com.Ralrevan.RemediosNaturales.Audioplayer_1579881863_83bbc460bd_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID;
import static com.Ralrevan.RemediosNaturales.Audioplayer_1579881863_83bbc460bd_PlaylistManager.EXTRA_FILENAME;
import static com.Ralrevan.RemediosNaturales.Audioplayer_1579881863_83bbc460bd_PlaylistManager.EXTRA_FILES_RES_ID;
import static com.Ralrevan.RemediosNaturales.Audioplayer_1579881863_83bbc460bd_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING;
import static com.Ralrevan.RemediosNaturales.Audioplayer_1579881863_83bbc460bd_PlaylistManager.EXTRA_TITLES_RES_ID;
import static com.Ralrevan.RemediosNaturales.Audioplayer_1579881863_83bbc460bd_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID;

/**
 * What the two player screens share. A screen loads its playlist through its own playlist service,
 * or on first run has it built from its four arrays and saved, and lists the tracks in a grid.
 * Choosing a track shows dialog 3 while TrackLookup runs, then the track's info in dialog 2.
 */
abstract class PlayerScreen extends Activity {
	private static final int COLUMNS = 2;

	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	/** The lookup running, or the last one run. */
	Thread lookup;

	private final String actionPrefix;
	private final int nameId;
	/** The files, titles, descriptions and track types of the playlist built on first run. */
	private final int[] arrayIds;
	private String infoText;
	private List<AudioItem> tracks = new ArrayList<AudioItem>();
	private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
				expand();
			} else {
				tracks = getCurrentPlaylist().tracks;
				adapter.notifyDataSetChanged();
			}
		}
	};

	PlayerScreen(String actionPrefix, int nameId, int... arrayIds) {
		this.actionPrefix = actionPrefix;
		this.nameId = nameId;
		this.arrayIds = arrayIds;
	}

	abstract Intent createLoadIntent(String fileName);

	abstract Playlist getCurrentPlaylist();

	abstract void setCurrentPlaylist(Playlist playlist);

	abstract TrackLookup.TrackCallback createTrackCallback(AudioItem item);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return new RecyclerView.ViewHolder(getLayoutInflater().inflate(
						android.R.layout.simple_list_item_1, parent, false)) {
				};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				final AudioItem item = tracks.get(position);
				((TextView) holder.itemView).setText(item.title);
				holder.itemView.setOnClickListener(view -> chooseTrack(item));
			}

			@Override
			public int getItemCount() {
				return tracks.size();
			}
		};
		RecyclerView list = findViewById(R.id.tracks);
		list.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
		list.setAdapter(adapter);

		IntentFilter filter = new IntentFilter();
		filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		startService(createLoadIntent(getPlaylistFileName()));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoText)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.looking_up_track));
			return progress;
		}
		return super.onCreateDialog(id);
	}

	private String getPlaylistFileName() {
		return getClass().getSimpleName() + ".playlist";
	}

	/**
	 * Makes this screen's empty playlist the service's current one and has the service add the
	 * tracks of the arrays, then save it. The extras' keys are the same strings in the three
	 * playlist services; only the 83bbc460bd one makes them public.
	 */
	private void expand() {
		Playlist playlist = new Playlist();
		playlist.id = getClass().getSimpleName();
		playlist.name = getString(nameId);
		setCurrentPlaylist(playlist);
		String fileName = getPlaylistFileName();
		startService(new Intent(actionPrefix + "action.EXPAND")
				.setComponent(createLoadIntent(fileName).getComponent())
				.putExtra(EXTRA_FILES_RES_ID, arrayIds[0])
				.putExtra(EXTRA_TITLES_RES_ID, arrayIds[1])
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, arrayIds[2])
				.putExtra(EXTRA_TRACK_TYPES_RES_ID, arrayIds[3])
				.putExtra(EXTRA_FILENAME, fileName)
				.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
	}

	private void chooseTrack(AudioItem item) {
		showDialog(3);
		lookup = new Thread(new TrackLookup(this, item, createTrackCallback(item)));
		lookup.start();
	}

	/**
	 * Runs on the main thread what a lookup's result calls for: the tags read, a track without
	 * tags, or no track.
	 */
	void showResult(final TrackLookupResult result, Runnable notFound, Runnable noTags,
			final TrackInfoListener tagsRead) {
		if (!result.found) {
			runOnUiThread(notFound);
		} else if (result.metadata == null) {
			runOnUiThread(noTags);
		} else {
			runOnUiThread(() -> tagsRead.onTrackInfo(result.metadata));
		}
	}

	/** Writes the info fields and the track's file into the text of dialog 2. */
	void composeInfo(String file) {
		infoText = getString(R.string.track_info, infoArtist, infoAlbum, infoGenre, infoComment, file);
	}
}
