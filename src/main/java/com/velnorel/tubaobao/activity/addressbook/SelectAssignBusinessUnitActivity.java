/*
 * Lets the user pick one business unit to assign to, and returns its name and id to the caller.
 * Rows come from "mobileApp/tbbAssignBizunit" in pages of 50, with pull-to-refresh, load-more and
 * search as the user types. The shared offset `firstResult` and the text `filterText` decide which
 * page is fetched. `requestSeq` makes sure only the newest request's response touches the list.
 * Tapping a row puts "bizName" and "bizId" into the result with RESULT_OK and closes the screen.
 */
package com.velnorel.tubaobao.activity.addressbook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.crm.listview.XListView;
import com.velnorel.tubaobao.model.crm.BizList;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.DateFormatUtil;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.widget.ClearEditText;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 选择指派的部门
 */
public class SelectAssignBusinessUnitActivity extends BaseActivity implements
        XListView.PullListener {

    /**
     * Rows currently shown. A refresh or search replaces the whole list, while load-more appends a
     * page to it.
     */
    private ArrayList<BizList> bizList = new ArrayList<BizList>();
    private ImageView returnButton;
    private String entityName;
    private String userId;
    /**
     * Row offset sent as "firstResult". A search or refresh resets it to 0 and load-more adds 50.
     * A failed load-more subtracts 50 again, so a retry asks for the same page.
     */
    private int firstResult;
    private XListView listView;
    private ClearEditText filterEdit;
    private TextView topBarTitle;
    private BizListAdapter bizListAdapter;
    /**
     * Last text typed into the filter box. Refresh and load-more send it again, so paging stays
     * inside the current search.
     */
    private String filterText = "";
    private String entityIds;
    /**
     * Counter raised once per request. Each callback compares its own captured value against this
     * one, so a late reply to an older keystroke cannot overwrite newer results.
     */
    private int requestSeq;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_assign_business_unit_to_send_activity);
        listView = (XListView) findViewById(R.id.select_assign_business_unit_to_send_activity_listview);
        topBarTitle = (TextView) findViewById(R.id.select_assign_business_unit_to_send_activity_topbar_title);
        returnButton = (ImageView) findViewById(R.id.select_assign_business_unit_to_send_activity_return);
        filterEdit = (ClearEditText) findViewById(R.id.select_assign_business_unit_to_send_activity_filter_edit_bydepartment);
        // 获取当前activity需要显示的资源数据
        entityName = getIntent().getStringExtra("entityName");
        userId = getIntent().getStringExtra("userId");
        entityIds = getIntent().getStringExtra("ids");
        // 允许加载更多、允许下拉刷新
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);
        // 实时搜索
        filterEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Each keystroke starts again from offset 0 and passes isClear true, so a search
                // result never shows the "already latest" toast.
                filterText = s.toString();
                firstResult = 0;
                loadBizList(false, true, filterText);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // 加载目标列表
        loadBizList(false, true, filterText);
        // 设置返回按钮
        bindBackButton();
    }

    /**
     * 加载部门列表
     * 
     * @param isForLoadMore
     *            是否为点击加载更多
     * @param isClear
     *            是否为首次加载或搜索，为true时不提示已是最新
     * @param searchText
     *            搜索关键字
     */
    private void loadBizList(boolean isForLoadMore, boolean isClear,
            String searchText) {
        RequestParams rp = new RequestParams();
        rp.put("entity", entityName);
        rp.put("userId", userId);
        rp.put("firstResult", firstResult);
        // The page size of 50 must match the 50 used in onLoadMore, in the rollbacks and in the
        // full-page check below.
        rp.put("maxResults", 50);
        rp.put("searchText", searchText);
        // The "ids" extra is sent only for these two entity names. For every other entity it is
        // read but not sent.
        if ("e__wlyy".equals(entityName) || "e__tqdj".equals(entityName)) {
            rp.put("ids", entityIds);
        }
        // The value is captured in a final local so the callback can tell whether a newer request
        // has started since this one.
        final int seq = ++requestSeq;
        HttpUtils.post("mobileApp/tbbAssignBizunit", rp,
                new JsonResponseHandler() {
                    public void onSuccess(String jsonStr) {
                        // A stale response returns before stopListLoading, so the newer request's
                        // response is the one that stops the indicators.
                        if (seq != requestSeq) {
                            return;
                        }
                        if (JsonUtil.isJson(jsonStr)) {
                            if (JsonUtil.isResponseError(jsonStr)) {
                                stopListLoading();
                                // Undoes the offset bump from onLoadMore. For example, 100 drops
                                // back to 50, so the next load-more asks for 100 again.
                                if (isForLoadMore) {
                                    firstResult -= 50;
                                }
                                Toast.makeText(
                                        SelectAssignBusinessUnitActivity.this,
                                        JsonUtil.getErrorMessage(jsonStr),
                                        Toast.LENGTH_SHORT).show();
                            } else {// 请求数据- Fine！
                                String bizJson = JsonUtil.getValue(jsonStr,
                                        "bizList");
                                ArrayList<BizList> list = JsonUtil.parseJson(
                                        bizJson, new TypeToken<ArrayList<BizList>>() {
                                        });
                                // Stops the refresh and load-more indicators and stamps the
                                // refresh time. Error responses stop them as well.
                                stopListLoading();
                                if (isForLoadMore) {
                                    // An empty page is what ends load-more. A short page such as
                                    // 20 rows keeps load-more enabled, and the next empty page
                                    // disables it.
                                    if (list.size() < 1) {
                                        ToastUtils
                                                .showRes(SelectAssignBusinessUnitActivity.this,
                                                        R.string.event_list_inform_more_data);
                                        listView.disablePullLoad();// 加载完毕不能够点击加载更多
                                    } else {
                                        listView.enablePullLoad();// 在此加载更多
                                    }
                                    // Recreates the list before appending if it is null.
                                    if (bizList == null) {
                                        bizList = new ArrayList<BizList>();
                                    }
                                    bizList.addAll(list);
                                } else {
                                    // 不是正在下拉刷新的时候才进行Toast提示
                                    if (!isClear) {
                                        ToastUtils.showRes(
                                                SelectAssignBusinessUnitActivity.this,
                                                R.string.is_new_already);
                                    }
                                    // Only a full page of 50 suggests more rows exist. A first
                                    // page of 37 rows disables load-more at once.
                                    if (list.size() == 50) {
                                        listView.enablePullLoad();// 在此加载更多
                                    } else {
                                        listView.disablePullLoad();// 加载完毕不能够点击加载更多
                                    }
                                    // The list reference is replaced, not copied. The adapter is
                                    // then pointed at this new list below.
                                    bizList = list;
                                }
                                // An empty result also replaces the rows already shown.
                                if (bizList != null) {
                                    // The adapter is built on the first result. Later
                                    // results only swap its list.
                                    if (bizListAdapter == null) {
                                        showBizList(bizList);
                                    } else {
                                        bizListAdapter.notifyDataChanged(bizList);
                                    }
                                }
                            }
                        } else {// 不是有效的json字符串
                            // Non-JSON replies get the same indicator stop and offset rollback as
                            // error responses, with a fixed message.
                            stopListLoading();
                            if (isForLoadMore) {
                                firstResult -= 50;
                            }
                            Toast.makeText(
                                    SelectAssignBusinessUnitActivity.this,
                                    "请求数据发生错误", Toast.LENGTH_SHORT).show();// 请求数据
                                                                            // -
                                                                            // 错误
                        }

                    }
                });
    }

    /**
     * 显示部门列表;
     *
     * @param bizList
     *            : 部门列表.
     */
    private void showBizList(List<BizList> bizList) {
        // The adapter keeps this same list reference. Later results swap it through
        // notifyDataChanged instead of building a new adapter.
        bizListAdapter = new BizListAdapter(SelectAssignBusinessUnitActivity.this,
                bizList);
        listView.setAdapter(bizListAdapter);// 绑定监听器
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // XListView添加头部后，position会从1开始.
                BizList bizEntity = bizListAdapter.getItem(position - 1);
                String bizName = bizEntity.getFieldsMap().getName().getValue();
                String bizId = bizEntity.getFieldsMap().getBusinessUnitId()
                        .getValue();
                // The caller reads the selection from the result intent extras "bizName" and
                // "bizId".
                Intent intent = new Intent();
                intent.putExtra("bizName", bizName);
                intent.putExtra("bizId", bizId);
                SelectAssignBusinessUnitActivity.this.setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * 设置返回按钮的点击事件
     *
     */
    private void bindBackButton() {
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectAssignBusinessUnitActivity.this.finish();
            }
        });
    }

    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh() {
        // Refresh passes isClear false, so a successful refresh shows the "already latest" toast.
        firstResult = 0;
        loadBizList(false, false, filterText);
    }

    /**
     * 上啦加载更多
     */
    @Override
    public void onLoadMore() {
        // For example, going from 0 to 50 requests rows 50 to 99 with the same filter text.
        firstResult = firstResult + 50;
        loadBizList(true, false, filterText);
    }

    /**
     * 设置下拉刷新和加载部件lable
     */
    private void stopListLoading() {
        // Both indicators are stopped whichever one was running, and the refresh label is set to
        // the current time formatted by DateFormatUtil.
        listView.stopRefresh();// 下拉刷新
        listView.stopLoadMore();// 上啦加载更多
        listView.setRefreshTime(DateFormatUtil.formatDate(new Date()));
    }

    /**
     * 部门列表的适配器
     *
     */
    public class BizListAdapter extends BaseAdapter {
        private List<BizList> businessList;
        private LayoutInflater inflater;
        private Context ctx;

        /**
         * The list is stored only when a context is given. Without one, businessList stays null
         * and getCount reports 0 rows.
         */
        public BizListAdapter(Context context, List<BizList> businessList) {
            this.ctx = context;
            if (context != null) {
                inflater = LayoutInflater.from(ctx);
                this.businessList = businessList;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BizList bizEntity = null;
            ViewHolder holder = null;
            // Inflates a row only when there is no recycled view. The ViewHolder kept in the
            // view's tag avoids calling findViewById again for reused rows.
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.select_biz_to_send_list_item_view, null);
                holder = new ViewHolder();
                holder.nameText = (TextView) convertView
                        .findViewById(R.id.select_biz_to_send_list_item_view_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            bizEntity = getItem(position);
            String dataName = bizEntity.getFieldsMap().getName().getValue();
            holder.nameText.setText(dataName);
            return convertView;

        }

        /**
         * Stores the caller's list by reference and redraws, so later changes to that list show up
         * after the next notify.
         */
        public void notifyDataChanged(List<BizList> bizList2) {
            this.businessList = bizList2;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list shows as an empty list instead of failing.
            return businessList == null ? 0 : businessList.size();
        }

        @Override
        public BizList getItem(int position) {
            return businessList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Does not redraw by itself, so callers must call notifyDataSetChanged afterwards.
         */
        public void remove(int index) {
            businessList.remove(index);
        }

        private class ViewHolder {
            TextView nameText;
        }
    }

}
