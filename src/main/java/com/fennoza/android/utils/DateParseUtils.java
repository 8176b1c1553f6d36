/*
 * Converts between stored timestamp text and display text, grades due dates and steps recurring
 * dates forward. Parsing and formatting share the static dateFormat, so stored strings carry an
 * offset with a colon, and parsing strips that colon first. getLevel, getDateIncremented and the
 * display methods all go through parseFromPersistence, which yields null for null, empty or
 * unreadable input.
 */
package com.fennoza.android.utils;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DateParseUtils {

	private static String PERSISTENCE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
	private static String DATE_SHOW_FORMAT_SHORT = "MMM dd";
	private static String DATE_SHOW_FORMAT_LONG = "MMM dd yyyy";
	private static String TIME_SHOW_FORMAT = ", HH:mm";
	public static Map<String, Integer> calendarMatch = new HashMap<String, Integer>();

	static {
		calendarMatch.put("d", Calendar.DAY_OF_MONTH);
		calendarMatch.put("m", Calendar.MONTH);
		// Weeks map to the day field, and geFactor multiplies the count by 7, so "w" with unit 2
		// adds 14 days.
		calendarMatch.put("w", Calendar.DATE);
		calendarMatch.put("y", Calendar.YEAR);
	}

	// Inserts a colon into the time zone offset (+0100 -> +01:00)
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			PERSISTENCE_DATE_FORMAT, Locale.US) {
		public StringBuffer format(Date date, StringBuffer toAppendTo,
				FieldPosition pos) {
			String fix = super.format(date, toAppendTo, pos).toString();
			// The last two characters of the whole output are split off and rejoined after a
			// colon, so the offset must end the string.
			fix = fix.substring(0, fix.length() - 2) + ":"
					+ fix.substring(fix.length() - 2, fix.length());
			return new StringBuffer().append(fix);
		};
	};

	public static Date parseFromPersistence(String dateAsString) {
		Date date = null;
		try {
			// Null or empty input returns null without parsing; a ParseException is logged and
			// also leaves null.
			if (dateAsString != null && !dateAsString.equals("")) {
				// Pattern letter Z parses only "+0100", so the colon the formatter adds is taken out.
				date = dateFormat.parse(dateAsString.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2"));
			}
		} catch (ParseException e) {
			Log.e("ZEN", e.getMessage(), e);
		}
		return date;
	}

	public static String formatToPersistence(Date date) {
		return dateFormat.format(date);
	}

	public static String formatToShow(final Context context,
			String dateAsString) {
		Date date = parseFromPersistence(dateAsString);

		// When the text cannot be parsed, the input string is returned unchanged rather than null.
		if (date != null) {
			String pattern = getPattern(date);
			DateFormat df = new SimpleDateFormat(pattern, Locale.US);
			dateAsString = df.format(date);
		}
		return dateAsString;
	}

	public static String formatToShow(final Context context, Date date) {
		String dateAsString = null;
		if (date != null) {
			String pattern = getPattern(date);
			DateFormat df = new SimpleDateFormat(pattern, Locale.US);
			dateAsString = df.format(date);
		}
		return dateAsString;
	}

	private static String getPattern(Date date) {
		String patternString;
		// Example: a date in the current year at exactly 00:00:00 gets "MMM dd"; a date in another
		// year at 14:30 gets "MMM dd yyyy, HH:mm".
		if (isSameYear(date)) {
			patternString = DATE_SHOW_FORMAT_SHORT;
		} else {
			patternString = DATE_SHOW_FORMAT_LONG;
		}
		if (!isMidnight(date)) {
			patternString += TIME_SHOW_FORMAT;
		}
		return patternString;
	}

	private static boolean isSameYear(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		Calendar currentCalendar = Calendar.getInstance();

		return cal.get(Calendar.YEAR) == currentCalendar
				.get(Calendar.YEAR);

	}

	/**
	 * Levels are 0 for not yet due, 1 for today and 2 for overdue. Today at 00:00:00 is already
	 * past but stays at 1, so date-only items due today are not marked overdue. Today at 08:00,
	 * checked at 10:00, gives 2.
	 */
	public static int getLevel(String dateAsString) {

		Date date = parseFromPersistence(dateAsString);
		int level = 0;
		if (isToday(date)) {
			level = 1;
		}
		if (isOverdueDate(date)) {
			if (!(isToday(date) && isMidnight(date))) {
				level = 2;
			}
		}
		return level;
	}

	private static boolean isOverdueDate(Date date) {
		return date != null && date.compareTo(new Date()) < 0;
	}

	public static boolean isToday(Date date) {
		return date == null ? false : DateUtils.isToday(date.getTime());
	}

	private static boolean isMidnight(Date d) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.setTime(d);
		return isMidnight(cal);
	}

	private static boolean isMidnight(Calendar cal) {
		// Milliseconds are not checked, so 00:00:00.500 still counts as midnight.
		return cal.get(Calendar.HOUR_OF_DAY) == 0
				&& cal.get(Calendar.MINUTE) == 0
				&& cal.get(Calendar.SECOND) == 0;
	}

	public static String getDateIncremented(String dueDate,
			String recurrenceEvery, int recurrenceUnit) {
		// A null parsed date makes setTime throw, and an unknown unit makes the unboxing in
		// getCalendarField throw. In both cases the empty catch returns dueDate unchanged.
		try {
			Date date = parseFromPersistence(dueDate);

			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.add(getCalendarField(recurrenceEvery), geFactor(recurrenceEvery) * recurrenceUnit);

			dueDate = formatToPersistence(cal.getTime());
		} catch (Exception e) {
		}
		return dueDate;
	}

	private static int geFactor(String recurrenceEvery) {
		return "w".equals(recurrenceEvery)?7:1;
	}

	private static int getCalendarField(String recurrenceEvery) {
		return calendarMatch.get(recurrenceEvery);
	}

	public static CharSequence formatToShowWithRecurrence(
			final Context context, String date, String recurrenceEvery,
			int recurrenceUnit) {
		String dateString = DateParseUtils.formatToShow(context, date);
		// The suffix, such as "  (every 2 weeks)", is added only when formatToShow returns
		// non-null. Unparseable text comes back as it was and so still gets the suffix.
		if (dateString != null) {
			String recurrenceString = RecurringUtils
					.getRecurringMessageWithBracket(recurrenceEvery,
							recurrenceUnit);
			if (recurrenceString != null) {
				dateString = dateString + recurrenceString;
			}
		}
		return dateString;
	}
}
