package bk2010.hardware;

/**
 * Memory models of the BK-0010 that the floppy controller switches between.
 */
public interface BKMemorySelector {
	/** The monitor alone at 0100000. */
	public void setBase10Model();

	/** The monitor and BASIC at 0120000. */
	public void setBASIC10Model();

	/** The monitor, RAM at 0120000 and the floppy controller's ROM at 0160000. */
	public void setFDD10Model();
}
