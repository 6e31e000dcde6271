/*
 * Emulates a receive/transmit register pair at 0xff70, where each side has a status word and a
 * data word. In each status word, bit 7 is the ready flag and bit 6 enables interrupts. An
 * interrupt is pending when both bits are set on either side. The host collects bytes written to
 * the transmit data register through pollTx.
 */
package bk2010.hardware.bus.registers;

import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.bus.QBusSlave;

public final class FocalIRPS implements QBusSlave {
	
	private static final short IRPSBase    = (short)0xff70;
	private static final short IRPSRxStatus = IRPSBase;
	private static final short IRPSRxData   = IRPSBase + 2;
	private static final short IRPSTxStatus = IRPSBase + 4;
	private static final short IRPSTxData   = IRPSBase + 6;
	
	private static final short IRPSvector  = 0x30;
	
	protected short txStatus = (1 << 7);
	protected short txData = 0;
	protected short rxStatus = 0;
	protected short rxData = 0;
	
	@Override
	public short getBaseAddress() {
		return IRPSBase;
	}

	@Override
	public int getNumWords() {
		return 4;
	}

	@Override
	public boolean gotInterrupt() {
		if ((txStatus & 0xc0) == 0xc0 ||
			(rxStatus & 0xc0) == 0xc0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public byte interruptVector() {
		// Receive takes priority: the vector is 0x30 while receive is ready, otherwise 0x34.
		return (byte) ((rxStatus & 0x80) != 0 ? IRPSvector : IRPSvector + 4);
	}

	@Override
	public boolean readWord(short addr, QBusReadDTO result) {
		switch (addr & ~1) {
		case IRPSRxStatus:
			result.value = rxStatus;
			return true;
		
		case IRPSRxData:
			// Reading the data clears ready, interrupt enable and bit 3 of the receive status.
			rxStatus &= ~((1 << 7) | (1 << 6) | (1 << 3));
			result.value = rxData;
			return true;
			
		case IRPSTxStatus:
			result.value = txStatus;
			return true;
			
		case IRPSTxData:
			// Reading the transmit data address returns the vector constant, not txData.
			result.value = IRPSvector;
			return true;
		}
		return false;
	}

	@Override
	public boolean writeByteAsWord(short addr, short data) {
		// Writes to odd (high-byte) addresses are accepted and ignored. Writes to a status word
		// change only its bit 6.
		if ((addr & 1) != 0) return true;
		
		switch (addr & ~1) {
		case IRPSRxStatus:
			rxStatus = (short)((rxStatus & ~(1 << 6)) | (data & (1 << 6)));

			return true;
		case IRPSRxData:
			return true;
		case IRPSTxStatus:
			txStatus = (short)((txStatus & ~(1 << 6)) | (data & (1 << 6)));

			return true;
		case IRPSTxData:
			txData = (short) (data & 0xff);

			// Storing a byte clears transmit ready and interrupt enable, so the byte stays pending
			// until pollTx takes it.
			txStatus &= ~((1 << 7) | (1 << 6) | (1 << 3));
			return true;
		}

		return false;
	}
	@Override
	public boolean writeWord(short addr, short data) {
		return writeByteAsWord(addr, data);
	}

	@Override
	public void reset() {
		txStatus = (1 << 7);
		txData = 0;
		rxStatus = 0;
		rxData = 0;
	}

	public int pollTx() {
		// Ready set means no byte is waiting, so this returns -1. Otherwise it sets ready again
		// and returns the byte, so each byte is returned once.
		if((txStatus & 0x80) != 0) {
			return -1;
		} else {
			txStatus |= 0x80;
			return 0xff & txData;
		}
	}
}
