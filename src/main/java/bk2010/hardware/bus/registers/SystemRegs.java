/*
 * Answers three fixed read-only words at -64, -62 and -60. Writes at any address are accepted and
 * discarded, and reset does nothing.
 */
package bk2010.hardware.bus.registers;

import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.bus.QBusSlave;

public class SystemRegs implements QBusSlave {


	@Override
	public short getBaseAddress() {
		return (short)-64;
	}

	@Override
	public int getNumWords() {
		return 3;
	}

	@Override
	public boolean gotInterrupt() {
		return false;
	}

	@Override
	public byte interruptVector() {
		return 0;
	}

	@Override
	public boolean readWord(short addr, QBusReadDTO result) {
		// Only exact word addresses match, so odd byte addresses read as not handled.
		switch (addr) {
		case -64:
			result.value = -32;
			return true;
		case -62:
			result.value = -1;
			return true;
		case -60:
			result.value = -224;
			return true;
		}
		return false;
	}

	@Override
	public boolean writeByteAsWord(short addr, short data) {
		return true;
	}

	@Override
	public boolean writeWord(short addr, short data) {
		return true;
	}

	@Override
	public void reset() {
	}

}
