package com.branerix.component.client.utils;

import com.google.gwt.user.datepicker.client.CalendarUtil;

import java.util.Date;

/**
 * Calendar helpers that follow the current locale.
 */
public class CalendarUtils {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private CalendarUtils() {
    }

    /**
     * @param month 0 for January to 11 for December
     * @param year the full year, such as 2024
     */
    public static int getDaysInMonth(int month, int year) {
        switch (month) {
            case 1:
                boolean leap = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
                return leap ? 29 : 28;
            case 3:
            case 5:
            case 8:
            case 10:
                return 30;
            default:
                return 31;
        }
    }

    /**
     * @return the locale's first day of the week, 0 for Sunday to 6 for Saturday
     */
    public static int getFirstDayOfWeek() {
        return CalendarUtil.getStartingDayOfWeek();
    }

    /**
     * The week of the year of the date, with weeks that start on the locale's first day of the
     * week.
     */
    public static int getWeekNumber(Date date) {
        return getWeekNumber(date, getFirstDayOfWeek());
    }

    /**
     * Weeks start on firstDayOfWeek. With a Monday start, week 1 is the first week with four or
     * more days in the new year (ISO 8601); with any other start, it is the week of January 1.
     * A date in a week that belongs to the other year gets that year's number: with a Monday
     * start, Sunday January 1 2012 is in week 52 of 2011 and Monday December 31 2012 is in week 1
     * of 2013.
     */
    static int getWeekNumber(Date date, int firstDayOfWeek) {
        int minDays = firstDayOfWeek == 1 ? 4 : 1;
        int year = date.getYear();
        Date day = new Date(year, date.getMonth(), date.getDate());

        int week = weekInYear(day, year, firstDayOfWeek, minDays);
        if (week == 0) {
            // The week belongs to the previous year: it is that year's last week.
            return weekInYear(new Date(year - 1, 11, 31), year - 1, firstDayOfWeek, minDays);
        }
        Date nextYear = new Date(year + 1, 0, 1);
        int nextOffset = (nextYear.getDay() - firstDayOfWeek + 7) % 7;
        if (7 - nextOffset >= minDays && daysBetween(day, nextYear) <= nextOffset) {
            // The week of the next January 1 is that year's week 1.
            return 1;
        }
        return week;
    }

    /**
     * The week counted in the given year; 0 for days before the year's week 1.
     */
    private static int weekInYear(Date day, int year, int firstDayOfWeek, int minDays) {
        Date jan1 = new Date(year, 0, 1);
        int offset = (jan1.getDay() - firstDayOfWeek + 7) % 7;
        int week = (daysBetween(jan1, day) + offset) / 7;
        return 7 - offset >= minDays ? week + 1 : week;
    }

    /**
     * Whole days from one midnight to another, also across a daylight saving change.
     */
    private static int daysBetween(Date from, Date to) {
        return (int) Math.round((to.getTime() - from.getTime()) / (double) DAY);
    }
}
