/*
 * Declares a money field as a NumberComponent subclass, forwarding every constructor argument to
 * it unchanged and adding no behavior of its own.
 */
package com.velnorel.tubaobao.layout.components.customizable;

import android.content.Context;

/**
 * 金额字段：可输入小数的数字输入框，在明细行中同样触发公式字段的重新计算
 */
public class MoneyComponent extends NumberComponent {

	public MoneyComponent(Context context, String entityName, String fieldName, String fieldLabel,
			Boolean readonly, Boolean required, String hint) {
		super(context, entityName, fieldName, fieldLabel, readonly, required, hint);
	}
}
