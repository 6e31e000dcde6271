/*
 * Emulates a keyboard with a status word at 0xFFB0 and a data word. punch stores a key and sets
 * status bit 7. An interrupt is requested while bit 7 is set and bit 6 is clear, and reading the
 * data or taking the vector clears bit 7.
 */
package bk2010.hardware.bus.registers;

import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.bus.QBusSlave;

public final class Keyboard implements QBusSlave {

	protected short keycode = 0;
	protected short status = 0x40;
	protected boolean keyDown = false;
	
	@Override
	public short getBaseAddress() {
		return (short) 0xFFB0;
	}

	@Override
	public int getNumWords() {
		return 2;
	}

	@Override
	public boolean readWord(short addr, QBusReadDTO result) {
		// Any address other than exactly 0xFFB0, including its odd byte, reads the data word: the
		// low 7 bits of the key.
		if (addr == (short)0xFFB0) {
			result.value = status;
			return true;
		}
		status &= ~0x80;
		result.value = (short)(keycode & 0x007f);
		return true;
	}

	@Override
	public boolean writeByteAsWord(short addr, short data) {
		return writeWord(addr, data);
	}

	@Override
	public boolean writeWord(short addr, short data) {
		if (addr == (short)0xFFB0) {
			// Only bit 6 of status is writable.
			status = (short)((status & ~0x40) | (data & 0x40));
			return true;
		}
		return false;
	}

	@Override
	public boolean gotInterrupt() {
		if ((status & 0xC0) == 0x80) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public byte interruptVector() {
		status &= ~0x80;
		// Key bit 7 selects vector 0xbc; otherwise the vector is 0x30.
		return (byte) ((keycode & 0x80) != 0 ? 0xbc : 0x30);
	}
	
	@Override
	public void reset() {
		// While a key is held, status becomes 0xc0: ready is set but interrupts are masked, and
		// the key code is kept.
		if (!keyDown) {
			keycode = 0;
			status = 0x40;
		} else {
			status = 0xc0;
		}
	}
	
	public void punch(byte key) {
		keycode = (short)(key & 0xff);
		status |= 0x80;
		keyDown = true;
	}
	
	public void setKeyDown(boolean isDown) {
		keyDown = isDown;
	}
	
	public boolean getKeyDown() {
		return keyDown;
	}

}
