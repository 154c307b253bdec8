package au.com.evrevio.host;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric as a device would (mvn test -Dtest=StartApp): the launcher's
 * loading screen, then UIMain, whose labels it prints; then it ends the activities. The trial
 * server stand-in answers the app's trial check on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		HttpServer server = TrialServer.start(0);
		TrialServer.useAsProxy(server);
		Device device = new Device();
		Activity activity = device.start();
		String shown = "";
		while (activity.getClass().getSimpleName().equals("LoadingActivity")) {
			String text = label(activity, "loadingText");
			if (!text.equals(shown)) System.out.println("Loading screen: " + (shown = text));
			// Each step moves the looper clock 100 ms but sleeps only 20 ms, so delayed work can
			// run up to five times sooner than on a device.
			activity = device.run(100);
			Thread.sleep(20);
		}
		// about two seconds on screen, so that the trial check can answer
		for (int i = 0; i < 20; i++) {
			device.run(100);
			Thread.sleep(100);
		}
		System.out.println("Shows " + activity.getClass().getSimpleName() + ":");
		System.out.println("  Instrument: " + label(activity, "instrumenttext"));
		System.out.println("  Taal:       " + label(activity, "taaltext"));
		System.out.println("  Raag:       " + label(activity, "raagtext"));
		System.out.println("  Tempo:      " + label(activity, "bpm") + " BPM");
		System.out.println("  Pitch:      " + label(activity, "pitchlabel") + " (" + label(activity, "semitone") + ", "
				+ label(activity, "centlabel") + " cents)");
		System.out.println("  Matra:      " + label(activity, "matra"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			TextView trial = dialog.findViewById(activity.getResources().getIdentifier("txt_trial", "id", activity.getPackageName()));
			System.out.println("  Dialog:     " + (trial != null ? trial.getText() : "shown"));
		}
		device.end();
		server.stop(0);
	}

	static String label(Activity activity, String id) {
		TextView view = activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
		return view.getText().toString();
	}
}
