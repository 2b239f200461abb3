/*
 * Defines the calendar steps a Gantt timeline can use, from second to year, each able to snap a
 * date to the start of its unit, step a date forward one unit in place, give a length in
 * milliseconds, and build label strings at three levels of detail. getTimeUnits returns one fresh
 * instance of each, ordered from finest to coarsest. Second through Week share
 * MilliSecondTimeUnit, which steps by a fixed number of milliseconds, while Month, Quarter and
 * Year step with calendar setters so that unequal month and year lengths are honoured, and their
 * getTimePerUnit values are only approximations. Labels come from GWT predefined formats plus the
 * CustomFormats patterns created once through GWT.create.
 */
package com.branerix.component.client.widgets.gantt;

import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.shared.CustomDateTimeFormat;
import com.google.gwt.i18n.shared.DateTimeFormat.PredefinedFormat;
import com.branerix.component.client.strings.LabelConstants;
import com.branerix.component.client.utils.CalendarUtils;
import com.branerix.component.client.utils.DateUtils;

import java.util.Date;

public abstract class TimeUnit {
	public enum Detail {
		Min,
		Mid,
		Abbrev
	}

	/**
	 * Created through GWT.create and held statically, so every unit shares a single instance of
	 * the pattern-based formats declared at the end of this class.
	 */
	private static final CustomFormats CustomFormats = (CustomFormats)GWT.create(CustomFormats.class);

	/**
	 * Base for units of constant length: next adds the fixed millisecond count to the caller's
	 * Date in place, and the same count is reported as the unit length.
	 */
	private static abstract class MilliSecondTimeUnit extends TimeUnit {
		private final long m_msPerUnit;

		protected MilliSecondTimeUnit(long msPerUnit) {
			m_msPerUnit = msPerUnit;
		}

		@Override
		public void next(Date date) {
			date.setTime(date.getTime() + m_msPerUnit);
		}

		@Override
		public long getTimePerUnit() {
			return m_msPerUnit;
		}
	}

	private static class Second extends MilliSecondTimeUnit {
		static final long TIME_PER_UNIT = 1000L;

		public Second() {
			super(TIME_PER_UNIT);
		}

		@Override
		public Date roundDown(Date date) {
			// Need to strip of the milliseconds.
			Date roundedDate = new Date(date.getTime() / 1000 * 1000);
			// Integer division truncates the milliseconds, so 12:34:56.789 becomes 12:34:56.000.
			return new Date(roundedDate.getTime());
		}

		@Override
		public String[] getStrings(Date date, Detail detail) {
			switch (detail) {
				// Seconds within the minute come from the raw epoch value, e.g. 125500 ms gives
				// 125500 % 60000 = 5500, then 5500 / 1000 = 5.
				case Min	: return new String[] {String.valueOf(date.getTime() % 60000 / 1000)};
				case Mid	: return new String[] {DateTimeFormat.getFormat(PredefinedFormat.TIME_MEDIUM).format(date, null)};
				case Abbrev	: return new String[] {DateTimeFormat.getFormat(PredefinedFormat.YEAR_MONTH_ABBR_DAY).format(date, null)};
				default		: return new String[] {};
			}
		}
	}

	private static class Minute extends MilliSecondTimeUnit {
		static final long TIME_PER_UNIT = 60000L;

		public Minute() {
			super(TIME_PER_UNIT);
		}

		@Override
		public Date roundDown(Date date) {
			// Milliseconds are removed by division first because setSeconds only clears the
			// seconds field, e.g. 10:02:37.450 becomes 10:02:00.000.
			Date roundedDate = new Date(date.getTime() / 1000 * 1000);
			roundedDate.setSeconds(0);
			return new Date(roundedDate.getTime());
		}

		@Override
		public String[] getStrings(Date date, Detail detail) {
			switch (detail) {
				// Minutes within the local hour, e.g. 10:02 gives 2.
				case Min	: return new String[] {String.valueOf(date.getMinutes())};
				case Mid	: return new String[] {DateUtils.getTimeDisplayFormat(false).format(date, null)};
				case Abbrev	: return new String[] {DateTimeFormat.getFormat(PredefinedFormat.YEAR_MONTH_ABBR_DAY).format(date, null)};
				default		: return new String[] {};
			}
		}
	}

	public static class Hour extends MilliSecondTimeUnit {
		static final long TIME_PER_UNIT = 3600000L;

		public Hour() {
			super(TIME_PER_UNIT);
		}

		@Override
		public Date roundDown(Date date) {
			// Same as Minute but also zeroes the minutes, in local time, so 10:47:12 becomes
			// 10:00:00.
			Date roundedDate = new Date(date.getTime() / 1000 * 1000);
			roundedDate.setSeconds(0);
			roundedDate.setMinutes(0);
			return new Date(roundedDate.getTime());
		}

		@Override
		public String[] getStrings(Date date, Detail detail) {
			switch (detail) {
				case Min	: return getHourDisplay(date);
				case Mid	: return new String[] {DateUtils.getTimeDisplayFormat(false).format(date, null)};
				case Abbrev	: return new String[] {DateTimeFormat.getFormat(PredefinedFormat.YEAR_MONTH_ABBR_DAY).format(date, null)};
				default		: return new String[] {};
			}
		}

		/**
		 * With an AM/PM locale two candidates are returned: the first two characters of the "h a"
		 * output and the full output, e.g. 3 PM gives "3 " and "3 PM", while 11 AM gives "11" and
		 * "11 AM". Otherwise a single 24-hour value such as "15" is returned.
		 */
		private static String[] getHourDisplay(Date date) {
			if (DateUtils.hasAmPm()) {
				return new String[] {
					CustomFormats.getWholeHoursAmPm().format(date, null).substring(0, 2),
					CustomFormats.getWholeHoursAmPm().format(date, null)
				};
			} else {
				return new String[] {
					CustomFormats.getWholeHours().format(date, null)
				};
			}
		}
	}

	public static class Day extends MilliSecondTimeUnit {
		static final long TIME_PER_UNIT = 86400000L;

		public Day() {
			super(TIME_PER_UNIT);
		}

		@Override
		public Date roundDown(Date date) {
			// Zeroes the time of day in local time after removing the milliseconds, giving local
			// midnight of the same day.
			Date roundedDate = new Date(date.getTime() / 1000 * 1000);
			roundedDate.setHours(0);
			roundedDate.setMinutes(0);
			roundedDate.setSeconds(0);
			return new Date(roundedDate.getTime());
		}

		@Override
		public String[] getStrings(Date date, Detail detail) {
			switch (detail) {
				// Min offers the day of month alone plus the weekday-and-day pattern, as
				// alternatives of increasing width.
				case Min	: return new String[] {
					DateTimeFormat.getFormat(PredefinedFormat.DAY).format(date, null),
					CustomFormats.getWeekdayDate().format(date, null)
				};
				case Mid	: return new String[] {
					CustomFormats.getWeekdayDate().format(date, null),
					DateTimeFormat.getFormat(PredefinedFormat.MONTH_ABBR_DAY).format(date, null),
					DateTimeFormat.getFormat(PredefinedFormat.MONTH_DAY).format(date, null),
					DateTimeFormat.getFormat(PredefinedFormat.MONTH_WEEKDAY_DAY).format(date, null)
				};
				case Abbrev	: return new String[] {DateTimeFormat.getFormat(PredefinedFormat.YEAR_MONTH_ABBR_DAY).format(date, null)};
				default		: return new String[] {};
			}
		}
	}

	public static class Week extends MilliSecondTimeUnit {
		static final long DAYS_PER_WEEK = 7;
		static final long TIME_PER_UNIT = DAYS_PER_WEEK * 86400000;

		public Week() {
			super(TIME_PER_UNIT);
		}

		@Override
		public Date roundDown(Date date) {
			// The time of day is cleared first so that each backward step in the loop below lands
			// on a midnight.
			Date roundedDate = new Date(date.getTime() / 1000 * 1000);
			roundedDate.setHours(0);
			roundedDate.setMinutes(0);
			roundedDate.setSeconds(0);

			// Subtract the number of days since the beginning of the week.
			int weekNumber = CalendarUtils.getWeekNumber(roundedDate);
			// The loop starts with w equal to weekNumber, so the body always runs at least once,
			// stepping back one day until the week number changes. For example, if weeks start on
			// Monday and the input is a Thursday, it steps to Wed, Tue, Mon, then Sun, which is in
			// the previous week, and the line below moves forward again to Monday.
			for (int w = weekNumber; weekNumber == w; w = CalendarUtils.getWeekNumber(roundedDate)) {
				roundedDate = new Date(roundedDate.getTime() - TimeUnit.Day.TIME_PER_UNIT);
			}
			// Add back 1 day from the last iteration.
			roundedDate = new Date(roundedDate.getTime() + TimeUnit.Day.TIME_PER_UNIT);

			return new Date(roundedDate.getTime());
		}

		@Override
		public String[] getStrings(Date date, Detail detail) {
			int week = CalendarUtils.getWeekNumber(date);

			String weekString 		= LabelConstants.INSTANCE.DatePickerWeek() + " " + week;
			// Builds a compact label from the first letter of the localized label, lowercased,
			// plus the number; with a label "Week" and week 7 the two strings are "Week 7" and
			// "w7".
			String weekStringSmall 	= weekString.substring(0, 1).toLowerCase() + week;

			switch (detail) {
				case Min	: return new String[] {weekStringSmall};
				case Mid	: return new String[] {
					weekStringSmall,
					weekStringSmall + ", " + DateTimeFormat.getFormat(PredefinedFormat.MONTH_ABBR).format(date, null),
					weekString + ", " + DateTimeFormat.getFormat(PredefinedFormat.MONTH_ABBR).format(date, null),
					weekString + ", " + DateTimeFormat.getFormat(PredefinedFormat.MONTH).format(date, null)
				};
				// At the coarsest detail a week shows only its year.
				case Abbrev	: return new String[] {DateTimeFormat.getFormat(PredefinedFormat.YEAR).format(date, null)};
				default		: return new String[] {};
			}
		}
	}

	/**
	 * Extends TimeUnit directly because months differ in length, so next uses calendar arithmetic
	 * instead of a fixed millisecond step.
	 */
	private static class Month extends TimeUnit {
		@Override
		public Date roundDown(Date date) {
			Date roundedDate = new Date(date.getTime() / 1000 * 1000);
			roundedDate.setDate(1);
			roundedDate.setHours(0);
			roundedDate.setMinutes(0);
			roundedDate.setSeconds(0);
			return new Date(roundedDate.getTime());
		}

		@Override
		public void next(Date date) {
			// Works on a copy and moves the day to 1 before incrementing the month, so Jan 31 goes
			// to Feb 1 instead of overflowing into March. Month 12 rolls over to January of the
			// next year through Date's normalization, and the caller's Date receives the result.
			Date roundedDate = new Date(date.getTime());
			roundedDate.setDate(1);
			roundedDate.setHours(0);
			roundedDate.setMinutes(0);
			roundedDate.setSeconds(0);
			roundedDate.setMonth(roundedDate.getMonth() + 1);
			date.setTime(roundedDate.getTime());
		}

		@Override
		public long getTimePerUnit() {
			// A fixed 30-day approximation, 2,592,000,000 ms, since real months vary.
			return 30 * TimeUnit.Day.TIME_PER_UNIT;
		}

		@Override
		public String[] getStrings(Date date, Detail detail) {
			switch (detail) {
				case Min	: return new String[] {
					DateTimeFormat.getFormat(PredefinedFormat.MONTH_ABBR).format(date, null)
				};
				case Mid	: return new String[] {
					DateTimeFormat.getFormat(PredefinedFormat.MONTH_ABBR).format(date, null),
					DateTimeFormat.getFormat(PredefinedFormat.MONTH).format(date, null)
				};
				case Abbrev	: return new String[] {DateTimeFormat.getFormat(PredefinedFormat.YEAR).format(date, null)};
				default		: return new String[] {};
			}
		}
	}

	private static class Quarter extends TimeUnit {
		@Override
		public Date roundDown(Date date) {
			Date roundedDate = new Date(date.getTime() / 1000 * 1000);
			// Months are zero-based, so August (7) maps to 7 / 3 * 3 = 6, July, the first month of
			// its quarter.
			roundedDate.setMonth((roundedDate.getMonth() / 3) * 3);
			roundedDate.setDate(1);
			roundedDate.setHours(0);
			roundedDate.setMinutes(0);
			roundedDate.setSeconds(0);
			return new Date(roundedDate.getTime());
		}

		@Override
		public void next(Date date) {
			Date roundedDate = new Date(date.getTime());
			roundedDate.setDate(1);
			roundedDate.setHours(0);
			roundedDate.setMinutes(0);
			roundedDate.setSeconds(0);
			// Finds the first month of the current quarter, then jumps three months ahead; for
			// November (10), q is 9 and month 12 rolls over to January of the next year.
			int q = (roundedDate.getMonth() / 3) * 3;
			roundedDate.setMonth(q + 3);
			date.setTime(roundedDate.getTime());
		}

		@Override
		public long getTimePerUnit() {
			// 365 days split into four, 7,884,000,000 ms, an approximation of a quarter's length.
			return 365 * TimeUnit.Day.TIME_PER_UNIT / 4;
		}

		@Override
		public String[] getStrings(Date date, Detail detail) {
			switch (detail) {
				case Min	: return new String[] {CustomFormats.getQuarter().format(date, null)};
				case Mid	: return new String[] {
					CustomFormats.getQuarter().format(date, null),
					CustomFormats.getQuarter().format(date, null) + ", " + DateTimeFormat.getFormat(PredefinedFormat.MONTH_ABBR).format(date, null),
					CustomFormats.getQuarter().format(date, null) + ", " + DateTimeFormat.getFormat(PredefinedFormat.MONTH).format(date, null)
				};
				case Abbrev	: return new String[] {DateTimeFormat.getFormat(PredefinedFormat.YEAR).format(date, null)};
				default		: return new String[] {};
			}
		}
	}

	private static class Year extends TimeUnit {
		@Override
		public Date roundDown(Date date) {
			Date roundedDate = new Date(date.getTime() / 1000 * 1000);
			roundedDate.setMonth(0);
			roundedDate.setDate(1);
			roundedDate.setHours(0);
			roundedDate.setMinutes(0);
			roundedDate.setSeconds(0);
			return new Date(roundedDate.getTime());
		}

		@Override
		public void next(Date date) {
			Date roundedDate = new Date(date.getTime());
			roundedDate.setMonth(0);
			roundedDate.setDate(1);
			roundedDate.setHours(0);
			roundedDate.setMinutes(0);
			roundedDate.setSeconds(0);
			// getYear counts from 1900, but only the relative +1 matters, and month and day were
			// reset first so that Feb 29 cannot spill into March.
			roundedDate.setYear(roundedDate.getYear() + 1);
			date.setTime(roundedDate.getTime());
		}

		@Override
		public long getTimePerUnit() {
			return 365 * TimeUnit.Day.TIME_PER_UNIT;
		}

		@Override
		public String[] getStrings(Date date, Detail detail) {
			// Ignores detail, so every level gets the same single year string.
			return new String[] {DateTimeFormat.getFormat(PredefinedFormat.YEAR).format(date, null)};
		}
	}

	/**
	 * Pattern-based formats whose implementation GWT generates at the GWT.create call above; the
	 * quarter, weekday-day and hour labels use these in place of predefined formats.
	 */
	public interface CustomFormats extends CustomDateTimeFormat {
		@Pattern("EEEE d")
		public DateTimeFormat getWeekdayDate();

		@Pattern("Q")
		public DateTimeFormat getQuarter();

		/**
		 * Twelve-hour value with its AM/PM marker; getHourDisplay also takes a two-character
		 * prefix of this output.
		 */
		@Pattern("h a")
		public DateTimeFormat getWholeHoursAmPm();

		@Pattern("H")
		public DateTimeFormat getWholeHours();
	}

	/**
	 * Each call builds new instances, in ascending order of unit length.
	 */
	public static TimeUnit[] getTimeUnits() {
		return new TimeUnit[] {
				new Second(),
				new Minute(),
				new Hour(),
				new Day(),
				new Week(),
				new Month(),
				new Quarter(),
				new Year()
		};
	}

	/**
	 * In every implementation here, roundDown returns a new Date and leaves its argument
	 * unchanged, while next modifies its argument in place. A timeline can therefore be walked by
	 * rounding a start date once and calling next repeatedly on that copy.
	 */
	public abstract Date roundDown(Date date);
	public abstract void next(Date date);
	public abstract long getTimePerUnit();
	public abstract String[] getStrings(Date date, Detail detail);
}
