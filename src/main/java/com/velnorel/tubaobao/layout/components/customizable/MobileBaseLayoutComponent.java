/*
 * Supplies each form field row. The constructor normalizes the flags and the initial value and
 * creates the horizontal row. buildFieldLabelTV adds the label and then calls the setInputStyle
 * hook, and subclasses add their inputs and implement the four abstract value methods. Change
 * tracking is kept here, but subclasses decide it through setIsChangeValue; the two listener
 * setters only store callbacks for others to read.
 */
package com.velnorel.tubaobao.layout.components.customizable;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.customizable.ValueCallback2;
import com.velnorel.tubaobao.adapter.DataChangedListener;
import com.velnorel.tubaobao.utils.DensityUtils;

/**
 * 自定义布局中一个字段的输入/显示组件的基类：一行横向布局，左边是字段名标签，右边是子类加入的输入控件。
 * 记录组件的实体、字段、只读与必填，载入时的初始值（用来判断值是否被修改）和显示值
 */
public abstract class MobileBaseLayoutComponent {

	/** 输入控件的默认宽度权重 */
	public static final LinearLayout.LayoutParams RIGHT_defaultLayoutParams = new LinearLayout.LayoutParams(
			0, ViewGroup.LayoutParams.MATCH_PARENT, 2.0f);
	/** 输入控件右边还有图标时的宽度权重 */
	public static final LinearLayout.LayoutParams RIGHT_haveImgLayoutParams = new LinearLayout.LayoutParams(
			0, ViewGroup.LayoutParams.MATCH_PARENT, 1.7f);

	protected Context _context;
	protected LinearLayout _layout;
	protected TextView _labelText;
	protected String _entityName;
	protected String _fieldName;
	protected String _fieldLabel;

	private boolean _readonly;
	private boolean _required;
	private String _initialValue;
	private String _valueForDisplay;
	/**
	 * Stays false until a subclass's setValue reports a difference from _initialValue.
	 */
	private boolean _isChangeValue = false;

	private DataChangedListener _dataChangedListener;
	private ValueCallback2 _onGetAccountDataListener;

	/**
	 * initialValue是字段载入时的值（新记录为默认值）；子类称之为hint，组件以它判断值是否被修改
	 */
	public MobileBaseLayoutComponent(Context context, String entityName, String fieldName, String fieldLabel,
			Boolean readonly, Boolean required, String initialValue) {
		_context = context;
		_entityName = entityName;
		_fieldName = fieldName;
		_fieldLabel = fieldLabel;
		// A null Boolean counts as false for both flags.
		_readonly = readonly != null && readonly;
		_required = required != null && required;
		// Never null afterwards, so subclasses can call equals or truncate on getInitialValue
		// without a null check.
		_initialValue = initialValue == null ? "" : initialValue;

		_layout = new LinearLayout(context);
		_layout.setOrientation(LinearLayout.HORIZONTAL);
		_layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// At least 48 dp tall, converted to pixels for this screen.
		_layout.setMinimumHeight(DensityUtils.dip2px(context, 48));
		_layout.setBackgroundColor(Color.WHITE);
	}

	/**
	 * 生成字段名标签（必填且可编辑的字段名后加"*"），再让子类设置整行的样式
	 */
	protected void buildFieldLabelTV(Context context) {
		_labelText = new TextView(context);
		// With weight 1 against an input weight of 2, the label gets one third of the row width.
		// Beside an input of weight 1.7 and a wrap-content icon, it gets 1/2.7 of the width left
		// after the icon.
		_labelText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
		_labelText.setGravity(Gravity.CENTER_VERTICAL);
		_labelText.setPadding(DensityUtils.dip2px(context, 12), 0, DensityUtils.dip2px(context, 4), 0);
		_labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		_labelText.setTextColor(context.getResources().getColor(R.color.customizable_layout_label_color));
		// The star is added only when the field is required and editable; a read-only required
		// field shows its plain label.
		_labelText.setText(_required && !_readonly ? _fieldLabel + "*" : _fieldLabel);
		// Called last so an override sees the finished label and can still restyle the row.
		setInputStyle(context, _layout);
	}

	/**
	 * 子类可重写以设置整行的样式（如高度），在标签生成后调用
	 */
	protected void setInputStyle(Context context, LinearLayout layout) {
	}

	/**
	 * 行的高度被设为固定值（多行标签）时，让下拉框占满该高度，选中的文字随之垂直居中
	 */
	protected void adjustSpinnerLayoutHeight(Context context, Spinner spinner) {
		ViewGroup.LayoutParams rowParams = _layout.getLayoutParams();
		// MATCH_PARENT and WRAP_CONTENT are negative, so only an explicit pixel height resizes the
		// spinner; otherwise its layout params are left as they are.
		if (rowParams != null && rowParams.height > 0) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, rowParams.height,
					RIGHT_haveImgLayoutParams.weight);
			spinner.setLayoutParams(params);
		}
	}

	public abstract String getValue();

	public abstract void setValue(String value);

	public abstract void setHint(String hint);

	public abstract void requestFocus();

	/**
	 * 输入控件被触摸时回调listener；返回是否已绑定（只读或没有输入框的组件不绑定）
	 */
	public boolean bindOnGetFocusListener(OnGetFocusListener listener) {
		// The base version binds nothing and returns false.
		return false;
	}

	public boolean getReadonly() {
		return _readonly;
	}

	public boolean getRequired() {
		return _required;
	}

	public String getEntityName() {
		return _entityName;
	}

	public String getFieldName() {
		return _fieldName;
	}

	public String getDisplayLable() {
		return _fieldLabel;
	}

	public String getValueForDisplay() {
		return _valueForDisplay;
	}

	public void setValueForDisplay(String valueForDisplay) {
		_valueForDisplay = valueForDisplay;
	}

	public String getInitialValue() {
		return _initialValue;
	}

	public boolean isChangeValue() {
		return _isChangeValue;
	}

	public void setIsChangeValue(boolean isChangeValue) {
		_isChangeValue = isChangeValue;
	}

	public void setLabelTextColor(int color) {
		// Null until buildFieldLabelTV has run, in which case the call does nothing.
		if (_labelText != null) {
			_labelText.setTextColor(color);
		}
	}

	public View getView() {
		return _layout;
	}

	/**
	 * 明细行中的组件：值改变时以所在行的布局ID通知listener（用于重新计算公式字段）
	 */
	public void setDataChangedListener(int editLayoutId, DataChangedListener listener) {
		_dataChangedListener = listener;
	}

	public DataChangedListener getDataChangedListener() {
		return _dataChangedListener;
	}

	/**
	 * 收卡的电话号码输入完成后，以(实体, 字段, 字段名, 电话号码)回调，用于按电话查询客户
	 */
	public void setOnGetAccountDataListener(ValueCallback2 listener) {
		_onGetAccountDataListener = listener;
	}

	public ValueCallback2 getShouKaOnGetAccountDataListener() {
		return _onGetAccountDataListener;
	}

	public interface OnGetFocusListener {
		void onFocus(EditText editText, String fieldName);
	}
}
