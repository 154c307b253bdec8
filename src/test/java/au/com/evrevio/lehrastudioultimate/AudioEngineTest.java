/*
 * Checks the audio engine in two ways. Through the running app, it records what the shadowed
 * AudioTrack receives and measures beat spacing and tone pitch. Directly, it feeds the engine raw
 * sample files and reads single samples back from ProcessAudio.
 */
package au.com.evrevio.lehrastudioultimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.com.evrevio.audioengine.audioenginewrapper.LehraAudioEngineWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

public class AudioEngineTest extends AppTestBase {

	static int peak(short[] samples) {
		int max = 0;
		for (short s : samples) max = Math.max(max, Math.abs(s));
		return max;
	}

	@Test
	public void playSendsTheLehraOverTheTanpuraAtTheSetTempo() throws Exception {
		// a device whose minimum track buffer is above 8192 bytes
		ShadowAudioTrack.setMinBufferSize(9000);
		final int[] bufferFrames = {0};
		// Records the track's buffer size in frames each time audio is written.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> bufferFrames[0] = track.getBufferSizeInFrames());
		setOffline();
		UIMain main = open();
		main.playPressed(null);
		short[] at90 = record(3000);
		// Counts two bytes per frame, so the buffer in bytes must reach the 9000-byte minimum.
		assertTrue(bufferFrames[0] * 2 >= 9000);
		List<Integer> beats90 = onsets(at90, 6000);
		// At 90 bpm the gap between beats is 60 / 90 = 0.667 s.
		assertEquals(0.667, spacing(beats90), 0.02);
		// 110 bpm lies between the recorded 90 and 120
		for (int i = 0; i < 20; i++) main.increaseBPM(null);
		assertEquals(110, app.bpmValue);
		record(300);
		short[] at110 = record(3000);
		List<Integer> beats110 = onsets(at110, 6000);
		assertEquals(60.0 / 110, spacing(beats110), 0.015);
		// the tempo leaves the pitch as it was, and the tanpura sounds between the beats
		assertEquals(toneFrequency(at90, beats90), toneFrequency(at110, beats110), 15);
		// This window runs from about 0.14 s to 0.45 s after the first beat, at 44100 samples per
		// second.
		assertTrue(peak(java.util.Arrays.copyOfRange(at110, beats110.get(0) + 6000, beats110.get(0) + 20000)) > 1000);
		main.playPressed(null);
		record(400);
		// After stopping, 400 ms are let drain before a full second of silence is expected.
		assertEquals(0, peak(record(1000)));
	}

	@Test
	public void pitchMovesTheFrequenciesAndNotTheBeats() throws Exception {
		setOffline();
		UIMain main = open();
		// The tanpura is muted, so zero crossings measure only the lehra tone.
		main.tanpuraVolumeSlider.setProgress(0);
		main.playPressed(null);
		short[] atB = record(3000);
		// Three steps from B go C, C#, D, so the frequency ratio is 146.83 / 123.47, about 1.19.
		for (int i = 0; i < 3; i++) main.nextPitch(null);
		record(300);
		short[] atD = record(3000);
		double ratio = toneFrequency(atD, onsets(atD, 6000)) / toneFrequency(atB, onsets(atB, 6000));
		assertEquals(146.83 / 123.47, ratio, 0.05);
		assertEquals(spacing(onsets(atB, 6000)), spacing(onsets(atD, 6000)), 0.02);
	}

	@Test
	public void eachVolumeLeavesTheOtherSound() throws Exception {
		setOffline();
		UIMain main = open();
		main.playPressed(null);
		main.lehraVolumeSlider.setProgress(0);
		record(300);
		short[] tanpura = record(2000);
		// With the lehra muted, nothing crosses the 6000 onset threshold, yet the tanpura still
		// peaks above 1000.
		assertTrue(onsets(tanpura, 6000).isEmpty());
		assertTrue(peak(tanpura) > 1000);
		main.lehraVolumeSlider.setProgress(50);
		main.tanpuraVolumeSlider.setProgress(0);
		record(300);
		short[] lehra = record(2000);
		List<Integer> beats = onsets(lehra, 6000);
		assertTrue(beats.size() >= 2);
		// silence between the beats
		assertEquals(0, peak(java.util.Arrays.copyOfRange(lehra, beats.get(0) + 6000, beats.get(0) + 20000)));
	}

	/**
	 * Writes raw 16-bit little-endian samples with no header. segments holds pairs of count and
	 * value, and each value is repeated count times.
	 */
	static String pcmFile(File folder, String name, int... segments) throws Exception {
		File file = new File(folder, name);
		FileOutputStream out = new FileOutputStream(file);
		for (int i = 0; i < segments.length; i += 2)
			for (int n = 0; n < segments[i]; n++) out.write(new byte[] {(byte) segments[i + 1], (byte) (segments[i + 1] >> 8)});
		out.close();
		return file.getPath();
	}

	/**
	 * Renders 4096 samples with the tempo in position 2 and raag, taal and instrument all 0, and
	 * returns sample 4000.
	 */
	static int play(LehraAudioEngineWrapper engine, float bpm) {
		short[] buffer = new short[4096];
		engine.ProcessAudio(buffer, 4096, 0, new float[] {1, 1, bpm, 0, 0, 0, 0, 1});
		return buffer[4000];
	}

	@Test
	public void theNearestRecordedTempoPlays() throws Exception {
		LehraAudioEngineWrapper engine = new LehraAudioEngineWrapper();
		// 4 beats at 120 bpm then at 60 bpm: 88200 samples of 1000, then 176400 of 2000
		String path = pcmFile(app.getFilesDir(), "two.wav", 88200, 1000, 176400, 2000);
		engine.AddLehraFile(path, 0, 0, 0, new int[] {120, 60}, 2, 4, 1);
		// 100 bpm is 20 from 120 and 40 from 60, so the first segment's 1000 plays; 80 is 20 from
		// 60, so 2000 plays.
		assertEquals(1000, play(engine, 100));
		assertEquals(2000, play(engine, 80));
		engine.destroy();
	}

	@Test
	public void registeringASlotAgainReplacesIt() throws Exception {
		LehraAudioEngineWrapper engine = new LehraAudioEngineWrapper();
		engine.AddLehraFile(pcmFile(app.getFilesDir(), "a.wav", 44100, 1000), 0, 0, 0, new int[] {60}, 1, 1, 1);
		engine.AddLehraFile(pcmFile(app.getFilesDir(), "b.wav", 44100, 3000), 0, 0, 0, new int[] {60}, 1, 1, 1);
		// The second file's value plays, so the slot holds only the last registration.
		assertEquals(3000, play(engine, 60));
		assertEquals(0, engine.GetErrorFlag());
		engine.AddLehraFile(new File(app.getFilesDir(), "missing.wav").getPath(), 0, 0, 0, new int[] {60}, 1, 1, 1);
		// A missing file still replaces the slot: the output is silence and the error flag is
		// raised.
		assertEquals(0, play(engine, 60));
		assertTrue(engine.GetErrorFlag() != 0);
		engine.destroy();
	}

	@Test
	public void aDestroyedEngineDoesNothing() throws Exception {
		LehraAudioEngineWrapper engine = new LehraAudioEngineWrapper();
		engine.AddTanpuraFile(pcmFile(app.getFilesDir(), "t.wav", 44100, 500));
		engine.destroy();
		short[] buffer = {7, 7, 7, 7};
		engine.ProcessAudio(buffer, 4, 0, new float[] {1, 1, 90, 0, 0, 0, 1, 1});
		// A destroyed engine leaves the buffer untouched and reports zero level and zero beat
		// count.
		assertEquals(7, buffer[0]);
		assertEquals(0, engine.GetAudioLevel(), 0);
		assertEquals(0, engine.GetBeatCounter(), 0);
		// A second destroy must not throw.
		engine.destroy();
	}
}
