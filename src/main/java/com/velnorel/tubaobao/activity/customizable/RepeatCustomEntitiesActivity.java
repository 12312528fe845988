/*
 * Shows the records listed in a duplicate-check response and lets the user choose how to proceed:
 * keep saving anyway, overwrite the selected duplicates, or go back. initData parses the
 * "checkRepeatResponse" extra into a map, and its "repeat" entry decides which bottom buttons
 * appear and supplies the title and rows for AllRepeatCustomInfoAdapter. The adapter reports
 * checked ids through a callback into selectedIds, and the cover button joins them into a
 * comma-separated string for the result Intent. Each outcome reaches the caller as its own result
 * code: 4071 for continue, 4072 with "ids" for cover, and no result for back.
 */
package com.velnorel.tubaobao.activity.customizable;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.adapter.crm.AllRepeatCustomInfoAdapter;
import com.velnorel.tubaobao.model.crm.AllRepeatCustomInfoBean;
import com.velnorel.tubaobao.model.crm.account.RepeatCustomResult;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * <b>RepeatCustomEntitiesActivity</b> 是明细信息中提示重复客户的记录
 * </p>
 */
public class RepeatCustomEntitiesActivity extends BaseActivity {
    private ListView listView;

    /**
     * 保存当前选择的ids
     */
    private List<String> selectedIds;

    /**
     * continueSaveBtn 继续保存按钮
     */
    private RelativeLayout continueSaveBtn;

    /**
     * coverBtn 覆盖按钮
     */
    private RelativeLayout coverBtn;

    /**
     * backImage 顶部返回按钮
     */
    private ImageView backImage;
    /**
     * 底部分割线
     */
    private TextView bottomSplit;
    /**
     * 底部布局
     */
    private LinearLayout bottomLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_repeat_custom_activity);
        initViews();
        initData();
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.customizable_repeat_activity_listview);
        continueSaveBtn = (RelativeLayout) findViewById(R.id.customizable_repeat_activity_continue_save_btn);
        coverBtn = (RelativeLayout) findViewById(R.id.customizable_repeat_activity_cover_btn);
        backImage = (ImageView) findViewById(R.id.customizable_repeat_activity_back_img);
        bottomSplit = (TextView) findViewById(R.id.customizable_repeat_activity_bottom_btn_split);
        bottomLayout = (LinearLayout) findViewById(R.id.customizable_repeat_activity_bottom_ll);
        // Back finishes without setResult, so the caller receives the default cancelled result and
        // neither continue nor cover happens.
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                ActivityTransitionUtils.applyExitTransition(RepeatCustomEntitiesActivity.this);
            }

        });
        // Both action buttons go to the activity's onClick; the visibility set in initData decides
        // which of them the user can actually tap.
        continueSaveBtn.setOnClickListener(this);
        coverBtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            /**
             * 继续保存重复的记录
             */
            case R.id.customizable_repeat_activity_continue_save_btn:
                // Continue returns result code 4071 with no data, which the caller must tell apart
                // from the cover code 4072.
                setResult(4071);
                finish();
                ActivityTransitionUtils.applyExitTransition(RepeatCustomEntitiesActivity.this);
                break;
            /**
             * 覆盖选中的记录
             */
            case R.id.customizable_repeat_activity_cover_btn:
                // 得到当前的选中的id
                if (!TextUtils.isEmpty(getSelectedIds())) {
                    // 得到当前选中的记录
                    Intent intent = new Intent();
                    // The ids leave as one comma-separated string such as "7,9", not as a list.
                    intent.putExtra("ids", getSelectedIds());
                    setResult(4072, intent);
                    finish();
                    ActivityTransitionUtils.applyExitTransition(RepeatCustomEntitiesActivity.this);
                } else {// 提示需要至少选择一条重复记录
                    Toast.makeText(RepeatCustomEntitiesActivity.this,
                            "最少选择一条记录进行覆盖", Toast.LENGTH_SHORT).show();
                }

                break;
            default:
                break;

        }
    }

    /**
     * 得到当前保存的重复记录的id
     * 
     * @return
     */
    private String getSelectedIds() {
        StringBuffer sb = new StringBuffer();
        if (selectedIds != null) {
            for (int i = 0; i < selectedIds.size(); i++) {
                sb.append(selectedIds.get(i)).append(",");
            }
            if (sb.length() > 0) {
                sb.delete(sb.length() - 1, sb.length());
            }
        }
        return sb.toString();
    }

    /**
     * 从Intent 初始化数据
     */
    private void initData() {
        Intent intent = getIntent();
        String entityName = intent.getStringExtra("entityName");
        String responseStr = intent.getStringExtra("checkRepeatResponse");
        // 得到的数据是如果重复了，得到重复的参数字段
        Gson gson = new Gson();
        TypeToken<Map<String, RepeatCustomResult>> tpyeToken = new TypeToken<Map<String, RepeatCustomResult>>() {
        };
        // The response is read as a JSON object whose "repeat" key holds a RepeatCustomResult; no
        // other key of the map is used.
        Map<String, RepeatCustomResult> map = gson.fromJson(responseStr, tpyeToken.getType());
        // 根据布局的数据，设置布局的样式
        RepeatCustomResult result = map.get("repeat");
        // The flags are tested in order and the first match wins. forbidSave hides the whole bar
        // whatever the other flags say. Cover plus create shows both buttons and the split line. A
        // single flag shows only its own button, with no split line. If no flag is set, the views
        // keep whatever visibility the layout defines.
        if (result.isForbidSave()) {// 没有底部按钮
            bottomLayout.setVisibility(View.GONE);
            bottomSplit.setVisibility(View.GONE);
            continueSaveBtn.setVisibility(View.GONE);
            coverBtn.setVisibility(View.GONE);
        } else if (result.isCover() && result.isCreate()) {// 同时有覆盖和创建按钮
            bottomLayout.setVisibility(View.VISIBLE);

            bottomSplit.setVisibility(View.VISIBLE);
            continueSaveBtn.setVisibility(View.VISIBLE);
            coverBtn.setVisibility(View.VISIBLE);
        } else if (result.isCreate()) {// 只有继续创建
            bottomLayout.setVisibility(View.VISIBLE);

            continueSaveBtn.setVisibility(View.VISIBLE);
        } else if (result.isCover()) {// 只有覆盖
            bottomLayout.setVisibility(View.VISIBLE);

            coverBtn.setVisibility(View.VISIBLE);
        }

        AllRepeatCustomInfoBean result2 = result.getRem();
        // The adapter gets the title and data from the "rem" bean and "recordId" as its key name.
        // Every selection change overwrites selectedIds through the callback.
        listView.setAdapter(new AllRepeatCustomInfoAdapter(this, result2
                .getTitle(), result2.getData(), "recordId",
                new AllRepeatCustomInfoAdapter.RepeatEntityCallback() {
                    @Override
                    public void onSelectedIdsChanged(List<String> ids) {
                        selectedIds = ids;
                    }
                }));

    }

}
