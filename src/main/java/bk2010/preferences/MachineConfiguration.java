/*
 * Holds the emulator's settings as mutable objects: named multiple-choice options, on/off
 * switches, two disk slots and an input and an output tape. Field initializers and the initializer
 * block run before the constructor body, so the switches, disks and tapes exist before the choices
 * are built. Disk and Tape are inner classes, so each one belongs to a configuration, and their
 * default files sit under the folders in PathStrings.
 */
package bk2010.preferences;

import java.io.File;

public class MachineConfiguration {
	public class Choice {
		public final String subject;
		public final String[] choices;
		protected int selected;
		public Choice(String name, String[] choices) {
			subject = name;
			this.choices = choices;
			// Defaults to the last entry, so choices must be non-empty; otherwise selected becomes
			// -1 and getSelectedName throws.
			selected = choices.length - 1;		// last!
		}
		public String[] strings() {
			return choices;
		}
		/**
		 * An out-of-range index is ignored and the previous selection stays.
		 */
		public void select(int n) {
			if (n >= 0 && n < choices.length)
				selected = n;
		}
		/**
		 * Matching ignores case and surrounding whitespace; the first match wins, and no match
		 * leaves the selection unchanged.
		 */
		public void select(String text) {
			text = text.trim();
			for (int i = 0; i < choices.length; i++) {
				String choice = choices[i].trim();
				if (choice.equalsIgnoreCase(text)) {
					selected = i;
					break;
				}
			}
		}
		public int getSelected() {
			return selected;
		}
		public String getSelectedName() {
			return choices[selected];
		}
	}

	public MachineConfiguration.Choice machine;
	public MachineConfiguration.Choice AY;
	public MachineConfiguration.Choice Covox;
	public MachineConfiguration() {
		machine = new Choice("Machine type", MachineBase.modes);
		AY = new Choice("AY-3-8910", AYModes.modes);
		Covox = new Choice("Covox", CovoxModes.modes);
		// Covox starts on its first entry instead of the last one that the Choice constructor
		// picked.
		Covox.select(0);
	}

	public class OnOff {
		public final String name;
		protected boolean state;
		public OnOff(String name) {
			this.name = name;
		}
		public OnOff(String name, boolean state) {
			this.name = name;
			this.state = state;
		}
		public void setState(boolean state) {
			this.state = state;
		}
		public boolean getState() {
			return state;
		}
	}

	public OnOff filterSound;
	public OnOff noSound;
	public OnOff fakeTape;
	{
		filterSound = new OnOff("Filter",true);
		noSound = new OnOff("No sound");
		fakeTape = new OnOff("Tape<->.bin",true);
	}

	public class Disk {
		public File imageFile;
		public OnOff readOnly;
		public OnOff doMount;
		public Disk(String defaultFN) {
			readOnly = new OnOff("Read only");
			doMount = new OnOff("Mount");
			// Builds a relative path such as "disks" + separator + "a.img", which File resolves
			// against the working directory; mounting starts on and read-only starts off.
			imageFile = new File(PathStrings.diskImagesPath + defaultFN);
			doMount.setState(true);
		}
		public Disk(File defaultFile) {
			readOnly = new OnOff("Read only");
			doMount = new OnOff("Mount");
			imageFile = defaultFile;
			doMount.setState(true);
		}
	}

	public Disk diskA = new Disk("a.img");
	public Disk diskB = new Disk("b.img");

	public class Tape {
		public final boolean isOutput;
		public OnOff useTape; {
			useTape = new OnOff("Use tape",false);
		}
		public OnOff motorControl; {
			motorControl = new OnOff("Enable motor control",true);
		}
		public File tapeFile;
		public Tape(String defaultFN, boolean toWrite) {
			isOutput = toWrite;
			tapeFile = new File(PathStrings.tapeImagesPath + defaultFN);
		}
		public Tape(File defaultFile, boolean toWrite) {
			isOutput = toWrite;
			tapeFile = defaultFile;
		}
	}

	public Tape readTape = new Tape("in.wav",false);
	public Tape writeTape = new Tape("out.wav",true);

	public boolean doLaunch;
}
