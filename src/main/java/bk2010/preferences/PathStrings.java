/*
 * Relative folder names, each ending in the platform separator so that a file name can be appended
 * directly.
 */
package bk2010.preferences;

import java.io.File;

public final class PathStrings {
	
	public static String diskImagesPath;
	public static String tapeImagesPath;
	public static String romsPath;
	public static String binFilesPath;

	static { 
		diskImagesPath = "disks" + File.separator;
		tapeImagesPath = "tapes" + File.separator;
		romsPath = "roms" + File.separator;
		binFilesPath = "files" + File.separator;
	}
}
