/*
 * Reads an 8-bit PCM wave file one byte at a time after a 40-byte header and turns each byte into
 * a level: -1 for high and 0 for low.
 */
package bk2010.sound;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

// reads 8-bit PCM .wavs
public class WaveReader {
	protected RandomAccessFile wf;
	protected long len;
	protected long pos;
	protected int threshold = 0x4000;		// between the high and low level
	protected int last;
	protected boolean en = true;

	public WaveReader(File file) throws IOException {
		wf = new RandomAccessFile(file,"r");
		try {
			len = wf.length();		// bytes!
			pos = 40;				// skip the header
			wf.skipBytes((int)pos);
		} catch (IOException e) {
			wf.close();
			throw e;
		}
	}

	public int nextSample() {			// returns -1 or 0
		if (!en) { last = -1; return -1; }
		int val = 0;
		try {
			val = wf.read();
			// At end of file it seeks back to just past the header, so the input loops.
			if (val == -1) {
				wf.seek(40);
				System.out.append("<rewind>");
				val = wf.read();		// try again
			}
		} catch (IOException e) {
			// After an I/O error the reader stays disabled and reports -1 from then on.
			en = false;
			last = -1;
			return -1;
		}
		val = (val&255) << 8;
		// After the shift, a byte counts as high only when it is above 64.
		return last = (threshold < val ? -1 : 0);
	}

	public int lastSample() {
		return last;
	}
}
