package bk2010.sound;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes 8-bit mono 48 kHz PCM .wavs, readable by WaveReader
 */
public final class WaveWriter {
	private RandomAccessFile wf;
	private int len;			// data bytes

	public WaveWriter(File file) throws IOException {
		wf = new RandomAccessFile(file, "rw");
		wf.setLength(0);
		wf.writeBytes("RIFF");
		le(36);
		wf.writeBytes("WAVEfmt ");
		le(16);
		le(0x10001);			// PCM, mono
		le(48000);				// samples per second
		le(48000);				// bytes per second
		le(0x80001);			// 1 byte a sample, 8 bits
		wf.writeBytes("data");
		le(0);
	}

	private void le(int v) throws IOException {
		wf.writeInt(Integer.reverseBytes(v));
	}

	// appends samples and patches the sizes, so the file stays valid without a close
	void write(byte[] buf, int n) {
		try {
			wf.seek(44 + len);
			wf.write(buf, 0, n);
			len += n;
			wf.seek(4);
			le(36 + len);
			wf.seek(40);
			le(len);
		} catch(IOException e) {
			System.out.println("Tape write error");
		}
	}
}
