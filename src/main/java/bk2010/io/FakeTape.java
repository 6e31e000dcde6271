/*
 * Carries out a tape request from the parameter block at R1: command byte, address, length and a
 * 16-byte name that picks a .bin file. Command 3 loads the file and fills the block's reply fields
 * from offset 026; command 2 saves memory. Then it stores a status byte and pops PC.
 */
package bk2010.io;

import bk2010.hardware.BaseBK001x;
import bk2010.hardware.bus.QBusReadDTO;
import bk2010.preferences.PathStrings;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stands in for the monitor's tape routine (0116076, 11M 0154614): carries out the EMT 36 block
 * at R1 against .bin files (word address, word length, bytes) and returns like RTS PC.
 */
public final class FakeTape {
	static int rd(BaseBK001x m, int a) {
		QBusReadDTO d = new QBusReadDTO();
		m.readWord((short)a, d);
		return d.value & 0xffff;
	}

	static int rb(BaseBK001x m, int a) {
		QBusReadDTO d = new QBusReadDTO();
		m.readByte((short)a, d);
		return d.value;
	}

	public static void fakeTape(BaseBK001x m, short[] regs, boolean is11M) {
		int b = regs[1] & 0xffff, cmd = rb(m, b), a = rd(m, b + 2), n = rd(m, b + 4), r = 0;
		byte[] nm = new byte[16];
		for (int i = 0; i < 16; i++) nm[i] = (byte)rb(m, b + 6 + i);
		File f = new File(PathStrings.binFilesPath
				+ new String(nm, StandardCharsets.ISO_8859_1).replaceAll("[ \0]+$", "") + ".bin");
		try {
			if (cmd == 3) {				// read
				byte[] x = Files.readAllBytes(f.toPath());
				int fa = x[0] & 0xff | (x[1] & 0xff) << 8;
				n = x[2] & 0xff | (x[3] & 0xff) << 8;
				// Address 0 in the block loads at the address in the file's header.
				if (a == 0) a = fa;
				for (int i = 0; i < n; i++) m.writeByte((short)(a + i), x[i + 4]);
				m.writeWord((short)(b + 026), (short)fa);
				m.writeWord((short)(b + 030), (short)n);
				for (int i = 0; i < 16; i++) m.writeByte((short)(b + 032 + i), nm[i]);
			} else if (cmd == 2) {		// write
				byte[] x = new byte[n + 4];
				x[0] = (byte)a;
				x[1] = (byte)(a >> 8);
				x[2] = (byte)n;
				x[3] = (byte)(n >> 8);
				for (int i = 0; i < n; i++) x[i + 4] = (byte)rb(m, a + i);
				Files.write(f.toPath(), x);
			}
		} catch (Exception e) {
			// Any exception, such as a missing file, returns 1 in the status byte at offset 1.
			r = 1;
		}
		m.writeByte((short)(b + 1), (byte)r);
		regs[7] = (short)rd(m, regs[6]);	// RTS PC
		regs[6] += 2;
	}
}
