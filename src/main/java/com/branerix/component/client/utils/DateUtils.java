package com.branerix.component.client.utils;

import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.TimeZone;
import com.google.gwt.regexp.shared.RegExp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Utility methods for working with dates.
 * 
 */
public class DateUtils {

    /**
     * All display formats and input pattern lists stay null until setDateTimeFormats runs. Every
     * formatting and parsing method except the BDE and explicit-pattern ones depends on it.
     */
    private static DateTimeFormat DATE_DISPLAY_FORMAT;

    private static InputPatternList DATE_INPUT_FORMATS;

    /**
     * A sign is required and the digits are optional, so "+" alone matches but "+12345" and "12"
     * do not.
     */
    private static final RegExp DATE_RELATIVE_PATTERN = RegExp.compile("^[\\+\\-][0-9]{0,4}$");

    private static DateTimeFormat TIME_DISPLAY_FORMAT_MEDIUM;

    private static DateTimeFormat TIME_DISPLAY_FORMAT_SHORT;

    private static InputPatternList TIME_INPUT_FORMATS;

    private static final RegExp TIME_RELATIVE_PATTERN = RegExp.compile("^[\\+\\-][0-9]{0,4}$");

    private static String m_dateFormat;

    private static String m_timeMediumFormat;

    private static String m_timeShortFormat;

    /**
     * Sets the date, the full time, and the short time format patterns.
     * 
     * @param a_dateFormat The date format pattern.
     * @param a_timeMediumFormat The full time format pattren.
     * @param a_timeShortFormat The shortened time format pattern.
     */
    public static void setDateTimeFormats(String a_dateFormat, String a_timeMediumFormat, String a_timeShortFormat) {
        m_dateFormat = a_dateFormat;
        m_timeMediumFormat = a_timeMediumFormat;
        m_timeShortFormat = a_timeShortFormat;

        // The pattern strings must be stored before the input lists are built, because the create
        // methods read m_dateFormat, m_timeMediumFormat and m_timeShortFormat.
        DATE_DISPLAY_FORMAT = DateTimeFormat.getFormat(m_dateFormat);
        TIME_DISPLAY_FORMAT_MEDIUM = DateTimeFormat.getFormat(m_timeMediumFormat);
        TIME_DISPLAY_FORMAT_SHORT = DateTimeFormat.getFormat(m_timeShortFormat);
        DATE_INPUT_FORMATS = createDateInputFormats();
        TIME_INPUT_FORMATS = createTimeInputFormats();
    }

    /**
     * Gets the date display format for the locale.
     */
    public static DateTimeFormat getDateDisplayFormat() {
        return DATE_DISPLAY_FORMAT;
    }

    /**
     * Checks to see if the given date string represents a relative. The format is --[+\\-][0-9]
     * {0,4}$-- where a sign is followed by up to four digits. Positive and
     * negative numbers represent offsets of date positives going up into the future and negative
     * going down into the past.
     * 
     * @param a_date The date string to check.
     * @return Returns true if the given string is a relative date.
     */
    public static boolean isRelativeDate(String a_date) {
        return DATE_RELATIVE_PATTERN.test(a_date);
    }

    /**
     * Returns the time format. If {@code a_showSeconds} is true, then this format will be a full
     * format; otherwise a shortened format will be returned.
     * 
     * @param a_showSeconds Whether the time format should contain seconds.
     */
    public static DateTimeFormat getTimeDisplayFormat(boolean a_showSeconds) {
        return a_showSeconds ? TIME_DISPLAY_FORMAT_MEDIUM : TIME_DISPLAY_FORMAT_SHORT;
    }

    /**
     * Checks to see if the given time string represents a relative time. The format is --[+\\-][0-9]
     * {0,4}$-- where a sign is followed by up to four digits.
     * 
     * @param a_time The relative time string.
     * @return Returns true if the string represents a relative time.
     */
    public static boolean isRelativeTime(String a_time) {
        return TIME_RELATIVE_PATTERN.test(a_time);
    }

    /**
     * Parses the date and returns the result. This gives a good error margin for how how they
     * inputed the date.
     * 
     * @param a_value The date to parse.
     * @return The parsed date or null.
     */
    public static Date parseInputDate(String a_value) {
        return DATE_INPUT_FORMATS.parse(a_value);
    }

    /**
     * Parses the time and returns the result. This gives a good error margin for how how they
     * inputed the time.
     * 
     * @param a_value The time to parse.
     * @return The time date or null.
     */
    public static Date parseInputTime(String a_value) {
        return TIME_INPUT_FORMATS.parse(a_value);
    }

    /**
     * Creates the input date formats.
     */
    private static InputPatternList createDateInputFormats() {
        // For "MM/dd/yyyy", the simplified format is "M d y". The list becomes "M d yy", "M d y",
        // "M d", "MMddyy", "MMddyyyy", "MMdd" and "d". The first pattern that parses wins, so this
        // order decides how ambiguous input is read.
        String simplifiedFormat = simplifyPattern(m_dateFormat);
        String simplifiedSpacelessFormat = simplifiedFormat.replaceAll(" ", "");
        return new InputPatternList(simplifiedFormat.replaceAll("y", "yy"), simplifiedFormat,
            simplifiedFormat.replaceAll("y", ""), simplifiedSpacelessFormat.replaceAll("y", "yy").replaceAll("M", "MM")
                .replaceAll("d", "dd"), simplifiedSpacelessFormat.replaceAll("y", "yyyy").replaceAll("M", "MM").replaceAll(
                "d", "dd"), simplifiedSpacelessFormat.replaceAll("y", "").replaceAll("M", "MM").replaceAll("d", "dd"), "d");
    }

    /**
     * Creates the input time formats.
     * 
     * @return The inpit time formats.
     */
    private static InputPatternList createTimeInputFormats() {
        InputPatternList list = new InputPatternList();
        String simplifiedMediumFormat = simplifyPattern(m_timeMediumFormat);
        String simplifiedShotFormat = simplifyPattern(m_timeShortFormat);

        List<String> formats = new ArrayList<String>();
        // Medium-format variants are added first, so the patterns with seconds are tried before
        // the short-format ones.
        formats = generateTimeFormats(formats, simplifiedMediumFormat);
        formats = generateTimeFormats(formats, simplifiedShotFormat);

        for (String format : formats) {
            list.addFormat(format);
        }

        return list;
    }

    /**
     * Generates time formats from a time format pattern.
     * 
     * @param a_list The list of formats to add the generated formats.
     * @param a_sanatizedFormat The format pattern to generate the formats from.
     * @return The list parameter.
     */
    private static List<String> generateTimeFormats(List<String> a_list, String a_sanatizedFormat) {
        // Every add checks for duplicates, because both time formats feed the same list and the
        // list order decides which pattern is tried first.
        int aMarkerPosition = a_sanatizedFormat.indexOf("a");
        if (aMarkerPosition > -1) {
            // Add formats assuming the string has the "a" flag somewhere.
            // Case #1: hh:mm:ss a
            String format = a_sanatizedFormat.replaceAll("a", "").trim().replaceAll("h", "H");
            if (!a_list.contains(format)) {
                a_list.add(format);
            }

            format = format.replaceAll("s", "");
            if (!a_list.contains(format)) {
                a_list.add(format);
            }

            // Case #2: hh:mm:ssa
            String spacelessFormat = a_sanatizedFormat.replaceAll(" ", "").replaceAll("h", "hh").replaceAll("m", "mm")
                .replaceAll("s", "ss");
            format = spacelessFormat.replaceAll("h", "H").replaceAll("a", "");
            if (!a_list.contains(format)) {
                a_list.add(format);
            }

            format = format.replaceAll("s", "");
            if (!a_list.contains(format)) {
                a_list.add(format);
            }

            // Case #3: h:m:s am
            if (!a_list.contains(a_sanatizedFormat)) {
                a_list.add(a_sanatizedFormat);
            }

            // Case #4: h:m am
            String hourMonthFormat = a_sanatizedFormat.replaceAll("s", "").replaceAll("a ", "a").replaceAll(" a", "a");
            if (!a_list.contains(hourMonthFormat)) {
                a_list.add(hourMonthFormat);
            }

            // Case #5: hhmmssam
            if (!a_list.contains(spacelessFormat)) {
                a_list.add(spacelessFormat);
            }

            // Case #6: (default) H
            if (!a_list.contains("H")) {
                a_list.add("H");
            }

            // Case #7: hham
            format = spacelessFormat.replaceAll("m", "").replaceAll("s", "");
            if (!a_list.contains(format)) {
                a_list.add(format);
            }

            // Case #8: hhmmam
            format = spacelessFormat.replaceAll("s", "");
            if (!a_list.contains(format)) {
                a_list.add(format);
            }
        } else {
            // Add formats that do not contain the "a" flag somewhere.
            // Case #1: HH:mm:ss
            if (!a_list.contains(a_sanatizedFormat)) {
                a_list.add(a_sanatizedFormat);
            }

            // Case #2: HH:mm
            String format = a_sanatizedFormat.replaceAll("s", "").trim();
            if (!a_list.contains(format)) {
                a_list.add(format);
            }

            // Case #3: HHmmss
            format = a_sanatizedFormat.replaceAll(" ", "").replaceAll("H", "HH").replaceAll("m", "mm").replaceAll("s", "ss").trim();
            if (!a_list.contains(format)) {
                a_list.add(format);
            }

            // Case #4: HHmm
            format = format.replaceAll("ss", "").trim();
            if (!a_list.contains(format)) {
                a_list.add(format);
            }

            // Case #5: (default) H
            if (!a_list.contains("H")) {
                a_list.add("H");
            }
        }

        return a_list;
    }

    /**
     * Simplifies the pattern to the miniumum length required to pass parsing. This can be used to
     * clean dates and times. No space is put next to AM/PM flags.
     * 
     * @param a_value The date or time string pattern.
     */
    private static String simplifyPattern(String a_value) {
        // The pattern must start and end with a letter. A separator at either end makes charAt(i -
        // 1), charAt(i + 1) or minimal.charAt(-1) go out of bounds.
        StringBuffer minimal = new StringBuffer();
        int lenght = a_value.length();
        for (int i = 0; i < lenght; i++) {
            char c = a_value.charAt(i);
            if (Character.isLetter(c)) {
                minimal.append(c);

                // Skip all repeating characters of the same type
                while ((i < lenght - 1) && a_value.charAt(i + 1) == c) {
                    i++;
                }
            } else {
                // Only put a space if we do not have two spaces in a row

                // Skip AM PM flag
                if ((a_value.charAt(i - 1) != 'a') && (a_value.charAt(i + 1) != 'a')) {
                    if (minimal.charAt(minimal.length() - 1) != ' ') {
                        minimal.append(' ');
                    }
                }
            }
        }

        return minimal.toString().trim();
    }

    /**
     * Class that handles a list of DateTimeFormats.
     * 
     * 
     */
    private static final class InputPatternList {

        /**
         * The list of formats.
         */
        private final ArrayList<DateTimeFormat> m_formats = new ArrayList<DateTimeFormat>();

        /**
         * Constructs a new pattern list using the given patterns.
         */
        public InputPatternList(String... a_patterns) {
            // Patterns are trimmed before use, which turns "M d " into "M d". Equal formats are
            // skipped, so only the first occurrence keeps its place in the order.
            for (String pattern : a_patterns) {
                DateTimeFormat format = DateTimeFormat.getFormat(pattern.trim());

                if (!m_formats.contains(format)) {
                    m_formats.add(format);
                }
            }
        }

        /**
         * Adds a format to the list.
         * 
         * @param a_format The format to add.
         */
        public void addFormat(String a_format) {
            DateTimeFormat format = DateTimeFormat.getFormat(a_format.trim());

            if (!m_formats.contains(format)) {
                m_formats.add(format);
            }
        }

        /**
         * Formats the date user input by turning symbols into spaces and dropping the spaces that
         * do not follow a digit.
         * 
         * @param a_input The input date
         * @return The formatted date.
         */
        private String formatUserInput(String a_input) {
            StringBuffer buffer = new StringBuffer();

            // Illegal symbols:
            // /!@#$%^&*()_+-={}[]|\"':;.,/<>?`~
            int inputSize = a_input.length();
            for (int i = 0; i < inputSize; i++) {
                char c = a_input.charAt(i);
                // Every character that is not a letter or digit is treated as a separator.
                if (!(Character.isDigit(c) || Character.isLetter(c))) {
                    // Remove illegal characters
                    c = ' ';
                }

                if (c == ' ') {
                    char before = '\0';
                    char after = '\0';

                    // Read surrounding characters
                    if (i - 1 >= 0) {
                        before = a_input.charAt(i - 1);
                    }

                    if (i + 1 <= inputSize - 1) {
                        after = a_input.charAt(i + 1);
                    }

                    // A separator is kept only when a digit lies on both sides of it in the raw
                    // input. So "2/4" becomes "2 4", "1//5" becomes "15", and "10:30 am" becomes
                    // "10 30am", which matches the simplified "h ma".
                    if (before != '\0' && after != '\0' && Character.isDigit(before) && !Character.isDigit(after)) {
                        // Skip only the first slash in the the case of
                        // '2/4'
                    } else if (!Character.isDigit(before) && Character.isDigit(after)) {
                        // Skip the space in the case of '/ 1'
                    } else if (!Character.isDigit(before) && !Character.isDigit(after)) {
                        // Skip only the first slash in the the case of
                        // '1//5'
                    } else {
                        buffer.append(c);
                    }
                } else {
                    buffer.append(c);
                }
            }

            return buffer.toString().trim();
        }

        /**
         * Parses the user input and returns the date for the parsed input or null if it could not
         * parse the input. This takes turns going down the list trying to parse the input.
         * 
         * @param a_value The input to parse.
         * @return The date parsed.
         */
        public Date parse(String a_value) {
            assert (a_value != null);

            String value = formatUserInput(a_value);

            // Formats are tried in insertion order and the first success is returned. Null means
            // no pattern matched.
            for (DateTimeFormat format : m_formats) {
                try {
                    Date date = format.parse(value);

                    date = checkCentury(date, format.getPattern(), value);

                    return date;
                } catch (IllegalArgumentException e) {
                    // Valid error, as it allows the InputPatternList to
                    // try parsing with another pattern.
                }
            }

            return null;
        }

        private Date checkCentury(Date a_date, String a_format, String a_input) {
            // Date.getYear counts years from 1900.
            String year = String.valueOf(1900 + a_date.getYear());
            // The correction applies only to two-digit-year patterns, and only when the full
            // four-digit year does not appear in the input.
            if (!a_format.contains("yyyy") && a_format.contains("yy")) {
                if (!a_input.contains(year)) {
                    // Assume either this century or the last century
                    int parsedYear = a_date.getYear();

                    // The century number is year / 100 + 1, so 1999 gives 20 and 2024 gives 21. A
                    // parsed year from an earlier century than today is moved forward 100 years,
                    // for example 1995 becomes 2095.
                    int parsedCentury = ((1900 + parsedYear) / 100) + 1;
                    int currentCentury = ((1900 + new Date().getYear()) / 100) + 1;

                    if (parsedCentury < currentCentury) {
                        // Bump the century up one, as the user chose a
                        // year from
                        // last century and not this one
                        parsedYear += 100;
                    }

                    a_date.setYear(parsedYear);
                }
            }

            return a_date;
        }
    }

    /**
     * Checks to see if the current time format has an AM PM flag that goes with it.
     * 
     * @return Returns true if the current time format has an AM PM flag.
     */
    public static boolean hasAmPm() {
        // This requires setDateTimeFormats to have run. Only the short time pattern is checked.
        return TIME_DISPLAY_FORMAT_SHORT.getPattern().indexOf("a") != -1;
    }

    private static final DateTimeFormat BDE_DATE_TIME_FORMAT = DateTimeFormat.getFormat("yyyy-MM-ddTHH:mm:ss");
    private static final DateTimeFormat BDE_DATE_FORMAT = DateTimeFormat.getFormat("yyyy-MM-dd");
    private static final DateTimeFormat BDE_TIME_FORMAT = DateTimeFormat.getFormat("HH:mm:ss");

    /** Last used format in {@link #format(String, Date)} and {@link #parse(String, String)}. */
    private static DateTimeFormat s_lastUsedFormat;

    /**
     * Formats the date and time provided.
     * 
     * @param dateTime The date and time to format.
     * @return Returns the date and time formatted as a date and time string;
     */
    public static String format(Date dateTime) {
        // Uses the short time format, so seconds are never shown.
        return getDateDisplayFormat().format(dateTime) + " " + getTimeDisplayFormat(false).format(dateTime);
    }

    /**
     * Formats the date and time provided.
     * 
     * @param dateTime The date and time to format.
     * @return Returns the date and time formatted as a date and time string speficied by UTC.
     */
    public static String formatUTC(Date dateTime) {
        // A zone with offset 0 makes both parts render in UTC instead of the browser's local zone.
        TimeZone tz = TimeZone.createTimeZone(0);
        return getDateDisplayFormat().format(dateTime, tz) + " " + getTimeDisplayFormat(false).format(dateTime, tz);
    }

    /**
     * Parses the string with the given format and returns the given date represented by the string.
     * This can be slow depending on the format. The previously used format object will be saved
     * for reuse.
     * 
     * @param format The format pattern of the date. This function uses saves the last used format
     *            object passed in for reuse.
     * @param dateTime The date and time string to parse.
     * @return Returns the date represented by the string.
     * @throws IllegalArgumentException If the string cannot be parsed.
     */
    public static Date parse(String format, String dateTime) {
        if (s_lastUsedFormat == null || !s_lastUsedFormat.getPattern().equals(format)) {
            s_lastUsedFormat = DateTimeFormat.getFormat(format);
        }

        return s_lastUsedFormat.parse(dateTime);
    }

    /**
     * Formats the given date with the given format and returns the given date as a string. This can
     * be slow depending on the format. The previously used format object will be saved for reuse.
     * 
     * @param format The format pattern of the date. This function uses saves the last used format
     *            object passed in for reuse.
     * @param dateTime The date to format.
     * @return Returns the date represented as a string
     */
    public static String format(String format, Date dateTime) {
        if (s_lastUsedFormat == null || !s_lastUsedFormat.getPattern().equals(format)) {
            s_lastUsedFormat = DateTimeFormat.getFormat(format);
        }

        return s_lastUsedFormat.format(dateTime);
    }

    /**
     * Parses the BDE date time and returns the parsed date.
     * 
     * @param dateTime The BDE date time.
     * @return The parsed date time or null if dateTime is null or empty.
     */
    public static Date parseBDE(String dateTime) {
        if (dateTime == null || dateTime.isEmpty()) {
            return null;
        } else if (dateTime.length() <= 10) {
            return BDE_DATE_FORMAT.parse(dateTime);
        } else {
            return BDE_DATE_TIME_FORMAT.parse(dateTime);
        }
    }

    /**
     * Formats the date time as BDE date time and returns the formatted date.
     * 
     * @param dateTime The date time.
     * @return The formatted date time or null if dateTime is null.
     */
    public static String formatBDE(Date dateTime) {
        String formatted = null;

        if (dateTime != null) {
            // A value at exactly local midnight is written without a time part. It therefore reads
            // back through the date-only branch of parseBDE.
            if (dateTime.getHours() == 0 && dateTime.getMinutes() == 0 && dateTime.getSeconds() == 0) {
                formatted = BDE_DATE_FORMAT.format(dateTime);
            } else {
                formatted = BDE_DATE_FORMAT.format(dateTime) + "T" + BDE_TIME_FORMAT.format(dateTime);
            }
        }

        return formatted;
    }
}
