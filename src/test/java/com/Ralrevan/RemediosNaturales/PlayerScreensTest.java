/*
 * Drives the two player screens through Robolectric. The tests cover the track list built on a
 * first run and loaded afterwards, the info dialog or toast a track choice produces, and the
 * grid's column count in each orientation. They also cover the message the lookup callbacks keep
 * and the span ColumnGridLayoutManager picks. StartScreens.freshProcess() runs before each test,
 * and StartScreens.serve() is compared with the request names expected after a screen starts.
 */
package com.Ralrevan.RemediosNaturales;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import java.io.File;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshProcess() throws Exception {
		// Called before each test and again mid-test, between a screen's first and second start.
		new StartScreens().freshProcess();
	}

	private static PlayerScreen start(Class<? extends PlayerScreen> screen) {
		// setup() takes the activity through create, start, resume and visible, so the track list
		// exists when this returns.
		return Robolectric.buildActivity(screen).setup().get();
	}

	@Test
	public void eachScreenListsItsTracksBuiltOnFirstRunThenLoaded() throws Exception {
		// Each row pairs a screen's playlist-name string with its titles array, in the same order
		// as the screen list below.
		int[][] namesAndTitles = {{R.string.playlist_83bbc460bd, R.array.titles_83bbc460bd}, {R.string.playlist_f4191196da, R.array.titles_f4191196da}};
		int i = 0;
		for (Class<? extends PlayerScreen> screen : Arrays.asList(Audioplayer_1579881863_83bbc460bd.class, Audioplayer_1579884696_f4191196da.class)) {
			PlayerScreen first = start(screen);
			// On a first run LOAD is followed by EXPAND, and the list shows the titles array.
			// After freshProcess, a second start gives LOAD alone yet shows the same list.
			assertEquals(Arrays.asList("LOAD", "EXPAND"), StartScreens.serve());
			assertEquals(Arrays.asList(app.getResources().getStringArray(namesAndTitles[i][1])), StartScreens.listed(first));
			freshProcess();
			PlayerScreen next = start(screen);
			assertEquals(Arrays.asList("LOAD"), StartScreens.serve());
			assertEquals(StartScreens.listed(first), StartScreens.listed(next));
			Playlist loaded = next.getCurrentPlaylist();
			// The loaded playlist's id is the screen class's simple name, and its name is that
			// screen's playlist string.
			assertEquals(screen.getSimpleName() + ", " + app.getString(namesAndTitles[i++][0]), loaded.id + ", " + loaded.name);
		}
	}

	@Test
	public void choosingATrackShowsItsInfoOrTheToast() throws Exception {
		for (Class<? extends PlayerScreen> screen : Arrays.asList(Audioplayer_1579881863_83bbc460bd.class, Audioplayer_1579884696_f4191196da.class)) {
			PlayerScreen player = start(screen);
			StartScreens.serve();
			AudioItem tagged = player.getCurrentPlaylist().tracks.get(0), plain = player.getCurrentPlaylist().tracks.get(1);
			File file = new File(app.getFilesDir(), tagged.file);
			// The first two tracks get files but only the first gets tags; the third track has no
			// file at all.
			assertTrue(file.createNewFile() && new File(app.getFilesDir(), plain.file).createNewFile());
			ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_ARTIST, "Ana");
			ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_ALBUM, "Hierbas");

			choose(player, 0);
			// The message holds artist, album, two blank fields and the file name. Tags the file
			// lacks come out blank, as the second choice shows.
			assertInfo(tagged.title, player.getString(R.string.track_info, "Ana", "Hierbas", "", "", tagged.file));
			choose(player, 1);
			assertInfo(plain.title, player.getString(R.string.track_info, "", "", "", "", plain.file));
			choose(player, 2);
			// With no file the lookup fails, and only a toast is shown.
			assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		}
	}

	/** Chooses a track, then checks that dialog 3 showed while the lookup ran and is gone after. */
	private static void choose(PlayerScreen player, int position) throws InterruptedException {
		RecyclerView list = player.findViewById(R.id.tracks);
		list.getChildAt(position).performClick();
		assertTrue(shadowOf(player).getDialogById(3) instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
		// Joining the lookup thread, then idling, lets its result posted to the main looper close
		// the progress dialog and show the outcome.
		player.lookup.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(player).getDialogById(3));
	}

	private static void assertInfo(String title, String text) {
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(info.isShowing());
		assertEquals(title, shadowOf(info).getTitle());
		assertEquals(text, shadowOf(info).getMessage());
	}

	@Test
	public void inLandscapeTheColumnsFollowTheListsWidth() {
		for (String orientation : new String[] {"port", "land"}) {
			// The qualifier is set before the activity is built, so it is created in that
			// orientation.
			RuntimeEnvironment.setQualifiers("+" + orientation);
			ActivityController<Audioplayer_1579881863_83bbc460bd> controller = Robolectric.buildActivity(Audioplayer_1579881863_83bbc460bd.class).create();
			RecyclerView list = controller.get().findViewById(R.id.tracks);
			// A list twice as wide as the screen: its columns would be twice as wide as in a full-width list.
			list.getLayoutParams().width = 2 * DisplayUtils.getScreenWidth(app);
			controller.start().resume().visible();
			shadowOf(Looper.getMainLooper()).idle();
			// Portrait keeps 2 columns whatever the list's width; in landscape the doubled width
			// gives 4.
			assertEquals(orientation.equals("land") ? 4 : 2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
		}
	}

	@Test
	public void theCallbacksKeepTheMessageOfAMissingOrUnreadableFileOnly() throws Exception {
		Audioplayer_1579881863_83bbc460bd a = Robolectric.buildActivity(Audioplayer_1579881863_83bbc460bd.class).get();
		Audioplayer_1579884696_f4191196da b = Robolectric.buildActivity(Audioplayer_1579884696_f4191196da.class).get();
		File plain = new File(app.getFilesDir(), "plain.mp3"), broken = new File(app.getFilesDir(), "broken.mp3");
		assertTrue(plain.createNewFile() && broken.createNewFile());
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getPath()), new IllegalArgumentException("not audio"));

		// A missing file yields "No such file: <path>", a readable untagged file no message, and
		// an unreadable one "<path>: <exception message>".
		String[] expected = {"No such file: " + new File(app.getFilesDir(), "missing.mp3"), null, broken + ": not audio"};
		String[] files = {"missing.mp3", "plain.mp3", "broken.mp3"};
		for (int i = 0; i < files.length; i++) {
			AudioItem item = new AudioItem(files[i], "", "", "");
			// Both fields are reset, so each round checks only the message from that round's
			// lookup.
			a.trackLookupError = b.trackMessage = null;
			// run() is called directly, so each lookup and its callback finish on this thread
			// before the asserts.
			new TrackLookup(app, item, new Audioplayer_1579881863_83bbc460bd.TrackLookupCallback(a, item)).run();
			new TrackLookup(app, item, new Audioplayer_1579884696_f4191196da.TrackLookupCallback(b, item)).run();
			assertEquals(expected[i], a.trackLookupError);
			assertEquals(expected[i], b.trackMessage);
		}
	}

	@Test
	@Config(qualifiers = "w1920dp-h1080dp-land")
	public void inLandscapeTheSpanIsTheCountWhoseColumnsComeNearestTheScreensColumns() {
		// Before any layout, the manager keeps the span it was given.
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(app, 3);
		RecyclerView list = new RecyclerView(app);
		manager.onAttachedToWindow(list);
		assertEquals(3, manager.getSpanCount());
		// Each pair is a list width in pixels and the span count it must give from a base of 3.
		int[][] widthsAndSpans = {{1800, 3}, {4000, 6}, {20000, 11}};
		for (int[] widthAndSpan : widthsAndSpans) {
			list.layout(0, 0, widthAndSpan[0], 100);
			assertEquals(widthAndSpan[1], manager.computeSpanCount(3));
		}
	}
}
