/*
 * Shows a MachineConfiguration.OnOff as a labelled check box that starts from the stored state.
 * Every change is copied back to the model: user clicks go through the action listener, and
 * changes made in code go through setSelected.
 */
package bk2010.gui.helpers;

import bk2010.preferences.MachineConfiguration;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

@SuppressWarnings("serial")
public class OnOffBox extends JCheckBox {
	MachineConfiguration.OnOff model;
	
	public OnOffBox(MachineConfiguration.OnOff onOff) {
		super(onOff.name, onOff.getState());
		model = onOff;
		
		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				model.setState(isSelected());
			}
		});
	}
	
	@Override
	public void setSelected(boolean b) {
		super.setSelected(b);
		model.setState(b);
	}

}
