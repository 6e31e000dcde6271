/*
 * Drives an FDDController through its two registers with a hand-set clock, over two drives that
 * mount the same 819200-byte image, the second read-only. For each drive it finds sector 3's ID,
 * checks the 512 data bytes against the file, then writes a sector of repeated words and compares
 * the whole file, which changes only through the writable drive.
 */
package bk2010.io;

import static org.junit.Assert.*;

import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.bus.registers.FDDController;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class FloppyDiskTest {
	long t;
	FDDController c;
	QBusReadDTO d = new QBusReadDTO();

	void ctl(int v) { c.writeWord((short)0177130, (short)v); }
	int rd(int a) { c.readWord((short)a, d); return d.value & 0xffff; }
	/**
	 * Each data-register access moves the clock 192 cycles, so the next word has arrived.
	 */
	int dat() { t += 192; return rd(0177132); }
	void wr(int w) { c.writeWord((short)0177132, (short)w); t += 192; }

	/**
	 * Repeats the marker seek until the ID reads 0xa1fe, 0x0101 and 3 in the high byte, then
	 * consumes the CRC word.
	 */
	void find(int s) {		// to sector 3 ID CRC
		do {
			// Polls status bit 128 in 50-cycle steps until a marker is found.
			ctl(s | 0x120);		// seek marker
			while ((rd(0177130) & 128) == 0) t += 50;
		} while (dat() != 0xa1fe || dat() != 0x0101 || dat() >> 8 != 3);
		dat();
		assertEquals(0x4002, rd(0177130) & 0x4002);	// CRC ok
	}

	@Test
	public void readWrite() throws Exception {
		File f = File.createTempFile("fdd", "");
		f.deleteOnExit();
		byte[] b = new byte[819200];
		// Byte 16384 is 32 sectors of 512 bytes into the image; each byte is i * 7, cut to 8 bits.
		for (int i = 0; i < 512; i++) b[16384 + i] = (byte)(i * 7);	// sector 3, track 1, side 1
		Files.write(f.toPath(), b);
		FloppyDisk[] dr = {new FloppyDisk(3000000), new FloppyDisk(3000000)};
		c = new FDDController(dr[0], dr[1], () -> t);
		for (int s = 0x11; s < 0x13; s++) {		// B: read only
			dr[s - 0x11].mountImage(f, s > 0x11);
			// s is 0x11 for drive A and 0x12 for drive B, OR-ed with the command bits.
			ctl(s | 0xc0);		// step in
			find(s);
			while (dat() != 0xa1fb);
			for (int i = 16384; i < 16896; i += 2)
				assertEquals(b[i] & 0xff | (b[i + 1] & 0xff) << 8, dat());
			find(s);
			ctl(s | 0x220);
			wr(0xa1a1);
			ctl(s | 0x20);
			wr(0xa1fb);
			// Each word is s * 0x101, so drive A writes 0x1111, every byte 0x11.
			for (int i = 0; i < 256; i++) wr(s * 0x101);
			ctl(0);
			// Only the writable drive changes the file, so b is patched with 0x11 bytes just when
			// s is 0x11.
			for (int i = 16384; i < 16896 && s < 0x12;) b[i++] = 0x11;
			assertArrayEquals(b, Files.readAllBytes(f.toPath()));
		}
	}
}
