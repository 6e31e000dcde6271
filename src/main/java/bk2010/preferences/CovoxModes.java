package bk2010.preferences;

/**
 * Covox choices; the first is off.
 */
public final class CovoxModes {
	public static String[] modes = { "No Covox", "Covox on parallel port" };
}
