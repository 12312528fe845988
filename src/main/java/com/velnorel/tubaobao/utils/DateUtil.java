/*
 * Builds and reads date-time text in yyyy-MM-dd HH:mm and dates in yyyy-MM-dd, with a new
 * US-locale SimpleDateFormat on each call. parseDate tries the date-time pattern first and falls
 * back to the date-only one. setDateTimeText cuts a stored date-time down to its date plus hours
 * and minutes for display.
 */
package com.velnorel.tubaobao.utils;

import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// 日期时间文本，格式为 yyyy-MM-dd HH:mm
public class DateUtil {

	private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm";
	private static final String DATE_PATTERN = "yyyy-MM-dd";

	public static String getCurrentDateTime() {
		return new SimpleDateFormat(DATE_TIME_PATTERN, Locale.US).format(new Date());
	}

	// 今天，yyyy-MM-dd
	public static String getCurrentDate() {
		return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(new Date());
	}

	// 昨天、明天，yyyy-MM-dd
	public static String getYesterday() {
		return getDateFromToday(-1);
	}

	public static String getTomorrow() {
		return getDateFromToday(1);
	}

	private static String getDateFromToday(int days) {
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		// Calendar.add rolls over months and years, so one day before the 1st gives the previous
		// month's last day.
		calendar.add(java.util.Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(calendar.getTime());
	}

	// 解析 yyyy-MM-dd HH:mm（其后的秒被忽略），不是该格式时返回null
	public static Date parseDateTime(String text) {
		return parse(text, DATE_TIME_PATTERN);
	}

	/**
	 * Parses a date-time like parseDateTime, keeping its time of day (deadlines are compared
	 * with it to the minute); a plain yyyy-MM-dd gives that day's midnight.
	 */
	public static Date parseDate(String text) {
		Date date = parseDateTime(text);
		// The order matters: parse(String) stops after the date, so the date-only pattern would
		// also accept a date-time text and lose its time.
		return date != null ? date : parse(text, DATE_PATTERN);
	}

	// 显示为“日期 时:分”，separator为原文中日期与时间之间的字符
	public static void setDateTimeText(TextView textView, String dateTime, String separator) {
		// For example, with separator "T" the part after it, 08:30:15, is cut to its first five
		// characters, 08:30, and joined to the date part with a space.
		int index = dateTime.indexOf(separator);
		if (index < 0) {
			textView.setText(dateTime);
			return;
		}
		String time = dateTime.substring(index + separator.length());
		if (time.length() > 5) {
			time = time.substring(0, 5);
		}
		textView.setText(dateTime.substring(0, index) + " " + time);
	}

	private static Date parse(String text, String pattern) {
		try {
			return new SimpleDateFormat(pattern, Locale.US).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
}
