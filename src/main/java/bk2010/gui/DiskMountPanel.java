/*
 * Edits one drive's entry in MachineConfiguration. Two OnOffBox controls are tied to the doMount
 * and readOnly settings, a non-editable text field shows the image path, and a Browse button opens
 * a file chooser. Picking a file stores it in imageFile and ticks the mount box, so choosing an
 * image also asks for it to be mounted. The Emulator constructor later reads these same fields
 * when it builds the drives.
 */
package bk2010.gui;

import bk2010.gui.helpers.DiskImageFileFilter;
import bk2010.gui.helpers.OnOffBox;
import bk2010.gui.helpers.SlickTextField;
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

public class DiskMountPanel extends JPanel {

	MachineConfiguration.Disk diskSettings;
	OnOffBox cbMount;
	OnOffBox cbReadOnly;
	SlickTextField jtfFileName;

	JFileChooser fileChooser;

	private void showSelectImageDialog() {
		// The chooser is made on first use and kept; it starts in the disk images folder and
		// offers only files that pass DiskImageFileFilter.
		if (fileChooser == null) {
			fileChooser = new JFileChooser(PathStrings.diskImagesPath);
			fileChooser.setAcceptAllFileFilterUsed(false);
			fileChooser.setFileFilter(new DiskImageFileFilter(new File(PathStrings.diskImagesPath)));
		}
		// The dialog opens on the image chosen before, if there is one.
		if (diskSettings.imageFile != null)
			fileChooser.setSelectedFile(diskSettings.imageFile);
		if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			diskSettings.imageFile = fileChooser.getSelectedFile();
			cbMount.setSelected(true);
		}
		// This also runs after a cancel, so the field shows whatever image is stored; with no
		// image yet it keeps its text.
		if(diskSettings.imageFile != null)
			jtfFileName.setText(diskSettings.imageFile.getPath());
	}

	public DiskMountPanel(String title, MachineConfiguration.Disk theDiskSettings) {

		diskSettings = theDiskSettings;

		// Layout
		setBorder(BorderFactory.createTitledBorder(BorderFactory
				.createEtchedBorder(), title));
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		// Checkboxes
		Box b = Box.createHorizontalBox();
		b.add(cbMount = new OnOffBox(diskSettings.doMount));
		b.add(cbReadOnly = new OnOffBox(diskSettings.readOnly));
		b.add(Box.createHorizontalGlue());
		add(b);

		// Textbox with filename and "Browse" button
		b = Box.createHorizontalBox();
		// The field starts empty when no image is set, and its width follows the length of the
		// disk images path plus 32.
		jtfFileName = new SlickTextField(
				theDiskSettings.imageFile==null?
						"" : theDiskSettings.imageFile.getAbsolutePath(),
				PathStrings.diskImagesPath.length()+32);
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
