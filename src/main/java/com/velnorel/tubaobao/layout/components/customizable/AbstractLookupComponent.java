/*
 * Builds the common lookup row on top of MobileBaseLayoutComponent. The constructor lays out the
 * label, a non-focusable name box, an optional search icon and a hidden text that holds the record
 * ID. Subclasses inherit the getters that let the page wire clicks and fill both values. The name
 * is the component's value and drives change tracking, while the ID and the two relation strings
 * are only stored for the page to read and set.
 */
package com.velnorel.tubaobao.layout.components.customizable;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.widget.GoogleIconTextView;
import com.velnorel.tubaobao.widget.SearchEditText;

/**
 * 引用字段组件的共同部分：一个不可直接输入的选择框显示所选记录的名称（点击由页面打开选择列表），
 * 可编辑时右边有搜索图标，一个隐藏的文本保存所选记录的ID。relationField是级联过滤条件（如"accountId='…'"），
 * relationFieldShow是同一条件以显示名表示
 */
abstract class AbstractLookupComponent extends MobileBaseLayoutComponent {

	protected SearchEditText _lookupBox;
	protected GoogleIconTextView _searchIcon;
	protected TextView _lookupIdText;
	private String _lookupEntity;
	private String _lookupShowFields;
	private String _relationField;
	private String _relationFieldShow;

	AbstractLookupComponent(Context context, String entityName, String fieldName, String fieldLabel,
			String lookupEntity, String lookupShowFields, Boolean readonly, Boolean required, String initialValue) {
		super(context, entityName, fieldName, fieldLabel, readonly, required, initialValue);
		_lookupEntity = lookupEntity;
		_lookupShowFields = lookupShowFields;

		// Must run before the label is added below, since this call creates _labelText.
		buildFieldLabelTV(context);

		_lookupBox = new SearchEditText(context);
		_lookupBox.setLayoutParams(RIGHT_haveImgLayoutParams);
		_lookupBox.setGravity(Gravity.CENTER_VERTICAL);
		_lookupBox.setSingleLine(true);
		// Not focusable, so the box cannot be typed into; this is also why requestFocus does
		// nothing.
		_lookupBox.setFocusable(false);
		_lookupBox.setBackgroundColor(Color.WHITE);
		_lookupBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		_lookupBox.setTextColor(context.getResources().getColor(R.color.customizable_layout_value_color));
		_lookupBox.setHintTextColor(context.getResources().getColor(R.color.customizable_layout_hint_color));
		// Read-only rows get no hint, so they show blank when empty.
		if (!getReadonly()) {
			_lookupBox.setHint(getRequired() ? R.string.please_select_and_mandatory : R.string.please_select);
		}

		_lookupIdText = new TextView(context);
		_lookupIdText.setVisibility(View.GONE);

		_layout.addView(_labelText);
		_layout.addView(_lookupBox);
		// The icon is created only when the row is editable, so _searchIcon stays null on
		// read-only rows; the box uses the narrower 1.7 weight either way.
		if (!getReadonly()) {
			_searchIcon = new GoogleIconTextView(context);
			_searchIcon.setIconValue("E8B6");
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_VERTICAL;
			params.setMargins(10, 10, 10, 10);
			_searchIcon.setLayoutParams(params);
			_searchIcon.setTextSize(22);
			_searchIcon.setTextColor(Color.parseColor("#8F8F8F"));
			_layout.addView(_searchIcon);
		}
		// Added last and GONE, so it takes no space in the row.
		_layout.addView(_lookupIdText);
	}

	/** 所选记录的名称（选择框中的文字） */
	@Override
	public String getValue() {
		return _lookupBox.getText().toString();
	}

	@Override
	public void setValue(String value) {
		_lookupBox.setText(value);
		// Compares the name, not the ID, against the initial value; a null name counts as
		// unchanged.
		setIsChangeValue(value != null && !value.equals(getInitialValue()));
	}

	@Override
	public void setHint(String hint) {
		_lookupBox.setHint(hint);
	}

	@Override
	public void requestFocus() {
	}

	/**
	 * Returns an empty string, not null, when no ID has been set.
	 */
	public String getIdValue() {
		return _lookupIdText.getText().toString();
	}

	public void setIdValue(String idValue) {
		_lookupIdText.setText(idValue);
	}

	public String getLookupEntity() {
		return _lookupEntity;
	}

	public String getLookupShowFields() {
		return _lookupShowFields;
	}

	/** 点击后打开选择列表的选择框 */
	public SearchEditText getLookupBox() {
		return _lookupBox;
	}

	public TextView getLookupIdTextView() {
		return _lookupIdText;
	}

	public String getRelationField() {
		return _relationField;
	}

	public void setRelationField(String relationField) {
		_relationField = relationField;
	}

	public String getRelationFieldShow() {
		return _relationFieldShow;
	}

	public void setRelationFieldShow(String relationFieldShow) {
		_relationFieldShow = relationFieldShow;
	}
}
