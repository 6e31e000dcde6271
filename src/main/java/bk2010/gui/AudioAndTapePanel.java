/*
 * Builds a horizontal row of launcher controls from the given MachineConfiguration: a column of
 * on/off boxes, two radio-button groups for the sound devices on the parallel port, and a column
 * of read and write tape mount panels.
 */
package bk2010.gui;

import bk2010.gui.helpers.OnOffBox;
import bk2010.gui.helpers.RadioButtonPanel;
import bk2010.preferences.MachineConfiguration;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * The launcher's top row: sound and tape options.
 */
@SuppressWarnings("serial")
public class AudioAndTapePanel extends JPanel {

	public AudioAndTapePanel(MachineConfiguration config) {
		// X_AXIS places the checkbox column, the two radio panels and the tape column left to
		// right.
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		// Checkboxes
		Box b = Box.createVerticalBox();
		b.add(new OnOffBox(config.noSound));
		b.add(new OnOffBox(config.filterSound));
		b.add(new OnOffBox(config.fakeTape));
		add(b);

		// Sound devices on the parallel port
		add(new RadioButtonPanel(config.AY));
		add(new RadioButtonPanel(config.Covox));

		// Tapes
		b = Box.createVerticalBox();
		b.add(new TapeMountPanel(config.readTape));
		b.add(new TapeMountPanel(config.writeTape));
		add(b);
	}

}
