/*
 * Exercises the main screen with the app offline. The tests drive its public handlers, views,
 * sliders and popups, then read back labels, engine parameters and dialogs. touch, choose and
 * assertLabels wrap the gestures and readings the tests share, and each test opens the app afresh
 * through AppTestBase.
 */
package au.com.evrevio.lehrastudioultimate;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

public class UIMainTest extends AppTestBase {

	void touch(View button, int action) {
		// Sends one touch event of the given action at (0,0), with down and event times of 0.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	/** Opens a popup with the handler and picks its item at index; returns the items' titles, hidden ones marked. */
	String choose(UIMain main, String handler, int index) throws Exception {
		// Each handler is invoked by name with the taal label as the anchor view, whichever popup
		// it opens.
		UIMain.class.getMethod(handler, View.class).invoke(main, main.findViewById(R.id.taaltext));
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		Menu menu = popup.getMenu();
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < menu.size(); i++)
			titles.append(menu.getItem(i).getTitle()).append(menu.getItem(i).isEnabled() ? " " : "(hidden) ");
		// A negative index only lists the titles without choosing one.
		if (index >= 0) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(index));
		return titles.toString().trim();
	}

	void assertLabels(UIMain main, String instrument, String taal, String raag, String tempo) {
		assertEquals(instrument, text(main, R.id.instrumenttext));
		assertEquals(taal, text(main, R.id.taaltext));
		assertEquals(raag, text(main, R.id.raagtext));
		assertEquals(tempo, text(main, R.id.bpm));
	}

	@Test
	public void firstOpenShowsTheDefaults() throws Exception {
		setOffline();
		UIMain main = open();
		assertLabels(main, "Sarangi", "Dadra", "Bhairav", "90");
		// The default note B is 123.47 Hz at 0 cents.
		assertEquals("123.47 Hz", text(main, R.id.pitchlabel));
		assertEquals("B", text(main, R.id.semitone));
		assertEquals("0", text(main, R.id.centlabel));
		assertEquals(50, main.lehraVolumeSlider.getProgress());
		assertEquals(50, main.tanpuraVolumeSlider.getProgress());
	}

	@Test
	public void playButtonTogglesPlaying() throws Exception {
		setOffline();
		UIMain main = open();
		ImageButton play = (ImageButton) main.findViewById(R.id.play);
		play.performClick();
		assertTrue(app.isPlaying);
		assertEquals(R.drawable.pause, shadowOf(play.getDrawable()).getCreatedFromResId());
		runFor(600);
		assertTrue(app.Engine.GetAudioLevel() > 0);
		play.performClick();
		assertFalse(app.isPlaying);
		assertEquals(R.drawable.play, shadowOf(play.getDrawable()).getCreatedFromResId());
		runFor(600);
		// After stopping, 600 ms are enough for the level to fall to exactly 0.
		assertEquals(0, app.Engine.GetAudioLevel(), 0);
	}

	@Test
	public void tempoButtonsAndSliderStayWithinTheLimits() throws Exception {
		setOffline();
		UIMain main = open();
		touch(main.plusButton, MotionEvent.ACTION_DOWN);
		touch(main.plusButton, MotionEvent.ACTION_UP);
		// A press and release steps the tempo once, from 90 to 91, and the minus button steps it
		// back.
		assertEquals("91", text(main, R.id.bpm));
		touch(main.minusButton, MotionEvent.ACTION_DOWN);
		touch(main.minusButton, MotionEvent.ACTION_UP);
		assertEquals(90, app.bpmValue);
		// held: repeats once a second has passed
		touch(main.plusButton, MotionEvent.ACTION_DOWN);
		runFor(500);
		// Half a second into holding, only the first step has happened.
		assertEquals(91, app.bpmValue);
		device.run(1000);
		runFor(1000);
		touch(main.plusButton, MotionEvent.ACTION_UP);
		// At least two repeats have happened by the time the button is released.
		assertTrue(app.bpmValue >= 93);
		for (int i = 0; i < 100; i++) main.increaseBPM(null);
		// The tempo is clamped to 160 above and 60 below, however often the buttons are pressed.
		assertEquals(160, app.bpmValue);
		for (int i = 0; i < 120; i++) main.decreaseBPM(null);
		assertEquals(60, app.bpmValue);
		SeekBar.OnSeekBarChangeListener slider = shadowOf(main.tempoSlider).getOnSeekBarChangeListener();
		slider.onStartTrackingTouch(main.tempoSlider);
		main.tempoSlider.setProgress(105);
		// Slider progress 105 shows 110 bpm while dragging, and 210 gives the 160 maximum.
		assertEquals("110", text(main, R.id.bpm));
		main.tempoSlider.setProgress(210);
		slider.onStopTrackingTouch(main.tempoSlider);
		assertEquals(160, app.bpmValue);
		// The value reaches bpmText once tracking stops.
		assertEquals("160", text(main, R.id.bpmText));
	}

	@Test
	public void tapTempoSetsTheMeanOfTheTaps() throws Exception {
		setOffline();
		UIMain main = open();
		View tap = main.findViewById(R.id.tapTempoText);
		tap.performClick();
		Thread.sleep(400);
		tap.performClick();
		// Two taps give one interval, which leaves the tempo at 90.
		assertEquals(90, app.bpmValue);
		for (int i = 0; i < 3; i++) {
			Thread.sleep(400);
			tap.performClick();
		}
		// Taps 400 ms apart make 60 / 0.4 = 150 bpm; Thread.sleep can overrun, so values down to
		// 135 are accepted.
		assertTrue(app.bpmValue + " bpm", app.bpmValue >= 135 && app.bpmValue <= 150);
		for (int i = 0; i < 5; i++) {
			Thread.sleep(150);
			tap.performClick();
		}
		// Taps 150 ms apart would be 400 bpm, which is clamped to the 160 maximum.
		assertEquals(160, app.bpmValue);
	}

	@Test
	public void pitchControlsMoveTheLabelsAndTheEngine() throws Exception {
		setOffline();
		UIMain main = open();
		main.nextPitch(null);
		assertEquals("C", text(main, R.id.semitone));
		assertEquals("130.81 Hz", text(main, R.id.pitchlabel));
		// pitchCoeff is 146.83 Hz divided by the chosen frequency.
		assertEquals(146.83f / 130.81f, app.pitchCoeff, 1e-5);
		for (int i = 0; i < 10; i++) main.nextPitch(null);
		// Stepping stops at F# going up and at G going down, so the range runs from G to F#.
		assertEquals("F#", text(main, R.id.semitone));
		for (int i = 0; i < 20; i++) main.previousPitch(null);
		assertEquals("G", text(main, R.id.semitone));
		main.plusPitch(null);
		assertEquals("1", text(main, R.id.centlabel));
		// One cent above G's 98.00 Hz is 98.00 × 2^(1/1200) ≈ 98.06 Hz.
		assertEquals("98.06 Hz", text(main, R.id.pitchlabel));
		main.minusPitch(null);
		main.minusPitch(null);
		assertEquals("-1", text(main, R.id.centlabel));
		main.pitchSlider.setProgress(0);
		assertEquals("-100", text(main, R.id.centlabel));
		// Slider position 0 is -100 cents, which lowers G a semitone to 92.50 Hz, and
		// parameters[1] follows as 146.83 / 92.5.
		assertEquals("92.50 Hz", text(main, R.id.pitchlabel));
		assertEquals(146.83f / 92.5f, LehraApp.parameters[1], 1e-3);
	}

	@Test
	public void volumeSlidersSetTheVolumes() throws Exception {
		setOffline();
		UIMain main = open();
		main.lehraVolumeSlider.setProgress(30);
		main.tanpuraVolumeSlider.setProgress(70);
		// Progress divided by 100 goes to parameters[7] for the lehra and parameters[6] for the
		// tanpura.
		assertEquals(0.3f, LehraApp.parameters[7], 1e-6);
		assertEquals(0.7f, LehraApp.parameters[6], 1e-6);
	}

	@Test
	public void popupsChooseFromTheCatalogue() throws Exception {
		setOffline();
		UIMain main = open();
		assertEquals("Harmonium Sarangi", choose(main, "instrumentPressed", 0));
		// Choosing Harmonium also switches the taal and raag, to Keherwa and Yaman.
		assertLabels(main, "Harmonium", "Keherwa", "Yaman", "90");
		choose(main, "instrumentPressed", 1);
		assertEquals("Khemta(hidden) Dadra Rupak", choose(main, "taalPressed", 2));
		// Choosing Rupak also brings the raag Bhimpalasi and a tempo of 100.
		assertLabels(main, "Sarangi", "Rupak", "Bhimpalasi", "100");
		choose(main, "taalPressed", 1);
		assertEquals("Yaman(hidden) Bhairav Malkauns", choose(main, "raagPressed", 2));
		assertLabels(main, "Sarangi", "Dadra", "Malkauns", "100");
		// Malkauns is at index 2, and that index is sent as parameters[3].
		assertEquals(2f, LehraApp.parameters[3], 0);
	}

	@Test
	public void matraCountsAndTheMeterTurnsWhilePlaying() throws Exception {
		setOffline();
		UIMain main = open();
		main.playPressed(null);
		Set<String> beats = new HashSet<String>();
		for (int i = 0; i < 25; i++) {
			runFor(100);
			// Samples the matra label ten times a second for 2.5 s while playing.
			beats.add(text(main, R.id.matra));
		}
		assertTrue(beats.toString(), beats.size() >= 3);
		// The meter's private angle is read by reflection and must be above 0.
		float angle = ReflectionHelpers.getField(main.volumeMeter, "angle");
		assertTrue(angle > 0);
		// a slot with no audio: the engine reports it, and one dialog says so
		app.Engine.AddLehraFile("/missing.wav", 1, 1, 1, new int[] {90}, 1, 6, 1);
		runFor(800);
		assertEquals("Internal audio error (1)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Exactly one dialog is shown for the error over the 800 ms.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void screenSaverShowsAfterIdleMinutesWhilePlaying() throws Exception {
		setOffline();
		UIMain main = open();
		// Each call of the private screenSaverTimerEvent is one timer tick.
		Method minute = UIMain.class.getDeclaredMethod("screenSaverTimerEvent");
		minute.setAccessible(true);
		View screenSaver = main.findViewById(R.id.screenSaver);
		minute.invoke(main);
		minute.invoke(main);
		minute.invoke(main);
		// Three ticks while stopped leave the saver hidden.
		assertEquals(View.INVISIBLE, screenSaver.getVisibility());
		main.playPressed(null);
		minute.invoke(main);
		minute.invoke(main);
		assertEquals(View.INVISIBLE, screenSaver.getVisibility());
		minute.invoke(main);
		// After play, the saver shows on the third tick with the current tempo in bpmText, and a
		// click hides it.
		assertEquals(View.VISIBLE, screenSaver.getVisibility());
		assertEquals("90", text(main, R.id.bpmText));
		screenSaver.performClick();
		assertEquals(View.INVISIBLE, screenSaver.getVisibility());
	}

	@Test
	public void menuOpensThePurchaseArtistAndAboutScreens() throws Exception {
		setOffline();
		UIMain main = open();
		Class<?>[] screens = {UpgradeActivity.class, ArtistActivity.class, AboutActivity.class};
		for (int i = 0; i < screens.length; i++) {
			UIMain.class.getMethod("menuPressed", View.class).invoke(main, main.findViewById(R.id.bpm));
			PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
			// The menu holds three items, for UpgradeActivity, ArtistActivity and AboutActivity in
			// that order.
			assertEquals(3, popup.getMenu().size());
			shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
			assertEquals(screens[i], device.run(10).getClass());
			// Puts main back as the current activity before the menu is opened again.
			device.current = main;
		}
		Menu options = new RoboMenu(main);
		assertTrue(main.onCreateOptionsMenu(options));
		assertEquals("Settings", options.findItem(R.id.action_settings).getTitle().toString());
		// The options menu carries a Settings item, and selecting it returns true.
		assertTrue(main.onOptionsItemSelected(options.findItem(R.id.action_settings)));
	}

	@Test
	public void leavingSavesAndTheNextOpenRestores() throws Exception {
		setOffline();
		UIMain main = open();
		main.increaseBPM(null);
		main.nextPitch(null);
		main.plusPitch(null);
		main.lehraVolumeSlider.setProgress(30);
		main.tanpuraVolumeSlider.setProgress(70);
		choose(main, "raagPressed", 2);
		device.end();
		// the ended screen's timers post nothing more
		Thread.sleep(100);
		// Idling the looper and then waiting again must leave no newly posted work.
		shadowOf(getMainLooper()).idle();
		Thread.sleep(100);
		assertTrue(shadowOf(getMainLooper()).isIdle());
		UIMain again = open();
		assertLabels(again, "Sarangi", "Dadra", "Malkauns", "91");
		assertEquals("C", text(again, R.id.semitone));
		assertEquals("1", text(again, R.id.centlabel));
		// The saved values come back: one tempo step to 91, C plus 1 cent as 130.81 × 2^(1/1200) ≈
		// 130.89 Hz, and both volumes.
		assertEquals("130.89 Hz", text(again, R.id.pitchlabel));
		assertEquals(30, again.lehraVolumeSlider.getProgress());
		assertEquals(70, again.tanpuraVolumeSlider.getProgress());
	}

	@Test
	public void storedSelectionOutOfTheCatalogueShowsTheDebugError() throws Exception {
		// Instrument index 3 is stored while only two instruments are loaded.
		app.getSharedPreferences("settings.xml", 0).edit().putInt("SelectedInstrument", 3).commit();
		setOffline();
		UIMain main = open();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("-Current:3,0,0;Instruments:2;"));
		// The debug dialog lists the current selection and the instrument count, and the screen
		// stays open.
		assertFalse(main.isFinishing());
	}
}
