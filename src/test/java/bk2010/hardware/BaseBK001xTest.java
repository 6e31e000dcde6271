/*
 * Builds a BaseBK001x over tiny ROM files in a temporary folder, with one settable clock shared by
 * the timer and the machine, and a raster of 512 bytes per line. Each test calls mk first, then
 * checks memory and device registers by word reads and writes, where rd gives -1 and wr fails the
 * test when the write is refused. Setting t[0] moves the clock forward.
 */
package bk2010.hardware;

import static java.util.Arrays.copyOfRange;
import static org.junit.Assert.*;

import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.bus.registers.FDDController;
import bk2010.preferences.PathStrings;
import bk2010.sound.WaveReader;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BaseBK001xTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * A one-element array, so the lambdas given to the timer and machine see later changes.
	 */
	long[] t = { 0 };
	BaseBK001x m;
	byte[] r = new byte[512 * 256];

	// ROMs: first word 0400 + name length
	void mk() throws Exception {
		// Each ROM is two bytes, low byte the name length and high byte 1, so monitor10 reads
		// 0411, basic10 0407, fdd 0403 and monitor11m 0412.
		for (String n : new String[] { "monitor10", "basic10", "fdd", "monitor11m", "basic11m" })
			Files.write(new File(tmp.getRoot(), n + ".rom").toPath(), new byte[] { (byte)n.length(), 1 });
		PathStrings.romsPath = tmp.getRoot() + File.separator;
		m = new BaseBK001x();
		m.timer.setTimeSource(() -> t[0]);
		m.setTimeSource(() -> t[0], 48000);
		m.setRaster(r);
	}

	int rd(int a) {
		QBusReadDTO r = new QBusReadDTO();
		return m.readWord((short)a, r) ? r.value & 0xffff : -1;
	}

	void wr(int a, int v) {
		assertTrue(m.writeWord((short)a, (short)v));
	}

	@Test
	public void memoryAndDevices() throws Exception {
		mk();
		wr(0120000, 0);
		assertEquals(0411, rd(0100000));
		assertEquals(0407, rd(0120000));
		assertEquals(-1, rd(0177600));
		assertFalse(m.writeWord((short)0177600, (short)0));
		FDDController fdc = new FDDController(null, null, () -> 0);
		fdc.setMemorySelector(m);
		m.attach(fdc);
		// With 010 in 0177130, reads at 0120000 fail; with 0 that address becomes writable and the
		// fdd ROM shows at 0160000, as the next asserts check.
		wr(0177130, 010);	// Base10
		assertEquals(-1, rd(0120000));
		wr(0177130, 0);		// FDD10
		wr(0120000, 5);
		assertEquals(5, rd(0120000));
		assertEquals(0403, rd(0160000));
		wr(0177706, 100);
		wr(0177712, 020);
		// 0177706 was loaded with 100 and the timer started; after 128 * 10 cycles the count reads
		// 90, one less per 128 cycles.
		t[0] = 128 * 10;
		assertEquals(90, rd(0177710));
		m.keyboard.punch((byte)'A');
		assertEquals(0100200, rd(0177716));
		assertEquals('A', rd(0177662));
		m.keyboard.setKeyDown(false);
		assertEquals(0100300, rd(0177716));
		m.joystick.setState(5);
		assertEquals(5, rd(0177714));
	}

	@Test
	public void raster() throws Exception {
		mk();
		// Row 100 starts at byte 100 * 512 of the raster and at word 040000 + 100 * 64 of screen
		// memory.
		int y = 100 * 512;
		wr(040000 + 100 * 64, 071);
		m.updateRaster();
		// Each two-bit pair of 071, lowest first, fills two bytes: 01 gives 0300, 10 gives 070, 11
		// gives 07, and the 00 pair gives 0.
		assertArrayEquals(new byte[] { (byte)0300, (byte)0300, 070, 070, 07, 07, 0 }, copyOfRange(r, y, y + 7));
		m.cycleVideomodes();
		m.updateRaster();
		// In the other mode each bit of 071, lowest first, becomes one byte, -1 for 1 and 0 for 0.
		assertArrayEquals(new byte[] { -1, 0, 0, -1, -1, -1, 0 }, copyOfRange(r, y, y + 7));
		wr(0177664, 01331);
		m.updateRaster();
		assertEquals(-1, r[y - 512]);
		// The two writes differ only in bit 01000; with it clear, the row above row 100 comes out
		// blank.
		wr(0177664, 0331);		// 64 lines only
		m.updateRaster();
		assertEquals(0, r[y - 512]);
	}

	@Test
	public void model11MAndTape() throws Exception {
		mk();
		m.setFDD11MModel();
		assertEquals(0410, rd(0100000));
		assertEquals(0412, rd(0140000));
		assertEquals(0140300, rd(0177716) & 0177740);
		wr(0177716, 034000);			// pages 3 at 040000, 0 at 0100000
		wr(040002, 01234);
		wr(0177716, 075400);			// pages 7, 3
		assertEquals(01234, rd(0100002));
		wr(040000, 1);
		wr(0177662, 0100000);
		// Writing 0100000 to 0177662 turns the timer on; the later 0140400 write turns it off
		// while choosing page 7 and palette 1.
		assertTrue(m.timerEnabled());
		m.updateRaster();
		assertEquals((byte)0300, r[0]);
		wr(0177662, 0140400);		// page 7, palette 1
		m.updateRaster();
		assertEquals(077, r[0]);
		assertFalse(m.timerEnabled());
		// Samples start at byte 40; byte 44 is high
		File f = tmp.newFile("t.wav");
		byte[] b = new byte[50];
		b[44] = -1;
		Files.write(f.toPath(), b);
		m.setTapeReader(new WaveReader(f));
		// Of the three clock values, only 5 gives bit 040 of 0177716 set.
		for (int i : new int[] { 4, 5, 6 }) {
			t[0] = i;
			assertEquals(i == 5 ? 040 : 0, rd(0177716) & 040);
		}
	}
}
