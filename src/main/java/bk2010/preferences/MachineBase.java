package bk2010.preferences;

/**
 * Machine types. Emulator tells them apart by "DISK", "BASIC" and "11M" in the name; the last is the
 * default.
 */
public final class MachineBase {
	public static String[] modes = {
		"BK-0011M",
		"BK-0010-01 + DISK BASIC",
		"BK-0010-01 + DISK",
		"BK-0010-01"
	};
}
