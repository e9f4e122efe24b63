/*
 * Loads, expands and saves a playlist on an IntentService worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL intents. Each step records a PlaylistStatus in a field and in private
 * SharedPreferences, so other components can poll it through the static readStatus helpers. Each
 * outcome goes out as a local broadcast carrying the status, file name or playlist id. A
 * successful load or expansion replaces the static current playlist, which SAVE then writes out.
 * CANCEL is caught in onStartCommand on the main thread and flags the running file or builder so
 * the worker stops early.
 */
package com.Ralrevan.RemediosNaturales;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1579884696_f4191196da_PlaylistManager extends IntentService {

	// Intent extras use a shorter prefix than the actions and broadcasts:
	private static final String EXTRA_PREFIX = "com.Ralrevan.RemediosNaturales.PlaylistManager.";

	/**
	 * Default maximum age for a LOAD intent without the age extra: one day.
	 */
	private static final long MILLISECS_PER_DAY = DateUtils.DAY_IN_MILLIS;

	/**
	 * Shared by every caller in the process: set by a successful LOAD or EXPAND and by
	 * setCurrentPlaylist, read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel whatever
	 * object the worker thread is using at that moment.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Mirrors the last value written to preferences by setStatus; onDestroy reads it to decide
	 * whether a save may be interrupted.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set by a CANCEL intent it stays set for the rest of this service instance, so later
	 * LOAD and EXPAND intents in the same instance report cancellation.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1579884696_f4191196da_PlaylistManager() {
		super("Audioplayer_1579884696_f4191196da_PlaylistManager");
	}

	/**
	 * Actions and broadcasts share this prefix, so receivers must match the full string built from
	 * it, e.g. the prefix plus "broadcast.PLAYLIST_LOADED".
	 */
	public static String getActionPrefix() {
		return "com.Ralrevan.RemediosNaturales." +
			"Audioplayer_1579884696_f4191196da" + ".PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, String fileName){
		Intent intent = new Intent(getActionPrefix() + "action.LOAD" , null, context, Audioplayer_1579884696_f4191196da_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
		// A maximum age of 0 turns off the freshness check in loadPlaylist, so a playlist file of
		// any age is accepted.
		intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet, so callers never get null.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper){
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = wrapper.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")){
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper wrapper){
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading and also, in isSaving, as saving, because an expansion can end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper wrapper){
		final PlaylistStatus currentStatus = readStatus(wrapper);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper wrapper){
		final PlaylistStatus currentStatus = readStatus(wrapper);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If we're not currently saving and there's a file object that's in
		// progress, tell it to interrupt:
		if (status != PlaylistStatus.SAVING && playlistFile != null){
			// Only a file object that is still working is marked CANCELLED; a SAVING status skips
			// this so a save in progress is not cut off.
			if (playlistFile.isLoading() || playlistFile.isSaving()){
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}

		if (playlistBuilder != null && (playlistBuilder.isStarted() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME") ;
				// The one-day default applies only when the extra is absent; intents from
				// createLoadIntent always carry 0.
				final long maxAge = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", MILLISECS_PER_DAY) ;

				if (fileName == null || "".equals(fileName)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);

				} else {
					final Playlist playlist = loadPlaylist(fileName, maxAge);
					// The playlist is used only if no flag shows a cancellation: the service flag,
					// the file's state and the builder's state. Otherwise the outcome is reported
					// as CANCELLED_LOADING.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
						(playlistBuilder == null || !playlistBuilder.isCancelled())){

						if (playlist != null){
							if (playlist != null) {
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
								loadedIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);

								broadcastManager.sendBroadcast(loadedIntent);
							}

						} else {
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The status set inside loadPlaylist explains the failure, e.g. STALE,
							// NOT_FOUND or ERROR_LOADING.
							notLoadedIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
							notLoadedIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}

					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(fileName, null);
					}
				}

			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist source = currentPlaylist;

				if (source != null) {
					final String playlistId = source.id;

					// The caller must supply all four string-array resource ids, since each one is
					// passed to getStringArray below.
					final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");

					// An empty file name turns off saving. A null name with the flag set still
					// reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(
							EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);

					Playlist expanded = null;
					if (cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, source.id);
						return;

					} else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so a CANCEL arriving during addTracks or build can
							// reach it through onStartCommand.
							playlistBuilder = new Playlist.PlaylistBuilder(source.id, source.name);
							if (playlistBuilder != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								playlistBuilder.title = source.title;
								playlistBuilder.subtitle = source.subtitle;
								playlistBuilder.description = source.description;
								playlistBuilder.imageUrl = source.imageUrl;
								expanded = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (playlistBuilder != null && playlistBuilder.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (expanded != null){
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is told about the expanded playlist before it becomes
						// current and before the broadcast goes out.
						AudioService.onPlaylistExpanded(expanded);

						if (expanded != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							expandedIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", expanded.id);

							broadcastManager.sendBroadcast(expandedIntent);
						}

						// Saving replaces the EXPANDED status with SAVING and then SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String fileName = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME") ;
				// Saves whatever playlist is current when the intent is handled; if none is set,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);

			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null){
			// onStartCommand runs on the main thread as each intent arrives, before it waits in
			// the worker queue. This lets a cancel reach a LOAD or EXPAND that is still running.
			// The CANCEL intent is queued afterwards anyway and ignored there.
			if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())){
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(final String fileName, final long maxAge){
		Playlist result = null;

		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before the load, so a slow read does not add to the measured
				// age.
				final long now = System.currentTimeMillis();

				playlistFile.load(this, fileName);
				if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
					// Example: with maxAge 86,400,000 (one day), a file stamped two days earlier
					// has age 172,800,000, so it becomes STALE and null is returned. A timestamp
					// in the future gives a negative age and is also STALE.
					final long age = now - playlistFile.timestamp;

					// If older than the allowed maximum age, don't use it:
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);

					} else {
						result = playlistFile.read(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(result);
					}
				} else if (playlistFile.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e){
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e){
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(Playlist playlist, final String fileName){
		if (playlist == null || fileName == null || "".equals(fileName)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);

		} else {
			setStatus(PlaylistStatus.SAVING);

			// Stored in the field so onStartCommand can still mark it cancelled; onDestroy skips
			// it while the status is SAVING.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, fileName);

					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);

				} catch (IOException e){
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	private void broadcastError(final String fileName, final String playlistId){
		final Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		if (fileName != null){
			errorIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
		}
		if (playlistId != null){
			errorIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastPlaylistSaved(final String fileName){
		final Intent savedIntent = new Intent();
		savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);

		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * The field and the stored preference are updated together, so in-process checks and
	 * readStatus agree.
	 */
	private void setStatus(final PlaylistStatus newStatus){
		status = newStatus;
		writeStatus("STATUS", newStatus);
	}

	private void writeStatus(final String key, final PlaylistStatus value){
		SharedPreferences preferences = getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
		if (preferences != null){
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());

				// commit writes synchronously, so the status is stored before any broadcast that
				// follows the setStatus call.
				editor.commit();
			}
		}
	}

	private static String getPreferencesName() { return "com.Ralrevan.RemediosNaturales." +
			"Audioplayer_1579884696_f4191196da" + ".PlaylistManager"; }
}
