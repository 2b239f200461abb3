/*
 * Tests the week numbers of CalendarUtils for a week starting on Monday and on Sunday around year
 * ends, and its month lengths in leap and common years.
 */
package com.branerix.component.client.utils;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

public class CalendarUtilsTest {

    /**
     * The first day of the week as getWeekNumber takes it.
     */
    private static final int SUNDAY = 0;
    private static final int MONDAY = 1;

    /**
     * The Date constructor counts years from 1900 and months from 0. So date(2012, 1, 1) is new
     * Date(112, 0, 1).
     */
    private static Date date(int year, int month, int day) {
        return new Date(year - 1900, month - 1, day);
    }

    @Test
    public void mondayWeeksFollowIso8601AcrossYearEnds() {
        // 2012-01-01 is a Sunday and ends 2011's last week, number 52. Monday 2012-01-02 starts
        // week 1.
        assertEquals(52, CalendarUtils.getWeekNumber(date(2012, 1, 1), MONDAY));
        assertEquals(1, CalendarUtils.getWeekNumber(date(2012, 1, 2), MONDAY));
        assertEquals(1, CalendarUtils.getWeekNumber(date(2012, 12, 31), MONDAY));
        // 2020 began on a Thursday, so it has a week 53, which runs from Monday 2020-12-28 to
        // Sunday 2021-01-03.
        assertEquals(53, CalendarUtils.getWeekNumber(date(2021, 1, 3), MONDAY));
        assertEquals(53, CalendarUtils.getWeekNumber(date(2020, 12, 31), MONDAY));
    }

    @Test
    public void sundayWeeksStartWithTheWeekOfJanuaryFirst() {
        // Saturday 2022-01-01 is week 1, and the next day, a Sunday, starts week 2. Sunday
        // 2023-12-31 starts the week holding 2024-01-01, so it is week 1.
        assertEquals(1, CalendarUtils.getWeekNumber(date(2022, 1, 1), SUNDAY));
        assertEquals(2, CalendarUtils.getWeekNumber(date(2022, 1, 2), SUNDAY));
        assertEquals(53, CalendarUtils.getWeekNumber(date(2022, 12, 31), SUNDAY));
        assertEquals(1, CalendarUtils.getWeekNumber(date(2023, 12, 31), SUNDAY));
    }

    @Test
    public void februaryFollowsTheLeapYearRules() {
        // Months are zero-based here: 1 is February and 10 is November. 1900 is divisible by 100
        // but not by 400, so its February has 28 days.
        assertEquals(29, CalendarUtils.getDaysInMonth(1, 2024));
        assertEquals(28, CalendarUtils.getDaysInMonth(1, 1900));
        assertEquals(29, CalendarUtils.getDaysInMonth(1, 2000));
        assertEquals(30, CalendarUtils.getDaysInMonth(10, 2023));
    }
}
