package bk2010.hardware;

import bk2010.hardware.bus.QBusProxy;
import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.bus.QBusSlave;
import bk2010.hardware.bus.registers.CPUTimer;
import bk2010.hardware.bus.registers.FocalIRPS;
import bk2010.hardware.bus.registers.Keyboard;
import bk2010.hardware.bus.registers.SystemRegs;
import bk2010.preferences.PathStrings;
import bk2010.sound.AY8910;
import bk2010.sound.SoundRenderer;
import bk2010.sound.WaveReader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

/**
 * The BK-0010-01 (with BASIC, the monitor alone, or the floppy controller) and the BK-0011M: memory
 * in 8 KB banks, the bus devices and the display.
 */
public class BaseBK001x extends QBusProxy implements BKMemorySelector {

	/**
	 * The 16 palettes of the 11M, three colours each after black: a digit is 3-bit BGR (1 blue,
	 * 2 green, 4 red). Palette 0 is the BK-0010's black, blue, green, red.
	 */
	private static final String PALETTES = "124654315236537777467263157321752612743516275714";

	/**
	 * Holds the state the parallel port 0177714 reads back.
	 */
	public static final class Joystick {
		int state;

		public void setState(int state) { this.state = state; }
	}

	public final CPUTimer timer = new CPUTimer();
	public final Keyboard keyboard = new Keyboard();
	public final Joystick joystick = new Joystick();

	// 128 KB of RAM in 8 pages of 16 KB (8192 words); the BK-0010 uses pages 0-1 (and 2 with FDD)
	private final short[] ram = new short[65536];
	private final short[] monitor10, basic10, fdd, monitor11, basic11;
	// What each 8 KB bank of the address space shows: an array and a word offset in it, null: nothing
	private final short[][] bank = new short[8][];
	private final int[] bankOffset = new int[8];
	private final ArrayList<QBusSlave> devices = new ArrayList<QBusSlave>();

	private boolean is11M = false;
	private boolean colour = true;
	private int scroll = 01330;
	private int reg662 = 040000;		// 11M: screen page, palette, 50 Hz interrupt off

	private byte[] raster;
	private TimeSource clock;
	private int clockHz;
	private WaveReader tape;
	private long tapeSamples = 0;		// 48 kHz samples taken from the tape so far
	private AY8910 synth;
	private SoundRenderer sound;
	private int covoxMode = 0;

	/**
	 * The machine's own registers: 0177662 (11M write), scroll 0177664, port 0177714, system 0177716.
	 */
	private final QBusSlave ports = new QBusSlave() {
		@Override
		public short getBaseAddress() { return (short)0177662; }

		@Override
		public int getNumWords() { return 15; }

		@Override
		public boolean gotInterrupt() { return false; }

		@Override
		public byte interruptVector() { return 0; }

		@Override
		public void reset() { scroll = 01330; }

		@Override
		public boolean readWord(short addr, QBusReadDTO result) {
			switch (addr & 0177776) {
			case 0177664:
				result.value = (short)scroll;
				return true;
			case 0177714:
				result.value = (short)joystick.state;
				return true;
			case 0177716:
				// Start address in the high byte; bit 6 clear while a key is held; bit 5 tape in
				result.value = (short)((is11M ? 0140000 : 0100000) | 0200
						| (keyboard.getKeyDown() ? 0 : 0100) | (tapeLevel() ? 040 : 0));
				return true;
			}
			return false;
		}

		@Override
		public boolean writeWord(short addr, short data) { return port(addr, data, 0xffff); }

		@Override
		public boolean writeByteAsWord(short addr, short data) { return port(addr, data, mask(addr)); }
	};

	public BaseBK001x() throws IOException {
		monitor10 = rom("monitor10.rom", 4096);
		basic10 = rom("basic10.rom", 12288);
		fdd = rom("fdd.rom", 2048);
		monitor11 = rom("monitor11m.rom", 4096);
		basic11 = rom("basic11m.rom", 16384);
		attach(keyboard);
		attach(timer);
		attach(new SystemRegs());
		attach(new FocalIRPS());
		attach(ports);
		setBASIC10Model();
		reset();
	}

	// Loads a little-endian ROM image of the given size in words; a missing file leaves it blank
	private static short[] rom(String name, int words) {
		short[] m = new short[words];
		try {
			byte[] b = Files.readAllBytes(Path.of(PathStrings.romsPath + name));
			for (int i = 0; i < words && i * 2 + 1 < b.length; i++)
				m[i] = (short)(b[i * 2] & 0xff | b[i * 2 + 1] << 8);
		} catch (IOException e) {
			System.out.println("Can't read ROM file " + PathStrings.romsPath + name);
		}
		return m;
	}

	// Shows n banks from bank b on: array m from word offset off on (null: nothing there)
	private void map(int b, int n, short[] m, int off) {
		for (; n > 0; n--, off += 4096) {
			bank[b] = m;
			bankOffset[b++] = off;
		}
	}

	// The 11M windows from a 0177716 write: bits 12-14 page at 040000, bits 8-10 page at 0100000,
	// bit 0 / bit 1 BASIC ROM page 0 / 1 there instead
	private void setWindows(int d) {
		map(2, 2, ram, (d >> 12 & 7) * 8192);
		if ((d & 3) != 0) map(4, 2, basic11, (d & 1) != 0 ? 0 : 8192);
		else map(4, 2, ram, (d >> 8 & 7) * 8192);
	}

	@Override
	public void setBase10Model() {
		map(0, 4, ram, 0);
		map(4, 1, monitor10, 0);
		map(5, 3, null, 0);
	}

	@Override
	public void setBASIC10Model() {
		setBase10Model();
		map(5, 3, basic10, 0);
	}

	@Override
	public void setFDD10Model() {
		setBase10Model();
		map(5, 2, ram, 16384);
		map(7, 1, fdd, 0);
	}

	public void setFDD11MModel() {
		is11M = true;
		map(0, 2, ram, 0);
		setWindows(010001);
		map(6, 1, monitor11, 0);
		map(7, 1, fdd, 0);
	}

	public void attach(QBusSlave device) {
		devices.add(device);
	}

	// Word index in the bank's array for address a, -1 if no memory answers there
	private int index(int a) {
		short[] m = bank[a >> 13];
		int i = bankOffset[a >> 13] + (a & 017777) / 2;
		return a < 0177600 && m != null && i < m.length ? i : -1;
	}

	// Whether address a is in the device's range
	private static boolean covers(QBusSlave d, int a) {
		return (a - d.getBaseAddress() & 0xffff) < d.getNumWords() * 2;
	}

	// The bits a byte write carries
	private static int mask(short addr) {
		return (addr & 1) == 0 ? 0xff : 0xff00;
	}

	@Override
	public boolean readWord(short addr, QBusReadDTO result) {
		int a = addr & 0xffff;
		// Devices live in the I/O page and come before memory there
		if (a >= 0160000) for (QBusSlave d : devices)
			if (covers(d, a) && d.readWord(addr, result)) return true;
		int i = index(a);
		if (i < 0) return false;
		result.value = bank[a >> 13][i];
		return true;
	}

	@Override
	public boolean writeWord(short addr, short data) {
		return store(addr, data, 0xffff);
	}

	@Override
	public boolean writeByteAsWord(short addr, short data) {
		return store(addr, data, mask(addr));
	}

	// A write to the bus: devices first, then RAM (only the bits in m change); ROM ignores it
	private boolean store(short addr, short data, int m) {
		int a = addr & 0xffff;
		if (a >= 0160000) for (QBusSlave d : devices)
			if (covers(d, a) && (m == 0xffff ? d.writeWord(addr, data) : d.writeByteAsWord(addr, data)))
				return true;
		int i = index(a);
		if (i < 0) return false;
		if (bank[a >> 13] == ram) ram[i] = (short)(ram[i] & ~m | data & m);
		return true;
	}

	// A write to the machine's own registers; m as in store
	private boolean port(short addr, int d, int m) {
		switch (addr & 0177776) {
		case 0177662:
			if (!is11M) return false;
			reg662 = reg662 & ~m | d & m;
			return true;
		case 0177664:
			scroll = scroll & ~m | d & m;
			return true;
		case 0177714:
			if (covoxMode != 0) {
				if (sound != null) sound.setCovoxLevel(d & 0xff);
			} else if (synth != null) {
				if (m == 0xffff) synth.setRegIndex(d & 0xf);
				else synth.writeReg((byte)d);
			}
			return true;
		case 0177716:
			d &= m;
			if (is11M && (d & 04000) != 0) setWindows(d);
			else if (sound != null) sound.setSpeakerLevel((d >> 5 & 3) * 85);
			return true;
		}
		return false;
	}

	// The tape input level, the reader first brought up to the clock at 48 kHz
	private boolean tapeLevel() {
		if (tape == null) return false;
		for (long due = clock.getCycles() * 48000 / clockHz; tapeSamples < due; tapeSamples++)
			tape.nextSample();
		return tape.lastSample() != 0;
	}

	// The first device with an interrupt pending, or null
	private QBusSlave pending() {
		for (QBusSlave d : devices)
			if (d.gotInterrupt()) return d;
		return null;
	}

	@Override
	public boolean gotInterrupt() {
		return pending() != null;
	}

	@Override
	public byte interruptVector() {
		QBusSlave d = pending();
		return d == null ? 0 : d.interruptVector();
	}

	@Override
	public void reset() {
		for (QBusSlave d : devices) d.reset();
	}

	@Override
	public short getBaseAddress() {
		return 0;
	}

	@Override
	public int getNumWords() {
		return 0100000;
	}

	public void setTimeSource(TimeSource source, int freqHz) {
		clock = source;
		clockHz = freqHz;
	}

	public void setTapeReader(WaveReader reader) { tape = reader; }

	public void setSynth(AY8910 synth) { this.synth = synth; }

	public void setSoundRenderer(SoundRenderer renderer) { sound = renderer; }

	public void setCovoxMode(int mode) { covoxMode = mode; }

	public void setRaster(byte[] raster) { this.raster = raster; }

	/** Colour and black-and-white in turn. */
	public void cycleVideomodes() { colour = !colour; }

	/** 11M: whether the 50 Hz interrupt is on. */
	public boolean timerEnabled() { return (reg662 & 040000) == 0; }

	/**
	 * Draws the screen page (1, or 7 on the 11M when chosen) into the raster, after the scroll
	 * register: line y shows memory line (y + offset - 0330) & 0377; bit 9 clear shows 64 lines.
	 */
	public void updateRaster() {
		byte[] c = { 0, -1 };
		if (colour) {
			c = new byte[4];
			for (int i = 1; i < 4; i++) {
				int d = PALETTES.charAt((reg662 >> 8 & 15) * 3 + i - 1) - '0';
				c[i] = (byte)((d & 1) * 0300 | (d >> 1 & 1) * 070 | (d >> 2) * 07);
			}
		}
		int page = (reg662 & 0100000) != 0 ? 7 : 1, o = 0;
		for (int y = 0; y < 256; y++) {
			int line = page * 8192 + (y + scroll - 0330 & 0377) * 32;
			for (int x = 0; x < 32; x++) {
				int w = y < 64 || (scroll & 01000) != 0 ? ram[line + x] : 0;
				// Low bits leftmost; a colour pixel is two raster pixels wide
				for (int p = 0; p < 16; p++)
					raster[o++] = colour ? c[w >> (p & 14) & 3] : c[w >> p & 1];
			}
		}
	}
}
