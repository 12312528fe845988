/*
 * Copies the fields of the first row of a list query result onto the TextViews inside a container,
 * finding each view by a resource name built from the field key.
 */
package com.velnorel.tubaobao.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnorel.tubaobao.model.DynamicListViewJsonEntity;
import com.velnorel.tubaobao.utils.ResourceIdUtils;

import java.util.Map;

/**
 * 把一条活动记录（列表查询结果的第一行）的字段显示到容器里：字段key显示在id为
 * prefix + "tv" + 首字母大写的key 的TextView上（如 event_relative_record_tvCreatedBy），没有该控件的字段跳过
 */
public class ActivityFieldBinder {

	public static void bindFields(DynamicListViewJsonEntity entity, String prefix, ViewGroup container) {
		// A missing entity, null data or an empty result leaves the container untouched.
		if (entity == null || entity.getData() == null || entity.getData().isEmpty()) {
			return;
		}
		for (Map.Entry<String, String> field : entity.getData().get(0).entrySet()) {
			String key = field.getKey();
			// An empty key is skipped because charAt(0) on it would throw.
			if (key.length() == 0) {
				continue;
			}
			int id = ResourceIdUtils.getIdByName(prefix + "tv" + Character.toUpperCase(key.charAt(0)) + key.substring(1));
			// -1 is treated as "no such id". Keys without a matching view, and views that are not
			// TextViews, are skipped silently.
			View view = id == -1 ? null : container.findViewById(id);
			if (view instanceof TextView) {
				((TextView) view).setText(field.getValue());
			}
		}
	}
}
