/*
 * File chooser filter that passes folders, so browsing still works, and any name ending in .wav,
 * whatever its letter case.
 */
package bk2010.gui.helpers;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Folders and tape recordings (8-bit .wav).
 */
public class TapeFileFilter extends FileFilter {
	private String description;

	public TapeFileFilter(File folder) {
		// The folder only labels the description.
		description = "Tapes (*.wav) in " + folder.getPath();
	}

	@Override
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".wav");
	}

	@Override
	public String getDescription() {
		return description;
	}
}
