/*
 * Shows a date field as a plain TextView. On editable pages a click opens DateDialog and feeds the
 * choice back through setValue. The constructor fixes the precision _length once. Every stored
 * value, the initial value included, is cut to the character count for that precision before it is
 * displayed or compared.
 */
package com.velnorel.tubaobao.layout.components.customizable;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.utils.dialog.DateDialog;

/**
 * 日期字段：点击后选择日期（精度到小时及以上时再选时间）。length为精度：1=yyyy、2=yyyy-MM、
 * 3=yyyy-MM-dd、4=yyyy-MM-dd HH、5=yyyy-MM-dd HH:mm、6=yyyy-MM-dd HH:mm:ss；单元格没有精度时按
 * 字段的dateType（"datetime"到分钟，其余到日）。显示的日期按精度截取
 */
public class DatePickerComponent extends MobileBaseLayoutComponent {

	/**
	 * Character counts of the six formats in the class comment, indexed by precision minus one.
	 */
	private static final int[] TEXT_LENGTHS = {4, 7, 10, 13, 16, 19};

	private TextView _dateText;
	private String _value = "";
	private int _length;

	public DatePickerComponent(final Context context, String entityName, String fieldName, String fieldLabel,
			int length, String dateType, Boolean readonly, Boolean required, String hint, String pageStatus) {
		super(context, entityName, fieldName, fieldLabel, readonly, required, hint);
		// Keeps _length in 1 to 6, so TEXT_LENGTHS[_length - 1] never goes out of range; e.g. 0
		// with dateType "DateTime" gives 5.
		if (length >= 1 && length <= 6) {
			_length = length;
		} else {
			_length = "datetime".equalsIgnoreCase(dateType) ? 5 : 3;
		}

		buildFieldLabelTV(context);
		_dateText = new TextView(context);
		_dateText.setLayoutParams(RIGHT_defaultLayoutParams);
		_dateText.setGravity(Gravity.CENTER_VERTICAL);
		_dateText.setBackgroundColor(Color.WHITE);
		_dateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		_dateText.setTextColor(context.getResources().getColor(R.color.customizable_layout_value_color));
		_dateText.setHintTextColor(context.getResources().getColor(R.color.customizable_layout_hint_color));
		_layout.addView(_labelText);
		_layout.addView(_dateText);

		// 只读字段和只读页面不弹出选择框
		if (!getReadonly() && !"READONLYPAGE".equals(pageStatus)) {
			_dateText.setHint(getRequired() ? R.string.please_select_and_mandatory : R.string.please_select);
			_dateText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The second argument is true from precision 4 (hours) up.
					new DateDialog(context, _length >= 4, new DateDialog.DateSelectListener() {
						@Override
						public void onDateSelected(boolean isDateTime, String date) {
							// 选择结果为"yyyy-MM-dd"或"yyyy-MM-dd HH:mm"，补足秒后按精度截取
							setValue(isDateTime ? date + ":00" : date);
						}
					}).show();
				}
			});
		}
	}

	/**
	 * Only shortens: at precision 3 a 19-character value keeps its first 10 characters, and an
	 * 8-character value stays as it is.
	 */
	private String truncate(String value) {
		int max = TEXT_LENGTHS[_length - 1];
		return value.length() > max ? value.substring(0, max) : value;
	}

	@Override
	public String getValue() {
		return _value;
	}

	@Override
	public void setValue(String value) {
		_value = value == null ? "" : truncate(value);
		_dateText.setText(_value);
		setValueForDisplay(_value);
		// The initial value is truncated too, so a stored full timestamp and the picked date
		// compare at the same precision; a null value never counts as a change.
		setIsChangeValue(value != null && !_value.equals(truncate(getInitialValue())));
	}

	/** 界面上显示的日期文字 */
	public String getShowDateValue() {
		return _dateText.getText().toString();
	}

	@Override
	public void setHint(String hint) {
		_dateText.setHint(hint);
	}

	@Override
	public void requestFocus() {
	}
}
