package bk2010.hardware.bus;

/**
 * Carries the word a bus read returns.
 */
public final class QBusReadDTO {
	public short value;
}
