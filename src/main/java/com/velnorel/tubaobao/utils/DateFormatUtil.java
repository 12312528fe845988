package com.velnorel.tubaobao.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// 发给服务器的日期时间格式 yyyy-MM-dd HH:mm:ss
public class DateFormatUtil {

	private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

	public static String formatDateTime(Date date) {
		return new SimpleDateFormat(DATE_TIME_PATTERN, Locale.US).format(date);
	}

	// 界面上的“yyyy-MM-dd HH:mm”转为服务器格式；null原样返回，无法解析的文本也原样返回
	public static String formatDateTime(String dateTime) {
		Date date = dateTime == null ? null : DateUtil.parseDateTime(dateTime);
		return date == null ? dateTime : formatDateTime(date);
	}
}
