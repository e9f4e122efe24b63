/*
 * Starts each launcher activity of the app twice under Robolectric, clearing static singletons
 * before each start so that every run begins like a new process. After setup, serve works through
 * the services the app started, calling each one's onHandleIntent directly and idling the main
 * looper so that their local broadcasts reach the screen. Then listed reads the titles of the rows
 * shown in the tracks list. Each start prints the services that ran and the titles, draws the
 * decor view to a PNG, and destroys the activity.
 */
package com.Ralrevan.RemediosNaturales;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app's launcher screens twice, as Android would, and prints and draws what each lists. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreens {
	@Before
	public void freshProcess() throws Exception {
		// LocalBroadcastManager keeps its singleton in this static field, and nulling it makes the
		// next getInstance build a new one, so receivers from an earlier start are dropped.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Clears the static playlist state that an earlier start may have set.
		Audioplayer_1579881863_83bbc460bd_PlaylistManager.setLoadedPlaylist(null);
		Audioplayer_1579884696_f4191196da_PlaylistManager.setCurrentPlaylist(null);
	}

	/** Runs the services the app started, one request each, and delivers their broadcasts. */
	static List<String> serve() throws Exception {
		List<String> actions = new ArrayList<>();
		// onHandleIntent is protected, so reflection lets the test call it synchronously on the
		// test thread.
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		Intent intent;
		// Services started while a request is being handled join the queue and are served by this
		// same loop.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends IntentService> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
			handle.invoke(Robolectric.buildService(cls, intent).create().get(), intent);
			// Runs the main-looper tasks posted so far, which is where local broadcasts get
			// delivered.
			shadowOf(Looper.getMainLooper()).idle();
			// Keeps only the text after the last dot, so "a.b.LOAD" becomes "LOAD".
			actions.add(intent.getAction().replaceAll(".*\\.", ""));
		}
		return actions;
	}

	static List<String> listed(Activity screen) {
		RecyclerView list = screen.findViewById(R.id.tracks);
		List<String> titles = new ArrayList<>();
		// Reads only the attached children, that is, the rows laid out on screen, and each one
		// must be a TextView.
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i)).getText().toString());
		}
		return titles;
	}

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
		assertFalse(screens.isEmpty());
		new File("target/screens").mkdirs();
		for (ResolveInfo info : screens) {
			String name = info.activityInfo.name;
			// Both starts begin with freshProcess, so any difference between their printed lines
			// comes from state that the reset leaves in place.
			for (int start = 1; start <= 2; start++) {
				freshProcess();
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(
						Class.forName(name).asSubclass(Activity.class), new Intent(launch).setClassName(info.activityInfo.packageName, name)).setup();
				List<String> ran = serve();
				View screen = controller.get().getWindow().getDecorView();
				System.out.println(name + ", start " + start + " (services ran " + ran + ") lists " + listed(controller.get()));
				Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
				screen.draw(new Canvas(bitmap));
				try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
					// PNG is lossless, so the quality value of 100 has no effect.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				controller.pause().stop().destroy();
			}
		}
	}
}
