package com.velnorel.tubaobao.utils.dialog;

import android.content.Context;

/**
 * The pickers of DateDialog for a field of a given type (the caller keeps only the year for 1,
 * the year and month for 2, up to the hour for 4, up to the minute for 5); the type is handed
 * back to the listener with the picked "yyyy-MM-dd" or "yyyy-MM-dd HH:mm".
 */
public class DateTimeDialog {

	public interface DateTimeSelectListener {
		void onDateTimeSelected(boolean isDateTime, int type, String dateTime);
	}

	private final DateDialog dateDialog;

	public DateTimeDialog(Context context, final int type, boolean withTime,
			final DateTimeSelectListener listener) {
		dateDialog = new DateDialog(context, withTime, new DateDialog.DateSelectListener() {
			@Override
			public void onDateSelected(boolean isDateTime, String date) {
				listener.onDateTimeSelected(isDateTime, type, date);
			}
		});
	}

	public void show() {
		dateDialog.show();
	}
}
