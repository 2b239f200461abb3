package com.branerix.component.client.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the parts of a date or time text, such as the day or the minutes, by laying the text
 * over its DateTimeFormat pattern. The parts of interest are given as pattern letters ('d', 'M',
 * 'y', 'H', 'h', 'm', 's', 'a' ...).
 */
public class DateInputFieldUtils {

    /**
     * A run of one pattern letter, with the span it covers in a text.
     */
    private static final class Field {
        final char m_letter;
        final int m_start;
        final int m_end;

        Field(char letter, int start, int end) {
            m_letter = letter;
            m_start = start;
            m_end = end;
        }
    }

    private final String m_pattern;
    private final char[] m_parts;

    /**
     * @param pattern a DateTimeFormat pattern, such as "dd/MM/yyyy" or "h:mm a"
     * @param parts the pattern letters that are parts
     */
    public DateInputFieldUtils(String pattern, char[] parts) {
        m_pattern = pattern;
        m_parts = parts;
    }

    /**
     * The part letters of the pattern in their order, each run as one letter; other letters,
     * separators and quoted text are left out. "h:mm:ss a" gives "hmsa" when all four are parts.
     */
    public String getMinimalPattern(String pattern) {
        StringBuilder sb = new StringBuilder();
        for (Object token : tokenize(pattern)) {
            if (token instanceof Character && isPart((Character) token)) {
                sb.append(((Character) token).charValue());
            }
        }
        return sb.toString();
    }

    /**
     * The part at the cursor: the part whose text the cursor is in, at its start or at its end.
     *
     * @return the part's pattern letter, or ' ' if the cursor is on no part
     */
    public char match(String text, int cursorPos) {
        for (Field field : layOut(text)) {
            if (cursorPos >= field.m_start && cursorPos <= field.m_end) {
                return isPart(field.m_letter) ? field.m_letter : ' ';
            }
        }
        return ' ';
    }

    /**
     * The text span of a part, as {start, length}: the span that holds the cursor if the part
     * occurs more than once, else the first.
     *
     * @return the span, or null if the text does not have the part
     */
    public int[] getSelectPart(String text, int cursorPos, char part) {
        Field found = null;
        for (Field field : layOut(text)) {
            if (field.m_letter == part && (found == null
                    || (cursorPos >= field.m_start && cursorPos <= field.m_end))) {
                found = field;
            }
        }
        return found == null ? null : new int[] {found.m_start, found.m_end - found.m_start};
    }

    private boolean isPart(char letter) {
        for (char part : m_parts) {
            if (part == letter) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits a pattern into fields and literals: a run of one letter gives a Character with an
     * Integer count after it, a literal gives a String. Text in single quotes is literal, and ''
     * is a quote.
     */
    private static List<Object> tokenize(String pattern) {
        List<Object> tokens = new ArrayList<Object>();
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c == '\'') {
                StringBuilder literal = new StringBuilder();
                i++;
                while (i < pattern.length()) {
                    if (pattern.charAt(i) == '\'') {
                        if (i + 1 < pattern.length() && pattern.charAt(i + 1) == '\'') {
                            literal.append('\'');
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    literal.append(pattern.charAt(i++));
                }
                tokens.add(literal.length() == 0 ? "'" : literal.toString());
            } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                int count = 0;
                while (i < pattern.length() && pattern.charAt(i) == c) {
                    count++;
                    i++;
                }
                tokens.add(Character.valueOf(c));
                tokens.add(Integer.valueOf(count));
            } else {
                tokens.add(String.valueOf(c));
                i++;
            }
        }
        return tokens;
    }

    /**
     * Lays the text over the pattern. A field takes a run of digits or a run of letters; when the
     * next token is another field, a numeric field takes as many digits as the pattern has
     * letters ("yyyyMMdd"). A literal takes the characters that match it.
     */
    private List<Field> layOut(String text) {
        List<Object> tokens = tokenize(m_pattern);
        List<Field> fields = new ArrayList<Field>();
        int pos = 0;
        for (int t = 0; t < tokens.size(); t++) {
            Object token = tokens.get(t);
            if (token instanceof String) {
                for (char c : ((String) token).toCharArray()) {
                    if (pos < text.length() && text.charAt(pos) == c) {
                        pos++;
                    }
                }
            } else if (token instanceof Character) {
                int count = ((Integer) tokens.get(++t)).intValue();
                boolean adjacent = t + 1 < tokens.size() && tokens.get(t + 1) instanceof Character;
                int start = pos;
                if (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                    while (pos < text.length() && Character.isDigit(text.charAt(pos))
                            && (!adjacent || pos - start < count)) {
                        pos++;
                    }
                } else {
                    while (pos < text.length() && Character.isLetter(text.charAt(pos))) {
                        pos++;
                    }
                }
                fields.add(new Field(((Character) token).charValue(), start, pos));
            }
        }
        return fields;
    }
}
