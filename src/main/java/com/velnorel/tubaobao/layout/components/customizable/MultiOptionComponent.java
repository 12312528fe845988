/*
 * Shows a text field that cannot take focus and, when tapped, opens a multi-choice dialog, then
 * writes the chosen option labels back as one comma-joined string. The first constructor adds the
 * tap handler only for editable fields, and the second builds the plain field with no dialog. Each
 * tap rebuilds the label and checked arrays from the option list and creates a new dialog. It also
 * keeps that dialog's ListView so the confirm button can read which rows are checked.
 */
package com.velnorel.tubaobao.layout.components.customizable;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义布局下的输入组件：多选性输入框
 */
public class MultiOptionComponent extends TextComponent {

    /**
     * Labels shown in the dialog; rebuilt on every tap, so changes to the option list show up the
     * next time the dialog opens.
     */
    private String[] optionArray;
    /**
     * Initial check state for each row; always all false, so every dialog opens with nothing
     * checked whatever the field currently holds.
     */
    private boolean[] checkedArray;
    /**
     * ListView of the most recently created dialog; the confirm handler reads the checked rows
     * from it.
     */
    private ListView multiOptionLV;

    public MultiOptionComponent(final Context context, String entityName, String fieldName, String fieldLabel, final List<Option> optionItems, Boolean readonly, Boolean required, String hint) {
        this(context, entityName, fieldName, fieldLabel, readonly, required, hint);
        // Not focusable, so a tap reaches the click listener instead of opening the keyboard;
        // read-only fields get no listener and so never open the dialog.
        _fieldInput.setFocusable(false);
        if (!readonly) {
            _fieldInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showOptionItemsDialog(context, optionItems);
                }
            });
        }
    }

    //创建多选型输入框，不设置弹出框的点击监听
    public MultiOptionComponent(Context context, String entityName, String fieldName, String fieldLabel, Boolean readonly, Boolean required, String hint) {
        super(context, entityName, fieldName, fieldLabel, readonly, required, hint);
    }

    private void showOptionItemsDialog(final Context context, final List<Option> optionItems) {

        // An empty option list still gives a one-row dialog holding the no-options placeholder, so
        // the dialog is never empty.
        if (optionItems.size() <= 0) {
            optionArray = new String[]{"--没有可选项--"};
            checkedArray = new boolean[]{false};
        } else {
            List<String> labels = new ArrayList<String>();
            checkedArray = new boolean[optionItems.size()];
            int i = 0;
            for (Option optionItem : optionItems) {
                labels.add(optionItem.getLabel());
                checkedArray[i] = false;
                i++;
            }
            optionArray = labels.toArray(new String[0]);
        }

        // The multi-choice listener does nothing: the ListView keeps the checked state itself, and
        // that state is read only when the confirm button is pressed.
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle("请选择：")
                .setMultiChoiceItems(optionArray, checkedArray,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                            }
                        })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String temStr = "";
                        // Joins the labels of checked rows in row order, each followed by a comma;
                        // e.g. with rows 0 and 2 of A, B, C checked this builds "A,C,", which is
                        // then cut to "A,C".
                        for (int i = 0; i < optionArray.length; i++) {
                            if (multiOptionLV.getCheckedItemPositions().get(i)) {
                                temStr += multiOptionLV.getAdapter().getItem(i) + ",";
                            }
                        }

                        // The checked-positions array also keeps entries that were checked and
                        // then unchecked, so the joined labels decide whether anything was chosen.
                        if (temStr.length() > 0) {
                            if (temStr.length() > 0) {
                                temStr = temStr.substring(0, temStr.length() - 1);
                            }
                            // Choosing the placeholder row stores its text but in the hint color,
                            // so it reads as no value.
                            if (!"--没有可选项--".equals(temStr)) {
                                _fieldInput.setTextColor(context.getResources().getColor(R.color.customizable_layout_value_color));
                            } else {
                                _fieldInput.setTextColor(context.getResources().getColor(R.color.customizable_layout_hint_color));
                            }
                            setValue(temStr);
                        } else {
                            // With nothing checked, the field keeps its previous value and only a
                            // toast is shown.
                            ToastUtils.showToast(context, "您未选择任何选项");
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .create();
        // Taken after create() and before the dialog is shown, so it is set before the confirm
        // handler can use it.
        multiOptionLV = alertDialog.getListView();
        alertDialog.show();

    }

}
