/*
 * Emulates a floppy controller with a control/status word and a data word. Accesses go to
 * whichever of the two FloppyDisk drives the control bits select, and the same register also
 * switches the memory map through BKMemorySelector. Before every read or write, catchUp passes the
 * cycles elapsed on the TimeSource to both drives so their state matches the current time. The
 * CON_HEAD bit of the control register picks the side used for status, data reads and deferred
 * writes.
 */
package bk2010.hardware.bus.registers;

import bk2010.hardware.BKMemorySelector;
import bk2010.hardware.TimeSource;
import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.bus.QBusSlave;
import bk2010.io.FloppyDisk;

public class FDDController implements QBusSlave {
	protected static int CON_SEL0 = 0;
	protected static int CON_SEL1 = 1;
	protected static int CON_SEL2 = 2;
	protected static int CON_SEL3 = 3;
	protected static int CON_PWR = 4;
	protected static int CON_HEAD = 5;
	protected static int CON_DIR = 6;
	protected static int CON_SEEK = 7;
	protected static int CON_RESYNC = 8;
	protected static int CON_WRMARKER = 9;
	
	/**
	 * Index 0 and 1 hold the two drives, and drive is the selected one. diskEnabled is true
	 * exactly when drive is non-null.
	 */
	FloppyDisk drives[] = new FloppyDisk[2];
	FloppyDisk drive;
	
	short controlReg;
	/**
	 * While this is set, status bit 0x80 reads as clear until the drive reports a marker.
	 */
	boolean seekingMarker = true;
	boolean diskEnabled = false;

	TimeSource timeSource;
	long lastCycles;

	/**
	 * False while the BASIC memory model is selected; reads then return false, so the registers do
	 * not answer.
	 */
	boolean isReadable = true;
	
	BKMemorySelector memSelector;

	
	@Override
	public short getBaseAddress() {
		return -424; // 0177130q
	}

	@Override
	public int getNumWords() {
		return 2;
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
		catchUp();
		
		if(!isReadable) return false;
		
		result.value = 0;

		// A byte address maps to its word, so both bytes of a register read the same value.
		addr &= ~1;
		
		if (addr == -424) { // status register
			if(diskEnabled) {
				int status = drive.getStatus((controlReg >> CON_HEAD) & 1);
				
				if (seekingMarker) {
					if (drive.isMarker((controlReg >> CON_HEAD) & 1)) {
						seekingMarker  = false;
					} else {
						status &= ~0x80;
					}
				}
				
				result.value = (short) status;
			}
			return true;
			
		} else if (addr == -422) { // data register
			if(diskEnabled) {
				result.value = (short) drive.getData((controlReg >> CON_HEAD) & 1);
			}
			return true;
		}

		return false;
	}

	
	@Override
	public void reset() {
		controlReg = 0;
		seekingMarker = true;
		diskEnabled = false;
	}

	
	@Override
	public boolean writeByteAsWord(short addr, short data) {
		if (addr == -424) { // low byte of control register
			// A byte write is merged into the current control register, so the other byte keeps
			// its value.
			return writeWord((short) -424, (short)(controlReg & 0xff00 | data & 0xff));
		} else if (addr == -423) { // high byte of control register
			return writeWord((short) -424, (short)(controlReg & 0xff | data & 0xff00));
		} else {
			return writeWord(addr, data);
		}
	}

	
	@Override
	public boolean writeWord(short addr, short data) {
		catchUp();
		
		addr &= ~1;
		
		if (addr == -424) { // control register
			int changed = controlReg ^ data;
			
			// 0x13 covers CON_SEL0, CON_SEL1 and CON_PWR. 0x11 (SEL0 with power) picks drive A,
			// 0x12 picks drive B, and any other combination deselects. The old drive is flushed
			// before the switch.
			if ((changed & 0x13) != 0) {
				if (diskEnabled) drive.flush();
				switch(data & 0x13) {
				case 0x11:
					drive = drives[0];
					break;
				case 0x12:
					drive = drives[1];
					break;
				default:
					drive = null;
				}
				
				diskEnabled = drive != null;
			}
			
			// 0x0c covers CON_SEL2 and CON_SEL3, which change the memory model only when one of
			// them changes.
			if(memSelector != null && (changed & 0x0c) != 0) {
				switch(data & 0x0c) {
				case 0x08:
					memSelector.setBase10Model();
					isReadable = true;
					break;
				case 0x0c:
					memSelector.setBASIC10Model();
					isReadable = false;
					break;
				default:
					memSelector.setFDD10Model();
					isReadable = true;
				}
			}
			
			if(diskEnabled) {
				// A step happens only on a rising edge of CON_SEEK. CON_DIR set steps plus;
				// CON_DIR clear steps minus.
				if ((changed & (1 << CON_SEEK)) != 0 && (data & 1 << CON_SEEK) != 0) {
					if ((data & (1 << CON_DIR)) != 0) {
						drive.stepPlus();
					} else {
						drive.stepMinus();
					}
				}
				
				if ((changed & (1 << CON_WRMARKER)) != 0) {
					drive.setMarker((data & (1 << CON_WRMARKER)) != 0);
				}
			}
			
			// Set on every write with CON_RESYNC high, not only when that bit changes.
			if ((data & (1 << CON_RESYNC)) != 0) {
				seekingMarker = true;
			}
			
			controlReg = data;
		
		} else if (addr == -422) {
			// A data write ends any marker search.
			seekingMarker = false;
			
			if(diskEnabled) {
				drive.deferredWrite((controlReg >> CON_HEAD) & 1, data);
			}
		} else {
			return false;
		}

		return true;
	}
	
	public FDDController(FloppyDisk driveA, FloppyDisk driveB, TimeSource timeSource) {
		drives[0] = driveA;
		drives[1] = driveB;

		this.timeSource = timeSource;
		lastCycles = timeSource.getCycles();
	}
	
	public void setMemorySelector(BKMemorySelector memSel) {
		memSelector = memSel;
	}
	
	/**
	 * lastCycles ends equal to the current cycle count, so each span of cycles reaches the drives
	 * once. Absent drives are skipped.
	 */
	public void catchUp() {
		long cyclesPassed = (timeSource.getCycles() - lastCycles);

		if (cyclesPassed > 0) {
			if (drives[0] != null) drives[0].cycles(cyclesPassed);
			if (drives[1] != null) drives[1].cycles(cyclesPassed);
		}

		lastCycles += cyclesPassed;
	}
}
