package com.velnorel.tubaobao.layout.components.customizable;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.layout.components.FlatSwitch;
import com.velnorel.tubaobao.utils.DensityUtils;

/**
 * Boolean input component.
 * 
 */
public class BooleanComponent extends MobileBaseLayoutComponent {
	private LinearLayout _switchLayout;
	protected FlatSwitch _switch;

	/**
	 * Unified Constructor.
	 * 
	 * @param context
	 *            the Activity context.
	 * @param entityName
	 *            the entity's name.
	 * @param fieldName
	 *            the relation field's name.
	 * @param fieldLabel
	 *            the relation's field label.
	 * @param readonly
	 *            whether or not the field is readonly.
	 * @param required
	 *            whether or not the field is required.
	 * @param fieldHint
	 *            the field's hint.
	 */
	public BooleanComponent(Context context, String entityName,
			String fieldName, String fieldLabel, Boolean readonly,
			Boolean required, String fieldHint) {
		super(context, entityName, fieldName, fieldLabel, readonly, required,
				fieldHint);

		initChildrenView(context, readonly);
		_layout.addView(_labelText);
		_layout.addView(_switchLayout);
	}
	private void buildSwitchView(Context context, Boolean readonly) {
		_switchLayout = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.flat_switch_component_view, null);
		_switch = (FlatSwitch) _switchLayout.findViewById(R.id.flat_switch_component);
		// Minimum switch height is 30 dp.
		_switch.setSwitchMinHeight(DensityUtils.dpToPx(context, 30));
		_switchLayout.setBackgroundColor(Color.WHITE);
		_switchLayout.setLayoutParams(RIGHT_defaultLayoutParams);
		
		if (readonly) {
			// read-only: the user can't toggle the switch
			_switch.setClickable(false);
		} else {
			// The listener only updates the shown text. getValue reads the switch state itself.
			_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton arg0,
						boolean isChecked) {
					setValueForDisplay(isChecked ? "是" : "否");
				}
			});
		}
	}

	private void initChildrenView(Context context, Boolean readonly) {
		// Initializing the label view.
		buildFieldLabelTV(context);
		
		// Initializing the input view.
		buildSwitchView(context, readonly);
	}

	@Override
	public void requestFocus() {

	}

	@Override
	public String getValue() {
		// The value is stored as "1" or "0", whatever text is displayed.
		return String.valueOf(_switch.isChecked() ? "1" : "0");
	}

	@Override
	public void setValue(String value) {
		// "1", or "true" in any case, turns the switch on. Any other string turns it off.
		_switch.setChecked("1".equals(value) || "true".equalsIgnoreCase(value));
        setValueForDisplay("1".equals(value) || "true".equalsIgnoreCase(value) ? "是" : "否");

		// The raw strings are compared, so "true" against an initial "1" counts as a change.
		if (value != null && !value.equals(getInitialValue())) {
			setIsChangeValue(true);
			
		} else {
			setIsChangeValue(false);
		}
	}

	@Override
	public void setHint(String hint) {

	}

}
