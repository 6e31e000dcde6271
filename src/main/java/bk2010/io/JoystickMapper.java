package bk2010.io;

import static java.awt.event.KeyEvent.*;

/**
 * Numeric keypad (NumLock on) as the joystick read at the parallel port 0177714: 8 2 4 6 the
 * directions, 0 and 5 the two buttons. Used by the KeyMapper under its lock.
 */
public class JoystickMapper {

	int state;		// port bits, set while the key is held

	/**
	 * Sets (down) or clears the key's bit. Returns false if it is no joystick key.
	 */
	boolean key(int keyCode, boolean down) {
		int bit = 0;
		switch(keyCode) {
		case VK_NUMPAD0: bit = 01; break;		// button 1
		case VK_NUMPAD5: bit = 02; break;		// button 2
		case VK_NUMPAD6: bit = 020; break;		// right
		case VK_NUMPAD2: bit = 040; break;		// down
		case VK_NUMPAD4: bit = 01000; break;	// left
		case VK_NUMPAD8: bit = 02000; break;	// up
		}
		if(down) state |= bit; else state &= ~bit;
		return bit != 0;
	}
}
