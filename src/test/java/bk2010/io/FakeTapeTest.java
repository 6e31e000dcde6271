/*
 * Calls FakeTape.fakeTape with a parameter block at 01000 and a return address on a stack at 0776,
 * checks it returns there with SP popped, and takes the block's first high byte as the result
 * code. Files live in a temporary bin directory.
 */
package bk2010.io;

import static org.junit.Assert.*;

import bk2010.hardware.BaseBK001x;
import bk2010.hardware.bus.QBusReadDTO;
import bk2010.preferences.PathStrings;
import java.nio.file.*;
import org.junit.Test;

public class FakeTapeTest {
	BaseBK001x m;
	QBusReadDTO d = new QBusReadDTO();

	int w(int a) { m.readWord((short)a, d); return d.value & 0xffff; }

	// block at 01000, SP 0776
	int run(int c, int a, char n) {
		// Return address 01234 at 0776, then the block: command c, address a, length 2, and the
		// one-character name.
		int[] b = {01234, c, a, 2, n};
		for (int i = 0; i < 5; i++) m.writeWord((short)(0776 + 2 * i), (short)b[i]);
		short[] r = {0, 01000, 0, 0, 0, 0, 0776, 0};
		FakeTape.fakeTape(m, r, false);
		assertTrue(r[7] == 01234 && r[6] == 01000);
		return w(01000) >> 8;
	}

	@Test
	public void readWrite() throws Exception {
		PathStrings.romsPath = "stubs/roms/";
		String p = PathStrings.binFilesPath = Files.createTempDirectory("bin") + "/";
		// Load address 02000 (bytes 0, 4 little-endian), length 2, data bytes 7 and 9, so the word
		// read back is 0x0907.
		Files.write(Path.of(p, "A.bin"), new byte[] {0, 4, 2, 0, 7, 9});
		m = new BaseBK001x();
		// A to its own 02000; B to 03000
		assertEquals(0, run(3, 0, 'A') + run(2, 02000, 'B') + run(3, 03000, 'B'));
		// Block words 01026, 01030 and 01032 then hold the address, length and name from the last
		// load.
		assertArrayEquals(new int[] {0x0907, 0x0907, 02000, 2, 'B'},
				new int[] {w(02000), w(03000), w(01026), w(01030), w(01032)});
		assertNotEquals(0, run(3, 0, 'C'));	// missing
	}
}
