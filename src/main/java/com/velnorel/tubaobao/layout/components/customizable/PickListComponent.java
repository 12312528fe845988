/*
 * Single-choice spinner field. Its first entry is a fixed placeholder mapped to "-1", followed by
 * one entry per PickListEntry label, and _propMap turns each label back into its value string. The
 * full constructor stores the entries, builds the views, then adds the label, the spinner and, for
 * editable fields, an icon to the row. User picks and setValue both update the change flag against
 * the initial value and can pass the choice to the registered ActionCallback for certain entity
 * and field names. getValue turns the selected label back into its value, returning "" for the
 * placeholder.
 */
package com.velnorel.tubaobao.layout.components.customizable;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.customizable.ActionCallback;
import com.velnorel.tubaobao.model.PickListEntry;
import com.velnorel.tubaobao.utils.DensityUtils;
import com.velnorel.tubaobao.widget.GoogleIconTextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 自定义布局下的输入组件：单选性输入框(提供setLayoutComponentChangeListener，设置选项变化监听)
 */
public class PickListComponent extends MobileBaseLayoutComponent {
    protected Spinner _spinner;
    protected ArrayAdapter<String> _optionSpinnerAdapter;
    /**
     * Maps each label to its value string; if two entries share a label, the last one's value
     * wins, while adapter lookups by label find the first position.
     */
    protected Map<String, String> _propMap;
    protected Map<String, String> _idMap;
    private GoogleIconTextView googleTv;
    private List<PickListEntry> _listEntries;
    protected Context _context;

    /**
     * Optional callback set through setLayoutComponentChangeListener; while it is null, selection
     * changes are not passed on.
     */
    private ActionCallback _onLayoutComponentChangeListener = null;

    public PickListComponent(Context context, String entityName, String fieldName, String fieldLabel, Boolean readonly, Boolean required, String hint) {
        super(context, entityName, fieldName, fieldLabel, readonly, required, hint);
    }

    public PickListComponent(Context context, String entityName, String fieldName, String fieldLabel, List<PickListEntry> entries, Boolean readonly, Boolean required, String hint) {
        this(context, entityName, fieldName, fieldLabel, readonly, required, hint);
        // Entries must be stored before initChildrenView runs, because it loops over them to fill
        // the adapter.
        _listEntries = entries;
        initChildrenView(context, readonly, fieldLabel);
        _layout.addView(_labelText);
        _layout.addView(_spinner);
        if (readonly == false) {
            _layout.addView(googleTv);
        }
        adjustSpinnerLayoutHeight(context, _spinner);
    }

    @SuppressLint("NewApi")
    private void initChildrenView(Context context, Boolean readonly, String fieldLabel) {
        _context = context;
        buildFieldLabelTV(context);
        googleTv = new GoogleIconTextView(context);
        googleTv.setIconValue("E313");
        LinearLayout.LayoutParams parmas = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        parmas.setMargins(10, 10, 10, 10);
        googleTv.setLayoutParams(parmas);
        googleTv.setTextSize(22);
        googleTv.setTextColor(Color.parseColor("#8F8F8F"));
        _spinner = new Spinner(context, Spinner.MODE_DIALOG);
        _spinner.setLayoutParams(RIGHT_haveImgLayoutParams);
        _propMap = new HashMap<String, String>();
        _optionSpinnerAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
        _optionSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_list_item_checked);
        _spinner.setAdapter(_optionSpinnerAdapter);
        _spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                Log.i("TAG", "onItemSelected");
                // 选项加入之前的选择（初始化时）不处理；下拉框还未布局时没有选中项的视图
                if (arg2 >= _optionSpinnerAdapter.getCount()) {
                    return;
                }
                // When the selected row view is not a TextView, a detached TextView takes the
                // styling so the rest of the handler still runs.
                TextView spinnerText = arg1 instanceof TextView ? (TextView) arg1 : new TextView(_context);
                // Position 0 is the placeholder and is drawn in the hint color; real choices are
                // drawn dark.
                if (arg2 != 0) {
                    spinnerText.setTextColor(Color.parseColor("#404040"));
                } else {
                    spinnerText.setTextColor(_context.getResources().getColor(R.color.customizable_layout_hint_color));
                }
                if (!getReadonly()) {
                    if ("e__xbk".equals(getEntityName()) && "c__zhuangtai".equals(getFieldName())
                            || "e__sk".equals(getEntityName()) && "c__xianchangqiandao".equals(getFieldName())
                            || "e__dj".equals(getEntityName()) && "c__zhuangtai".equals(getFieldName())) {
                        //不可由用户指定的字段，文字显示为提示色
                        spinnerText.setTextColor(_context.getResources().getColor(R.color.customizable_layout_hint_color));
                    }
                }
                spinnerText.setGravity(Gravity.CENTER_VERTICAL);
                String optionItem = _optionSpinnerAdapter.getItem(arg2);
                // "-1" is the placeholder's value and is kept when the adapter returns no label.
                String key = "-1";
                if (optionItem != null) {
                    key = _propMap.get(optionItem);
                    // Choosing the placeholder counts as a change only when the initial value was
                    // a real choice. Other entries count as a change when their value differs
                    // from the initial value.
                    if ("--未选择--".equals(optionItem) && (!"".equals(getInitialValue()) && !"--未选择--".equals(getInitialValue()))) {
                        setIsChangeValue(true);
                    } else if (!"".equals(optionItem) && !"--未选择--".equals(optionItem) && !key.equals(getInitialValue())) {
                        setIsChangeValue(true);
                    } else {
                        setIsChangeValue(false);
                    }
                } else {
                    setIsChangeValue(false);
                }
                // For "e__clrz" the callback gets the label and then the value; for the
                // "e__xzqdddmx" and "c__fahuoleixing" pair below it gets the value and then the
                // label, so handlers must read the arguments in that order.
                if ("e__clrz".equals(_entityName)) {
                    if (_onLayoutComponentChangeListener != null) {
                        _onLayoutComponentChangeListener.onAction(_entityName, _fieldName, _fieldLabel, optionItem, key);
                    }
                }

                if ("e__xzqdddmx".equals(_entityName) && _fieldName.equals("c__fahuoleixing")) {
                    if (_onLayoutComponentChangeListener != null) {
                        _onLayoutComponentChangeListener.onAction(_entityName, _fieldName, _fieldLabel, key, optionItem);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        _spinner.setSelection(0);
        _spinner.setBackgroundColor(Color.WHITE);

        // The placeholder is added first so it sits at position 0, which setDefaultValue and an
        // empty setValue select.
        String optionItem = "--未选择--";
        _optionSpinnerAdapter.add(optionItem);
        _propMap.put(optionItem, "-1");
        for (PickListEntry entry : _listEntries) {
            optionItem = entry.getLabel();
            _optionSpinnerAdapter.add(optionItem);
            _propMap.put(optionItem, String.valueOf(entry.getValue()));
        }

        // Stays 0 when the label is null or empty, and the row's layout params are then left
        // unchanged.
        int lineCount = 0;

        //根据字数显示行数,设置高度
        if (fieldLabel != null && !"".equals(fieldLabel)) {
            // Estimates label lines at 5 characters each for read-only rows and 7 for editable
            // ones, rounded up; e.g. an editable 12-character label gives 12 / 7 + 1 = 2 lines, so
            // the row becomes 60 dp high. A single line leaves the row's height unchanged.
            if (getReadonly()) {
                if (fieldLabel.length() % 5 == 0) {
                    lineCount = fieldLabel.length() / 5;
                } else {
                    lineCount = (fieldLabel.length() / 5) + 1;
                }
            } else {
                if (fieldLabel.length() % 7 == 0) {
                    lineCount = fieldLabel.length() / 7;
                } else {
                    lineCount = (fieldLabel.length() / 7) + 1;
                }
            }

            int height = DensityUtils.dip2px(context, 30 * lineCount);
            _spinner.setLayoutParams(RIGHT_haveImgLayoutParams);

            if (lineCount > 1) {
                LinearLayout.LayoutParams newLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
                _layout.setLayoutParams(newLayout);
            }
        }

        // The same three entity and field pairs are also locked in setValue, which applies the
        // enabled state again on every call.
        if (readonly == true) {
            _spinner.setEnabled(false);
        } else {
            //注意：这些字段的值不能由用户指定
            if ("e__xbk".equals(getEntityName()) && "c__zhuangtai".equals(getFieldName())
                    || "e__sk".equals(getEntityName()) && "c__xianchangqiandao".equals(getFieldName())
                    || "e__dj".equals(getEntityName()) && "c__zhuangtai".equals(getFieldName())) {
                _spinner.setEnabled(false);
            } else {
                _spinner.setEnabled(true);
            }
        }

    }

    @Override
    public void requestFocus() {

    }

    public void setLayoutComponentChangeListener(ActionCallback clickListener) {
        _onLayoutComponentChangeListener = clickListener;
    }

    @Override
    public String getValue() {
        // Also saves the selected label as the display value, so reading the value keeps the
        // display text in step with the spinner.
        String optionItem = _optionSpinnerAdapter.getItem(_spinner.getSelectedItemPosition());
        String key = _propMap.get(optionItem);
        setValueForDisplay(_optionSpinnerAdapter.getItem(_spinner.getSelectedItemPosition()));
        if ("-1".equals(key)) {
            return "";
        } else {
            return key;
        }
    }

    @Override
    public void setValue(String value) {
        // Works out the enabled state again on every call, using the same rules applied when the
        // views were built.
        if (getReadonly() == false) {
            //注意：这些字段的值不能由用户指定
            if ("e__xbk".equals(getEntityName()) && "c__zhuangtai".equals(getFieldName())
                    || "e__sk".equals(getEntityName()) && "c__xianchangqiandao".equals(getFieldName())
                    || "e__dj".equals(getEntityName()) && "c__zhuangtai".equals(getFieldName())) {
                _spinner.setEnabled(false);
            } else {
                _spinner.setEnabled(true);
            }
        } else {
            _spinner.setEnabled(false);
        }

        // A non-empty value must be a decimal integer string, because Integer.valueOf below parses
        // it; null or empty becomes the placeholder's "-1".
        String key = value;
        if ("".equals(value) || value == null) {
            key = "-1";
            _spinner.setSelection(0);
        }

        // Null or empty reselects the placeholder. If a non-empty value matches no entry, nothing
        // changes: the selection, display value and change flag keep their previous state.
        for (PickListEntry entry : _listEntries) {
            // Selects the first entry whose value equals the parsed key, and makes its label the
            // display value.
            if (entry.getValue() == Integer.valueOf(key).intValue()) {
                _spinner.setSelection(_optionSpinnerAdapter.getPosition(entry.getLabel()));
                setValueForDisplay(entry.getLabel());

                // Compares the value passed in with the initial value, so setting the initial
                // value again clears the change flag.
                if (value != null && !value.equals(getInitialValue())) {
                    setIsChangeValue(true);
                } else {
                    setIsChangeValue(false);
                }

                // Only "e__clrz" is passed on here, with the entry's label and the raw value
                // passed in.
                if ("e__clrz".equals(_entityName)) {
                    if (_onLayoutComponentChangeListener != null) {
                        _onLayoutComponentChangeListener.onAction(_entityName, _fieldName, _fieldLabel, entry.getLabel(), value);
                    }
                }
                break;
            }
        }


    }

    /**
     * Puts the spinner back on the placeholder at position 0 and leaves the entries and _propMap
     * as they are.
     */
    public void setDefaultValue() {
        _spinner.setSelection(0);
        _spinner.setBackgroundColor(Color.WHITE);
    }

    @Override
    public void setHint(String hint) {

    }

    public interface OnReselectClick {
        void isReselect();
    }
}
