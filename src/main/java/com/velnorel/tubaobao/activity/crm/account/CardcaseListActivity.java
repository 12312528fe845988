/*
 * Shows a pageable list of contacts that have a business card, and lets the user open a contact
 * read-only or go to card scanning. onCreate sends a privilege check and then the first page
 * request; both replies arrive asynchronously through JsonResponseHandler callbacks. loadCardCases
 * is the single loader for first load, pull-to-refresh and load-more, and it shares the
 * firstResult offset and the one adapter across those calls. The two privilege flags stay false
 * until the check reply sets them, so the scan button refuses until then.
 */
package com.velnorel.tubaobao.activity.crm.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.crm.listview.XListView;
import com.velnorel.tubaobao.adapter.ItemClickListener;
import com.velnorel.tubaobao.adapter.crm.account.CardCaseAdapter;
import com.velnorel.tubaobao.model.privilege.Privileges;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.DateFormatUtil;
import com.velnorel.tubaobao.utils.DialogUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CardcaseListActivity extends BaseActivity implements XListView.PullListener {

    /**
     * listView
     */
    private XListView listView;

    /**
     * adapter
     */
    private CardCaseAdapter adapter;


    /**
     * back btn
     */
    private ImageView backButton;

    /**
     * right btn
     */
    private Button rightButton;

    /**
     * title tv
     */
    private TextView titleView;


    /**
     * no data layout.
     */
    private LinearLayout noDataLayout;

    /**
     * The currently index.
     */
    private int firstResult = 0;

    /**
     * The number of each page.
     */
    private int pageSize = 10;


    /**
     * Both flags are set only by the loadPrivileges reply and start false, so the right button
     * shows the no-privileges toast until a positive reply arrives.
     */
    private boolean canCreateAccount;
    private boolean canCreateContact;

    /**
     * Load data.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.casecard_list_view_activity);
        // The privilege request is only sent here; its reply may come back before or after the
        // first page.
        loadPrivileges();
        initViews();
        loadFirstPage();
        // Must run after initViews(), which finds backButton and rightButton.
        setClickListeners();
    }

    /**
     * Find the views and set up the list view.
     */
    private void initViews() {
        listView = (XListView) findViewById(R.id.casecard_list_view_activity_listview);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        titleView = (TextView) findViewById(R.id.casecard_list_view_activity_title_tv);
        backButton = (ImageView) findViewById(R.id.casecard_list_view_activity_back_btn);
        rightButton = (Button) findViewById(R.id.casecard_list_view_activity_right_btn);
        noDataLayout = (LinearLayout) findViewById(R.id.casecard_list_view_activity_no_data_view_layout);
    }

    /**
     * Load the first page of card cases.
     */
    private void loadFirstPage() {

        loadCardCases(false, true);
    }


    /**
     * load cardcase
     *
     * @param isLoadMore
     * @param isFirstLoad
     */
    private void loadCardCases(final boolean isLoadMore, final boolean isFirstLoad) {
        // Anything but load-more restarts from the first row, so a refresh replaces the list with
        // page one.
        if (!isLoadMore) {
            firstResult = 0;
        }
        RequestParams params = new RequestParams();
        params.put("firstResult", firstResult);
        params.put("maxResults", String.valueOf(pageSize));
        params.put("entityName", "Contact");
        // Field names are joined with "@@@"; the row maps read in the item click listener use
        // these names as keys.
        params.put("fieldNames", "contactName@@@accountId@@@jobTitle@@@mobilePhone@@@businessCard");
        // Restricts rows to contacts whose businessCard is set, ordered by createdBy ascending.
        params.put("criteria", " (businessCard { is not null}) order by createdBy asc ");

        HttpUtils.sendRequest("mobileApp/queryListView", params,
                new JsonResponseHandler() {

                    @Override
                    public void onSuccess(String response) {
                        LogUtils.logDebug("CardCase", response);
                        // On an error reply, the loading dialog and both pull indicators are
                        // cleared so the list is not left spinning.
                        if (JsonUtil.isErrorResponse(response)) {
                            DialogUtils.dismissLoadingDialog();
                            stopListViewLoading();
                            Toast.makeText(CardcaseListActivity.this,
                                    getString(R.string.request_data_wrong), Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            List<Map<String, String>> list = JsonUtil.parseListViewEntity(response).getData();
                            // An empty first load shows the no-data layout instead of the list and
                            // leaves firstResult at 0.
                            if (isFirstLoad && list != null && list.size() == 0) {
                                listView.setVisibility(View.GONE);
                                noDataLayout.setVisibility(View.VISIBLE);
                            } else {
                                listView.setVisibility(View.VISIBLE);
                                noDataLayout.setVisibility(View.GONE);
                                // Advanced before the branches below, so it also moves on when a
                                // load-more reply is empty.
                                firstResult += pageSize;
                                // The adapter is created once with the first list and reused
                                // afterwards; later pages go through load or refresh.
                                if (adapter == null) {
                                    adapter = new CardCaseAdapter(CardcaseListActivity.this, list);
                                }
                                // The listener is replaced on every successful reply. It maps the
                                // row's "accountId-value" to the account id and "accountId" to the
                                // account name, then opens the contact page read-only.
                                adapter.setOnItemClickListener(new ItemClickListener() {
                                    @Override
                                    public void onClick(View view, Map<String, String> item) {

                                        String contactId = item.get("contactId");
                                        String contactName = item.get("contactName");
                                        String accountId = item.get("accountId-value");
                                        String accountName = item.get("accountId");
                                        Intent intent = new Intent(CardcaseListActivity.this, ContactHomePageActivity.class);
                                        intent.putExtra("contactId", contactId);

                                        intent.putExtra("contactName", contactName);
                                        intent.putExtra("accountId", accountId);
                                        intent.putExtra("accountName", accountName);
                                        intent.putExtra("pageStatus", "READONLYPAGE");

                                        startActivity(intent);
                                    }
                                });
                                if (listView.getAdapter() == null) {
                                    listView.setAdapter(adapter);
                                }
                                // Choosing the branch: load-more appends (adapter.load), refresh
                                // replaces (adapter.refresh), and the first load also replaces,
                                // without a toast.
                                if (!isFirstLoad && list != null) {
                                    if (isLoadMore) {
                                        // An empty next page ends paging. It shows the
                                        // no-more-data state and returns early, without dismissing
                                        // the loading dialog.
                                        if (list.size() == 0) {
                                            ToastUtils.showToast(
                                                    CardcaseListActivity.this,
                                                    R.string.event_list_inform_more_data);
                                            stopListViewLoading();
                                            listView.showNoMoreData();
                                            return;
                                        } else {
                                            Toast.makeText(CardcaseListActivity.this, "加载完成", Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                        adapter.load(list);
                                        stopListViewLoading();
                                        // For example, 7 rows with a pageSize of 10 means the
                                        // server has nothing further, so the footer switches to no
                                        // more data.
                                        if (list.size() < pageSize) {
                                            listView.showNoMoreData();
                                        }
                                    } else {
                                        ToastUtils.showToast(CardcaseListActivity.this,
                                                R.string.is_new_already);
                                        adapter.refresh(list);
                                        stopListViewLoading();
                                        if (list.size() < pageSize) {
                                            listView.showNoMoreData();
                                        }
                                    }
                                    DialogUtils.dismissLoadingDialog();
                                } else {
                                    adapter.refresh(list);

                                    DialogUtils.dismissLoadingDialog();
                                    if (list.size() < pageSize) {
                                        listView.showNoMoreData();
                                    }
                                }
                            }
                        }
                    }
                });
    }


    /**
     * Stop the loading of listView when load data.
     */
    private void stopListViewLoading() {
        // Both indicators are stopped, because the same loader serves pull-to-refresh and
        // load-more, and the shown refresh time is stamped with the current time.
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime(DateFormatUtil.formatDateTime(new Date()));
    }

    /**
     * Set click listeners for views.
     */
    private void setClickListeners() {

        // The activity itself handles both clicks in onClick below.
        backButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads from offset 0 and replaces the adapter contents.
        loadCardCases(false, false);


    }

    @Override
    public void onLoadMore() {
        // Loads the next page from the current firstResult and appends it.
        loadCardCases(true, false);
    }

    @Override
    public void onClick(View view) {
        // Handle generic processing if sub class does not manipulate.
        super.onClick(view);

        switch (view.getId()) {

            case R.id.casecard_list_view_activity_back_btn:
                finish();
                break;
            case R.id.casecard_list_view_activity_right_btn:
                // Scanning needs both privileges; if either flag is false the user only gets a
                // toast.
                if (!canCreateAccount || !canCreateContact) {
                    ToastUtils.showToast(this, R.string.no_privileges);
                    break;
                }
                Intent intent = new Intent(this,
                        CamcardScanningByBaiduActivity.class);
                startActivity(intent);
                ActivityTransitionUtils.applyEnterTransition(CardcaseListActivity.this);
                break;
            default:
                break;

        }
    }

    /**
     * Sends both privilege codes as a JSON list, then reads the reply as a map from integer key to
     * Boolean.
     */
    private void loadPrivileges() {
        List<Integer> codeList = new ArrayList<Integer>();
        codeList.add(Privileges.CREATE_ACCOUNT.getCode());
        codeList.add(Privileges.CREATE_CONTACT.getCode());
        RequestParams params = new RequestParams();
        params.put("pCodeList", JsonUtil.toJson(codeList));
        HttpUtils.sendRequest("mobileApp/checkPrivileges", params,
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        LogUtils.logError("AsyncHttpClient", response);
                        if (JsonUtil.isErrorResponse(response)) {
                            Toast.makeText(CardcaseListActivity.this,
                                    getString(R.string.request_data_wrong), Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            Map<Integer, Boolean> permissions = JsonUtil.fromJson(response, new TypeToken<Map<Integer, Boolean>>() {});
                            // A flag is true only when the map holds Boolean.TRUE under its key; a
                            // missing key, a false or null value, or a null map all leave it
                            // false.
                            canCreateAccount = permissions != null && Boolean.TRUE.equals(permissions.get(101));
                            canCreateContact = permissions != null && Boolean.TRUE.equals(permissions.get(601));
                        }
                    }
                });
    }

}
