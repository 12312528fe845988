/*
 * Reuses the lookup row unchanged, passing every constructor argument straight to
 * AbstractLookupComponent, so its name box, search icon and hidden ID text behave the same.
 */
package com.velnorel.tubaobao.layout.components.customizable;

import android.content.Context;

/**
 * 多选引用字段（referencelist）：选择多条被引用记录，名称和ID都以逗号连接
 */
public class LookupMultipleComponent extends AbstractLookupComponent {

	public LookupMultipleComponent(Context context, String entityName, String fieldName, String fieldLabel,
			String lookupEntity, String lookupShowFields, Boolean readonly, Boolean required, String hint) {
		super(context, entityName, fieldName, fieldLabel, lookupEntity, lookupShowFields, readonly, required, hint);
	}
}
