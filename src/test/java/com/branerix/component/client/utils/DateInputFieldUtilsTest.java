/*
 * Tests DateInputFieldUtils, which maps a cursor position in formatted date or time text to the
 * pattern part under it. It gives the start and length of a part in the text even when fields are
 * wider than their pattern letters. It also shortens a pattern to one letter per run of part
 * letters.
 */
package com.branerix.component.client.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DateInputFieldUtilsTest {

    /**
     * Only these letters count as parts for date patterns.
     */
    private static final char[] DATE_PARTS = {'d', 'M', 'y'};
    /**
     * Time parts: both hour letters, minute, second and the AM/PM marker. M counts too.
     */
    private static final char[] TIME_PARTS = {'H', 'h', 'M', 'm', 's', 'a'};

    @Test
    public void cursorMatchesThePartItIsInOrAtTheEndOf() {
        DateInputFieldUtils util = new DateInputFieldUtils("dd/MM/yyyy", DATE_PARTS);
        // A position at the end of a field, such as 2 after "05" or 10 at the end of the text,
        // still matches that field.
        assertEquals('d', util.match("05/12/2023", 0));
        assertEquals('d', util.match("05/12/2023", 2));
        assertEquals('M', util.match("05/12/2023", 4));
        assertEquals('y', util.match("05/12/2023", 10));
    }

    @Test
    public void partsOfVaryingLengthAreFoundInTheReformattedText() {
        DateInputFieldUtils util = new DateInputFieldUtils("h:mm a", TIME_PARTS);
        // Position 6 lies in "AM".
        assertEquals('a', util.match("9:59 AM", 6));
        // 9:59 rolled up to 10:00 is one character longer: the minutes move right.
        assertArrayEquals(new int[] {3, 2}, util.getSelectPart("10:00 AM", 3, 'm'));
        assertArrayEquals(new int[] {6, 2}, util.getSelectPart("10:00 AM", 6, 'a'));
        // A part letter the pattern lacks gives null.
        assertNull(util.getSelectPart("10:00 AM", 0, 's'));
    }

    @Test
    public void lettersThatAreNoPartsMatchNothing() {
        DateInputFieldUtils util = new DateInputFieldUtils("EEE d MMM", DATE_PARTS);
        // E is no part letter, so "Tue" matches nothing, shown as ' '. MMM still counts as the
        // month part.
        assertEquals(' ', util.match("Tue 5 Dec", 1));
        assertEquals('d', util.match("Tue 5 Dec", 4));
        assertEquals('M', util.match("Tue 5 Dec", 7));
    }

    @Test
    public void adjacentNumericFieldsTakeThePatternsWidth() {
        DateInputFieldUtils util = new DateInputFieldUtils("yyyyMMdd", DATE_PARTS);
        // Without separators the pattern widths apply: year 0-3, month 4-5, day 6-7.
        assertEquals('M', util.match("20231205", 5));
        assertArrayEquals(new int[] {6, 2}, util.getSelectPart("20231205", 7, 'd'));
    }

    @Test
    public void minimalPatternKeepsOnePartLetterPerRunAndSkipsQuotedText() {
        // getMinimalPattern works on its argument, so the constructor's pattern doesn't matter
        // here.
        DateInputFieldUtils util = new DateInputFieldUtils("", TIME_PARTS);
        assertEquals("Hms", util.getMinimalPattern("HH:mm:ss"));
        // The quoted 'h' is text, not a part, so only h, m and a remain.
        assertEquals("hma", util.getMinimalPattern("h 'h' mm a"));
    }
}
