package au.com.evrevio.host;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the device's media extractor under Robolectric: an asset opened with openFd is
 * served as one audio track (44100 Hz, mono) holding the asset's bytes, which Robolectric's
 * MediaCodec passes through unchanged. The placeholder .aac assets are PCM for that reason.
 */
@Implements(MediaExtractor.class)
public class DeviceMediaExtractor extends ShadowMediaExtractor {

	/** How many of the next assets the device fails to read, as on a read error; only a test sets it. */
	public static int unreadable = 0;

	/** Throws e, checked or not, as the device's setDataSource does with its IOException. */
	@SuppressWarnings("unchecked")
	static <T extends Throwable> void fail(Throwable e) throws T {
		throw (T) e;
	}

	@Implementation
	@Override
	protected void setDataSource(FileDescriptor fd, long offset, long length) {
		if (unreadable > 0) {
			unreadable--;
			DeviceMediaExtractor.<RuntimeException>fail(new IOException("read error"));
		}
		ByteBuffer bytes = ByteBuffer.allocate((int) length);
		// the channel is left open: closing it would close the caller's descriptor
		FileChannel channel = new FileInputStream(fd).getChannel();
		try {
			// Stops at end of file, so an asset shorter than length leaves zero bytes at the
			// track's end.
			while (bytes.hasRemaining() && channel.read(bytes, offset + bytes.position()) > 0) {
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
		addTrack(DataSource.toDataSource(fd, offset, length), format, bytes.array());
		super.setDataSource(fd, offset, length);
	}
}
