/*
 * Fragment form of the business-unit picker, hosted by EventShareActivity and reporting each
 * selection change straight to it. Its arguments supply the query criteria and the ids to
 * pre-mark, and the list loads when the view is created. onAttach must run first to capture the
 * host, which serves as the Context and receives every tap's outcome. Removals pass the single
 * bean, while additions pass the JSON of every bean added in this fragment.
 */
package com.velnorel.tubaobao.activity.addressbook;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.crm.account.QuickAlphabeticBar;
import com.velnorel.tubaobao.activity.crm.event.EventShareActivity;
import com.velnorel.tubaobao.adapter.crm.account.SelectBusinessToSendAdapter;
import com.velnorel.tubaobao.model.DynamicListViewJsonEntity;
import com.velnorel.tubaobao.model.crm.account.BusinessBean;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.PinyinUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectBusinessunitFragment extends Fragment {

    private List<Map<String, String>> dataList;
    private List<BusinessBean> businessBeans;
    private SelectBusinessToSendAdapter adapter;
    private ListView listView;
    private TextView fastPositionText;
    private QuickAlphabeticBar alphabetBar;
    private EventShareActivity shareActivity;
    private ArrayList<String> alreadySelected;
    private List<BusinessBean> selectedBeans = new ArrayList<BusinessBean>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be an EventShareActivity, otherwise this cast throws ClassCastException.
        shareActivity = (EventShareActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View parent = inflater.inflate(R.layout.select_contacts_to_send_frg, null);

        listView = (ListView) parent.findViewById(R.id.select_contacts_tosend_activity_listview);
        listView.setEmptyView(parent.findViewById(R.id.emptyText));
        fastPositionText = (TextView) parent.findViewById(R.id.select_contacts_tosend_activity_fast_position);
        alphabetBar = (QuickAlphabeticBar) parent.findViewById(R.id.select_contacts_tosend_activity_fast_scroller);

        // get data
        Bundle data = getArguments();
        // Arguments are required here: "criteria" is sent to the server as given, and
        // "alreadySelected" may be absent.
        String criteria = data.getString("criteria");
        alreadySelected = data.getStringArrayList("alreadySelected");
        loadBusinessUnits(criteria);
        return parent;
    }

    /**
     * 加载部门列表
     */
    private void loadBusinessUnits(String criteria) {
        RequestParams rp = new RequestParams();
        rp.put("firstResult", "0");
        rp.put("maxResults", "5000");
        rp.put("entityName", "BusinessUnit");
        rp.put("fieldNames", "name@@@unitCode@@@businessUnitId");
        // Unlike the activity, the filter and ordering come entirely from the caller's criteria.
        rp.put("criteria", criteria);
        HttpUtils.post("mobileApp/queryListView", rp, new JsonResponseHandler() {
            @Override
            public void onSuccess(String jsonStr) {
                LogUtils.logError("AsyncHttpClient", jsonStr);
                if (JsonUtil.isResponseError(jsonStr)) {
                    // The host activity serves as the context for the toast and the string lookup.
                    Toast.makeText(
                            shareActivity,
                            shareActivity.getString(R.string.request_data_wrong),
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
                        bean.setSortKey(PinyinUtils.getSortKey(data.get("name")));
                        businessBeans.add(bean);
                    }
                    // With no rows, no adapter is set and the empty view stays visible.
                    if (businessBeans.size() > 0) {
                        LogUtils.logDebug("list", "" + businessBeans.toString());
                        showBusinessUnits(businessBeans);
                    }
                }
            }
        });
    }

    /**
     * 显示部门列表
     *
     * @param businessBeans
     */
    private void showBusinessUnits(List<BusinessBean> businessBeans) {
        adapter = new SelectBusinessToSendAdapter(shareActivity, businessBeans, alphabetBar);
        listView.setAdapter(adapter);
        alphabetBar.setActivity(shareActivity);
        alphabetBar.setListView(listView);
        alphabetBar.setHight(alphabetBar.getHeight());
        alphabetBar.setVisibility(View.VISIBLE);

        // mark selected
        if (alreadySelected != null && alreadySelected.size() > 0) {
            for (String id : alreadySelected) {
                if (SelectBusinessToSendAdapter.allNameIndex.containsKey(id)) {
                    int position = SelectBusinessToSendAdapter.allNameIndex.get(id);
                    SelectBusinessToSendAdapter.isSelected.put(position, true);
                }
            }
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Unlike the activity, the position is used as-is to index the adapter.
                BusinessBean contSelcted = (BusinessBean) adapter.getItem(position);
                if (SelectBusinessToSendAdapter.isSelected.get(position)) {// 判断是否已经被选中
                    SelectBusinessToSendAdapter.isSelected.put(position, false);// 已选——>不选
                    selectedBeans.remove(contSelcted);
                    adapter.notifyDataSetChanged();/* 更新显示 */
                    // On deselect the host receives only the bean that was removed.
                    shareActivity.removeSelectedBusinessUnit(contSelcted);
                } else {
                    SelectBusinessToSendAdapter.isSelected.put(position, true);// 不选——>已选
                    selectedBeans.add(contSelcted);
                    adapter.notifyDataSetChanged();/* 更新显示 */
                    // On select the host receives the whole selectedBeans list as JSON, which
                    // holds only beans tapped in this fragment.
                    final String contactsStr = new Gson().toJson(selectedBeans);
                    shareActivity.updateSelectedBusinessUnits(contactsStr);
                }

            }
        });

    }

}
