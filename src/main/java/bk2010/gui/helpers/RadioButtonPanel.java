/*
 * Builds a titled, vertically stacked group of radio buttons, one for each string of a
 * MachineConfiguration.Choice. When the user clicks a button, the choice is told which string was
 * picked, using the button's action command.
 */
package bk2010.gui.helpers;

import bk2010.preferences.MachineConfiguration;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

@SuppressWarnings("serial")
public class RadioButtonPanel extends JPanel {
	private ButtonGroup buttonGroup = new ButtonGroup();
	private MachineConfiguration.Choice options;
	
	public RadioButtonPanel(MachineConfiguration.Choice options) {
		setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(),
				options.subject));
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.options = options;
		
		JRadioButton button = null;
		// sel drops by one per button, so the button at index getSelected() is selected. With
		// three strings and getSelected() of 1, the second button is selected.
		int sel = options.getSelected();
		for(String option : options.strings()) {
			button = new JRadioButton(option);
			button.setActionCommand(option);
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					RadioButtonPanel.this.options.select(e.getActionCommand());
				}
			});
			add(button);
			buttonGroup.add(button);
			if(sel-- == 0) button.setSelected(true);
		}
		
		// If the stored index is past the end, sel is still non-negative here and the last button
		// is selected. A negative index selects no button.
		if(sel >= 0) button.setSelected(true);
	}

}
