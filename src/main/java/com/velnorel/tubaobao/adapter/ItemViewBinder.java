/*
 * Called last in a row's binding, so it can add to or override what the adapter set.
 */
package com.velnorel.tubaobao.adapter;

import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

/**
 * 列表适配器填好一行的字段后回调，由调用方补充该行视图（图标、显隐、格式化的文字...）。
 */
public interface ItemViewBinder {

	void bindView(int position, View view, ViewGroup parent, Map<String, String> item);
}
