/*
 * Each service is driven the way Android would drive it. An intent is started on the application,
 * the recorded intent is built into a service, and its onHandleIntent runs on the test thread by
 * reflection; the main looper is then idled so local broadcasts reach received. Each service's
 * static current playlist is read and written through per-service switches, because one of them
 * calls it the loaded playlist. Playlists are saved as JSON in the app's files. The status helpers
 * read a SharedPreferences file named after the action prefix, and watchStatus records them at
 * every write.
 */
package com.Ralrevan.RemediosNaturales;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Load, expand, save, cancel and the status, on each of the three playlist services. Their actions
 * start with their own prefix and their extras share one scheme, so every test runs over all three.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * The extra-name prefix is the same for all three services, unlike the action prefix.
	 */
	private static final String EXTRA = "com.Ralrevan.RemediosNaturales.PlaylistManager.extra.";
	private static final String FILE = "playlist.json";

	@Parameters(name = "{0}")
	public static List<Object[]> services() {
		// Each row is the screen hash that selects one service in setUp.
		return Arrays.asList(new Object[][] {{"d9ada30eae"}, {"83bbc460bd"}, {"f4191196da"}});
	}

	private final String screen;
	private Class<? extends Service> type;
	private String prefix;
	private Application app;
	private final List<Intent> received = new ArrayList<>();
	/**
	 * The status summary captured at each preference write; filled only once watchStatus has run.
	 */
	private final List<String> statusTrail = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	// Keeps a reference: SharedPreferences holds its listeners weakly.
	private SharedPreferences.OnSharedPreferenceChangeListener statusWatcher;

	public PlaylistManagerTest(String screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		switch (screen) {
			case "d9ada30eae":
				type = Audioplayer_1579878289_d9ada30eae_PlaylistManager.class;
				prefix = Audioplayer_1579878289_d9ada30eae_PlaylistManager.getActionPrefix();
				break;
			case "83bbc460bd":
				type = Audioplayer_1579881863_83bbc460bd_PlaylistManager.class;
				prefix = Audioplayer_1579881863_83bbc460bd_PlaylistManager.getActionPrefix();
				break;
			default:
				type = Audioplayer_1579884696_f4191196da_PlaylistManager.class;
				prefix = Audioplayer_1579884696_f4191196da_PlaylistManager.getActionPrefix();
		}
		// The current playlist is static, so it is cleared before each test.
		setCurrent(null);
		IntentFilter filter = new IntentFilter();
		// Listens for the five broadcasts under this service's own prefix.
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + b);
		}
		// A filter matches an intent only if it lists every category the intent carries, so
		// broadcasts with the default category get through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	private Playlist current() {
		switch (screen) {
			case "d9ada30eae": return Audioplayer_1579878289_d9ada30eae_PlaylistManager.getCurrentPlaylist();
			case "83bbc460bd": return Audioplayer_1579881863_83bbc460bd_PlaylistManager.getLoadedPlaylist();
			default: return Audioplayer_1579884696_f4191196da_PlaylistManager.getCurrentPlaylist();
		}
	}

	private void setCurrent(Playlist playlist) {
		switch (screen) {
			case "d9ada30eae": Audioplayer_1579878289_d9ada30eae_PlaylistManager.setCurrentPlaylist(playlist); break;
			case "83bbc460bd": Audioplayer_1579881863_83bbc460bd_PlaylistManager.setLoadedPlaylist(playlist); break;
			default: Audioplayer_1579884696_f4191196da_PlaylistManager.setCurrentPlaylist(playlist);
		}
	}

	private Intent loadIntent(String file) {
		switch (screen) {
			case "d9ada30eae": return Audioplayer_1579878289_d9ada30eae_PlaylistManager.createLoadIntent(app, file);
			case "83bbc460bd": return Audioplayer_1579881863_83bbc460bd_PlaylistManager.createLoadIntent(app, file);
			default: return Audioplayer_1579884696_f4191196da_PlaylistManager.createLoadIntent(app, file);
		}
	}

	/** readStatus, isLoading, isExpanding, and isSaving (named isSavingOrExpanding in two services). */
	private String statusSummary() {
		ContextWrapper c = app;
		switch (screen) {
			case "d9ada30eae": return Audioplayer_1579878289_d9ada30eae_PlaylistManager.readStatus(c) + " "
					+ Audioplayer_1579878289_d9ada30eae_PlaylistManager.isLoading(c) + " "
					+ Audioplayer_1579878289_d9ada30eae_PlaylistManager.isExpanding(c) + " "
					+ Audioplayer_1579878289_d9ada30eae_PlaylistManager.isSavingOrExpanding(c);
			case "83bbc460bd": return Audioplayer_1579881863_83bbc460bd_PlaylistManager.readStatus(c) + " "
					+ Audioplayer_1579881863_83bbc460bd_PlaylistManager.isLoadingOrExpanding(c) + " "
					+ Audioplayer_1579881863_83bbc460bd_PlaylistManager.isExpanding(c) + " "
					+ Audioplayer_1579881863_83bbc460bd_PlaylistManager.isSavingOrExpanding(c);
			default: return Audioplayer_1579884696_f4191196da_PlaylistManager.readStatus(c) + " "
					+ Audioplayer_1579884696_f4191196da_PlaylistManager.isLoading(c) + " "
					+ Audioplayer_1579884696_f4191196da_PlaylistManager.isExpanding(c) + " "
					+ Audioplayer_1579884696_f4191196da_PlaylistManager.isSaving(c);
		}
	}

	private Intent action(String name) {
		// An explicit intent to the service class, with the prefixed action and no data URI.
		return new Intent(prefix + "action." + name, null, app, type);
	}

	private Intent expandIntent(int titlesResId, String file) {
		// Framework string arrays give the track data: files and descriptions from
		// emailAddressTypes, track types from postalAddressTypes, and titles from the argument.
		// SAVE_AFTER_EXPANDING makes a save follow the expansion.
		return action("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
				.putExtra(EXTRA + "TITLES_RES_ID", titlesResId)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.emailAddressTypes)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.postalAddressTypes)
				.putExtra(EXTRA + "FILENAME", file)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** Starts the service with the intent as Android does, and runs it (on this thread). */
	private Service run(Intent intent) throws Exception {
		// startService only records the intent; taking it back checks that it was addressed to
		// this service.
		app.startService(intent);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), started.getComponent().getClassName());
		Service service = Robolectric.buildService(type, started).create().get();
		Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, started);
		// Idling delivers the broadcasts the handler posted, so received is complete when run
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	/** Every status written while the services run, with what the is... helpers say of it. */
	private void watchStatus() {
		// The preferences file is named by the action prefix without its last character.
		SharedPreferences prefs = app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE);
		statusWatcher = (p, key) -> statusTrail.add(statusSummary());
		prefs.registerOnSharedPreferenceChangeListener(statusWatcher);
	}

	private Intent last(String broadcast) {
		assertFalse("no broadcast", received.isEmpty());
		// Takes the most recent broadcast and fails unless its action is the one expected.
		Intent intent = received.get(received.size() - 1);
		assertEquals(prefix + "broadcast." + broadcast, intent.getAction());
		return intent;
	}

	private Playlist savedPlaylist() throws Exception {
		Playlist pl = new Playlist();
		pl.id = "remedies";
		pl.name = "Remedies";
		pl.title = "Herbal remedies";
		pl.tracks.add(new AudioItem("chamomile.mp3", "Chamomile", "Tea", "audio"));
		setCurrent(pl);
		// The playlist is saved through the service itself. The current playlist and received
		// broadcasts are then cleared, so a test starts with only the file.
		run(action("SAVE").putExtra(EXTRA + "FILENAME", FILE));
		setCurrent(null);
		received.clear();
		return pl;
	}

	private void setFileTimestamp(long timestamp) throws Exception {
		File file = app.getFileStreamPath(FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Rewrites only the timestamp field, keeping the rest of the saved JSON.
		json.put("timestamp", timestamp);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void loadsSavedPlaylistAndTellsAudioService() throws Exception {
		savedPlaylist();
		run(loadIntent(FILE));

		Intent loaded = last("PLAYLIST_LOADED");
		assertEquals(FILE, loaded.getStringExtra(EXTRA + "FILENAME"));
		// The loaded broadcast carries the file name and the playlist id, and AudioService is
		// handed the same playlist object.
		assertEquals("remedies", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist pl = current();
		assertEquals("Herbal remedies", pl.title);
		assertEquals("chamomile.mp3", pl.tracks.get(0).file);
		assertSame(pl, AudioService.getPlaylist());
		// After a load the status reads FRESH and the loading helper is false.
		assertTrue(statusSummary().startsWith("FRESH false"));
	}

	@Test
	public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
		savedPlaylist();
		// Sleeping 20 ms makes the file older than the 10 ms limit given, so it is reported STALE.
		Thread.sleep(20);
		run(action("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		// A timestamp in the future is stale under the default age limit, but not for createLoadIntent.
		setFileTimestamp(System.currentTimeMillis() + 3600000L);
		run(action("LOAD").putExtra(EXTRA + "FILENAME", FILE));
		assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		// A stale file leaves the current playlist unset.
		assertNull(current());
		run(loadIntent(FILE));
		last("PLAYLIST_LOADED");

		run(loadIntent("missing.json"));
		Intent notLoaded = last("PLAYLIST_NOT_LOADED");
		assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
		assertEquals("missing.json", notLoaded.getStringExtra(EXTRA + "FILENAME"));

		// An empty file name produces an ERROR broadcast with ERROR_LOADING, not
		// PLAYLIST_NOT_LOADED.
		run(loadIntent(""));
		assertEquals("ERROR_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void loadOfCorruptFileIsAnError() throws Exception {
		// A file cut off after its first key fails to parse, and is reported as not loaded with
		// ERROR_LOADING.
		Files.write(app.getFileStreamPath(FILE).toPath(), "{\"timestamp\":".getBytes(StandardCharsets.UTF_8));
		run(loadIntent(FILE));
		assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandsFromArraysThenSaves() throws Exception {
		Playlist start = new Playlist();
		start.id = "remedies";
		start.name = "Remedies";
		start.imageUrl = "plants.png";
		setCurrent(start);
		watchStatus();

		run(expandIntent(android.R.array.postalAddressTypes, FILE));

		// PLAYLIST_EXPANDED arrives first and PLAYLIST_SAVED last, because the intent asks for a
		// save after expanding.
		assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
		assertEquals("remedies", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(FILE, last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		Playlist expanded = current();
		assertEquals(4, expanded.tracks.size());
		// The image URL set before expanding survives it, while the tracks come from the arrays.
		assertEquals("plants.png", expanded.imageUrl);
		assertEquals("Home", expanded.tracks.get(0).file);
		assertEquals("Custom", expanded.tracks.get(3).title);
		assertSame(expanded, AudioService.getPlaylist());
		// The status after each step, with isLoading, isExpanding and isSaving.
		assertEquals(Arrays.asList("EXPANDING true true true", "EXPANDED false false false",
				"SAVING false false true", "SAVED false false false"), statusTrail);

		setCurrent(null);
		// Reloading the saved file gives back all four tracks.
		run(loadIntent(FILE));
		assertEquals(4, current().tracks.size());
	}

	@Test
	public void expandFailsWithoutPlaylistOrWithArraysOfOtherLengths() throws Exception {
		// With no current playlist the expansion fails, and the error carries no playlist id.
		run(expandIntent(android.R.array.postalAddressTypes, FILE));
		Intent error = last("ERROR");
		assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
		assertFalse(error.hasExtra(EXTRA + "PLAYLIST_ID"));

		Playlist start = new Playlist();
		start.id = "remedies";
		setCurrent(start);
		// Titles from phoneTypes do not line up with the other arrays. The error carries the id,
		// the current playlist is untouched and no file is written.
		run(expandIntent(android.R.array.phoneTypes, FILE));
		error = last("ERROR");
		assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
		assertEquals("remedies", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertSame(start, current());
		assertFalse(app.getFileStreamPath(FILE).exists());

		// An empty file name expands without saving.
		received.clear();
		run(expandIntent(android.R.array.postalAddressTypes, ""));
		assertEquals(1, received.size());
		last("PLAYLIST_EXPANDED");
	}

	@Test
	public void savesCurrentPlaylistOrReportsWhatIsMissing() throws Exception {
		savedPlaylist();
		assertTrue(app.getFileStreamPath(FILE).exists());
		assertTrue(statusSummary().startsWith("SAVED"));

		// savedPlaylist leaves no current playlist, so saving to another name fails and writes
		// nothing.
		run(action("SAVE").putExtra(EXTRA + "FILENAME", "other.json"));
		assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertFalse(app.getFileStreamPath("other.json").exists());

		// An empty playlist with no file name also fails to save.
		setCurrent(new Playlist());
		run(action("SAVE"));
		assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelStopsLoadAndExpansion() throws Exception {
		savedPlaylist();
		app.startService(action("CANCEL"));
		Intent cancel = shadowOf(app).getNextStartedService();
		Service service = Robolectric.buildService(type, cancel).create().get();
		// The cancel is passed to onStartCommand only and never handled. The same instance then
		// refuses both the load and the expansion it is later asked to handle.
		service.onStartCommand(cancel, 0, 1);

		Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, loadIntent(FILE));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("CANCELLED_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
		// A cancelled load leaves the current playlist unset.
		assertNull(current());

		Playlist start = new Playlist();
		start.id = "remedies";
		setCurrent(start);
		received.clear();
		handle.invoke(service, expandIntent(android.R.array.postalAddressTypes, FILE));
		shadowOf(Looper.getMainLooper()).idle();
		// The cancelled expansion is reported once; nothing is expanded or saved.
		assertEquals(1, received.size());
		Intent error = last("ERROR");
		assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
		assertEquals("remedies", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertTrue(statusSummary().startsWith("CANCELLED_EXPANDING"));
		assertSame(start, current());
	}

	@Test
	public void statusIsUnknownBeforeAnyRequest() {
		// Before any request the status reads UNKNOWN, and every helper reports false.
		assertEquals("UNKNOWN false false false", statusSummary());
	}
}
