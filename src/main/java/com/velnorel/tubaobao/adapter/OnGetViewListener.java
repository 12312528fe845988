/*
 * The callback gets the row's position, its view, the parent and the calendar event shown in it.
 */
package com.velnorel.tubaobao.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.velnorel.tubaobao.model.CalendarEventModel;

/**
 * 列表项填好后回调，由使用者给该项的控件设置点击处理
 */
public interface OnGetViewListener {

	void onGetView(int position, View view, ViewGroup viewGroup, CalendarEventModel eventModel);
}
