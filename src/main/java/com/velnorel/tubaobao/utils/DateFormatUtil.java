/*
 * Formats dates for the server. Each call builds its own US-locale SimpleDateFormat, because that
 * class is not thread-safe; the one shared instance is DATE_TIME_FORMAT. formatDateTime(String)
 * reads UI text through DateUtil.parseDateTime and writes it with seconds. getDateByKey turns a
 * named day relative to today into yyyy-MM-dd.
 */
package com.velnorel.tubaobao.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// 发给服务器的日期时间格式 yyyy-MM-dd HH:mm:ss
public class DateFormatUtil {

	private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

	// 解析服务器的日期时间（非线程安全，只在主线程用）
	public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat(DATE_TIME_PATTERN, Locale.US);

	public static String formatDateTime(Date date) {
		// Locale.US keeps ASCII digits whatever the device locale is.
		return new SimpleDateFormat(DATE_TIME_PATTERN, Locale.US).format(date);
	}

	// 按精度截短的格式：年、年月、日期、到小时、到分钟
	public static String formatYear(Date date) {
		return new SimpleDateFormat("yyyy", Locale.US).format(date);
	}

	public static String formatYearMonth(Date date) {
		return new SimpleDateFormat("yyyy-MM", Locale.US).format(date);
	}

	public static String formatDate(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
	}

	public static String formatDateHour(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH", Locale.US).format(date);
	}

	public static String formatDateMinute(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date);
	}

	// 界面上的“yyyy-MM-dd HH:mm”转为服务器格式；null原样返回，无法解析的文本也原样返回
	public static String formatDateTime(String dateTime) {
		Date date = dateTime == null ? null : DateUtil.parseDateTime(dateTime);
		// A parsed value gains zero seconds, so 08:30 becomes 08:30:00, while text that does not
		// parse is returned unchanged.
		return date == null ? dateTime : formatDateTime(date);
	}

	/**
	 * 按名称取日期 yyyy-MM-dd（一周从周一算起）：firstDayOfLastWeek、lastDayOfLastWeek、firstDayOfWeek、
	 * lastDayOfWeek、firstDayOfMonth、lastDayOfMonth；其他名称为今天
	 */
	public static String getDateByKey(String key) {
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		// With Monday as the first day, setting DAY_OF_WEEK to SUNDAY lands at the end of the
		// current week, not at its start.
		calendar.setFirstDayOfWeek(java.util.Calendar.MONDAY);
		// key must not be null. The week is moved back first, so the day-of-week set below falls
		// inside the previous week.
		if (key.endsWith("LastWeek")) {
			calendar.add(java.util.Calendar.WEEK_OF_YEAR, -1);
		}
		if (key.startsWith("firstDayOf") && key.endsWith("Week")) {
			calendar.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.MONDAY);
		} else if (key.startsWith("lastDayOf") && key.endsWith("Week")) {
			calendar.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.SUNDAY);
		} else if ("firstDayOfMonth".equals(key)) {
			calendar.set(java.util.Calendar.DAY_OF_MONTH, 1);
		} else if ("lastDayOfMonth".equals(key)) {
			// getActualMaximum gives the month's real length, so February gives 28 or 29.
			calendar.set(java.util.Calendar.DAY_OF_MONTH, calendar.getActualMaximum(java.util.Calendar.DAY_OF_MONTH));
		}
		return formatDate(calendar.getTime());
	}
}
