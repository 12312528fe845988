/*
 * Opens date, date-time and time dialogs and hands the chosen value on, either through a
 * StringCallback or by writing it into an EditText. Values come back from the dialog as strings
 * and are cut to a fixed prefix length depending on the mode or type flag before delivery; two of
 * the EditText variants first append the current wall-clock seconds as ":SS".
 */
package com.velnorel.tubaobao.utils;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.TimePicker;

import com.velnorel.tubaobao.utils.dialog.DateDialog;
import com.velnorel.tubaobao.utils.dialog.DateTimeDialog;

import java.util.Calendar;

public class DateTimePickerHelper {

	/**
	 * The callback is invoked without a null check here, so callers must pass one.
	 */
	public static void showDatePicker(Context context, boolean isSelectTime,
			final StringCallback callback) {

		DateDialog dateDialog = new DateDialog(context, isSelectTime,
				new DateDialog.DateSelectListener() {
					@Override
					public void onDateSelected(boolean isDateTime, String chosenDate) {
						if (isDateTime) {
							callback.onResult(chosenDate);
						} else {
							// For a date-only result only the first 10 characters are kept, so the
							// dialog's string must be at least that long.
							String datetemp = chosenDate.substring(0, 10);
							callback.onResult(datetemp);
						}

					}
				});
		dateDialog.show();

	}

	/**
	 * only show date selector dialog
	 */
	public static void showDateOnly(Context context,
			final StringCallback callback) {

		DateDialog dialog = new DateDialog(context, false,
				new DateDialog.DateSelectListener() {
					@Override
					public void onDateSelected(boolean isDateTime, String d) {
						// Unlike showDatePicker, a null callback is tolerated here and the result
						// is just dropped.
						if (callback != null) {
							callback.onResult(d);
						}
					}
				});
		dialog.show();

	}

	/**
	 * when selecuted date time show in edit text
	 */
	public static void showDateTimeIntoField(Context context, int type,
			boolean isSelectTime, final EditText editText) {
		DateTimeDialog dateTimeDialog = new DateTimeDialog(context, type,
				isSelectTime, new DateTimeDialog.DateTimeSelectListener() {
					@Override
					public void onDateTimeSelected(boolean isDateTime, int type,
							String chosenDate) {
						// An empty or null choice clears the field instead of appending seconds
						// and cutting.
						if (null == chosenDate || chosenDate.equals("")) {
							editText.setText("");
							return;
						}
						// Only the seconds come from the clock: 125 elapsed seconds gives 125 % 60
						// = 5, appended as ":05", while 42 is appended as ":42".
						long sec = System.currentTimeMillis() / 1000;
						long ms = sec % 60;
						if (ms < 10) {
							chosenDate += (":0" + ms);
						} else {
							chosenDate += (":" + ms);
						}
						if (isDateTime) {
							String date = chosenDate;
							// For a date-time value, type 4 keeps the first 13 characters, type 5
							// the first 16, and any other type keeps the whole string with the
							// seconds.
							if (type == 4)
								date = chosenDate.substring(0, 13);
							else if (type == 5)
								date = chosenDate.substring(0, 16);
							editText.setText(date);
						} else {
							// For a date value, type 1 keeps 4 characters, type 2 keeps 7, and any
							// other type keeps 10.
							String date = chosenDate.substring(0, 10);
							if (type == 1)
								date = chosenDate.substring(0, 4);
							else if (type == 2)
								date = chosenDate.substring(0, 7);
							editText.setText(date);
						}
					}
				});
		dateTimeDialog.show();

	}

	/**
	 * when date time selected, show in edit text as date format.
	 */
	public static void showDateTimeIntoEdit(Context context,
			final boolean isDateTime, final EditText editText) {
		DateDialog dateDialog = new DateDialog(context, isDateTime,
				new DateDialog.DateSelectListener() {
					@Override
					public void onDateSelected(boolean selectedTime, String chosenDate) {
						long sec = System.currentTimeMillis() / 1000;
						long ms = sec % 60;
						if (ms < 10) {
							chosenDate += (":0" + ms);
						} else {
							chosenDate += (":" + ms);
						}
						// Truncation follows the isDateTime argument passed to this method, not
						// the flag the dialog reports.
						if (isDateTime) {
							editText.setText(chosenDate);
						} else {
							String datetemp = chosenDate.substring(0, 10);
							editText.setText(datetemp);
						}
					}
				});
		dateDialog.show();

	}

    public static void showTimePicker(Context context, final StringCallback callback) {
		// The picker opens at the current hour and minute in 24-hour mode, and the result is
		// zero-padded as HH:mm, so 9 and 5 become "09:05".
		Calendar myCalendar = Calendar.getInstance();
		TimePickerDialog timePickerDialog = new TimePickerDialog(context,
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						if (callback != null) {
							callback.onResult(new StringBuilder()
									.append(hourOfDay < 10 ? ("0" + hourOfDay)
											: hourOfDay).append(":")
									.append(minute < 10 ? ("0" + minute)
											: minute).toString());
						}
					}
				}, myCalendar.get(Calendar.HOUR_OF_DAY),
				myCalendar.get(Calendar.MINUTE), true);

		timePickerDialog.show();
	}

	/**
	 * Single-method callback that receives the formatted selection.
	 */
	public static interface StringCallback {
		void onResult(String value);
	}
}
