package bk2010.preferences;

/**
 * AY-3-8910 choices; any but the first starts the synth.
 */
public final class AYModes {
	public static String[] modes = { "No AY", "AY on parallel port" };
}
