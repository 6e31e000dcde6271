/*
 * Boots two machine types with sound and both floppy drives off, runs the emulator on its own
 * thread, and drives it only through synthetic key events sent to the display panel. After a name
 * with no file behind it, the test reads screen memory for the mark; after the name of a freshly
 * written .bin, it reads the word that program stores. F10 must then end the emulator thread
 * within two seconds.
 */
package bk2010;

import static org.junit.Assert.*;

import bk2010.gui.BK2010DisplayPanel;
import bk2010.hardware.bus.QBusReadDTO;
import bk2010.io.JoystickMapper;
import bk2010.io.KeyMapper;
import bk2010.preferences.MachineConfiguration;
import bk2010.preferences.PathStrings;

import java.awt.event.KeyEvent;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class EmulatorTest {

	/**
	 * Stand-in monitor on both machines: a missing name draws the mark, then a typed .bin loads and runs.
	 */
	@Test
	public void monitorLoadsAndRunsBin() throws Exception {
		Path dir = Files.createTempDirectory("bin");
		// At 02000: MOV #012345,@#03000; BR .
		ByteBuffer bin = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
		// Six little-endian words, 12 bytes in all: load address 02000, byte count 8, then the
		// four program words.
		for(int w : new int[] {02000, 8, 012737, 012345, 03000, 0777}) bin.putShort((short)w);
		Files.write(dir.resolve("12.bin"), bin.array());
		PathStrings.romsPath = "stubs/roms/";
		PathStrings.binFilesPath = dir + "/";
		for(String type : new String[] {"BK-0010-01", "BK-0011M"}) {
			MachineConfiguration cfg = new MachineConfiguration();
			cfg.noSound.setState(true);
			cfg.diskA.doMount.setState(false);
			cfg.diskB.doMount.setState(false);
			cfg.machine.select(type);
			BK2010DisplayPanel panel = new BK2010DisplayPanel(new KeyMapper(new JoystickMapper()));
			Emulator emu = new Emulator(3000000, cfg, panel);
			Thread t = new Thread(emu::runEmulator);
			t.start();
			// Fixed sleeps are the only synchronisation with the emulator thread, here giving it
			// time to start before keys arrive.
			Thread.sleep(500);
			type(panel, "9\n");
			// Last line of the first row: the '9' cell, then the 0377 mark
			assertEquals(type, 0177471, read(emu, 040700));
			type(panel, "12\n");
			assertEquals(type, 012345, read(emu, 03000));
			key(panel, KeyEvent.VK_F10, KeyEvent.CHAR_UNDEFINED);
			// join waits at most 2000 ms; isAlive then tells whether runEmulator has returned.
			t.join(2000);
			assertFalse(t.isAlive());
		}
	}

	static void type(BK2010DisplayPanel panel, String s) throws InterruptedException {
		for(char c : s.toCharArray()) key(panel, c, c);	// digits and Enter: key code = char
		Thread.sleep(500);
	}

	static void key(BK2010DisplayPanel panel, int code, char c) throws InterruptedException {
		KeyMapper km = panel.getKeyMapper();
		km.keyHit(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, code, c));
		km.keyRelease(new KeyEvent(panel, KeyEvent.KEY_RELEASED, 0, 0, code, c));
		Thread.sleep(100);
	}

	/**
	 * Reads through the machine from the test thread; the mask turns the signed short value into
	 * 0..0177777.
	 */
	static int read(Emulator emu, int addr) {
		QBusReadDTO dto = new QBusReadDTO();
		emu.machine.readWord((short)addr, dto);
		return dto.value & 0xffff;
	}
}
