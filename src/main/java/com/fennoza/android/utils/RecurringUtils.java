/*
 * Turns a recurrence code ("d", "m", "w" or "y") and a count into English text, and maps codes to
 * list positions and back. messages supplies the unit words. messagesIndex and getValues must list
 * the codes in the same order so that getIndexOf and getValueOfIndex stay inverse.
 */
package com.fennoza.android.utils;

import java.util.HashMap;
import java.util.Map;

public class RecurringUtils {

	public static Map<String, String> messages = new HashMap<String, String>();
	private static final String DAY = "day";
	private static final String MONTH = "month";
	private static final String YEAR = "year";
	private static final String MINUTE = "minute";
	private static final String HOUR = "hour";
	public static Map<String, Integer> messagesIndex;
	static {
		messages.put("d", DAY);
		messages.put("m", MONTH);
		messages.put("w", "week");
		messages.put("y", YEAR);

		messagesIndex = new HashMap<String, Integer>();
		messagesIndex.put("d", 0);
		messagesIndex.put("m", 1);
		messagesIndex.put("w", 2);
		messagesIndex.put("y", 3);
	}

	public static String getRecurringMessage(String recurringEvery,
			int recurringUnit) {
		String result = null;
		// Example: "w" with 2 gives "every 2 weeks" and "d" with 1 gives "every 1 day"; a count of
		// 0 or less, or an unknown code, gives null.
		if (recurringUnit > 0 && messages.containsKey(recurringEvery)) {
			result = "every " + recurringUnit + " "
					+ getRecurringEveryTranslation(recurringEvery, recurringUnit);
		}
		return result;
	}
	
	public static int getRecurrentLevel(String recurringEvery,
			int recurringUnit) {
		// Unlike getRecurringMessage, this only checks the code for null, so an unknown code with
		// a positive count still returns 1.
		return recurringUnit > 0 && recurringEvery != null ? 1 : 0;
	}

	private static String getRecurringEveryTranslation(String recurringEvery, int recurringUnit) {
		String recurringEveryTranslation = null;

		if (messages.containsKey(recurringEvery)) {
			recurringEveryTranslation = messages.get(recurringEvery);
			if (recurringUnit > 1) {
				recurringEveryTranslation = recurringEveryTranslation + "s";
			}
		} 
		return recurringEveryTranslation;
	}

	public static String[] getValues() {
		return new String[] { "d", "m", "w", "y" };
	}

	public static int getIndexOf(String value) {
		// An unknown value gets null from the map, and unboxing it throws NullPointerException.
		return messagesIndex.get(value);
	}

	public static String getValueOfIndex(int index) {
		// Indexes outside 0..3 throw ArrayIndexOutOfBoundsException.
		return getValues()[index];
	}

	public static String getRecurringMessageWithBracket(String recurrenceEvery,
			int recurrenceUnit) {
		String result = RecurringUtils.getRecurringMessage(recurrenceEvery,
				recurrenceUnit);
		if (result != null) {
			result = "  " + "(" + result + ")";
		}
		return result;
	}
}
