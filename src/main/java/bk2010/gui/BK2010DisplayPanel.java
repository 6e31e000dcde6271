/*
 * Shows the emulator's display image on a fixed 1024x768 Swing panel and passes key presses and
 * releases to a KeyMapper, which the emulation loop fetches back through getKeyMapper. The image
 * arrives later through setDisplay; until then paintComponent draws a red cross, and afterwards it
 * stretches the image over the whole panel. getBGR233Model supplies the shared 256-entry palette
 * for the emulator's indexed image, and SimpleFrame wraps the panel in a window of matching size.
 */
package bk2010.gui;

import bk2010.io.KeyMapper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class BK2010DisplayPanel extends JPanel {

	BufferedImage display;			// Our image buffer
	private KeyMapper keyMapper;
	private static IndexColorModel bgr233model;

	public BK2010DisplayPanel(KeyMapper km) {
		keyMapper = km;
		// Set panel to 1024*768
		Dimension sz = new Dimension(1024,768);
		setMaximumSize(sz);
		setMinimumSize(sz);
		setPreferredSize(sz);
		// Let Tab reach the key listener instead of moving focus
		setFocusable(true);
		setFocusTraversalKeysEnabled(false);

		// Register key listener
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				keyMapper.keyHit(e);
			}
			public void keyReleased(KeyEvent e) {
				keyMapper.keyRelease(e);
			}
		});
	}

	// BGR233 indexed color model
	public static IndexColorModel getBGR233Model() {
		// The palette is built on the first call, and that same model is returned on every later
		// call.
		if(bgr233model == null) {
			byte[] r=new byte[256],g=new byte[256],b=new byte[256];
			for(int i=0; i<256; i++) {
				int tmp;
				// Red comes from index bits 0-2, shifted to the top and then repeated downward to
				// fill eight bits: index 7 gives 0xE0, then 0xFC, then 0xFF, while index 1 gives
				// 0x20, then 0x24.
				tmp = i<<5 & 0xE0; tmp |= (tmp>>3); tmp |= (tmp>>6); r[i] = (byte)tmp;
				// Green takes index bits 3-5 and widens them the same way, so all eight output
				// bits are filled.
				tmp = i<<2 & 0xE0; tmp |= (tmp>>3); tmp |= (tmp>>6); g[i] = (byte)tmp;
				         // Blue has only bits 6-7, so it is repeated twice: 0xC0 becomes 0xF0,
				         // then 0xFF.
				         tmp = i<<0 & 0xC0; tmp |= (tmp>>2); tmp |= (tmp>>4); b[i] = (byte)tmp;
			}
			bgr233model = new IndexColorModel(8, 256, r, g, b);
		}
		return bgr233model;
	}

	// Panel must be painted entirely all the time
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		if(display == null) {
			super.paintComponent(g);	// paint background
			g2.setColor(Color.RED);
			Line2D line2d = new Line2D.Double(0d, 0d, 1023d, 767d);
			g2.draw(line2d);
			line2d = new Line2D.Double(1023d, 0d, 0d, 767d);
			g2.draw(line2d);
			return;
		}
		// Stretches the image to the full panel size, and sync pushes the drawing to the screen at
		// once.
		g2.drawImage(display, 0, 0, 1024, 768, null);
		getToolkit().sync();
	}

	public void setDisplay(BufferedImage disp) { display = disp; }
	public KeyMapper getKeyMapper() { return keyMapper; }

	/**
	 * Helper Frame for showing this panel
	 */
	public static class SimpleFrame extends JFrame {
		public SimpleFrame(BK2010DisplayPanel panel) {
			add(panel);
			pack();
			setResizable(false); // By default, make screen non-resizable
		}
	}
}
