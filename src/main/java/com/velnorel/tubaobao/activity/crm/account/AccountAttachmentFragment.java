/*
 * Shows one account's attachments in a pull-to-refresh list filled from the
 * mobileApp/queryListView endpoint. createView posts the first-page request. onRefresh and
 * onLoadMore each wait 2000 ms on a shared Handler; refreshFiles then restarts at offset 0, and
 * loadMoreFiles advances the offset by pageSize. Each successful response is unpacked row by row
 * into eight parallel lists, one per column, so index i in every list describes the same file.
 * Those lists are given to AccountHomePageActivityFileListAdapter, which is rebuilt or notified
 * when rows change, and finishLoading closes the list's indicators at the end of the refresh and
 * load-more responses.
 */
package com.velnorel.tubaobao.activity.crm.account;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.crm.listview.XListView;
import com.velnorel.tubaobao.adapter.crm.account.AccountHomePageActivityFileListAdapter;
import com.velnorel.tubaobao.model.CustomizableHomeNumber;
import com.velnorel.tubaobao.model.DynamicListViewJsonEntity;
import com.velnorel.tubaobao.model.HomeEventNumber;
import com.velnorel.tubaobao.utils.DateFormatUtil;
import com.velnorel.tubaobao.utils.DialogUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.widget.BaseListWidget;
import com.ypy.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * List of Attachment records fetched 500 per page. Row columns are kept in parallel lists that
 * each instance passes to its file adapter.
 */
public class AccountAttachmentFragment extends BaseListWidget {

    /**
     * Sent as entityName in every request; it is static, so all instances query the same entity.
     */
    private static String attachmentEntityName = "Attachment";

    private AccountHomePageActivityFileListAdapter fileAdapter;

    private XListView listView;

    private View rootView;

    /**
     * Index of the first row of the current page, sent as firstResult. createView and refreshFiles
     * set it to 0, and each load-more raises it by pageSize. A load-more that gets an error
     * response lowers it again, e.g. 0 → 500 → 1000, then back to 500.
     */
    private int pageOffset = 0;

    /**
     * Rows asked for per request (maxResults). A response with fewer rows than this is treated as
     * the last page and turns load-more off.
     */
    private static int pageSize = 500;

    /**
     * Row count of the first page from createView, compared there with pageSize.
     */
    private int lastLoadCount = 0;

    /**
     * One Handler shared by all instances. The refresh and load-more tasks posted to it run 2000
     * ms later on the looper of the thread that created it.
     */
    private static Handler handler = new Handler();

    //文件名
    private ArrayList<String> fileNames = new ArrayList<String>();
    //文件id
    private ArrayList<String> fileIds = new ArrayList<String>();
    //文件链接
    private ArrayList<String> fileUrls = new ArrayList<String>();
    //文件创建者
    private ArrayList<String> fileCreators = new ArrayList<String>();
    //文件类型
    private ArrayList<String> fileTypes = new ArrayList<String>();
    //文件创建时间
    private ArrayList<String> fileDates = new ArrayList<String>();
    //文件大小
    private ArrayList<Integer> fileSizes = new ArrayList<Integer>();
    //文件对应实体objectId
    private ArrayList<String> objectIds = new ArrayList<String>();
    /**
     * Passed unchanged as accountid in each request; it stays null when one of the shorter
     * constructors was used.
     */
    private String accountId;
    /**
     * Sent as accountFileView in each request; it is false unless the five-argument constructor
     * set it.
     */
    private boolean accountFileView;


    public AccountAttachmentFragment() {
        super();
    }

    public AccountAttachmentFragment(Context context, String tabName,
                                     String untranslatedTabName) {
        super(context, tabName, untranslatedTabName);
    }

    /**
     * accountId and accountFileView are sent as "accountid" and "accountFileView" with every page
     * request.
     */
    public AccountAttachmentFragment(Context context, String tabName,
                                     String untranslatedTabName, String accountId, boolean accountFileView) {
        super(context, tabName, untranslatedTabName);
        this.accountId = accountId;
        this.accountFileView = accountFileView;

    }

    /**
     * Pull-to-refresh callback. The reload is deferred 2000 ms through the shared handler, so the
     * refresh header stays visible at least that long before refreshFiles posts its request.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // refresh data controller
                refreshFiles();
            }
        }, 2000);

    }

    /**
     * Load-more callback; like onRefresh, it waits 2000 ms before loadMoreFiles posts the
     * next-page request.
     */
    @Override
    public void onLoadMore() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadMoreFiles();
            }
        }, 2000);

    }

    /**
     * Builds the list view and immediately posts the first-page request. The returned view is
     * shown at once and is filled in when the response arrives, either with an adapter or with a
     * no-data tip added to rootView.
     */
    @Override
    public View createView() {
        rootView = (RelativeLayout) LayoutInflater.from(getContext()).inflate(
                R.layout.account_home_page_activity_contact_list_layout_view, null);

        listView = (XListView) rootView
                .findViewById(R.id.account_home_page_activity_contact_listview);
        listView.setDividerHeight(0);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        // Registers this widget so pull and load-more gestures call back into onRefresh and
        // onLoadMore.
        listView.setXListViewListener(this);

        RequestParams params = new RequestParams();
        // Paging starts over at 0, so later load-more requests count on from this first page.
        pageOffset = 0;
        params.put("firstResult", pageOffset);
        params.put("maxResults", pageSize);
        params.put("entityName", attachmentEntityName);
        // Column names joined by "@@@". The response rows come back as maps read by these names
        // below, and objectId is read under the key "objectId-value".
        params.put(
                "fieldNames",
                "attachmentId@@@objectId@@@attachmentFileName@@@attachmentFileUrl@@@attachmentFileSize@@@attachmentType@@@createdOn@@@createdBy");
        params.put("accountFileView", accountFileView);
        params.put("accountid", accountId);
        params.put("criteria", getCriteria());

        // Asynchronous: onSuccess runs later with the raw JSON text, after createView has already
        // returned rootView.
        HttpUtils.post("mobileApp/queryListView", params,
                new JsonResponseHandler() {

                    @Override
                    public void onSuccess(String response) {
                        LogUtils.logError("AsyncHttpClient", response);
                        // An error response only shows a toast; the lists, the adapter and
                        // lastLoadCount stay as they were.
                        if (JsonUtil.isErrorResponse(response)) {
                            Toast.makeText(getContext(),
                                    R.string.request_data_wrong,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        DynamicListViewJsonEntity entity = JsonUtil
                                .parseListViewEntity(response);
                        int size = entity.getData().size();
                        lastLoadCount = size;
                        List<Map<String, String>> data = entity
                                .getData();
                        // Fewer than 500 rows means there is no further page, so the footer's
                        // load-more is switched off. Exactly 500 rows leave it on for
                        // loadMoreFiles.
                        if (lastLoadCount < pageSize) {
                            listView.disableLoadMore();
                        }
                        // Empty result: no adapter is built. Instead a no-data tip is inflated
                        // against rootView with attachToRoot false, then added to rootView
                        // explicitly.
                        if (data.size() == 0) {
                            View tipView = LayoutInflater.from(getContext()).inflate(
                                    R.layout.page_no_data_tips, (ViewGroup) rootView, false);
                            rootView.setBackgroundResource(R.drawable.common_content_layout_bg);
                            TextView tv = (TextView) tipView
                                    .findViewById(R.id.page_no_data_remind);
                            tv.setText(R.string.file_no_data_remind);
                            ((ViewGroup) rootView).addView(tipView);
                            EventBus.getDefault().post(new HomeEventNumber(0, 4));
                        } else {
                            // The lists may still hold rows from an earlier createView call, so
                            // they are emptied before this page is added.
                            fileNames.clear();
                            fileUrls.clear();
                            fileIds.clear();
                            fileCreators.clear();
                            fileTypes.clear();
                            fileDates.clear();
                            fileSizes.clear();
                            objectIds.clear();
                            LogUtils.logDebug("attachmentData", data + "");
                            for (int i = 0; i < data.size(); i++) {
                                fileNames.add(data.get(i).get(
                                        "attachmentFileName"));
                                fileUrls.add(data.get(i).get(
                                        "attachmentFileUrl"));
                                fileIds.add(data.get(i).get(
                                        "attachmentId"));

                                fileCreators.add(data.get(i).get(
                                        "createdBy"));

                                fileTypes.add(data.get(i).get(
                                        "attachmentType"));
                                // An empty date is added when createdOn is empty. Characters
                                // 5..10 of "yyyy-MM-dd..." give "MM-dd".
                                if (data.get(i).get("createdOn") != null && !"".equals(data.get(i).get("createdOn"))) {
                                    fileDates.add(data.get(i).get("createdOn").substring(5, 10));
                                } else {
                                    fileDates.add("");
                                }

                                // The size must be an integer string. A missing or non-numeric
                                // value makes parseInt throw NumberFormatException, which ends the
                                // loop part way through this response.
                                fileSizes.add(Integer.parseInt(data.get(i)
                                        .get("attachmentFileSize")));
                                objectIds.add(data.get(i).get(
                                        "objectId-value"));
                            }
                            // A new adapter is built over the refilled lists and set on the list
                            // view, replacing any earlier one.
                            fileAdapter = new AccountHomePageActivityFileListAdapter(
                                    getContext(), fileNames, fileUrls, fileIds,
                                    fileCreators, fileDates, fileSizes,
                                    fileTypes, objectIds);
                            listView.setAdapter(fileAdapter);
                            fileAdapter.notifyDataSetChanged();
                        }
                        // Both counts are posted on the default EventBus for every successful
                        // response, the empty case included. HomeEventNumber carries tag 4, and
                        // CustomizableHomeNumber carries the value of getEntityName().
                        EventBus.getDefault().post(new HomeEventNumber(data.size(), 4));
                        EventBus.getDefault().post(new CustomizableHomeNumber(data.size(), getEntityName()));
                    }
                });

        return rootView;
    }

    /**
     * Fetches the page after the current one and appends its rows to the parallel lists, leaving
     * earlier rows in place. Paging values are sent as strings here, whereas createView sends them
     * as ints.
     */
    private void loadMoreFiles() {
        RequestParams params = new RequestParams();
        // The offset moves before the request is sent; with pageSize 500, the second page starts
        // at 500 and the third at 1000.
        pageOffset += pageSize;
        params.put("firstResult", String.valueOf(pageOffset));
        params.put("maxResults", String.valueOf(pageSize));
        params.put("entityName", attachmentEntityName);
        params.put("accountFileView", accountFileView);
        params.put("accountid", accountId);
        params.put(
                "fieldNames",
                "attachmentId@@@objectId@@@attachmentFileName@@@attachmentFileUrl@@@attachmentFileSize@@@attachmentType@@@createdOn@@@createdBy");
        params.put("criteria", getCriteria());

        HttpUtils.post("mobileApp/queryListView", params,
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        DialogUtils.dismissLoadingDialog();
                        if (JsonUtil.isErrorResponse(response)) {
                            ToastUtils.showToast(getContext(),
                                    R.string.backend_data_request_fail);
                            // Undoes the advance so the next load-more asks for the same page
                            // again, e.g. 1000 goes back to 500.
                            pageOffset -= pageSize;
                            finishLoading();
                            return;
                        }
                        LogUtils.logDebug("attachment", response);
                        DynamicListViewJsonEntity dynamicListViewJsonEntity = JsonUtil
                                .parseListViewEntity(response);
                        List<Map<String, String>> data = dynamicListViewJsonEntity
                                .getData();
                        // No rows: a "没有更多" toast is shown, the lists are left unchanged and
                        // pageOffset stays advanced.
                        if (data.size() == 0) {
                            Toast.makeText(getContext(),
                                    "没有更多",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            if (data.size() < pageSize) {
                                listView.disableLoadMore();
                            }
                            // Appends each column in the same order as createView, so the lists
                            // stay aligned and one index still addresses one file.
                            for (int i = 0; i < data.size(); i++) {
                                fileNames.add(data.get(i).get(
                                        "attachmentFileName"));
                                fileUrls.add(data.get(i).get(
                                        "attachmentFileUrl"));
                                fileIds.add(data.get(i).get(
                                        "attachmentId"));
                                fileCreators.add(data.get(i).get(
                                        "createdBy"));
                                fileTypes.add(data.get(i).get(
                                        "attachmentType"));
                                if (data.get(i).get("createdOn") != null && !"".equals(data.get(i).get("createdOn"))) {
                                    fileDates.add(data.get(i).get("createdOn").substring(5, 10));
                                } else {
                                    fileDates.add("");
                                }
                                fileSizes.add(Integer.parseInt(data.get(i)
                                        .get("attachmentFileSize")));
                                objectIds.add(data.get(i).get(
                                        "objectId-value"));
                            }
                            // Built here only when createView produced no adapter, because its
                            // first page was empty or returned an error. Otherwise the existing
                            // adapter was built over these same list objects and is only notified
                            // below.
                            if (fileAdapter == null) {
                                fileAdapter = new AccountHomePageActivityFileListAdapter(
                                        getContext(), fileNames, fileUrls, fileIds,
                                        fileCreators, fileDates, fileSizes,
                                        fileTypes, objectIds);

                                listView.setAdapter(fileAdapter);
                            }
                            fileAdapter.notifyDataSetChanged();
                        }
                        // Reached on the success path; the error path calls it before returning,
                        // so the load-more footer is closed either way.
                        finishLoading();
                    }
                });
    }

    /**
     * Reloads from offset 0. The lists are emptied and the adapter notified before the request is
     * sent, so the list shows no rows while the request is in flight.
     */
    private void refreshFiles() {
        fileNames.clear();
        fileUrls.clear();
        fileIds.clear();
        fileCreators.clear();
        fileTypes.clear();
        fileDates.clear();
        fileSizes.clear();
        objectIds.clear();
        if (fileAdapter != null) {
            fileAdapter.notifyDataSetChanged();
        }

        RequestParams params = new RequestParams();

        pageOffset = 0;

        params.put("firstResult", String.valueOf(pageOffset));
        params.put("maxResults", String.valueOf(pageSize));

        params.put("entityName", attachmentEntityName);

        params.put(
                "fieldNames",
                "attachmentId@@@objectId@@@attachmentFileName@@@attachmentFileUrl@@@attachmentFileSize@@@attachmentType@@@createdOn@@@createdBy");

        params.put("criteria", getCriteria());
        params.put("accountFileView", accountFileView);
        params.put("accountid", accountId);

        HttpUtils.post("mobileApp/queryListView", params,
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        DialogUtils.dismissLoadingDialog();

                        // On an error response the lists stay cleared and pageOffset stays 0.
                        if (JsonUtil.isErrorResponse(new String(response))) {
                            ToastUtils.showToast(getContext(),
                                    R.string.backend_data_request_fail);
                            finishLoading();
                            return;
                        }

                        // 更新成功
                        ToastUtils.showToast(getContext(),
                                R.string.is_new_already);

                        LogUtils.logDebug("attachment", response);
                        DynamicListViewJsonEntity dynamicListViewJsonEntity = JsonUtil
                                .parseListViewEntity(response);
                        List<Map<String, String>> data = dynamicListViewJsonEntity
                                .getData();
                        // An empty result keeps the cleared lists and the existing adapter, so the
                        // list shows nothing and load-more keeps its previous setting.
                        if (data.size() != 0) {
                            // For example, 320 rows turn load-more off, while 500 rows turn it
                            // back on after an earlier short page had disabled it.
                            if (data.size() < pageSize) {
                                listView.disableLoadMore();
                            } else {
                                listView.enableLoadMore();
                            }
                            for (int i = 0; i < data.size(); i++) {
                                fileNames.add(data.get(i).get(
                                        "attachmentFileName"));
                                fileUrls.add(data.get(i).get(
                                        "attachmentFileUrl"));
                                fileIds.add(data.get(i).get(
                                        "attachmentId"));
                                fileCreators.add(data.get(i).get(
                                        "createdBy"));

                                fileTypes.add(data.get(i).get(
                                        "attachmentType"));
                                if (data.get(i).get("createdOn") != null && !"".equals(data.get(i).get("createdOn"))) {
                                    fileDates.add(data.get(i).get("createdOn").substring(5, 10));
                                } else {
                                    fileDates.add("");
                                }
                                fileSizes.add(Integer.parseInt(data.get(i)
                                        .get("attachmentFileSize")));
                                objectIds.add(data.get(i).get(
                                        "objectId-value"));
                            }
                            // Rebuilds the adapter over the refilled lists, as createView does.
                            fileAdapter = new AccountHomePageActivityFileListAdapter(
                                    getContext(), fileNames, fileUrls, fileIds,
                                    fileCreators, fileDates, fileSizes,
                                    fileTypes, objectIds);
                            listView.setAdapter(fileAdapter);
                            fileAdapter.notifyDataSetChanged();
                        }
                        finishLoading();
                        // A full page of 500 rows enables load-more again after finishLoading; the
                        // branch above has already done this for full pages.
                        if (dynamicListViewJsonEntity.getData().size() == pageSize) {
                            listView.enableLoadMore();
                        }
                    }
                });
    }

    /**
     * Stops both the refresh header and the load-more footer and stamps the current time. It runs
     * for every response on the refresh and load-more paths.
     */
    private void finishLoading() {

        listView.stopRefresh();
        listView.stopLoadMore();
        // The time shown under the refresh header is the current moment as formatted by
        // DateFormatUtil.
        String now = DateFormatUtil.formatDateTime(new Date());
        listView.setRefreshTime(now);
    }
}
