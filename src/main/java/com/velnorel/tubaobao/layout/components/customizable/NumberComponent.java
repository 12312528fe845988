/*
 * Numeric text field that reports edits in two ways. Every text change updates the change flag
 * against the initial value, and losing focus after an edit tells the data-changed listener the
 * edit layout id. Both handlers are attached only when setDataChangedListener is called.
 */
package com.velnorel.tubaobao.layout.components.customizable;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;

import com.velnorel.tubaobao.adapter.DataChangedListener;

/**
 * 自定义布局下的输入组件：数字性输入框
 */
public class NumberComponent extends TextComponent {

    /**
     * Set by any text change and cleared when the field gains focus, so it marks edits made since
     * the field was last focused.
     */
    private boolean _dataChanged = false;

    public NumberComponent(Context context, String entityName, String fieldName, String fieldLabel, Boolean readonly, Boolean required, String hint) {
        super(context, entityName, fieldName, fieldLabel, readonly, required, false, hint);
        // A label or field name equal to "整数" (case ignored) limits input to whole numbers; any
        // other field also accepts a decimal point.
        if (fieldLabel.equalsIgnoreCase("整数") || fieldName.equalsIgnoreCase("整数")) {
            _fieldInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            _fieldInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
    }

    @Override
    public void setDataChangedListener(final int editLayoutId, DataChangedListener dataChangedListener) {
        super.setDataChangedListener(editLayoutId, dataChangedListener);
        // The handlers are attached after the parent stores the listener, so the focus handler can
        // fetch it through getDataChangedListener.
        setTextChangedListener();
        setOnFocusChangeListener(editLayoutId);
    }

    private void setTextChangedListener() {
        _fieldInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {
                _dataChanged = true;
                // Text equal to the initial value clears the change flag, so typing and then
                // restoring the original text counts as unchanged.
                if (editable.toString() == null || editable.toString().equals(getInitialValue())) {
                    setIsChangeValue(false);
                } else {
                    setIsChangeValue(true);
                }
            }
        });
    }

    private void setOnFocusChangeListener(final int editLayoutId) {
        _fieldInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if (focused) {
                    // Reset on focus gain, so focusing and leaving the field without any text
                    // change does not notify the listener.
                    _dataChanged = false;
                } else {
                    //输入框获得焦点又失去焦点时如果内容发生改变则告知adapter产生了改变
                    if (_dataChanged && getDataChangedListener() != null) {
                        getDataChangedListener().onDataChanged(editLayoutId);
                    }
                }
            }
        });
    }

}
