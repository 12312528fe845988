/*
 * Shows Activity records in a pull-to-refresh list filled from mobileApp/queryListView; each row
 * has a type label, content, avatar, relative date and HH:mm time. createView builds the list and
 * calls loadFirstPage, which parses the response into eventEntity, binds rows through an anonymous
 * ItemViewBinder and installs a DynamicListViewAdapter. onRefresh and onLoadMore wait 2000 ms on a
 * shared Handler. Then refreshData replaces the adapter's rows starting at offset 0, and
 * loadMoreData appends the next pageSize rows to eventList. Tapping a row opens
 * EventViewGraphActivity, and setEventDate with setDateSpans renders the date column in mixed text
 * sizes.
 */
package com.velnorel.tubaobao.activity.crm.account;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.crm.event.EventViewGraphActivity;
import com.velnorel.tubaobao.activity.crm.listview.XListView;
import com.velnorel.tubaobao.adapter.SortLetterDrawer;
import com.velnorel.tubaobao.adapter.DynamicListViewAdapter;
import com.velnorel.tubaobao.adapter.ItemViewBinder;
import com.velnorel.tubaobao.model.CustomizableHomeNumber;
import com.velnorel.tubaobao.model.DynamicListViewJsonEntity;
import com.velnorel.tubaobao.model.HomeEventNumber;
import com.velnorel.tubaobao.utils.DateFormatUtil;
import com.velnorel.tubaobao.utils.DateUtil;
import com.velnorel.tubaobao.utils.DialogUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.loader.ImageLoader;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.widget.AtAndFaceTextView;
import com.velnorel.tubaobao.widget.BaseListWidget;
import com.velnorel.tubaobao.widget.RoundedImageView;
import com.ypy.eventbus.EventBus;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Pull-to-refresh list of Activity records matching getCriteria(), fetched 500 per page. Each
 * instance keeps its own list view, adapter and paging offset.
 */
public class AccountContactEventFragment extends BaseListWidget {


    private static String contactEntityName = "Contact";

    /**
     * Sent as entityName in every request of this class.
     */
    private static String activityEntityName = "Activity";

    /**
     * Offset sent as firstResult. loadFirstPage and refreshData reset it to 0, loadMoreData raises
     * it by pageSize, and it is lowered again if that request gets an error response.
     */
    private int firstResult = 0;

    /**
     * Rows per request; a page shorter than this disables load-more.
     */
    private static int pageSize = 500;

    /**
     * Shared by all instances; it defers the refresh and load-more work by 2000 ms.
     */
    private static Handler handler = new Handler();

    /**
     * Parsed first page; the adapter is built from it.
     */
    private DynamicListViewJsonEntity eventEntity;

    /**
     * Row count of the first page, set in loadFirstPage.
     */
    private int loadedCount = 0;

    /**
     * Null until loadFirstPage succeeds; refreshData uses this to choose between a full first load
     * and a data swap.
     */
    private DynamicListViewAdapter eventAdapter;

    /**
     * Rows currently given to the adapter. It starts as the first page's data list, is replaced on
     * refresh and is extended in place on load-more.
     */
    private List<Map<String, String>> eventList;

    private XListView listView;
    private View rootView;

    public AccountContactEventFragment() {
        super();
    }


    public AccountContactEventFragment(Context context, String tabName,
                                       String entityName) {
        super(context, tabName, entityName);
    }

    /**
     * The 2000 ms delay keeps the refresh header up at least that long before refreshData starts.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshData();
            }
        }, 2000);
    }

    @Override
    public void onLoadMore() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadMoreData();
            }
        }, 2000);
    }

    /**
     * Returns rootView at once; rows or a no-data tip appear when the first-page response arrives.
     */
    @Override
    public View createView() {

        rootView = (RelativeLayout) LayoutInflater.from(getContext()).inflate(
                R.layout.account_contact_event_list, null);
        listView = (XListView) rootView.findViewById(R.id.account_contact_content_lv);
        listView.setDividerHeight(0);

        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);

        listView.setXListViewListener(this);

        loadFirstPage();
        return rootView;
    }

    /**
     * Posts the request for rows 0 to 499 and, on success, builds the row binder and the adapter.
     * An error response only shows a toast and leaves eventAdapter as it was, which is null after
     * a failed first load.
     */
    private void loadFirstPage() {
        RequestParams params = new RequestParams();
        firstResult = 0;
        params.put("firstResult", firstResult);
        params.put("maxResults", pageSize);
        params.put("entityName", activityEntityName);
        // Field names joined by "@@@". The binder reads rows by these keys, and also by keys
        // outside this list such as "systemTypeCode-label", "sharingAt", "myAvatar" and
        // "activityId".
        params.put("fieldNames", "content@@@reminderTime@@@owningUser@@@systemTypeCode@@@createdOn@@@createdBy@@@finished@@@likeCount@@@commentCount@@@principalId");
        params.put("criteria", getCriteria());
        HttpUtils.post("mobileApp/queryListView", params,
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        LogUtils.logError("AsyncHttpClient", response);
                        if (JsonUtil.isErrorResponse(response)) {
                            Toast.makeText(getContext(),
                                    R.string.request_data_wrong,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        eventEntity = JsonUtil.parseListViewEntity(response);

                        // Runs for each row that is bound, with that row's map. systemTypeCode and
                        // finished must be integer strings, and createdOn must start "yyyy-MM-dd"
                        // followed by a space and a time; otherwise parseInt, substring or the
                        // split index throws while the row is bound.
                        ItemViewBinder itemBinder = new ItemViewBinder() {
                            @Override
                            public void bindView(final int position, View view,
                                                 ViewGroup parent, final Map<String, String> item) {

                                Button SystemTypeCodeTv = (Button) view.findViewById(
                                        R.id.account_contact_list_event_SystemTypeCode);

                                TextView timeTv = (TextView) view.findViewById(
                                        R.id.account_contact_list_event_time);

                                TextView eventTimeTv = (TextView) view.findViewById(
                                        R.id.account_contact_list_event_date);
                                AtAndFaceTextView mContent = (AtAndFaceTextView) view.findViewById(
                                        R.id.account_contact_list_event_tvContent);
                                mContent.setContent(item.get("content"), item.get("sharingAt"));

                                RoundedImageView mAvatarImg = (RoundedImageView) view.findViewById(
                                        R.id.account_contact_list_event_img);

                                String AvatarImg = item.get("myAvatar");
                                loadAvatar(getContext(), AvatarImg, mAvatarImg);

                                String systemTypeCode = item.get("systemTypeCode");
                                int eventSetting = Integer.parseInt(systemTypeCode);

                                String eventTime = item.get("createdOn");


                                String eventFinished = item.get("finished");

                                int eventFinishedLevel = Integer.parseInt(eventFinished);
                                RelativeLayout lyEvent = (RelativeLayout) view.findViewById(R.id.account_contact_lay);

                                // Each bind sets a fresh listener that captures this row's item,
                                // so a recycled view opens the activity it currently shows.
                                lyEvent.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(getContext(),
                                                EventViewGraphActivity.class);

                                        // The detail screen receives the activity id, the type
                                        // code parsed to an int, and the fixed "eventCheckParam"
                                        // marker.
                                        intent.putExtra("activityId", item.get("activityId"));
                                        intent.putExtra("systemType", Integer.parseInt(item.get("systemTypeCode")));
                                        intent.putExtra("eventMsgParam", "eventCheckParam");
                                        getContext().startActivity(intent);
                                    }
                                });
                                AccountContactEventFragment.setEventDate(eventTimeTv, eventTime);
                                SystemTypeCodeTv.setText(item.get("systemTypeCode-label"));
                                // Takes the first five characters of the token after the space,
                                // e.g. "09:30:00" gives "09:30".
                                timeTv.setText(eventTime.split(" ")[1].substring(0, 5));
                            }
                        };
                        // Fewer than 500 rows means this is the only page.
                        if (eventEntity.getData().size() < pageSize) {

                            listView.disableLoadMore();
                        }

                        eventAdapter = new DynamicListViewAdapter(
                                getContext(),
                                eventEntity,
                                "account_contact_list_event_",
                                R.layout.account_contact_event_list_item,
                                "createdOn", "account_contact_list_event_date",
                                itemBinder);
                        eventAdapter.setSortLetterDrawer(new SortLetterDrawer());
                        // DefaultSortLetterDisplayer is an inner class, so it is created through
                        // this adapter instance.
                        eventAdapter.setSortLetterDisplayer(eventAdapter.new DefaultSortLetterDisplayer());


                        // Keeps a reference to the entity's own data list; loadMoreData appends
                        // into this same list.
                        eventList = eventEntity.getData();
                        loadedCount = eventEntity.getData().size();
                        listView.setAdapter(eventAdapter);
                        // Empty result: the adapter is still set with no rows, a no-data tip is
                        // added to rootView and load-more is turned off.
                        if (eventList.size() == 0) {
                            View tipView = LayoutInflater.from(getContext())
                                    .inflate(R.layout.page_no_data_tips, (ViewGroup) rootView, false);
                            TextView tv = (TextView) tipView
                                    .findViewById(R.id.page_no_data_remind);
                            tv.setText(R.string.activities_no_data_remind);
                            ((ViewGroup) rootView).addView(tipView);
                            listView.disableLoadMore();
                        }

                        // Counts are posted on the default EventBus after every successful first
                        // load, 0 included; HomeEventNumber carries tag 1.
                        EventBus.getDefault().post(new HomeEventNumber(eventList.size(), 1));
                        EventBus.getDefault().post(new CustomizableHomeNumber(eventList.size(), getEntityName()));

                        rootView.setBackgroundResource(R.drawable.common_content_layout_bg);
                    }
                });
    }

    /**
     * Renders createdOn into the date column. A date part equal to DateUtil.getCurrentDate() shows
     * the "today" string, and the same year shows "dd/MM月". One or two years back shows "去年" or
     * "前年" with month and day, and any other year shows the full year. Year, month and day are cut
     * at fixed positions, so str must start with "yyyy-MM-dd".
     */
    private static void setEventDate(TextView eventTimeTv, String str) {
        String currentData = DateUtil.getCurrentDate();
        String[] dateStr = str.split(" ");
        // 用数字形势表示月份
        if (dateStr[0].equals(currentData)) {
            eventTimeTv.setText(R.string.today);
        } else {
            if (str.substring(0, 4).equals(
                    currentData.substring(0, 4))) {
                String first = str.substring(8, 10);
                String second = str.substring(5, 7) + "月";
                // In "dd/MM月", characters 0–2 ("dd/") get 30 px and characters 3–5 ("MM月") get 24
                // px, so the day is drawn larger.
                SpannableString spanableInfo = new SpannableString(first + "/" + second);
                spanableInfo.setSpan(new AbsoluteSizeSpan(30), 0, 3,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanableInfo.setSpan(new AbsoluteSizeSpan(24), 3, 6,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                eventTimeTv.setText(spanableInfo);

            } else {
                int lastYear = Integer.parseInt(str.substring(0, 4));
                int currentDataYear = Integer.parseInt(currentData.substring(0,
                        4));
                // The years are compared as numbers; a year later than the current one, or three
                // or more years back, takes the last branch and shows the full year.
                if (lastYear == currentDataYear - 1) {
                    setDateSpans("去年 "
                            + str.substring(5, 7) + "月" + str.substring(8, 10)
                            + "日", eventTimeTv, false);
                } else if (lastYear == currentDataYear - 2) {
                    setDateSpans("前年 "
                            + str.substring(5, 7) + "月" + str.substring(8, 10)
                            + "日", eventTimeTv, false);
                } else {
                    setDateSpans(str.substring(0, 4) + "年 " + str.substring(5, 7)
                            + "月" + str.substring(8, 10) + "日", eventTimeTv, true);
                }
            }
        }
    }

    /**
     * Sets sizes at fixed indexes that match the two strings built in setEventDate: digits get 30
     * px and labels 24 px.
     */
    private static void setDateSpans(String text, TextView eventTimeTv,
                                     boolean isFourDigitYear) {
        SpannableString spanableInfo = new SpannableString(text);
        if (isFourDigitYear) {
            // For "yyyy年 MM月dd日": indexes 0–5 ("yyyy年 ") get 24, 6–7 (MM) get 30, 8 (月) gets 24,
            // 9–10 (dd) get 30 and 11 (日) gets 24.
            spanableInfo.setSpan(new AbsoluteSizeSpan(24), 0, 6,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanableInfo.setSpan(new AbsoluteSizeSpan(30), 6, 8,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanableInfo.setSpan(new AbsoluteSizeSpan(24), 8, 9,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanableInfo.setSpan(new AbsoluteSizeSpan(30), 9, 11,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanableInfo.setSpan(new AbsoluteSizeSpan(24), 11, 12,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // For "去年 MM月dd日" or "前年 MM月dd日": indexes 0–2 (prefix and space) get 24, 3–4 (MM) get
            // 30, 5 (月) gets 24, 6–7 (dd) get 30 and 8 (日) gets 24.
            spanableInfo.setSpan(new AbsoluteSizeSpan(24), 0, 3,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanableInfo.setSpan(new AbsoluteSizeSpan(30), 3, 5,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanableInfo.setSpan(new AbsoluteSizeSpan(24), 5, 6,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanableInfo.setSpan(new AbsoluteSizeSpan(30), 6, 8,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanableInfo.setSpan(new AbsoluteSizeSpan(24), 8, 9,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        eventTimeTv.setText(spanableInfo);
    }

    // 加载头像
    private static void loadAvatar(Context context, String avatarImgUrl,
                                   ImageView imageview) {
        LogUtils.logError("avatarImgUrl.......", "....." + avatarImgUrl);
        // A null or empty URL skips loading and leaves the image view as it is. Otherwise
        // ImageLoader loads the URL, with default_avatar passed for both drawable arguments.
        if (avatarImgUrl != null && !"".equals(avatarImgUrl)) {
            ImageLoader.loadImage(context, imageview,
                    avatarImgUrl, R.drawable.default_avatar, R.drawable.default_avatar);
        }
    }

    /**
     * Until a first load has produced an adapter, a refresh only closes the indicators and runs
     * loadFirstPage again.
     */
    private void refreshData() {
        if (eventAdapter == null) {
            finishLoading();
            loadFirstPage();
            return;
        }
        RequestParams params = new RequestParams();
        // Paging restarts here, so a later load-more asks for rows from 500 onward.
        firstResult = 0;
        params.put("firstResult", firstResult);
        params.put("maxResults", pageSize);
        params.put("entityName", activityEntityName);
        params.put("fieldNames",
                "content@@@reminderTime@@@owningUser@@@systemTypeCode@@@createdOn@@@createdBy@@@finished@@@likeCount@@@commentCount@@@principalId");
        params.put("criteria", getCriteria());
        HttpUtils.post("mobileApp/queryListView", params,
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        DialogUtils.dismissLoadingDialog();

                        if (JsonUtil.isErrorResponse(new String(response))) {
                            ToastUtils.showToast(getContext(),
                                    R.string.backend_data_request_fail);
                            finishLoading();
                            return;
                        } else {
                            ToastUtils.showToast(getContext(),
                                    R.string.is_new_already);
                            DynamicListViewJsonEntity dynamicListViewJsonEntity = JsonUtil
                                    .parseListViewEntity(new String(response));
                            // An empty refresh shows a toast and keeps the rows already displayed;
                            // load-more keeps its previous setting.
                            if (dynamicListViewJsonEntity.getData().size() < 1) {
                                ToastUtils.showToast(getContext(),
                                        R.string.event_list_inform_more_data);
                            } else {
                                if (dynamicListViewJsonEntity.getData().size() < pageSize) {

                                    listView.disableLoadMore();
                                } else {
                                    listView.enableLoadMore();
                                }
                                // Replaces eventList with the new page, so later load-more calls
                                // append to this list.
                                eventList = dynamicListViewJsonEntity.getData();
                                eventAdapter.setNewData(eventList);
                            }
                            finishLoading();
                            // A full page re-enables load-more after finishLoading; the branch
                            // above has already done this for full pages.
                            if (dynamicListViewJsonEntity.getData().size() == pageSize) {
                                listView.enableLoadMore();
                            }
                        }
                    }
                });


    }

    private void loadMoreData() {
        RequestParams params = new RequestParams();
        // The offset advances before the request is sent, e.g. from 0 to 500 for the second page.
        firstResult = firstResult + pageSize;
        params.put("firstResult", firstResult);
        params.put("maxResults", pageSize);
        params.put("entityName", activityEntityName);
        params.put("fieldNames",
                "content@@@reminderTime@@@owningUser@@@systemTypeCode@@@createdOn@@@createdBy@@@finished@@@likeCount@@@commentCount@@@principalId");
        params.put("criteria", getCriteria());
        HttpUtils.post("mobileApp/queryListView", params,
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        DialogUtils.dismissLoadingDialog();

                        if (JsonUtil.isErrorResponse(new String(response))) {
                            ToastUtils.showToast(getContext(),
                                    R.string.backend_data_request_fail);
                            // Undoes the advance so a retry asks for the same page again.
                            firstResult = firstResult - pageSize;
                            finishLoading();
                            return;
                        } else {
                            DynamicListViewJsonEntity dynamicListViewJsonEntity = JsonUtil
                                    .parseListViewEntity(new String(response));
                            // An empty page shows a toast; firstResult stays advanced and
                            // eventList is unchanged.
                            if (dynamicListViewJsonEntity.getData().size() < 1) {
                                ToastUtils.showToast(getContext(),
                                        R.string.event_list_inform_more_data);
                            } else {

                                if (dynamicListViewJsonEntity.getData().size() < pageSize) {

                                    listView.disableLoadMore();
                                }
                                // Appends into eventList and then hands that same list to
                                // setNewData.
                                eventList.addAll(dynamicListViewJsonEntity.getData());

                                eventAdapter.setNewData(eventList);
                            }
                            finishLoading();
                        }
                    }
                });
    }

    /**
     * Closes both indicators and sets the time text under the refresh header. It is called after
     * every onSuccess on the refresh and load-more paths, and before a fallback first load.
     */
    private void finishLoading() {

        listView.stopRefresh();
        listView.stopLoadMore();
        String now = DateFormatUtil.formatDateTime(new Date());
        listView.setRefreshTime(now);
    }
}
