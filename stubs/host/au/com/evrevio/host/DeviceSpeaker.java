package au.com.evrevio.host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the device's speaker under Robolectric: 16-bit samples written as shorts reach
 * ShadowAudioTrack's audio-data listeners as little-endian bytes, and each write takes as long as
 * its samples play, as a device's buffer paces the writer.
 */
@Implements(AudioTrack.class)
public class DeviceSpeaker extends ShadowAudioTrack {

	@RealObject
	AudioTrack track;

	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
		byte[] bytes = new byte[sizeInShorts * 2];
		for (int i = 0; i < sizeInShorts; i++) {
			bytes[2 * i] = (byte) audioData[offsetInShorts + i];
			bytes[2 * i + 1] = (byte) (audioData[offsetInShorts + i] >> 8);
		}
		native_write_byte(bytes, 0, bytes.length, format, isBlocking);
		try {
			// Waits even for a non-blocking write, which on a device returns at once.
			Thread.sleep(sizeInShorts * 1000L / (track.getSampleRate() * track.getChannelCount()));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return sizeInShorts;
	}
}
