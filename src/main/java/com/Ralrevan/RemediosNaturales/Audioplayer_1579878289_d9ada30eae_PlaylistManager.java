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

/**
 * A service running in background used for load/save/expand a Playlist asynchronously.
 * Access by using a static helper method (see below).
 */
public class Audioplayer_1579878289_d9ada30eae_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name starts with this prefix, so getActionPrefix lets a receiver
	 * match all of them with one prefix test.
	 */
	private static final String ACTION_PREFIX = "com.Ralrevan.RemediosNaturales.Audioplayer_1579878289_d9ada30eae.PlaylistManager.";

	/**
	 * The status is kept in this preferences file, not only in the field, so the static readStatus
	 * can report it from any context while no service instance is running.
	 */
	private static final String PREF_FILE = "com.Ralrevan.RemediosNaturales.Audioplayer_1579878289_d9ada30eae.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.Ralrevan.RemediosNaturales.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Ralrevan.RemediosNaturales.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.Ralrevan.RemediosNaturales.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.Ralrevan.RemediosNaturales.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.Ralrevan.RemediosNaturales.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Ralrevan.RemediosNaturales.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Ralrevan.RemediosNaturales.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_PLAYLIST_ID = "com.Ralrevan.RemediosNaturales.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.Ralrevan.RemediosNaturales.PlaylistManager.extra.STATUS";

	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private LocalBroadcastManager broadcaster;
	/**
	 * This is static because an IntentService stops itself once its queue is empty. EXPAND and
	 * SAVE work on this playlist, not on anything carried in their intents.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent runs on the worker thread. A CANCEL changes them in the middle of a task.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled;

	public Audioplayer_1579878289_d9ada30eae_PlaylistManager() {
		super("Audioplayer_1579878289_d9ada30eae_PlaylistManager");
	}

	/**
	 * Returns the action prefix ("actions" intents start with this prefix)
	 * @return The action prefix
	 */
	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}

	/**
	 * Builds an intent to load a playlist asynchronously
	 * @param context Current context
	 * @param dataFile The playlist file to load
	 * @return The intent
	 */
	static Intent createLoadIntent(Context context, String dataFile) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1579878289_d9ada30eae_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, dataFile);
        // A limit of 0 turns off the age check in loadPlaylist, so this load accepts a file of any
        // age. An intent without this extra gets the one-day default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Loads the playlist with the given filename.
	 *
	 * @param playlistFile The playlist file to read
	 * @param maxAgeMillisecs The maximum age in milliseconds of a playlist file to consider it fresh (0 for no limit)
	 * @return The loaded playlist, or null
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAgeMillisecs) {
		Playlist pl = null;
		loader = new Playlist.PlaylistFile();
		PlaylistStatus finalStatus = PlaylistStatus.UNKNOWN;

		if(loader != null){
			try {
				// The time is read before load(), so the time spent loading is not counted in the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFile);

				// A cancelled load returns without setting a status, so LOADING stays in place and
				// onHandleIntent sends the cancel broadcast. A failed one is ERROR_LOADING, sent
				// with the not-loaded broadcast.
				if(loader.isCancelled() || loader.hasError()){
					if(loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				long ageMillisecs = now - loader.timestamp;

				// A negative age means the timestamp is in the future. When a limit is set, that
				// file is treated as STALE, the same as an expired one. Example: with a limit of
				// 86400000 and a file written 25 h ago, the age is 90000000 and the result is
				// STALE.
				if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
					// The stored file is too old to be used
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				pl = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(pl);
				return pl;
			} catch (FileNotFoundException e) {
				// A missing file is not treated as an error. The status is NOT_FOUND and the
				// caller sends PLAYLIST_NOT_LOADED rather than ERROR.
				finalStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				finalStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(finalStatus);
		}

		return pl;
	}

	/**
	 * Returns the current playlist loading status.
	 *
	 * @param ctx Context
	 * @return The Status (if a playlist is being loaded or expanded, see {@link com.Ralrevan.RemediosNaturales.PlaylistStatus PlaylistStatus})
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences pref = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (pref != null) {
			if(pref.contains(PREF_STATUS)) {
				// valueOf throws IllegalArgumentException for a stored name that is not a
				// PlaylistStatus constant. Stored names and enum constants must stay in step.
				status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Returns the expanding status
	 *
	 * @param ctx Context
	 * @return true if a playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the loading status
	 *
	 * @param ctx Context
	 * @return true if a playlist is being loaded
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING also counts as loading, so this is true during either phase.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the expanding/saving status
	 *
	 * @param ctx Context
	 * @return true if a playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int startMode, int startId) {
		// onStartCommand runs on the main thread before the intent is queued. This lets CANCEL
		// take effect at once instead of waiting behind the task it cancels. onHandleIntent later
		// ignores the queued CANCEL because no branch matches it.
		if(intent != null) {
			String act = intent.getAction();

			if (ACTION_CANCEL.equals(act)) {
				// Cancel request
				cancelled = true;

				if (loader != null){
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}

				if (builder != null){
					builder.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, startMode, startId);
	}

	@Override
	public void onDestroy() {
		// A running save is not interrupted on destroy. Only reads and writes of other operations
		// are cancelled.
		if(status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}

		if(builder != null && (builder.isStarted() || builder.isRunning())){
			builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String act = intent.getAction();

			if (ACTION_LOAD.equals(act)) {
				setStatus(PlaylistStatus.LOADING);

				String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent.
				long maxAgeLimit = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist plLoaded = null;

				// A null or empty filename fails at once with ERROR_LOADING and never touches a
				// file.
				if(playlistFile != null && !"".equals(playlistFile)) {
					plLoaded = loadPlaylist(playlistFile, maxAgeLimit);

					// In any of the following cases, discard changes (the Playlist has not been loaded)...
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFile, null);

						return;
					} else if (plLoaded != null) {
						if (plLoaded != null) {
							broadcastPlaylistLoaded(playlistFile, plLoaded);
						}

						return;
					}

					// If a Playlist has not been built at this point, report it as not loaded
					broadcastPlaylistNotLoaded(playlistFile);
				}
				else{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);
					return;
				}
			}
			else if (ACTION_EXPAND.equals(act)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				Playlist plExpanded = null;
				Playlist plCurrent = currentPlaylist;
				String playlistId = null;

				// Expanding requires a current playlist set earlier by a load or an expand.
				if(plCurrent != null){
					playlistId = plCurrent.id;
				}
				else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// All four resource ids are required. 0 is not a valid resource id, so
				// getStringArray would throw Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty name turns saving off here. A null name still asks for a save,
				// which savePlaylist then reports as ERROR_SAVING.
				saveAfterExpanding = !"".equals(playlistFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					// Cancel request, discard changes (the Playlist has not been expanded)
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plCurrent.id);
					return;
				} else if (plCurrent != null) {
					Resources r = getResources();
					if (r != null) {
						builder = new Playlist.PlaylistBuilder(plCurrent.id, plCurrent.title);
						if (builder != null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);

							// Fill metadata
							builder.description = plCurrent.description;
							builder.author = plCurrent.author;
							builder.copyright = plCurrent.copyright;
							builder.imageUrl = plCurrent.imageUrl;

							// Expand
							plExpanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// The builder can be cancelled from the main thread during addTracks or build.
				// That cancellation overrides any result produced.
				if (builder != null && builder.isCancelled()) {
					// If the builder has invalidated our changes, discard them (the Playlist has not been expanded)
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// Available?
				if (plExpanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(plExpanded);

					if (plExpanded != null) {
						broadcastPlaylistExpanded(playlistId, plExpanded);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// The save runs only after the EXPANDED broadcast. The status then moves on to
				// SAVING, and ends as SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(plExpanded, playlistFile);
				}
			}
			else if (ACTION_SAVE.equals(act)) {
				setStatus(PlaylistStatus.SAVING);

				// This saves whatever playlist is current when the intent is handled, not when it
				// was sent.
				Playlist plCurrent = currentPlaylist;
				String playlistFile = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(plCurrent, playlistFile);
			}
		}
	}

	private void savePlaylist(Playlist playlist, String playlistFile) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING.
		if(playlist != null && playlistFile != null && !"".equals(playlistFile)){
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);

			if(loader == null){
				return;
			}

			try {
				loader.save(this, playlistFile);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFile);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFile, null);
	}

	/**
	 * Set the status before broadcasting, because the broadcasts copy this field into
	 * EXTRA_STATUS. The preference copy serves readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(PREF_STATUS, status);
	}

	private void broadcastPlaylistNotLoaded(String fileName) {
		// Broadcast that the playlist could not be loaded
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);

		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String fileName, Playlist plLoaded) {
		// Broadcast that the load is finished
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist is made current before sending, so receivers that call getCurrentPlaylist
		// see the new one.
		setCurrentPlaylist(plLoaded);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_PLAYLIST_ID, plLoaded.id);

		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(String playlistId, Playlist plExpanded) {
		// Broadcast that the expansion is finished
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(plExpanded);
		intent.putExtra(EXTRA_PLAYLIST_ID, plExpanded.id);

		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String fileName) {
		// Broadcast that the save is finished
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);

		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if(fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}

		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	private void saveStatusPref(String key, PlaylistStatus value) {
		SharedPreferences pref = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);

		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();

			if (edit != null) {
				edit.putString(key, value.name());
				// commit() writes synchronously on the worker thread, so a readStatus made right
				// after sees the new value.
				edit.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist pPlaylist) {
		currentPlaylist = pPlaylist;
	}
}
