/*
 * Contract for a bus device: its word address window, its interrupt request and vector, reset, and
 * word and byte-as-word reads and writes.
 */
package bk2010.hardware.bus;

public interface QBusSlave {
	public short getBaseAddress();
	
	public int getNumWords();
	
	public boolean gotInterrupt();
	
	public byte interruptVector();
	
	public void reset();
	
	public boolean readWord(short addr, QBusReadDTO result);
	
	public boolean writeWord(short addr, short data);

	public boolean writeByteAsWord(short addr, short data);

}
