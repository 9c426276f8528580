/*
 * Turns date text into epoch milliseconds or seconds; timestamp is built on parseDateToLong, so
 * both return 0 for empty or unparseable text.
 */
package com.draroren.nongfutong.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Dates are "year-month-day" text, padded or not ("2017-9-5" and "2017-09-05" both parse); text
 * after the day, such as a time, is ignored. Text that does not parse gives 0.
 */
public class DateFormatUtils {
	private static final String DATE_PATTERN = "yyyy-MM-dd";

	/**
	 * Unix timestamp in seconds of the date's midnight in the device time zone.
	 */
	public static long timestamp(String date) {
		// Local midnight is a whole number of seconds, so the integer division loses nothing; 0
		// stays 0.
		return parseDateToLong(date) / 1000;
	}

	/**
	 * Milliseconds since the epoch of the date's midnight in the device time zone.
	 */
	public static long parseDateToLong(String date) {
		if (StringUtils.isEmpty(date)) {
			return 0;
		}
		// A new SimpleDateFormat per call, since the class is not thread-safe; the fixed locale
		// keeps parsing the same whatever the device language.
		SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.CHINA);
		try {
			return format.parse(date.trim()).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
	}
}
