package bk2010.gui.helpers;

import javax.swing.JTextField;

@SuppressWarnings("serial")
public class SlickTextField extends JTextField {
	public SlickTextField(String text, int columns) {
		super(text, columns);
		// Keeps one line high in a BoxLayout instead of stretching.
		setMaximumSize(getPreferredSize());
	}
}
