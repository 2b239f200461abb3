/*
 * Tests DateUtils and LocaleUtils in the browser. It reads typed dates against a day-month-year
 * display pattern, reads typed times and the backend's date text, and formats number patterns with
 * the configured separators. The formats are set before each test, so each test starts from the
 * same patterns.
 */
package com.branerix.component.client.utils;

import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.junit.client.GWTTestCase;

import java.util.Date;

/**
 * The parsing and formatting rules of the input fields: the short forms a user may type for a date
 * or a time, relative dates, the backend's date format and number patterns with own separators.
 */
public class DateAndNumberRulesGwtTest extends GWTTestCase {

    @Override
    public String getModuleName() {
        return "com.branerix.component.Component";
    }

    @Override
    protected void gwtSetUp() {
        // Day comes before month in this pattern, so "4.2.2021" below means 4 February.
        DateUtils.setDateTimeFormats("dd-MM-yyyy", "HH:mm:ss", "HH:mm");
    }

    /**
     * A fixed pattern, so the expected texts don't depend on the configured display format.
     */
    private static String format(Date date) {
        return DateTimeFormat.getFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    public void testTypedDatesInTheShortFormsOfTheDisplayPattern() {
        Date today = new Date();
        // Any separator is read in the pattern's day-month-year order.
        assertEquals("2021-02-04 00:00:00", format(DateUtils.parseInputDate("4.2.2021")));
        // Six digits without separators split into two digits each: 04, 02 and 21, read as 2021.
        assertEquals("2021-02-04 00:00:00", format(DateUtils.parseInputDate("040221")));
        assertEquals("2021-02-04 00:00:00", format(DateUtils.parseInputDate("04 02 21")));
        // With only day and month, the current year is used.
        assertEquals(format(today).substring(0, 4) + "-02-04", format(DateUtils.parseInputDate("4/2")).substring(0, 10));
        // A lone number is the day of the current month.
        assertEquals(today.getMonth(), DateUtils.parseInputDate("17").getMonth());
        // A two-digit year of an earlier century is read in the current one.
        assertEquals("2099-02-04", format(DateUtils.parseInputDate("4-2-99")).substring(0, 10));
        // Text that isn't digits gives null.
        assertNull(DateUtils.parseInputDate("four"));
        assertEquals("04-02-2021", DateUtils.getDateDisplayFormat().format(DateUtils.parseInputDate("4,2,2021")));

        // A sign with up to a few digits is relative, and a sign alone is too. "+12345" is too
        // long, and digits without a sign are not relative.
        assertTrue(DateUtils.isRelativeDate("+12"));
        assertTrue(DateUtils.isRelativeDate("-"));
        assertFalse(DateUtils.isRelativeDate("+12345"));
        assertFalse(DateUtils.isRelativeDate("12"));
    }

    public void testTypedTimesAndTheBackendDateFormat() {
        // Times may use dots, four digits without separator, or a lone hour.
        assertEquals("14:30:15", format(DateUtils.parseInputTime("14.30.15")).substring(11));
        assertEquals("14:30:00", format(DateUtils.parseInputTime("1430")).substring(11));
        assertEquals("09:00:00", format(DateUtils.parseInputTime("9")).substring(11));
        // Both configured time patterns use HH, so there is no AM/PM marker.
        assertFalse(DateUtils.hasAmPm());

        // A date-only backend text formats back without a time, and a date-time text keeps its
        // time.
        Date midnight = DateUtils.parseBDE("2021-02-04");
        assertEquals("2021-02-04", DateUtils.formatBDE(midnight));
        assertEquals("2021-02-04T10:15:00", DateUtils.formatBDE(DateUtils.parseBDE("2021-02-04T10:15:00")));
        assertNull(DateUtils.parseBDE(""));
    }

    public void testNumberPatternsWithTheConfiguredSeparators() {
        // The first argument is the decimal separator and the second the grouping separator, as
        // "1.234,50" shows.
        LocaleUtils.setNumberFormat(",", ".");
        // As the expected texts show, T marks where the group separator goes, V the decimal
        // separator, and 9 a digit always written. Leading Z digits are dropped, so "ZZ9V99" gives
        // "-0.25" for -0.25.
        assertEquals("1.234,50", LocaleUtils.getFormat("ZZTZZ9V99").format(1234.5));
        assertEquals(1234.5, LocaleUtils.getDecimalFormat().parse("1.234,5"));
        LocaleUtils.setNumberFormat(".", ",");
        assertEquals("-0.25", LocaleUtils.getFormat("ZZ9V99").format(-0.25));
        // Ordinary "#,##0" patterns also take the configured grouping separator.
        assertEquals("1,234,567", LocaleUtils.getFormat("#,##0").format(1234567));
    }
}
