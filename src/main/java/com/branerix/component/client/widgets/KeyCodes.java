package com.branerix.component.client.widgets;

/**
 * Names and classes of the key codes of key-down events, held as chars.
 */
public class KeyCodes {

    private KeyCodes() {
    }

    /**
     * @return true for the codes of the letter and digit keys, which are their upper case
     *         characters; the function and numpad keys, whose codes are lower case letters, are
     *         not characters
     */
    public static boolean isCharacter(char keyCode) {
        return (keyCode >= '0' && keyCode <= '9') || (keyCode >= 'A' && keyCode <= 'Z');
    }

    /**
     * The name of a key, as shown to the user: "F3" for the code of F3, "Home" for the code of
     * Home, the character itself for letters, digits and any other key.
     */
    public static String toString(char keyCode) {
        if (keyCode >= 112 && keyCode <= 123) {
            return "F" + (keyCode - 111);
        }
        switch (keyCode) {
            case 8: return "Backspace";
            case 9: return "Tab";
            case 13: return "Enter";
            case 27: return "Esc";
            case 32: return "Space";
            case 33: return "PgUp";
            case 34: return "PgDn";
            case 35: return "End";
            case 36: return "Home";
            case 37: return "Left";
            case 38: return "Up";
            case 39: return "Right";
            case 40: return "Down";
            case 45: return "Ins";
            case 46: return "Del";
            default: return String.valueOf(keyCode);
        }
    }
}
