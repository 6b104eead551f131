package com.tordetro.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

public class DateUtil {

	public static long getCurrentEpochTimeInMillis() {
		return System.currentTimeMillis();
	}

	public static String getCurrentTimeInTwentyFourHourFormate() {
		return getFormattedCurrentDateTime("HH:mm");
	}

	public static String getFormattedCurrentDateTime(String pattern) {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
	}

	/**
	 * Whole days from min to max, for the date or timestamp texts JDBC gives (2024-01-05, 2024-01-05 10:11:12.123, ...).
	 */
	public static long getDifferenceDays(String min, String max) {
		return ChronoUnit.DAYS.between(toDate(min), toDate(max));
	}

	private static LocalDate toDate(String value) {
		return LocalDate.parse(value.trim().substring(0, 10));
	}
}
