/*
 * Each method builds a Calendar with Monday as the first day of the week, so WEEK_OF_YEAR counts
 * Monday-based weeks. getWeekDateList walks back to the Monday and emits seven day maps;
 * getWeekRange makes the same walk but formats only the Monday and the Sunday; getShiftedWeekDate
 * moves by seven days. Only getWeekRange reads a 1-based month, from its string.
 */
package com.velnorel.tubaobao.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Weeks for the one-row calendar. A week runs Monday to Sunday; months are 0-based as in
 * Calendar.
 */
public class WeekUtils {

	// 指定日期所在一周的7天，每天含year、month、day、weekOfYear
	public static List<Map<String, String>> getWeekDateList(int year, int month, int day) {
		Calendar calendar = getCalendar(year, month, day);
		// Maps Calendar's Sunday=1..Saturday=7 to days since Monday: Monday 2 gives 0, Saturday 7
		// gives 5, Sunday 1 gives 6.
		int daysFromMonday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		calendar.add(Calendar.DAY_OF_MONTH, -daysFromMonday);
		List<Map<String, String>> week = new ArrayList<Map<String, String>>();
		for (int i = 0; i < 7; i++) {
			Map<String, String> date = new HashMap<String, String>();
			date.put("year", String.valueOf(calendar.get(Calendar.YEAR)));
			date.put("month", String.valueOf(calendar.get(Calendar.MONTH)));
			date.put("day", String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
			date.put("weekOfYear", String.valueOf(calendar.get(Calendar.WEEK_OF_YEAR)));
			week.add(date);
			// add rolls over month and year ends, so one week can span two months or two years.
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		return week;
	}

	// 前一周（right为false）或后一周的同一天
	public static Map<String, Integer> getShiftedWeekDate(int year, int month, int day, boolean right) {
		Calendar calendar = getCalendar(year, month, day);
		calendar.add(Calendar.DAY_OF_MONTH, right ? 7 : -7);
		Map<String, Integer> date = new HashMap<String, Integer>();
		date.put("year", calendar.get(Calendar.YEAR));
		date.put("month", calendar.get(Calendar.MONTH));
		date.put("day", calendar.get(Calendar.DAY_OF_MONTH));
		return date;
	}

	private static Calendar getCalendar(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		// clear() resets the time fields, so the date starts at midnight instead of the current
		// time.
		calendar.clear();
		calendar.set(year, month, day);
		return calendar;
	}

	/**
	 * 日期（yyyy-M-d，月从1起；null为今天）所在一周的首末两天 [周一, 周日]，yyyy-MM-dd
	 */
	public static List<String> getWeekRange(String date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		// With null the current date and time are used; only the date reaches the output.
		if (date != null) {
			String[] parts = date.split("-");
			calendar.clear();
			// The month part is made 0-based, e.g. "7" becomes Calendar month 6; fewer than three
			// parts, or a non-numeric part, throws.
			calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
		}
		calendar.add(Calendar.DAY_OF_MONTH, -((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		List<String> range = new ArrayList<String>();
		range.add(format.format(calendar.getTime()));
		// The Monday plus 6 days is the Sunday of the same week.
		calendar.add(Calendar.DAY_OF_MONTH, 6);
		range.add(format.format(calendar.getTime()));
		return range;
	}
}
