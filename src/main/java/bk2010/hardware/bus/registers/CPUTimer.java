/*
 * Emulates a down-counting timer with three registers: reload value, counter and configuration. It
 * advances lazily: every register read or write first turns the cycles elapsed on the TimeSource
 * into whole ticks. setTimeSource must be called before the first access. The configuration bits
 * choose the tick length and whether the counter stops, runs, wraps or halts after one pass.
 */
package bk2010.hardware.bus.registers;

import bk2010.hardware.TimeSource;
import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.bus.QBusSlave;

public final class CPUTimer implements QBusSlave {
	private static final int TMR_STOP = 0x0001;
	private static final int TMR_WRAPAROUND = 0x0002;
	private static final int TMR_EXPIRECHECK = 0x0004;
	private static final int TMR_SINGLEPASS = 0x0008;
	private static final int TMR_RUN = 0x0010;
	private static final int TMR_DIV16 = 0x0020;
	private static final int TMR_DIV4 = 0x0040;
	private static final int TMR_EXPIRED = 0x0080;
	
	private short start = 0x1200;
	
	private short count = (short)0xffff;
	
	private short config = (short)0xff00;

	/**
	 * Cycle count already turned into ticks. Any remainder shorter than one period carries over to
	 * the next update.
	 */
	private long cycles = 0;
	
	private long period = 128;
	
	private TimeSource timeSource;
	
	@Override
	public short getBaseAddress() {
		return (short)-58;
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
		updateTimer();
		
		switch (addr) {
		case -58:
			result.value = start;
			return true;
		case -56:
			result.value = count;
			return true;
		case -54:
			result.value = config;
			return true;
		}
		
		return false;
	}

	@Override
	public boolean writeByteAsWord(short addr, short data) {
		updateTimer();
		return true;
	}

	@Override
	public boolean writeWord(short addr, short data) {
		updateTimer();
		
		switch (addr) {
		case -58:
			start = data;
			return true;
		case -56:
			// Writes to the counter address are accepted but leave count unchanged.
			return true;
		case -54:
			setConfig(data);
			return true;
		}
		
		return false;
	}

	@Override
	public void reset() {
		start = 0x1200;
		count = (short)0xffff;
		config = (short)0xff00;
	}

	private void setConfig(short data) {
		// With both divider bits set, a tick is 128 * 4 * 16 = 8192 cycles. Writing the
		// configuration also reloads the counter from start and forces the high byte to ones.
		int tmp = 128;
		
		if ((data & TMR_DIV4) != 0) {
			tmp *= 4;
		}
		
		if ((data & TMR_DIV16) != 0) {
			tmp *= 16;
		}
		
		period = tmp;

		count = start;
		config = (short)(data | 0xff00);
	}

	private void updateTimer() {
		long now = timeSource.getCycles();
		
		if (now - cycles < period) {
			return;
		}
		
		// With period 128 and 300 elapsed cycles, this gives 2 ticks; cycles advances by 256, so
		// 44 cycles carry over.
		long periods = (now - cycles) / period;
		cycles += periods * period;
		
		if ((config & TMR_STOP) != 0) {
			count = start;
			return;
		}
		
		if ((config & TMR_RUN) == 0) {
			return;
		}
		
		// The counter is compared unsigned, so 0xffff counts as 65535 ticks.
		if (periods >= (count & 0xffff)) {
			if ((config & TMR_EXPIRECHECK) != 0) {
				config |= TMR_EXPIRED;
			}
			
			if ((config & TMR_WRAPAROUND) == 0) {
				if ((config & TMR_SINGLEPASS) != 0) {
					config &= ~TMR_RUN;
					count = start;
					return;
				}
				
				// A zero reload value skips the modulo, which would divide by zero, and simply
				// keeps counting down.
				if (start == 0) {
					count = (short)(count - periods);
				} else {
					// Reloads and subtracts the overshoot modulo start. For example, start 100,
					// count 10 and 25 ticks give 100 - 15 % 100 = 85.
					count = (short)(start - (periods - (count & 0xffff)) % (start & 0xffff));
				}
				return;
			}
		}
		
		// With wraparound, or before expiry, the counter just drops by the tick count, modulo 16
		// bits.
		count = (short)(count - periods);
	}
	
	public void setTimeSource(TimeSource source) {
		timeSource = source;
	}
	
}
