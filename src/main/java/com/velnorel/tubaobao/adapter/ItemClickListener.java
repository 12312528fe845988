/*
 * Receives the clicked row's view and data map.
 */
package com.velnorel.tubaobao.adapter;

import android.view.View;

import java.util.Map;

/**
 * 列表一行（或行内某个控件）被点击：view 为该行的视图，item 为该行的数据。
 */
public interface ItemClickListener {

	void onClick(View view, Map<String, String> item);
}
