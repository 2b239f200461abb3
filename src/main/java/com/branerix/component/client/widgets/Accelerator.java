package com.branerix.component.client.widgets;

/**
 * The accelerator character of a label, menu item or button: the character shown underlined in
 * its text. Letters match in either case.
 */
public class Accelerator {

    private final char m_char;

    public Accelerator(char character) {
        m_char = Character.toUpperCase(character);
    }

    /**
     * Finds the character to underline: the first one in the text that is this accelerator, in
     * either case.
     *
     * @return its offset, or -1 if the text does not hold it
     */
    public int findInString(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (Character.toUpperCase(text.charAt(i)) == m_char) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Accelerator && ((Accelerator) o).m_char == m_char;
    }

    @Override
    public int hashCode() {
        return m_char;
    }
}
