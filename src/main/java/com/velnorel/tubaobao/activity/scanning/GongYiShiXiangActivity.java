/*
 * Shows a craft-notes screen: onCreate sets the layout, fills its title and text view from the
 * "Title" and "Content" intent extras, and wires the back button to close the screen. The layout's
 * list view is hidden, so the content appears only as one block of text.
 */
package com.velnorel.tubaobao.activity.scanning;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.utils.StringUtils;

/**
 * 工艺事项
 */
public class GongYiShiXiangActivity extends BaseActivity {

    /**
     * 返回按钮
     */
    private ImageView backButton;

    /**
     * 当前的顶部标题
     */
    private TextView titleView;

    /**
     * 内容列表
     */
    private ListView listView;

    /**
     * 内容
     */
    private TextView contentView;

    /**
     * 标题
     */
    private String title;

    /**
     * 内容
     */
    private String content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lookups below need this layout set first, so setContentView must stay ahead of
        // initViews.
        setContentView(R.layout.scan_qrcode_view_craft_activity);
        // Views are looked up before the labels are filled, because initData writes
        // into titleView and contentView.
        initViews();
        initData();
        initListeners();
    }


    private void initViews() {
        backButton = (ImageView) findViewById(R.id.scan_qrcode_view_craft_activity_title_back_btn);
        titleView = (TextView) findViewById(R.id.scan_qrcode_view_craft_activity_title);
        listView = (ListView) findViewById(R.id.scan_qrcode_view_craft_activity_listview);
        contentView = (TextView) findViewById(R.id.scan_qrcode_view_craft_activity_content);
        // Only the text view is used on this screen, and the list stays hidden so the two never
        // show at once.
        listView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
    }

    private void initData() {
        // Both extras are read only when an intent exists; otherwise title and content stay null.
        if (getIntent() != null) {
            this.title = getIntent().getStringExtra("Title");
            this.content = getIntent().getStringExtra("Content");
        }

        // When a value is empty the label is not cleared; it keeps whatever text the layout gives
        // it.
        if (!StringUtils.isEmpty(title)) {

            this.titleView.setText(title);
        }

        if (!StringUtils.isEmpty(content)) {

            this.contentView.setText(content);
        }
    }

    private void initListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the activity returns to the screen that started it, and nothing is
                // passed back.
                finish();
            }
        });
    }
}
