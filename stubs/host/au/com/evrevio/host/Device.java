package au.com.evrevio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Stand-in for the device's part in running the app under Robolectric: it launches the manifest's
 * launcher activity, runs the main looper, hands each Intent an activity starts on to the next
 * activity as Android does, and ends the activities.
 */
public class Device {
	final List<ActivityController<? extends Activity>> controllers = new ArrayList<ActivityController<? extends Activity>>();
	public Activity current;

	/** Starts the app as its launcher icon does. */
	public Activity start() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		return launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	public Activity launch(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		// The earlier activity stays resumed here; a device would pause and stop it once this one
		// shows.
		current = controller.get();
		return current;
	}

	/** Runs the main looper for the given time, as a device's clock passes, then hands on a started activity. */
	public Activity run(long millis) throws ClassNotFoundException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Intent next = shadowOf(current).getNextStartedActivity();
		return next != null ? launch(next) : current;
	}

	/** Runs until an activity of the given type shows, for at most timeoutMillis of real time. */
	public <T extends Activity> T runUntil(Class<T> type, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!type.isInstance(current) && System.currentTimeMillis() < end) {
			run(100);
			Thread.sleep(20);
		}
		return type.cast(current);
	}

	/** Ends every activity still there, newest first. */
	public void end() {
		for (int i = controllers.size() - 1; i >= 0; i--) controllers.get(i).close();
		controllers.clear();
	}
}
