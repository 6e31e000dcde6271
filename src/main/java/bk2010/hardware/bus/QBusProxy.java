/*
 * Base class for bus devices: the word operations report "not handled" (false) until a subclass
 * overrides them. The byte operations are built on top of those word methods.
 */
package bk2010.hardware.bus;

public abstract class QBusProxy implements QBusSlave {

	@Override
	public boolean readWord(short addr, QBusReadDTO result) {
		return false;
	}
	
	@Override
	public boolean writeWord(short addr, short data) {
		return false;
	}

	@Override
	public boolean writeByteAsWord(short addr, short data) {
		return false;
	}
	
	public final boolean readByte(short addr, QBusReadDTO result) {
		boolean tmp = readWord(addr, result);
		// An odd address takes the high byte and an even address the low byte. The mask also
		// clears the sign bits from the shift, so word 0x1234 reads as 0x12 at an odd address and
		// 0x34 at an even one.
		if ((addr & 1) == 1) {
			result.value >>= 8;
		}

		result.value &= 0xFF;

		return tmp;
	}

	public final boolean readByteAsWord(short addr, QBusReadDTO result) {
		return readWord(addr, result);
	}

	public final boolean writeByte(short addr, byte data) {
		// The byte goes into the addressed half and the other half is filled with ones, so 0x12 at
		// an even address becomes 0xff12.
		return writeByteAsWord(addr, (short)((addr & 1) == 0 ? data | 0xff00 : data << 8 | 0xff));
	}
	
}
