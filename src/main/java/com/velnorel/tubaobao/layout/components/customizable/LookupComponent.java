package com.velnorel.tubaobao.layout.components.customizable;

import android.content.Context;
import android.view.View;

/**
 * 单选引用字段（Lookup）：选择一条被引用实体lookupEntity的记录，lookupShowFields为选择列表显示的字段
 */
public class LookupComponent extends AbstractLookupComponent {

	public LookupComponent(Context context, String entityName, String fieldName, String fieldLabel,
			String lookupEntity, String lookupShowFields, Boolean readonly, Boolean required, String hint) {
		super(context, entityName, fieldName, fieldLabel, lookupEntity, lookupShowFields, readonly, required, hint);
		// the sale's customer has no picker: a phone fills it, else the walk-in customer's name is typed in
		if ("e__sk".equals(entityName) && "c__kehu".equals(fieldName) && !getReadonly()) {
			_lookupBox.setAlwaysClick(true);
		}
	}

	/**
	 * 选择框中显示的名称。收卡的客户字段不经选择列表、由电话号码带出，必填校验看的是它而不是ID
	 */
	public String getValueForDisplayField() {
		return getValue();
	}

	/** 搜索图标（只读时为null），页面可让它以框中文字为搜索词打开选择列表 */
	public View getSearchIcon() {
		return _searchIcon;
	}
}
