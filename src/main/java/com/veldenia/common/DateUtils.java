package com.veldenia.common;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	/**
	 * Calendar days from current to target in the local time zone; negative once the target has
	 * passed. The times of day are ignored, so tomorrow is 1 whatever the hour.
	 */
	public static int dayDifference(Date target, Date current) {
		// Rounding rather than truncating absorbs daylight-saving days of 23 or 25 hours. For
		// example, 23 h / 24 h = 0.958 rounds to 1.
		return (int) Math.round((startOfDay(target) - startOfDay(current)) / (double) DAY_MILLIS);
	}

	private static long startOfDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}
}
