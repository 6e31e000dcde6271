/*
 * File chooser filter that passes folders, so browsing still works, and names ending in .img in
 * any letter case.
 */
package bk2010.gui.helpers;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Folders and BK disk images (.img).
 */
public class DiskImageFileFilter extends FileFilter {
	private String description;

	public DiskImageFileFilter(File folder) {
		// The folder only labels the description; accept ignores it.
		description = "Disk images (*.img) in " + folder.getPath();
	}

	@Override
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".img");
	}

	@Override
	public String getDescription() {
		return description;
	}
}
