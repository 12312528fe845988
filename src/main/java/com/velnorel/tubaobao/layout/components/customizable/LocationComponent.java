/*
 * Shows a location field as an editable address box, a location icon and a hidden text that holds
 * the full saved value. The page fills these through setInputValue and setValue, and getValue
 * reconciles the two. The icon is hidden for read-only or auto-located fields, and requestFocus
 * focuses the box only when it is editable and not auto-located.
 */
package com.velnorel.tubaobao.layout.components.customizable;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.utils.loader.FileDownloader;

/**
 * 位置字段：输入框显示地址，隐藏的文本保存完整的值"地址$$纬度,经度"。自动定位的字段由定位结果填入，
 * 其他可编辑的字段点定位图标时定位，也可直接输入地址
 */
public class LocationComponent extends MobileBaseLayoutComponent {

	private EditText _addressInput;
	private TextView _inputSaveField;
	private ImageView _locationUploadImg;
	private boolean _autoLocation;

	public LocationComponent(Context context, String entityName, String fieldName, String fieldLabel,
			boolean autoLocation, Boolean readonly, Boolean required, String hint) {
		super(context, entityName, fieldName, fieldLabel, readonly, required, hint);
		_autoLocation = autoLocation;

		buildFieldLabelTV(context);
		_addressInput = new EditText(context);
		_addressInput.setLayoutParams(RIGHT_haveImgLayoutParams);
		_addressInput.setGravity(Gravity.CENTER_VERTICAL);
		_addressInput.setBackgroundColor(Color.WHITE);
		_addressInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		_addressInput.setTextColor(context.getResources().getColor(R.color.customizable_layout_value_color));
		_addressInput.setHintTextColor(context.getResources().getColor(R.color.customizable_layout_hint_color));
		if (getReadonly()) {
			_addressInput.setFocusable(false);
		} else {
			_addressInput.setHint(getRequired() ? R.string.please_input_and_mandatory : R.string.please_input);
		}

		_locationUploadImg = new ImageView(context);
		_locationUploadImg.setImageResource(R.drawable.customizable_location_icon);
		LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		imgParams.gravity = Gravity.CENTER_VERTICAL;
		imgParams.setMargins(10, 10, 10, 10);
		_locationUploadImg.setLayoutParams(imgParams);
		// The view stays in the layout while GONE, so getLocationUploadImg never returns null.
		if (getReadonly() || autoLocation) {
			_locationUploadImg.setVisibility(View.GONE);
		}

		_inputSaveField = new TextView(context);
		_inputSaveField.setVisibility(View.GONE);

		_layout.addView(_labelText);
		_layout.addView(_addressInput);
		_layout.addView(_locationUploadImg);
		_layout.addView(_inputSaveField);
	}

	/**
	 * 保存的完整值；输入框中的地址已被改动（或只有地址）时为输入框中的地址
	 */
	@Override
	public String getValue() {
		String address = _addressInput.getText().toString();
		String saved = _inputSaveField.getText().toString();
		// The full value wins only while the box still shows its address part. E.g. with saved
		// address "A" plus the separator and coordinates, box text "A" returns the full string.
		// After the box is edited to "B", only "B" is returned and the coordinates are dropped.
		if (saved.startsWith(address + FileDownloader.LOCATION_SEPARATOR)) {
			return saved;
		}
		return address;
	}

	/** 保存完整值"地址$$坐标"；输入框中的地址由setInputValue设置 */
	@Override
	public void setValue(String value) {
		// Changes only the hidden text; the box keeps showing whatever setInputValue last set.
		_inputSaveField.setText(value);
		// Change tracking compares the full saved value, not the typed address.
		setIsChangeValue(value != null && !value.equals(getInitialValue()));
	}

	/** 在输入框中显示地址 */
	public void setInputValue(String address) {
		_addressInput.setText(address);
		// The display value follows the box, not the saved string.
		setValueForDisplay(address);
	}

	public EditText getEditText() {
		return _addressInput;
	}

	public TextView getInputSaveField() {
		return _inputSaveField;
	}

	public ImageView getLocationUploadImg() {
		return _locationUploadImg;
	}

	public String getLocationEntity() {
		// Returns the owning entity name passed to the constructor.
		return _entityName;
	}

	@Override
	public void setHint(String hint) {
		_addressInput.setHint(hint);
	}

	@Override
	public void requestFocus() {
		if (!getReadonly() && !_autoLocation) {
			_addressInput.requestFocus();
		}
	}
}
