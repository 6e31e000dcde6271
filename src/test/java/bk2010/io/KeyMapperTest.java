/*
 * Feeds synthetic pressed and released events into a KeyMapper and checks the codes it queues, its
 * joystick bits, its held-key flag and its event count.
 */
package bk2010.io;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.awt.Canvas;
import java.awt.event.KeyEvent;

import org.junit.Test;

public class KeyMapperTest {

	KeyMapper km = new KeyMapper(new JoystickMapper());
	Canvas src = new Canvas();

	void key(boolean down, int mods, int code, char ch) {
		KeyEvent e = new KeyEvent(src, down ? KEY_PRESSED : KEY_RELEASED, 0, mods, code, ch);
		if(down) km.keyHit(e); else km.keyRelease(e);
	}

	@Test
	public void keysJoystickEvents() {
		key(true, 0, VK_A, 'a');
		key(true, 0, VK_LEFT, CHAR_UNDEFINED);
		key(true, ALT_DOWN_MASK, VK_B, 'B');
		key(true, 0, VK_NUMPAD8, '8');
		key(true, 0, VK_F12, CHAR_UNDEFINED);
		assertEquals('a', km.pollKey());
		// The left arrow is queued as 010.
		assertEquals(010, km.pollKey());
		// With Alt down, 'B' (0102) is queued with bit 7 set, 0302.
		assertEquals(0302, km.pollKey());	// АР2: bit 7
		assertEquals(-1, km.pollKey());		// keypad 8 is not queued
		// Keypad 8 sets joystick bit 02000 on press and clears it on release, rather than queuing
		// a key.
		assertEquals(02000, km.getJoystickState());
		key(false, 0, VK_NUMPAD8, '8');
		assertEquals(0, km.getJoystickState());
		key(false, 0, VK_A, 'a');
		key(false, 0, VK_LEFT, CHAR_UNDEFINED);
		// pollKeyHold stays true while B is down and turns false once each pressed key is
		// released.
		assertTrue(km.pollKeyHold());
		key(false, 0, VK_B, 'B');
		assertFalse(km.pollKeyHold());
		// One event is counted for this sequence; the second call gives 0, as nothing happened
		// between them.
		assertEquals(1, km.pollEvents());
		assertEquals(0, km.pollEvents());
	}
}
