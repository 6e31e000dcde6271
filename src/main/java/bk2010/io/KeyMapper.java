package bk2010.io;

import static java.awt.event.KeyEvent.*;

import java.awt.event.KeyEvent;
import java.util.ArrayDeque;
import java.util.BitSet;

/**
 * PC keys to BK key codes. Keys typed between two frames are queued and handed to the machine
 * one a frame; function keys raise emulator events; the keypad goes to the joystick.
 * keyHit/keyRelease run on the AWT thread, the polls on the emulator thread.
 */
public class KeyMapper {

	private final JoystickMapper joy;
	private final ArrayDeque<Integer> keys = new ArrayDeque<>();
	private final BitSet held = new BitSet();		// PC key codes of the BK keys held
	private int events;

	public KeyMapper(JoystickMapper joystick) {
		joy = joystick;
	}

	public synchronized void keyHit(KeyEvent e) {
		int c = e.getKeyCode();
		if(joy.key(c, true)) return;
		events |= event(c);
		int k = code(c);
		// Otherwise the typed character (Ctrl+letter gives the СУ codes)
		if(k == 0 && e.getKeyChar() < 0200) k = e.getKeyChar();
		if(k == 0) return;
		// АР2 combination: bit 7, vector 0274
		keys.add(e.isAltDown() ? k | 0200 : k);
		held.set(c);
	}

	// Emulator event bit of the PC key, 0 if none
	private static int event(int c) {
		switch(c) {
		case VK_F12: return 0x1;		// STOP (nmi)
		case VK_F11: return 0x2;		// next video mode
		case VK_F8: return 0x4;			// reset
		case VK_F7: return 0x8;			// CPU trace on/off
		case VK_F5: return 0x10;		// screenshot
		case VK_F10: return 0x10000;	// quit
		}
		return 0;
	}

	// BK code of a PC key without a character, 0 if none
	private static int code(int c) {
		switch(c) {
		case VK_ENTER: return 012;
		case VK_TAB: return 011;
		case VK_BACK_SPACE: return 030;	// ЗАБОЙ
		case VK_LEFT: return 010;
		case VK_RIGHT: return 031;
		case VK_UP: return 032;
		case VK_DOWN: return 033;
		case VK_ESCAPE: return 003;		// КТ
		case VK_HOME: return 014;		// СБР
		case VK_END: return 023;		// ВС
		case VK_DELETE: return 026;		// |<=
		case VK_INSERT: return 027;		// |=>
		case VK_PAGE_UP: return 0201;	// ПОВТ
		case VK_PAGE_DOWN: return 0231;	// =|=>
		case VK_F1: return 016;			// РУС
		case VK_F2: return 017;			// ЛАТ
		}
		return 0;
	}

	public synchronized void keyRelease(KeyEvent e) {
		joy.key(e.getKeyCode(), false);
		held.clear(e.getKeyCode());
	}

	/**
	 * Next typed BK key code, -1 if none.
	 */
	public synchronized int pollKey() {
		Integer k = keys.poll();
		return k == null ? -1 : k;
	}

	/**
	 * True while any BK key is held.
	 */
	public synchronized boolean pollKeyHold() {
		return !held.isEmpty();
	}

	/**
	 * Event bits raised since the last poll: 0x1 STOP, 0x2 video mode, 0x4 reset, 0x8 trace,
	 * 0x10 screenshot, 0x10000 quit.
	 */
	public synchronized int pollEvents() {
		int ev = events;
		events = 0;
		return ev;
	}

	/**
	 * Joystick bits for the port 0177714.
	 */
	public synchronized int getJoystickState() {
		return joy.state;
	}
}
