/*
 * Process-step revert screen: the user picks a reason from a pick list fetched from the server,
 * optionally adds a remark, and submits. onCreate wires the views, reads "entityId", starts the
 * asynchronous pick-list request and binds the listeners. The reason picker and remark input are
 * only created in setupComponents once that request returns, whether it succeeds or fails. Saving
 * checks the reason, sends id, type and remark to "mobileApp/revertOperation", and on success
 * returns RESULT_OK and closes.
 */
package com.velnorel.tubaobao.activity.customizable;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.layout.components.customizable.PickListComponent;
import com.velnorel.tubaobao.layout.components.customizable.TextAreaComponent;
import com.velnorel.tubaobao.model.PickListEntry;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.StringUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * 工序撤销页面
 */
public class RevertOperationActivity extends BaseActivity {

    private TextView titleView;
    private ImageView backBtn;
    private Button saveBtn;
    private LinearLayout reasonLayout;
    private PickListComponent reasonPicker;
    private TextAreaComponent remarkInput;

    private String entityId;          // 从上一页传入的工序ID
    private String revertReason;      // 选中的撤回原因
    private String remark;            // 备注
    /**
     * Starts as an empty list in initData and is replaced by the parsed response when the
     * pick-list request succeeds.
     */
    private List<PickListEntry> pickList;  // 下拉选项列表

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.revert_operation_activity);
        initViews();
        initData();
        bindListeners();
    }

    /**
     * 初始化视图
     **/
    private void initViews() {
        backBtn = (ImageView) findViewById(R.id.revert_operation_activity_title_back_btn);
        titleView = (TextView) findViewById(R.id.revert_operation_activity_title);
        saveBtn = (Button) findViewById(R.id.revert_operation_activity_save_btn);
        reasonLayout = (LinearLayout) findViewById(R.id.revert_operation_activity_reason_lay);
    }

    /**
     * 加载数据
     **/
    private void initData() {
        Intent intent = getIntent();
        // entityId stays null when there is no Intent or no "entityId" extra; it is later sent as
        // the "id" parameter.
        if (intent != null) {
            entityId = intent.getStringExtra("entityId");
        }
        pickList = new ArrayList<PickListEntry>();
        loadPickList();
    }

    /**
     * 绑定事件监听器
     **/
    private void bindListeners() {
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RevertOperationActivity.this.finish();
            }
        });
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker and input are null until setupComponents runs after the pick-list
                // response, so a tap before then does nothing.
                if (reasonPicker == null || remarkInput == null) {
                    return;
                }
                revertReason = reasonPicker.getValue();
                remark = remarkInput.getValue();
                // A reason that is empty or equal to "-1" is rejected with a toast, and no request
                // is sent.
                if (StringUtils.isEmpty(revertReason) || "-1".equals(revertReason)) {
                    ToastUtils.show(RevertOperationActivity.this, "请选择撤回原因");
                } else {
                    submitRevert();
                }
            }
        });
    }

    /**
     * 加载下拉选项
     **/
    private void loadPickList() {
        // The options come from field "c__chehuiyuanyin" of "e__lzd". An error payload, a missing
        // "success" key and a network failure each still call setupComponents, with null standing
        // for an empty option list, so the form is built in every case.
        RequestParams params = new RequestParams();
        params.put("entityName", "e__lzd");
        params.put("fieldName", "c__chehuiyuanyin");

        HttpUtils.request("mobileApp/getPickList", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(String result) {
                LogUtils.logError("getPickList", result);
                if (JsonUtil.hasError(result)) {
                    ToastUtils.show(RevertOperationActivity.this, getString(R.string.request_data_wrong));
                    setupComponents(RevertOperationActivity.this, null);
                } else if (JsonUtil.hasKey(result, "success")) {
                    // Each replaceAll runs over the whole JSON text and puts an underscore before
                    // every occurrence of these words, turning "label" into "_label", so the keys
                    // match the names PickListEntry is parsed with.
                    String success = JsonUtil.getValue(result, "success")
                            .replaceAll("default", "_default")
                            .replaceAll("displayOrder", "_displayOrder")
                            .replaceAll("label", "_label")
                            .replaceAll("value", "_value");
                    pickList = JsonUtil.fromJson(success, new TypeToken<List<PickListEntry>>(){});
                    setupComponents(RevertOperationActivity.this, pickList);
                } else {
                    setupComponents(RevertOperationActivity.this, null);
                }
            }

            @Override
            public void onFailure(int errorCode, Header[] headers, byte[] responseString, Throwable throwable) {
                super.onFailure(errorCode, headers, responseString, throwable);
                setupComponents(RevertOperationActivity.this, null);
            }
        });
    }

    /**
     * 提交工序撤销
     **/
    private void submitRevert() {
        RequestParams params = new RequestParams();
        params.put("id", entityId);
        params.put("type", revertReason);
        params.put("remark", remark);

        // Only onSuccess is overridden here, so a failed request gets JsonResponseHandler's
        // inherited onFailure.
        HttpUtils.request("mobileApp/revertOperation", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(String result) {
                LogUtils.logError("revertOperation", result);
                if (JsonUtil.hasError(result)) {
                    // An error with a non-empty message shows that message; an empty message falls
                    // back to the generic request_data_wrong string.
                    if (!"".equals(JsonUtil.getErrorMessage(result))) {
                        ToastUtils.showMessage(RevertOperationActivity.this, JsonUtil.getErrorMessage(result));
                    } else {
                        ToastUtils.showMessage(RevertOperationActivity.this, getString(R.string.request_data_wrong));
                    }
                } else {
                    ToastUtils.showMessage(RevertOperationActivity.this, "工序撤销成功");
                    // RESULT_OK with no data tells the caller the revert went through.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }

    /**
     * 加载布局组件
     **/
    private void setupComponents(Context context, List<PickListEntry> pickList) {
        if (pickList == null) {
            pickList = new ArrayList<PickListEntry>();
        }
        reasonPicker = new PickListComponent(context, "e__scrws", "c__chehuiyuanyin", "撤回原因", pickList, false, true, "");
        remarkInput = new TextAreaComponent(context, "e__scrws", "备注", "", 5, false, false, "c__chehuibeizhu");
        reasonLayout.addView(reasonPicker.getView());
        addDivider(reasonLayout);
        reasonLayout.addView(remarkInput.getView());
        addDivider(reasonLayout);
    }

    /**
     * 增加分割线
     **/
    private void addDivider(LinearLayout layout) {
        // Adds a full-width TextView exactly one pixel high, filled with the opaque ARGB colour
        // 0xFFDEDEDE, as a separator line.
        TextView divider = new TextView(RevertOperationActivity.this);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        divider.setLayoutParams(dividerParams);
        divider.setBackgroundColor(0xFFDEDEDE);
        layout.addView(divider);
    }

}
