/*
 * Modal launcher dialog that fills a fresh MachineConfiguration; the audio and tape panel, the
 * machine radio buttons and both drive panels all edit that one object. Start and Quit set
 * doLaunch and then hide the dialog. doIt shows it, waits until it is hidden, disposes it and
 * returns the configuration, and Emulator.main reads doLaunch to decide whether to run.
 */
package bk2010.gui;

import bk2010.gui.helpers.RadioButtonPanel;
import bk2010.preferences.MachineConfiguration;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;

@SuppressWarnings("serial")
public class LauncherHWConfigurationDialog extends JDialog {
	
	private MachineConfiguration selectedConfiguration;
	
	public LauncherHWConfigurationDialog() {
		// The dialog has no owner frame and is modal, so setVisible(true) does not return until it
		// is hidden.
		super((Frame)null, "BK2010 Launcher", true);
		selectedConfiguration = new MachineConfiguration();

			// Row 1: Audio 'n' Tape panel
			add(new AudioAndTapePanel(selectedConfiguration), BorderLayout.NORTH);

			// Row 2: Machine configuration
			add(new RadioButtonPanel(selectedConfiguration.machine), BorderLayout.WEST);

			// Row 3: Start/exit buttons
			Box panel = Box.createHorizontalBox();
			panel.add(Box.createHorizontalGlue());
			JButton jb = new JButton("Start emulator");
			jb.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {	// start
					selectedConfiguration.doLaunch = true;
					setVisible(false);
				}		
			});
			panel.add(jb);
			JButton jbExit = new JButton("Quit");
			jbExit.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {	// quit
					selectedConfiguration.doLaunch = false;
					setVisible(false);
				}		
			});
			panel.add(jbExit);
			panel.add(Box.createHorizontalGlue());
			add(panel, BorderLayout.SOUTH);

			// Row 4: Disk images mount options
			panel = Box.createVerticalBox();
			panel.add(new DiskMountPanel("Drive A:", selectedConfiguration.diskA));
			panel.add(new DiskMountPanel("Drive B:", selectedConfiguration.diskB));
			panel.add(Box.createVerticalGlue());
			add(panel, BorderLayout.CENTER);

		// The size has to be known before the dialog can be centred on the screen below.
		pack();
		jb.requestFocusInWindow();
		Dimension winsize = getSize();
		Dimension scrsize = getToolkit().getScreenSize();
		setLocation((scrsize.width - winsize.width) / 2,
				(scrsize.height - winsize.height) / 2);
	}

	/**
	 * The configuration is returned after Quit as well, so callers must check doLaunch.
	 */
	public static MachineConfiguration doIt() {
		LauncherHWConfigurationDialog dlg = new LauncherHWConfigurationDialog();
		dlg.setVisible(true); 
		dlg.dispose();
		return dlg.selectedConfiguration;
	}

	/**
	 * Shows the dialog by itself and then exits, ignoring the settings chosen.
	 */
	public static void main(String[] args) {
		JDialog test = new LauncherHWConfigurationDialog();
		test.setVisible(true);
		System.exit(0);	
	}

}
