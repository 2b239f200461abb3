package com.branerix.component.client.shortcut;

import com.google.gwt.event.dom.client.KeyCodeEvent;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.branerix.component.client.strings.KeyCodeConstants;
import com.branerix.component.client.widgets.KeyCodes;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A key combination, equal by event type, character and modifiers. KEYDOWN holds a key code;
 * KEYPRESS holds the typed character.
 */
public final class ShortcutKey
{
	private enum Type { KEYDOWN, KEYPRESS };
	
	private static final Logger LOG = Logger.getLogger(ShortcutKey.class.getName());
	
	/**
	 * F1 to F12 are stored as the characters 'p' to 'p'+11, so F3 is 'r'.
	 */
	private static char FUNCTIONKEY_START = 'p';
	private static char NUM_FUNCTIONKEYS = 12;

	/**
	 * Shift is shown only for KEYDOWN; KEYPRESS prints the character itself.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		if(m_ctrl) {
			sb.append(KeyCodeConstants.INSTANCE.KeyCtrl() + "+");
		}
		if(m_alt) {
			sb.append(KeyCodeConstants.INSTANCE.KeyAlt() + "+");
		}
		if(m_type == Type.KEYDOWN) {
			if(m_shift) {
				sb.append(KeyCodeConstants.INSTANCE.KeyShift() + "+");
			}
			sb.append(KeyCodes.toString(m_char));
		} else {
			sb.append(m_char);
		}
		return sb.toString();
	}

	/**
	 * Type takes part, so keyDown('A') never equals keyPress('A').
	 */
	@Override
	public boolean equals(Object o) {
		if(this == o)
			return true;
		if(o instanceof ShortcutKey) {
			ShortcutKey s = (ShortcutKey)o;
			return m_type == s.m_type && m_char == s.m_char && m_ctrl == s.m_ctrl && m_alt == s.m_alt && m_shift == s.m_shift; 
		}
		return false;
	}

	/**
	 * Character fills the low 16 bits and the four flags take bits 16 to 19, so equal keys get
	 * equal hashes.
	 */
	@Override
	public int hashCode() {
		int code = m_char;
		if(m_ctrl) {
			code |= 0x00010000;
		}
		if(m_alt) {
			code |= 0x00020000;
		}
		if(m_shift) {
			code |= 0x00040000;
		}
		if(m_type == Type.KEYDOWN) {
			code |= 0x00080000;
		}
		return code;
	}
	
	/**
	 * Tokens split on single spaces. Modifier words ignore case, a later character token overrides
	 * an earlier one, and unknown longer tokens are skipped. "KEY" and a number is a key-down of
	 * that key code, as serialize writes it. An empty string leaves the character 0 and yields null.
	 */
	public static ShortcutKey parse(String str) {
		ShortcutKey key = new ShortcutKey(Type.KEYDOWN, (char)0, false, false, false);
		boolean isFunctionKey = false;
		boolean isKeyCode = false;
		
		for(String part : str.split(" ")) {
			if(part.equalsIgnoreCase("CTRL")) {
				key.m_ctrl = true;
			} else if(part.equalsIgnoreCase("ALT")) {
				key.m_alt = true;
			} else if(part.equalsIgnoreCase("SHIFT")) {
				key.m_shift = true;
			} else if(part.length() > 1) {
				if(part.charAt(0) == 'F') {
					try {
						int val = Integer.parseInt(part.substring(1));
						if(val >= 1 && val <= NUM_FUNCTIONKEYS) {
							isFunctionKey = true;
							key.m_char = (char)(FUNCTIONKEY_START + val - 1);
						}
					} catch (NumberFormatException e) {
						// Non-numeric text after F is logged and dropped; F0 and F13 are dropped
						// silently.
						LOG.log(Level.SEVERE, "Parsing shortcut key failed", e);
					}
				} else if(part.startsWith("KEY")) {
					try {
						key.m_char = (char)Integer.parseInt(part.substring(3));
						isKeyCode = true;
					} catch (NumberFormatException e) {
						LOG.log(Level.SEVERE, "Parsing shortcut key failed", e);
					}
				}
			} else if(part.length() == 1) {
				key.m_char = part.charAt(0);
			}
		}
		
		// Function keys and key codes stay KEYDOWN even without modifiers.
		if(!isFunctionKey && !isKeyCode) {
			if(!key.m_ctrl && !key.m_alt && !key.m_shift) {
				// keypress is done only if the key combination does not have any modifiers
				key.m_type = Type.KEYPRESS;
			} else if(!Character.isDigit(key.m_char) && !Character.isUpperCase(key.m_char)) {
				// keydown needs an upper case letter or digit; we convert most values to upper case
				key.m_char = Character.toUpperCase(key.m_char);
			}
		}
		
		// Besides key codes, only printable ASCII above space is accepted; anything else gives null.
		return (isKeyCode || (key.m_char > ' ' && key.m_char < 128)) ? key : null;
	}

	/**
	 * Modifiers come first in the fixed order parse accepts. CTRL with KEYDOWN 'r' gives "CTRL
	 * F3". A KEYDOWN without modifiers, or with a key code that is no printable character, is
	 * written as its key code, so Escape gives "KEY27"; as a lone character it would read back as a
	 * KEYPRESS.
	 */
	public String serialize() {
		StringBuilder buf = new StringBuilder();

		if(m_ctrl) {
			buf.append("CTRL ");			
		}
		if(m_alt) {
			buf.append("ALT ");
		}
		if(m_shift) {
			buf.append("SHIFT ");
		}
		
		if(m_type == Type.KEYDOWN && m_char >= FUNCTIONKEY_START && m_char < FUNCTIONKEY_START+NUM_FUNCTIONKEYS) {
			int value = m_char - FUNCTIONKEY_START + 1;
			buf.append('F');
			buf.append(value);
		} else if(m_type == Type.KEYDOWN && ((!m_ctrl && !m_alt && !m_shift) || m_char <= ' ' || m_char >= 128)) {
			buf.append("KEY");
			buf.append((int)m_char);
		} else {
			buf.append(m_char);
		}
		
		return buf.toString();
	}

	private ShortcutKey(Type type, char character, boolean ctrl, boolean alt, boolean shift) {
		m_type = type;
		m_char = character;
		m_ctrl = ctrl;
		m_alt = alt;
		m_shift = shift;
	}

	public static ShortcutKey keyDown(char character, boolean ctrl, boolean alt, boolean shift) {
		return new ShortcutKey(Type.KEYDOWN, character, ctrl, alt, shift);
	}

	public static ShortcutKey keyDown(char character) {
		return new ShortcutKey(Type.KEYDOWN, character, false, false, false);
	}

	public static ShortcutKey ctrlKeyDown(char character) {
		return new ShortcutKey(Type.KEYDOWN, character, true, false, false);
	}

	public static ShortcutKey shiftKeyDown(char character) {
		return new ShortcutKey(Type.KEYDOWN, character, false, false, true);
	}

	public static ShortcutKey altKeyDown(char character) {
		return new ShortcutKey(Type.KEYDOWN, character, false, true, false);
	}

	/**
	 * Shift is never recorded for KEYPRESS.
	 */
	public static ShortcutKey keyPress(char character, boolean ctrl, boolean alt) {
		return new ShortcutKey(Type.KEYPRESS, character, ctrl, alt, false);
	}

	public static ShortcutKey keyPress(char character) {
		return new ShortcutKey(Type.KEYPRESS, character, false, false, false);
	}

	public static ShortcutKey ctrlKeyPress(char character) {
		return new ShortcutKey(Type.KEYPRESS, character, true, false, false);
	}

	public static ShortcutKey altKeyPress(char character) {
		return new ShortcutKey(Type.KEYPRESS, character, false, true, false);
	}

	/**
	 * Native key code is cast to char, so it lines up with the KEYDOWN values parse builds.
	 */
	public static ShortcutKey fromEvent(KeyCodeEvent<?> event) {
		return keyDown((char)event.getNativeKeyCode(), event.isControlKeyDown(), event.isAltKeyDown(), event.isShiftKeyDown());
	}

	public static ShortcutKey fromEvent(KeyPressEvent event) {
		return keyPress(event.getCharCode(), event.isControlKeyDown(), event.isAltKeyDown());
	}

	private Type m_type;
	private char m_char;
	private boolean m_ctrl;
	private boolean m_shift;
	private boolean m_alt;
}
