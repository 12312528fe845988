/*
 * The date picker's callback opens the time picker when withTime is set, so the listener fires
 * once, after the last picker, with isDateTime equal to withTime; cancelling a picker calls
 * nothing.
 */
package com.velnorel.tubaobao.utils.dialog;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * Picks a date, then with withTime a time of day, starting from now. The listener gets
 * "yyyy-MM-dd", or "yyyy-MM-dd HH:mm" with withTime.
 */
public class DateDialog {

	public interface DateSelectListener {
		void onDateSelected(boolean isDateTime, String date);
	}

	private final Context context;
	private final boolean withTime;
	private final DateSelectListener listener;

	public DateDialog(Context context, boolean withTime, DateSelectListener listener) {
		this.context = context;
		this.withTime = withTime;
		this.listener = listener;
	}

	public void show() {
		// Captured once; the time picker starts at this instant's hour and minute, not at the time
		// the date was picked.
		final Calendar now = Calendar.getInstance();
		new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// DatePicker months are 0-based, hence month + 1; month 0 and day 7 give "-01-07"
				// after the year.
				final String date = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
				if (!withTime) {
					listener.onDateSelected(false, date);
					return;
				}
				// The final true opens the time picker in 24-hour mode.
				new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						// Appends a space and a zero-padded time, e.g. hour 9 and minute 5 give "
						// 09:05".
						listener.onDateSelected(true, date + String.format(Locale.US, " %02d:%02d", hour, minute));
					}
				}, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show();
			}
		}, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
	}
}
