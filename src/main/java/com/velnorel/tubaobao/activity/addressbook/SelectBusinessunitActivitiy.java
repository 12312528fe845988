/*
 * Multi-select screen for business units. One request fetches up to 5000 BusinessUnit rows ordered
 * by name. Each row becomes a BusinessBean with a pinyin sort key, and the list is shown with an
 * alphabet side bar. Each tap toggles the row in the adapter's static isSelected map and in
 * selectedBeans. The done button is wired only when the "selectBussinessActivity" extra is
 * present, and it returns the selection as JSON with result code 1009 when that extra is
 * "EventActivity". The back button routes through onClick, which finishes with an exit transition.
 */
package com.velnorel.tubaobao.activity.addressbook;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.crm.account.QuickAlphabeticBar;
import com.velnorel.tubaobao.adapter.crm.account.SelectBusinessToSendAdapter;
import com.velnorel.tubaobao.model.DynamicListViewJsonEntity;
import com.velnorel.tubaobao.model.MaterialIcon;
import com.velnorel.tubaobao.model.crm.account.BusinessBean;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.PinyinUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectBusinessunitActivitiy extends BaseActivity {
    private List<Map<String, String>> dataList;
    private List<BusinessBean> businessBeans;
    private ListView listView;
    private TextView fastPositionText;
    private QuickAlphabeticBar alphabetBar;
    private TextView titleText;
    private ImageView returnButton,doneButton;
    private Button selectAllButton, deselectAllButton;
    private SelectBusinessToSendAdapter businessAdapter;
    /**
     * Beans the user has switched on, in tap order. The done button serializes this list with
     * Gson.
     */
    private List<BusinessBean> selectedBeans = new ArrayList<BusinessBean>();
    private TextView emptyText;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_contacts_to_send_activity);
        listView = (ListView) findViewById(R.id.select_contacts_tosend_activity_listview);
        listView.setEmptyView(findViewById(R.id.emptyText));
        fastPositionText = (TextView) findViewById(R.id.select_contacts_tosend_activity_fast_position);
        titleText = (TextView) findViewById(R.id.topbar_title);
        alphabetBar = (QuickAlphabeticBar) findViewById(R.id.select_contacts_tosend_activity_fast_scroller);
        // get data
        loadBusinessUnits();// 加载部门数据
        //图标
        doneButton = (ImageView) findViewById(R.id.btn_done);
        returnButton = (ImageView) findViewById(R.id.select_contacts_btn_return);
        doneButton.setImageDrawable(MaterialIcon.getDrawable(this, "ic_done", Color.parseColor("#ffffff"), 64));

        selectAllButton = (Button) findViewById(R.id.select_contacts_tosend_activity_select_all);
        deselectAllButton = (Button) findViewById(R.id.select_contacts_tosend_activity_deselect_all);
        emptyText = (TextView)findViewById(R.id.empty_text);
        selectAllButton.setVisibility(View.GONE);
        deselectAllButton.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
        // The activity itself is the listener, so the back tap arrives in the onClick override
        // below.
        returnButton.setOnClickListener(this);
        titleText.setText("选择部门");

        // The done handler is attached only when this extra is present. With any value other than
        // "EventActivity", tapping done does nothing.
        if(getIntent().getStringExtra("selectBussinessActivity")!=null){
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if("EventActivity".equals(getIntent().getStringExtra("selectBussinessActivity"))){
                        final String contactsStr =new Gson().toJson(selectedBeans);
                        Intent intent = new Intent();
                        intent.putExtra("list",contactsStr);
                        // The caller receives result code 1009 and a JSON array of the selected
                        // beans under "list".
                        setResult(1009,intent);
                        finish();
                    }
                }
            });

        }
    }
    @Override
    public void onClick(View v) {
        super.onClick(v);
        finish();
        ActivityTransitionUtils.applyExitTransition(SelectBusinessunitActivitiy.this);
    }
    /**
     * 加载部门列表
     */
    private void loadBusinessUnits() {
        // A single request with offset 0 and a limit of 5000 loads every unit up to that limit, so
        // the list has no paging.
        RequestParams rp = new RequestParams();
        rp.put("firstResult", "0");
        rp.put("maxResults", "5000");
        rp.put("entityName", "BusinessUnit");
        // Field names are joined with "@@@". The map keys read in the loop below are these same
        // names.
        rp.put("fieldNames", "name@@@unitCode@@@businessUnitId");
        rp.put("criteria", " (1=1) order by name ");
        HttpUtils.post("mobileApp/queryListView", rp, new JsonResponseHandler() {
            @Override
            public void onSuccess(String jsonStr) {
                LogUtils.logError("AsyncHttpClient", jsonStr);
                // An error reply only shows a toast. No adapter is set, so the list keeps showing
                // its empty view.
                if (JsonUtil.isResponseError(jsonStr)) {
                    Toast.makeText(
                            SelectBusinessunitActivitiy.this,
                            getString(R.string.request_data_wrong),
                            Toast.LENGTH_SHORT).show();
                } else {// 请求数据成功
                    DynamicListViewJsonEntity dynamicListViewJsonEntity = JsonUtil
                            .parseDynamicList(jsonStr);

                    dataList = dynamicListViewJsonEntity.getData();

                    businessBeans = new ArrayList<BusinessBean>();
                    Long tempId = 0L;
                    for (Map<String, String> data : dataList) {
                        BusinessBean bean = new BusinessBean();
                        bean.setBusinessUnitId(data.get("businessUnitId"));
                        bean.setName(data.get("name"));
                        bean.setUnitCode(data.get("unitCode"));
                        // Each bean's sort key is computed from its name by
                        // PinyinUtils.getSortKey.
                        bean.setSortKey(PinyinUtils.getSortKey(data.get("name")));
                        businessBeans.add(bean);
                    }
                    // When the result is empty, no adapter is attached and the empty view stays
                    // visible.
                    if (businessBeans.size() > 0) {
                        LogUtils.logDebug("list",""+businessBeans.toString());
                        showBusinessUnits(businessBeans);
                    }
                }
            }
        });
    }

    /**
     * 显示部门列表
     * @param businessBeans
     */
    private void showBusinessUnits(List<BusinessBean> businessBeans){
        // The adapter is given the alphabet bar along with the beans.
        businessAdapter = new SelectBusinessToSendAdapter(SelectBusinessunitActivitiy.this, businessBeans, alphabetBar);
        listView.setAdapter(businessAdapter);
        alphabetBar.setActivity(SelectBusinessunitActivitiy.this);
        alphabetBar.setListView(listView);
        alphabetBar.setHight(alphabetBar.getHeight());
        alphabetBar.setVisibility(View.VISIBLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                position = position - 1; // 列表（XListView）的第0行是头部
                BusinessBean contSelcted = (BusinessBean) businessAdapter.getItem(position);
                // Selection is kept in the adapter's static isSelected map, keyed by the same
                // shifted position. selectedBeans.remove(Object) matches by BusinessBean equals.
                if (SelectBusinessToSendAdapter.isSelected.get(position)) {// 判断是否已经被选中
                    SelectBusinessToSendAdapter.isSelected.put(position, false);// 已选——>不选
                    selectedBeans.remove(contSelcted);
                } else {
                    SelectBusinessToSendAdapter.isSelected.put(position, true);// 不选——>已选
                    selectedBeans.add(contSelcted);
                }
                // Redraws so each row reflects the updated isSelected map.
                businessAdapter.notifyDataSetChanged();/* 更新显示 */
            }
        });
    }
}
