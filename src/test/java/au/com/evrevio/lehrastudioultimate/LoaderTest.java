/*
 * Covers the resource loader. On first start it converts the bundled audio assets into the files
 * folder and reads the catalogue; a later start reuses the converted files; the unlock flags in
 * settings.xml decide which catalogue is loaded. A CloseGuard tracker counts what the loader opens
 * and leaves unclosed.
 */
package au.com.evrevio.lehrastudioultimate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.com.evrevio.host.DeviceMediaExtractor;

import dalvik.system.CloseGuard;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

public class LoaderTest extends AppTestBase {

	/**
	 * Joins item names with spaces and marks disabled ones with (hidden).
	 */
	static String names(java.util.List<LehraItem> items) {
		StringBuilder text = new StringBuilder();
		for (LehraItem item : items) text.append(item.Name).append(item.Enabled ? "" : "(hidden)").append(' ');
		return text.toString().trim();
	}

	/** What the loader opens and leaves open, as Android's CloseGuard sees it. */
	static class LoaderResources implements CloseGuard.Tracker {
		final Set<Throwable> open = ConcurrentHashMap.newKeySet();

		public void open(Throwable site) {
			// Only sites whose stack trace mentions LehraResourceLoader are tracked, so resources
			// opened by other code are ignored.
			if (Arrays.toString(site.getStackTrace()).contains("LehraResourceLoader")) open.add(site);
		}

		public void close(Throwable site) {
			open.remove(site);
		}
	}

	@Test
	public void firstStartConvertsTheAssetsAndLoadsTheCatalogue() throws Exception {
		setOffline();
		// The previous tracker is kept so it can be put back once the app reaches UIMain.
		CloseGuard.Tracker tracker = CloseGuard.getTracker();
		LoaderResources resources = new LoaderResources();
		CloseGuard.setTracker(resources);
		// the first asset fails to decode; the retry pass converts it
		DeviceMediaExtractor.unreadable = 1;
		LoadingActivity loading = (LoadingActivity) device.start();
		reachMain();
		CloseGuard.setTracker(tracker);
		// Every resource the loader opened has been closed.
		assertEquals(0, resources.open.size());
		assertEquals(100.0, loading.loader.progress(), 0.01);
		File files = app.getFilesDir();
		for (String asset : app.getAssets().list("")) {
			if (!asset.endsWith(".aac") && !asset.endsWith(".wav")) continue;
			InputStream in = app.getAssets().open(asset);
			byte[] expected = in.readAllBytes();
			in.close();
			File converted = new File(files, asset.substring(0, asset.lastIndexOf('.')) + ".wav");
			// Each .aac or .wav asset must reappear under files as a .wav whose bytes equal the
			// asset's.
			assertArrayEquals(asset, expected, Files.readAllBytes(converted.toPath()));
		}
		assertEquals(Arrays.asList("Harmonium", "Sarangi"), app.instrumentRecord);
		assertEquals("Khemta(hidden) Dadra Rupak", names(app.taalRecord.get(1)));
		assertEquals("Yaman(hidden) Bhairav Malkauns", names(app.raagRecord.get(1).get(1)));
		assertEquals(1, (int) app.taalFirstRecord.get(1));
		assertEquals(Arrays.asList(0, 1, 0), app.raagFirstRecord.get(1));
		assertEquals(60, app.tempoMin[app.getIndex(1, 1, 1)]);
		assertEquals(160, app.tempoMax[app.getIndex(1, 1, 1)]);
		assertEquals(100, app.tempoMin[app.getIndex(1, 2, 0)]);
		assertEquals(140, app.tempoMax[app.getIndex(1, 2, 0)]);
		assertTrue(app.isEngineStarted);

		// every raag plays from the engine once the app's audio thread is stopped
		app.isRunning = false;
		while (app.isEngineStarted) Thread.sleep(20);
		float[] parameters = {1, 1, 90, 0, 0, 0, 0, 1};
		short[] buffer = new short[8192];
		for (int instrument = 0; instrument < app.raagRecord.size(); instrument++)
			for (int taal = 0; taal < app.raagRecord.get(instrument).size(); taal++)
				for (int raag = 0; raag < app.raagRecord.get(instrument).get(taal).size(); raag++) {
					parameters[3] = raag;
					parameters[4] = taal;
					parameters[5] = instrument;
					app.Engine.ProcessAudio(buffer, 8192, 0, parameters);
					// The message names the instrument, taal and raag of any failing slot.
					assertEquals(instrument + "," + taal + "," + raag, 0, app.Engine.GetErrorFlag());
					assertTrue(app.Engine.GetAudioLevel() > 0);
				}
	}

	@Test
	public void laterStartLoadsTheConvertedFilesWithoutConverting() throws Exception {
		setOffline();
		open();
		device.end();
		File converted = new File(app.getFilesDir(), "dadra_bhairav.wav");
		// Stamps a converted file with a fixed time; if the restart rewrote the file, that time
		// would change.
		assertTrue(converted.setLastModified(1000000000L));
		// Emptied so the restart has to fill the instrument list again, with both instruments.
		app.instrumentRecord.clear();
		LoadingActivity loading = (LoadingActivity) device.start();
		reachMain();
		assertEquals(1000000000L, converted.lastModified());
		assertEquals(100.0, loading.loader.progress(), 0.01);
		assertEquals(2, app.instrumentRecord.size());
	}

	@Test
	public void unlockedItemsChooseTheCatalogue() throws Exception {
		setOffline();
		UIMain main = open();
		// Each pair is StudioUnlocked, ProUnlocked. Studio alone loads only Dadra, while both or
		// neither load the full list.
		boolean[][] cases = {{true, false}, {true, true}, {false, false}};
		String[] expected = {"Dadra", "Khemta(hidden) Dadra Rupak", "Khemta(hidden) Dadra Rupak"};
		for (int c = 0; c < cases.length; c++) {
			app.getSharedPreferences("settings.xml", 0).edit().putBoolean("StudioUnlocked", cases[c][0])
					.putBoolean("ProUnlocked", cases[c][1]).commit();
			// Re-runs the app's setup so the new flags are read before loading again.
			app.onCreate();
			assertTrue(new LehraResourceLoader(main).loadResourceFiles(false));
			assertEquals(expected[c], names(app.taalRecord.get(1)));
		}
	}
}
