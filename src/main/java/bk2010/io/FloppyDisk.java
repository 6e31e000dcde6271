package bk2010.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A disk drive: 80 tracks, 2 sides, 10 sectors of 512 bytes, 300 rpm. A track is a ring of N
 * words as the controller sees them: gap 04E4E, zeros, marker A1A1, A1FE, track/side, sector/size,
 * CRC, gap, zeros, marker A1A1, A1FB, 256 data words, CRC, gap.
 */
public class FloppyDisk {
	static final int N = 3125;			// words a track: 6250 bytes at 250 kbit/s, 5 turns/s

	File file;
	byte[] img;							// whole image, null = no disk
	boolean readOnly, wrMarker, dirty;
	int cyl, side;
	long cycles, last = -1;				// words passed since power-up; word last read
	final long cpw;						// CPU cycles a word
	short[] track;						// cached track of cyl/side, null = build anew
	boolean[] mark;						// marker words
	boolean[] ok;						// words right after which the CRC matched, null = count anew
	int p, crc;							// build position and CRC

	public FloppyDisk(long cpuFreq) {
		cpw = cpuFreq / 5 / N;
	}

	public void mountImage(File f, boolean ro) {
		try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
			img = new byte[819200];
			r.read(img);
			file = f;
			readOnly = ro;
		} catch (IOException e) {
			img = null;
			System.out.println("Can't open disk image " + f);
		}
		track = null;
	}

	public void cycles(long n) {
		cycles += n;
	}

	long word() {
		return cycles / cpw;
	}

	int pos() {
		return (int)(word() % N);
	}

	static int crc(int c, int w) {		// CRC-16-CCITT of the word's high then low byte
		c ^= w & 0xff00;
		for (int i = 0; i < 16; i++) {
			if (i == 8) c ^= (w & 0xff) << 8;
			c = (c & 0x8000) != 0 ? c << 1 ^ 0x1021 : c << 1;
		}
		return c & 0xffff;
	}

	void put(int w, int n, boolean m) {
		while (n-- > 0) {
			crc = crc(m ? 0xffff : crc, w);
			mark[p] = m;
			track[p++] = (short)w;
		}
	}

	short[] trk(int head) {
		if (img == null) return null;
		if (track == null || head != side) {
			flush();
			side = head;
			track = new short[N];
			mark = new boolean[N];
			ok = null;
			p = 0;
			put(0x4e4e, 16, false);
			for (int s = 1; s <= 10; s++) {
				put(0, 6, false);
				put(0xa1a1, 1, true);
				put(0xa1fe, 1, false);
				put(cyl << 8 | side, 1, false);
				put(s << 8 | 2, 1, false);
				put(crc, 1, false);
				put(0x4e4e, 11, false);
				put(0, 6, false);
				put(0xa1a1, 1, true);
				put(0xa1fb, 1, false);
				int o = ((cyl * 2 + side) * 10 + s - 1) * 512;
				for (int i = 0; i < 512; i += 2)	// memory order: low byte first
					put(img[o + i] & 0xff | (img[o + i + 1] & 0xff) << 8, 1, false);
				put(crc, 1, false);
				put(0x4e4e, 23, false);
			}
			put(0x4e4e, N - p, false);
		}
		return track;
	}

	public int getData(int head) {
		last = word();
		short[] t = trk(head);
		return t == null ? 0 : t[pos()] & 0xffff;
	}

	public boolean isMarker(int head) {
		return trk(head) != null && mark[pos()];
	}

	public int getStatus(int head) {
		int s = cyl == 0 ? 1 : 0;
		if (trk(head) == null) return s;
		if (ok == null) {				// CRC restarts at each marker; 0 after the CRC word
			ok = new boolean[N];
			int c = 1;
			for (int i = 0; i < 2 * N; i++) {
				c = crc(mark[i % N] ? 0xffff : c, track[i % N]);
				ok[i % N] = c == 0;
			}
		}
		int q = pos();
		return s | 2 | (readOnly ? 4 : 0) | (word() != last ? 0x80 : 0)
				| (ok[(q + N - 1) % N] || ok[q] ? 0x4000 : 0) | (q < 16 ? 0x8000 : 0);
	}

	public void stepPlus() {
		step(1);
	}

	public void stepMinus() {
		step(-1);
	}

	void step(int d) {
		flush();
		cyl = Math.max(0, Math.min(79, cyl + d));
		track = null;
	}

	public void setMarker(boolean m) {
		wrMarker = m;
	}

	/** Writes the word after the one under the head (the next word time). */
	public void deferredWrite(int head, short data) {
		if (trk(head) == null || readOnly) return;
		last = word();
		int q = (pos() + 1) % N;
		track[q] = data;
		mark[q] = wrMarker;
		ok = null;
		dirty = true;
	}

	/** Decodes the changed track's sectors by their marks into the image and the file. */
	public void flush() {
		if (!dirty) return;
		dirty = false;
		int o = (cyl * 2 + side) * 5120, s = 0;
		for (int i = 0; i < N; i++) {
			if (!mark[i]) continue;
			int w = track[(i + 1) % N] & 0xffff;
			if (w == 0xa1fe) s = track[(i + 3) % N] >> 8 & 0xff;
			else if (w == 0xa1fb && s >= 1 && s <= 10) {
				for (int k = 0; k < 256; k++) {
					int d = track[(i + 2 + k) % N];
					img[o + (s - 1) * 512 + 2 * k] = (byte)d;
					img[o + (s - 1) * 512 + 2 * k + 1] = (byte)(d >> 8);
				}
				s = 0;
			}
		}
		track = null;					// built anew, with fresh CRCs
		try (RandomAccessFile r = new RandomAccessFile(file, "rw")) {
			r.seek(o);
			r.write(img, o, 5120);
		} catch (IOException e) {
			System.out.println("Can't write disk image " + file);
		}
	}
}
