/*
 * Shows a dialog listing the cities in the city_picker_cities array resource. Tapping one writes
 * it into target and passes it to listener when one is given. The cancel button only closes the
 * dialog.
 */
package com.velnorel.tubaobao.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.velnorel.tubaobao.R;

/**
 * 城市选择：弹出城市列表，选中的城市写入输入框，并通知listener（可为null）
 */
public class CityPickerHelper {

	public interface OnCityPickedListener {
		void onCityPicked(String city);
	}

	public static void show(Context context, final EditText target, final OnCityPickedListener listener) {
		final String[] cities = context.getResources().getStringArray(R.array.city_picker_cities);
		new AlertDialog.Builder(context)
				.setTitle(R.string.city_picker_title)
				.setItems(cities, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index of the tapped row in the same cities array the dialog
						// shows.
						target.setText(cities[which]);
						if (listener != null) {
							listener.onCityPicked(cities[which]);
						}
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}
}
