/*
 * Edits one tape entry in MachineConfiguration, titled for input or output as isOutput says. It
 * holds an OnOffBox tied to useTape, a motor-control box, a non-editable path field and a Browse
 * button. Choosing a file in the chooser stores it in tapeFile and ticks the use box. The Emulator
 * constructor reads useTape and tapeFile to attach a WaveReader for input or a WaveWriter for
 * output.
 */
package bk2010.gui;

import bk2010.gui.helpers.OnOffBox;
import bk2010.gui.helpers.SlickTextField;
import bk2010.gui.helpers.TapeFileFilter;
import bk2010.preferences.MachineConfiguration;
import bk2010.preferences.PathStrings;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

public class TapeMountPanel extends JPanel {

	MachineConfiguration.Tape tapeSettings;
	OnOffBox cbMount;
	OnOffBox cbMotor;
	SlickTextField jtfFileName;

	JFileChooser fileChooser;

	private void showSelectImageDialog() {
		// The chooser is created on first use and kept; it starts in the tape images folder and
		// offers only files that pass TapeFileFilter.
		if(fileChooser == null) {
			fileChooser = new JFileChooser(PathStrings.tapeImagesPath);
			fileChooser.setAcceptAllFileFilterUsed(false);
			fileChooser.setFileFilter(new TapeFileFilter(new File(PathStrings.tapeImagesPath)));
		}
		if(tapeSettings.tapeFile != null) fileChooser.setSelectedFile(tapeSettings.tapeFile);
		if(fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			tapeSettings.tapeFile = fileChooser.getSelectedFile();
			cbMount.setSelected(true);
		}
		// This also runs after a cancel, keeping the field in step with the stored file.
		if(tapeSettings.tapeFile != null)
			jtfFileName.setText(tapeSettings.tapeFile.getPath());
	}

	public TapeMountPanel(MachineConfiguration.Tape tapeSettings) {

		this.tapeSettings = tapeSettings;

		// Layout
		setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), tapeSettings.isOutput?"Tape output":"Tape input"));
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		// Checkboxes
		Box b = Box.createHorizontalBox();
			b.add(cbMount = new OnOffBox(tapeSettings.useTape));
			b.add(cbMotor = new OnOffBox(tapeSettings.motorControl));
			// The motor box is shown cleared and disabled, whatever motorControl held before.
			cbMotor.setSelected(false);
			cbMotor.setEnabled(false);
			b.add(Box.createHorizontalGlue());
		add(b);

		// Textbox
		b = Box.createHorizontalBox();
			// The field starts empty when no file is set, and its width follows the length of the
			// tape images path plus 32.
			jtfFileName = new SlickTextField(
					tapeSettings.tapeFile==null?
							"" : tapeSettings.tapeFile.getAbsolutePath(),
					PathStrings.tapeImagesPath.length()+32);
			jtfFileName.setEditable(false);
			b.add(jtfFileName);
			b.add(Box.createRigidArea(new Dimension(10,1)));
			JButton jbBrowse = new JButton("Browse");
			jbBrowse.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					showSelectImageDialog();
				}
			});
			b.add(jbBrowse);
		add(b);

	}

}
