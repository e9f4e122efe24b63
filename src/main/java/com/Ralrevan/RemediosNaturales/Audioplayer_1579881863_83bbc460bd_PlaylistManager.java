/*
 * Runs playlist jobs on a background worker: it loads a playlist file, expands the loaded playlist
 * with tracks taken from string-array resources, and saves it. Each job arrives as an intent whose
 * action is one of the ACTION_* strings, and the IntentService worker handles these one at a time
 * in onHandleIntent. Results go out as local broadcasts. The current playlist lives in a static
 * field shared across requests, so EXPAND and SAVE act on whatever the last successful LOAD or
 * EXPAND left there. Every status change is also written to a private SharedPreferences file,
 * which lets readStatus and the is* helpers report progress. CANCEL is caught in onStartCommand,
 * which sets volatile flags that the running job checks.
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

public class Audioplayer_1579881863_83bbc460bd_PlaylistManager
		extends IntentService {

    /**
     * Not final, but every action and broadcast name below is concatenated from it during class
     * initialisation, so reassigning it later would not change them.
     */
    private static String ACTION_PREFIX = "com.Ralrevan.RemediosNaturales.Audioplayer_1579881863_83bbc460bd.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";

	/**
	 * Name of the SharedPreferences file that holds STATUS_KEY; readStatus and saveStatus must
	 * both use it for status queries to see writes.
	 */
	private static final String PREF_FILE = "com.Ralrevan.RemediosNaturales.Audioplayer_1579881863_83bbc460bd.PlaylistManager";

	private static final String EXTRA_PREFIX = "com.Ralrevan.RemediosNaturales.PlaylistManager.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String STATUS_KEY = "STATUS";

	/**
	 * La playlist cargada actualmente.
	 */
	private static Playlist loadedPlaylist;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Null until a LOAD or EXPAND succeeds; it is static, so it outlives each service instance.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Reads the persisted status, so the answer reflects the last write made by any instance of
	 * the service.
	 */
	static boolean isLoadingOrExpanding(
			ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(
			ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(
			ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audioplayer_1579881863_83bbc460bd_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when the preferences or the key are absent. saveStatus stores status.name(),
	 * which valueOf maps back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY))
			status = PlaylistStatus.valueOf(
					prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so the file is read whatever its
	 * timestamp; without this extra, onHandleIntent defaults to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1579881863_83bbc460bd_PlaylistManager.class);
		intent.putExtra(Audioplayer_1579881863_83bbc460bd_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Holds the PlaylistFile of the current load or save. It is volatile so that onStartCommand
	 * and onDestroy, running off the worker thread, see the worker's latest instance when they
	 * cancel.
	 */
	private volatile Playlist.PlaylistFile playlistStore;

	/**
	 * Holds the builder of the current expansion; it is kept in a field so a CANCEL can reach it
	 * while addTracks or build is running.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Only ever set to true here, so once a CANCEL arrives, later loads and expansions by this
	 * instance are also treated as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	public Audioplayer_1579881863_83bbc460bd_PlaylistManager() {
		super(Audioplayer_1579881863_83bbc460bd_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method depends on this, so broadcasts need onCreate to have run first.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted before any file work starts, so isLoadingOrExpanding is true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked only after loadPlaylist returns; any one of the
					// three flags routes the result to CANCELLED_LOADING, even if a playlist was
					// read.
					if (cancelled ||
							playlistStore != null && playlistStore.isCancelled() ||
							playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null result that was not cancelled carries the status loadPlaylist
						// left: NOT_FOUND, STALE or ERROR_LOADING.
						if (playlist == null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcast);
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast goes out, so receivers that call
							// getLoadedPlaylist get the new playlist.
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works from a local snapshot, so a later change to the static field does not
				// affect this expansion.
				Playlist loaded = loadedPlaylist;
				Playlist expanded = null;
				if (loaded != null) {
					String playlistId = loaded.id;
					// Each id must name a string-array resource; the default of 0 names none.
					int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					int titlesArrayId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, which passes the empty-string test, so the save
					// is still attempted; savePlaylist then rejects null and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loaded.id);
						return;
					} else if (loaded != null) {
						Resources res = getResources();
						if (res != null) {
							// Assigned to the field before the long-running addTracks and build,
							// so CANCEL can stop it mid-way.
							playlistExpander = new Playlist.PlaylistBuilder(
									loaded.id, loaded.name);
							if (playlistExpander != null) {
								String[] files = res
										.getStringArray(filesArrayId);
								String[] titles = res
										.getStringArray(titlesArrayId);
								String[] descriptions = res
										.getStringArray(descriptionsArrayId);
								String[] trackTypes = res
										.getStringArray(trackTypesArrayId);
								// The existing folder, tracks, image and modification time are
								// carried over before addTracks receives the four resource arrays.
								playlistExpander.folder = loaded.folder;
								playlistExpander.tracks = loaded.tracks;
								playlistExpander.imageUrl = loaded.imageUrl;
								playlistExpander.lastModified = loaded.lastModified;
								expanded = playlistExpander
										.addTracks(files, titles,
												descriptions,
												trackTypes).build();
							}
						}
					}
					// Checked after build, so a cancel during building discards the result and
					// reports CANCELLED_EXPANDING with the playlist id.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told of the expanded playlist before loadedPlaylist is
						// replaced and before the broadcast goes out.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									expanded.id);
							broadcaster.sendBroadcast(broadcast);
						}
						// savePlaylist then overwrites EXPANDED with SAVING, and then SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expanded, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no loaded playlist there is no id, so the error broadcast carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null playlist here makes savePlaylist report ERROR_SAVING.
				Playlist playlist = Audioplayer_1579881863_83bbc460bd_PlaylistManager.loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A store that is saving is left alone, so a save in progress is not cut off when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistStore != null &&
				(playlistStore.isLoading() || playlistStore.isSaving()))
			playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
		if (playlistExpander != null &&
				(playlistExpander.isStarted() || playlistExpander.isFinished()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * Uses a fresh PlaylistFile on each call. Example with the one-day default (86,400,000 ms): a
	 * timestamp 2 hours before now gives 7,200,000, so the file is read as FRESH; a timestamp
	 * later than now gives a negative age, so the result is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore != null) {
			try {
				// Captured before load, so the age is measured against when loading began.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// Returns null with the status still LOADING when cancelled, or ERROR_LOADING when
				// the load failed.
				if (playlistStore.hasError())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistStore.isCancelled() || playlistStore.hasError())
					return result;
				long timeSinceLastUpdate = now - playlistStore.timestamp;
				if ((maxAgeMillis <= 0) || (timeSinceLastUpdate >= 0 && timeSinceLastUpdate <= maxAgeMillis)) {
					result = playlistStore.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before the caller stores it in
					// loadedPlaylist.
					AudioService.onPlaylistLoaded(result);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. On success it returns early, so the
	 * trailing error status and broadcast run only on invalid input or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the store while the status is SAVING makes onDestroy leave this save
			// running.
			playlistStore = new Playlist.PlaylistFile(playlist);
			if (playlistStore == null)
				return;
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the in-memory status, used in broadcasts, and the persisted copy, used by readStatus,
	 * in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_FILE,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the next step or
				// broadcast.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status lets receivers tell a cancellation from a failure. The filename and id are
		// added only when known.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}

}
