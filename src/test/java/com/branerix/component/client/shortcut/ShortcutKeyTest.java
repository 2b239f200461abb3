/*
 * Tests that ShortcutKey.parse reads a text of space-separated modifier names and one key into the
 * same shortcut the factory methods build, and that serialize writes it back so that parse accepts
 * it again. A key after a modifier becomes a key-down shortcut of the upper-case key. A lone
 * character becomes a key-press shortcut. Function key names become key-down shortcuts of their
 * key codes.
 */
package com.branerix.component.client.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ShortcutKeyTest {

    @Test
    public void modifiersMakeKeyDownShortcutsWithUpperCaseKeys() {
        assertEquals(ShortcutKey.ctrlKeyDown('S'), ShortcutKey.parse("ctrl s"));
        assertEquals(ShortcutKey.keyDown('1', false, true, false), ShortcutKey.parse("ALT 1"));
        // Modifiers come out in the order CTRL ALT SHIFT, whatever order the text gave.
        assertEquals("CTRL ALT SHIFT X", ShortcutKey.parse("SHIFT CTRL ALT x").serialize());
    }

    @Test
    public void plainKeysAreKeyPressShortcuts() {
        assertEquals(ShortcutKey.keyPress('g'), ShortcutKey.parse("g"));
        assertNotEquals(ShortcutKey.keyPress('G'), ShortcutKey.parse("CTRL G"));
        // The kind of shortcut goes into the hash, so the same key pressed and held down hash
        // differently.
        assertNotEquals(ShortcutKey.keyPress('G').hashCode(), ShortcutKey.keyDown('G').hashCode());
    }

    @Test
    public void functionKeysRoundTrip() {
        ShortcutKey f5 = ShortcutKey.parse("SHIFT F5");
        assertEquals(ShortcutKey.keyDown((char) 116, false, false, true), f5);
        assertEquals("SHIFT F5", f5.serialize());
        assertEquals(ShortcutKey.keyDown((char) 123), ShortcutKey.parse("F12"));
    }

    @Test
    public void plainKeyDownShortcutsRoundTrip() {
        ShortcutKey escape = ShortcutKey.keyDown((char) 27);
        // Keys without a printable name, such as code 27, and punctuation or space with a modifier
        // still survive serialize followed by parse.
        assertEquals(escape, ShortcutKey.parse(escape.serialize()));
        assertEquals(ShortcutKey.keyDown('$'), ShortcutKey.parse(ShortcutKey.keyDown('$').serialize()));
        assertEquals(ShortcutKey.shiftKeyDown(' '), ShortcutKey.parse(ShortcutKey.shiftKeyDown(' ').serialize()));
    }

    @Test
    public void keysOutsidePrintableAsciiAreRejected() {
        // Anything but F1 to F12, a modifier without a key, or a character outside printable ASCII
        // parses to null.
        assertNull(ShortcutKey.parse("F13"));
        assertNull(ShortcutKey.parse("Fx"));
        assertNull(ShortcutKey.parse("CTRL"));
        assertNull(ShortcutKey.parse("\u00e9"));
    }
}
