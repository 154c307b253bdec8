package au.com.evrevio.lehrastudioultimate;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioTrack;
import android.net.ConnectivityManager;

import au.com.evrevio.host.Device;
import au.com.evrevio.iap.IabHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

/** Opens the app as the launcher does and ends it after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	Device device = new Device();
	LehraApp app;
	android.net.NetworkInfo network;

	@Before
	public void setUpApp() {
		app = (LehraApp) RuntimeEnvironment.getApplication();
		// ownedSkus is static and lives across tests; clearing it stops one test's purchases from
		// reaching the next.
		IabHelper.ownedSkus.clear();
	}

	@After
	public void endApp() {
		device.end();
		// Some tests route HTTP through a local proxy with these properties; clearing them keeps
		// later tests off that proxy.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	void setOnline(boolean online) {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The original network info is kept on first use, so setOnline(true) can restore it after
		// going offline.
		if (network == null) network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(online ? network : null);
	}

	void setOffline() {
		setOnline(false);
	}

	String text(android.app.Activity activity, int id) {
		return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
	}

	UIMain open() throws Exception {
		device.start();
		return reachMain();
	}

	/** Runs the started app until UIMain shows. */
	UIMain reachMain() throws Exception {
		// Gives up after 60 s and fails the assertion.
		UIMain main = device.runUntil(UIMain.class, 60000);
		assertNotNull("UIMain shows", main);
		return main;
	}

	/** Lets real time pass while the main looper runs, as on a device. */
	void runFor(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// Sleeping between short looper runs gives real time to the threads outside the
			// looper, such as audio.
			device.run(20);
			Thread.sleep(20);
		}
	}

	/** What the speaker plays over the given time. */
	short[] record(long millis) throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (AudioTrack track, byte[] data, android.media.AudioFormat format) -> {
			synchronized (bytes) {
				bytes.write(data, 0, data.length);
			}
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		runFor(millis);
		ShadowAudioTrack.removeAudioDataListener(listener);
		byte[] data;
		synchronized (bytes) {
			data = bytes.toByteArray();
		}
		// An odd trailing byte is dropped.
		short[] samples = new short[data.length / 2];
		// Little-endian 16-bit PCM: the low byte is masked and the high byte keeps its sign. For
		// example, 0x34 then 0x12 gives 0x1234 = 4660.
		for (int i = 0; i < samples.length; i++) samples[i] = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
		return samples;
	}

	/** Where a sound louder than threshold starts after at least 0.15 s below it. */
	static List<Integer> onsets(short[] samples, int threshold) {
		List<Integer> found = new ArrayList<Integer>();
		int quiet = 0;
		for (int i = 0; i < samples.length; i++) {
			if (Math.abs(samples[i]) <= threshold) quiet++;
			else {
				// 6615 samples is 0.15 s at 44100 Hz. Because quiet starts at 0, a sound at the
				// very start of the recording is not an onset.
				if (quiet > 6615) found.add(i);
				quiet = 0;
			}
		}
		return found;
	}

	/** The median time between onsets, in seconds. */
	static double spacing(List<Integer> onsets) {
		List<Integer> gaps = new ArrayList<Integer>();
		for (int i = 1; i < onsets.size(); i++) gaps.add(onsets.get(i) - onsets.get(i - 1));
		java.util.Collections.sort(gaps);
		// This takes the upper median for an even count. It needs at least two onsets, or get
		// throws.
		return gaps.get(gaps.size() / 2) / 44100.0;
	}

	/** The median frequency of the tones that start at the onsets, from their zero crossings. */
	static double toneFrequency(short[] samples, List<Integer> onsets) {
		List<Double> found = new ArrayList<Double>();
		for (int start : onsets) {
			int crossings = 0;
			// The window runs from 5 ms to 65 ms after the onset: 2645 samples, or 0.06 s at 44100
			// Hz.
			for (int i = start + 221; i < start + 2866 && i < samples.length; i++)
				if ((samples[i - 1] < 0) != (samples[i] < 0)) crossings++;
			found.add(crossings / 2 / 0.06);
		}
		java.util.Collections.sort(found);
		return found.get(found.size() / 2);
	}
}
