/*
 * Builds a configurable home dashboard for the current user's selected panel. It fetches the
 * panel's layout from the server and sorts the components by grid row, then column. Each row
 * becomes a horizontal LinearLayout in contentLayout, holding entry tiles, charts, a notice pager,
 * a week calendar or an icon grid. onCreateView loads privileges and the layout; onResume
 * refreshes privileges, number counts and location; onPause and onDestroy stop location updates.
 * Taps go through onComponentClick to list, create or QR-scan screens, and scan results return
 * through onActivityResult by request code. Fields such as layoutOffset, numberViews,
 * recordCounts, locationInfo and the drilling flags carry state between layout building, async
 * responses and chart drill-down.
 */
package com.velnorel.tubaobao.activity.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.AAChartCore.AAChartCoreLib.AAChartConfiger.AAChartModel;
import com.AAChartCore.AAChartCoreLib.AAChartConfiger.AAChartView;
import com.AAChartCore.AAChartCoreLib.AAChartConfiger.AAMoveOverEventMessageModel;
import com.baidu.location.BDLocation;
import com.baidu.location.Poi;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.popup.menu.listener.OperItemClickListener;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.addressbook.ApplicationNavActivity;
import com.velnorel.tubaobao.activity.common.mycenter.AuthorizedLoginActivity;
import com.velnorel.tubaobao.activity.crm.account.AccountContactCompositeCreateActivity;
import com.velnorel.tubaobao.activity.crm.account.AccountOrContactListActivity;
import com.velnorel.tubaobao.activity.crm.account.CamcardScanningByBaiduActivity;
import com.velnorel.tubaobao.activity.crm.account.ContactDetailActivity;
import com.velnorel.tubaobao.activity.crm.approval.NewApprovalActivity;
import com.velnorel.tubaobao.activity.crm.dynamic.FreshDetailActivity;
import com.velnorel.tubaobao.activity.crm.dynamic.NewFreshActivity;
import com.velnorel.tubaobao.activity.crm.event.CalendarEventActivity;
import com.velnorel.tubaobao.activity.crm.event.EventActivity;
import com.velnorel.tubaobao.activity.crm.event.EventViewGraphActivity;
import com.velnorel.tubaobao.activity.crm.map.NewNearbyLocationActivity;
import com.velnorel.tubaobao.activity.customizable.AddWuLiuDanActivity;
import com.velnorel.tubaobao.activity.customizable.GenericActivity;
import com.velnorel.tubaobao.activity.scanning.ScanQRcodeResultHintActivity;
import com.velnorel.tubaobao.activity.scanning.ViewTechnologyWoodQRCodeActivity;
import com.velnorel.tubaobao.activity.scanning.ZxingQRcodeScanActivity;
import com.velnorel.tubaobao.activity.statisticanalysis.StatisticAnalysisActivity;
import com.velnorel.tubaobao.adapter.GridViewAdapter;
import com.velnorel.tubaobao.adapter.OnGetViewListener;
import com.velnorel.tubaobao.adapter.crm.fresh.CalendarEventAdapter;
import com.velnorel.tubaobao.model.CalendarEventModel;
import com.velnorel.tubaobao.model.CreateEventItemInfo;
import com.velnorel.tubaobao.model.MobileNavMenu;
import com.velnorel.tubaobao.model.MobilePanelMenu;
import com.velnorel.tubaobao.model.crm.ChartSuccessBean;
import com.velnorel.tubaobao.model.crm.ChartTableBean;
import com.velnorel.tubaobao.model.crm.Content;
import com.velnorel.tubaobao.model.crm.Data;
import com.velnorel.tubaobao.model.crm.HomePageLayoutInfoBean;
import com.velnorel.tubaobao.model.crm.Layout;
import com.velnorel.tubaobao.model.crm.NoticeSuccessBean;
import com.velnorel.tubaobao.model.crm.WeekDateView;
import com.velnorel.tubaobao.model.privilege.Privileges;
import com.velnorel.tubaobao.model.webview.DecoObject;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.AppVersionUtil;
import com.velnorel.tubaobao.utils.DateFormatUtil;
import com.velnorel.tubaobao.utils.DateUtil;
import com.velnorel.tubaobao.utils.DialogUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.LoginPreferences;
import com.velnorel.tubaobao.utils.NoScrollGridView;
import com.velnorel.tubaobao.utils.StringUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.WeekUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.utils.id.BdLocationHelper;
import com.velnorel.tubaobao.utils.id.ChartModelFactory;
import com.velnorel.tubaobao.utils.loader.FileDownloader;
import com.velnorel.tubaobao.utils.loader.ImageLoader;
import com.velnorel.tubaobao.widget.AtAndFaceTextView;
import com.velnorel.tubaobao.widget.GoogleIconTextView;
import com.velnorel.tubaobao.widget.PullScrollView;
import com.velnorel.tubaobao.widget.RoundedImageView;
import com.velnorel.tubaobao.widget.popup.PopupMenuHelper;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xclcharts.common.DensityUtil;

public class NewHomePageFragment extends Fragment implements AAChartView.AAChartViewCallBack, OnGetViewListener {

    private LinearLayout contentLayout;
    private LinearLayout individualTitleLayout;
    private PullScrollView scrollView;
    private RelativeLayout topLayout;
    private LinearLayout checkLayout;
    private Button systemNavButton;
    private TextView checkContentText;
    private ImageView checkByConditionImg;
    private NoScrollGridView individualGridView;
    private GridViewAdapter gridAdapter;
    private ArrayList<String> panelNames;
    private List<MobilePanelMenu> panelMenus;
    private MobilePanelMenu currentPanelMenu;
    private ArrayList<MobileNavMenu> individualMenus;
    /**
     * Set in onAttach, before onCreateView runs, so every request callback and intent in this
     * class can use it as the Context; the cast there requires the host to be a MainGroupActivity.
     */
    private MainGroupActivity activity;
    /**
     * The components of the current panel as last returned by getLayoutInfo; loadNumberCounts
     * reads it on each resume to collect the NUMBER component ids.
     */
    private List<Data> homeData;
    /**
     * Grid column, in twelfths of the row width, where the previous component in the current row
     * ended; buildLayout updates it per component and addEntryComponent reads it to compute the
     * left gap before a tile.
     */
    private int layoutOffset = 0;

    private Button dataDrillingButton;
    private List<CreateEventItemInfo> createEventItems;

    /**
     * 地图相关
     */
    private BdLocationHelper locationHelper;
    /**
     * Private preferences file holding each user's chosen icon-grid entries, stored per panel
     * under the key userId + "homePagerMenu" + panelId as names joined by "$$$".
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * 权限
     */
    private boolean canCreateContact;
    private boolean canCreateActivity;
    private boolean canCreateAccount;
    /**
     * Filled by loadPrivileges from the server's code-to-boolean map; handleEntityClick uses 3321,
     * 3322, 3323, 3324 and 3339 to gate the cardSale, signIn, deposit, deal and IDCard scan
     * entries, and 3321–3323 are also passed to WiseApplication.setNewItemFlags.
     */
    private boolean hasPrivilege3316;
    private boolean hasPrivilege3320;
    private boolean hasPrivilege3321;
    private boolean hasPrivilege3322;
    private boolean hasPrivilege3323;
    private boolean hasPrivilege3324;
    private boolean hasPrivilege3339;

    /**
     * Component id to count text from getNumberCompData; addEntryComponent uses a cached value
     * when one exists instead of sending a request for that tile.
     */
    private Map<String, String> recordCounts;

    private ListView weekListView;
    private CalendarEventAdapter calendarAdapter;
    private List<String> eventDays;
    /**
     * Server-side filter for event/calendar requests; addCalendarComponent replaces it with a
     * version that also restricts owningUser to the current user before the first calendar load.
     */
    private String calendarFilter = "(systemTypeCode {not in (3,5,6)})";
    /**
     * 显示日历控件
     */
    private TextView dateText;
    private TextView weekText;
    private TextView todayText;
    private ImageView leftArrow;
    private ImageView rightArrow;
    private WeekDateView weekDateView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout attributes from XML are not applied; the
        // fragment container supplies the layout params when the view is attached.
        View mainView = inflater.inflate(R.layout.new_home_page_fragment_layout, null);

        // 4.4 以前的设备显示顶部栏
        if (Build.VERSION.SDK_INT < 19) {
            // On API levels below 19 the top header (which holds the panel switch and nav buttons)
            // is made visible; on newer levels it keeps the visibility set in XML.
            RelativeLayout headerLayout = (RelativeLayout) mainView.findViewById(R.id.new_homepage_fragment_top);
            headerLayout.setVisibility(View.VISIBLE);
        }

        // Order matters only loosely: the privilege and event-menu requests are async, and
        // initViews starts the layout request, so any of the three responses may arrive first.
        loadPrivileges();
        loadEventNavMenu();
        initViews(mainView);
        return mainView;
    }

    /**
     * Sends the privilege codes as a JSON list and expects back a JSON object mapping each code to
     * true or false, which is unpacked into the permission fields.
     */
    private void loadPrivileges() {
        List<Integer> pCodes = new ArrayList<Integer>();
        pCodes.add(Privileges.CREATE_ACTIVITY.getCode());
        pCodes.add(Privileges.CREATE_ACCOUNT.getCode());
        pCodes.add(Privileges.CREATE_CONTACT.getCode());
        pCodes.add(Privileges.CREATE_USER.getCode());
        pCodes.add(3316);
        pCodes.add(3320);
        pCodes.add(3321);
        pCodes.add(3322);
        pCodes.add(3323);
        pCodes.add(3324);
        pCodes.add(3339);

        RequestParams params = new RequestParams();
        // The codes travel as one JSON array string under pCodeList, e.g.
        // "[...,3316,3320,3321,3322,3323,3324,3339]", not as repeated parameters.
        params.put("pCodeList", JsonUtil.toJson(pCodes));

        HttpUtils.post("mobileApp/checkPrivileges", params, new JsonResponseHandler() {

            @Override
            public void onSuccess(String response) {
                LogUtils.logError("checkPrivileges", response);
                if (JsonUtil.hasError(response)) {
                    Toast.makeText(activity, JsonUtil.getErrorMessage(response), Toast.LENGTH_SHORT).show();
                } else if (JsonUtil.isValidJson(response)) {

                    // The response keys arrive as strings in JSON; the TypeToken makes JsonUtil
                    // build an Integer-keyed map so lookups by int code work.
                    Map<Integer, Boolean> map = JsonUtil.fromJson(response, new TypeToken<Map<Integer, Boolean>>() {
                    });
                    canCreateActivity = map.get(Privileges.CREATE_ACTIVITY.getCode());
                    canCreateAccount = map.get(Privileges.CREATE_ACCOUNT.getCode());
                    canCreateContact = map.get(Privileges.CREATE_CONTACT.getCode());
                    hasPrivilege3316 = map != null ? map.get(3316) : false;
                    hasPrivilege3320 = map != null ? map.get(3320) : false;
                    hasPrivilege3321 = map != null ? map.get(3321) : false;
                    hasPrivilege3322 = map != null ? map.get(3322) : false;
                    hasPrivilege3323 = map != null ? map.get(3323) : false;
                    hasPrivilege3324 = map != null ? map.get(3324) : false;
                    hasPrivilege3339 = map != null ? map.get(3339) : false;
                    // Publishes the card-sale, sign-in and deposit flags to the application object
                    // so other screens can read them without repeating this request.
                    WiseApplication.getInstance().setNewItemFlags(hasPrivilege3321, hasPrivilege3322, hasPrivilege3323);
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        // Runs before onCreateView, so activity and prefs are ready for initViews and for the
        // component builders that read prefs.
        this.activity = (MainGroupActivity) activity;
        WiseApplication.getInstance().addActivity(this.activity);
        // prefsEditor is created once here and reused by onActivityResult to save the icon-grid
        // choice.
        prefs = ((MainGroupActivity) activity).getSharedPreferences("ActivityhomePagerMenu", Context.MODE_PRIVATE);// 存入配置
        prefsEditor = prefs.edit();

        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Asks for fine and coarse location with request code 907 and the given rationale text;
        // location monitoring starts here only when the helper returns true, and onResume makes
        // the same check again.
        if (BaseActivity.checkAndRequestPermissions(this.activity, permissions, Manifest.permission.ACCESS_FINE_LOCATION,
                907, "此操作需授权位置信息权限以获取位置信息")) {
            startLocation();
        }

        // super.onAttach is called last, after the fields above are filled.
        super.onAttach(activity);
    }

    /**
     * Looks up the header and scroll views, picks the current panel from the per-user list saved
     * in LoginPreferences, starts loading its layout, and wires the panel switch, drilling toggle,
     * pull-to-refresh and nav buttons.
     */
    private void initViews(View mainView) {
        // 定义控件
        contentLayout = (LinearLayout) mainView.findViewById(R.id.new_homepage_fragment_content_layout);
        scrollView = (PullScrollView) mainView.findViewById(R.id.new_homepage_fragment_scroller);
        topLayout = (RelativeLayout) mainView.findViewById(R.id.new_homepage_fragment_top);
        checkLayout = (LinearLayout) mainView.findViewById(R.id.new_homepage_fragment_check_lay);
        dataDrillingButton = (Button) mainView.findViewById(R.id.new_homepage_fragment_check_data_drilling_btn);
        systemNavButton = (Button) mainView.findViewById(R.id.sign_search_result_activity_system_nav_switching_btn);
        checkContentText = (TextView) mainView.findViewById(R.id.new_homepage_fragment_check_content_tv);
        checkByConditionImg = (ImageView) mainView.findViewById(R.id.new_homepage_fragment_check_by_condition_img);

        // 从本地储存中获取主面板列表
        LoginPreferences loginPreferences = new LoginPreferences(getActivity());
        // The saved panel list is keyed by navKey + "MobilePanelMenu" + userId, so each user and
        // nav configuration keeps its own list.
        panelMenus = loginPreferences.getList(loginPreferences.getNavKey(WiseApplication.getCurrentUserId()) + "MobilePanelMenu" + WiseApplication.getCurrentUserId(),
                MobilePanelMenu.class);

        // 数据钻取
        if (loginPreferences.isOpenDataDrilling(WiseApplication.getCurrentUserId())) {
            // The stored drilling preference also sets the application-wide pending-notify flag,
            // which onResume reads back into dataDrillingEnabled, and reopens the chart request
            // gate.
            dataDrillingEnabled = true;
            WiseApplication.setPendingNotify(true);
            chartRequestAllowed = true;
        } else {
            dataDrillingEnabled = false;
            WiseApplication.setPendingNotify(false);
        }

        // 获取当前选中的面板
        if (panelMenus != null && panelMenus.size() > 0) {
            // Restores the last selected panel by id; if no id is stored or it no longer matches
            // any panel, the block below falls back to the first panel and saves that as the
            // selection.
            String panelId = loginPreferences.getPanelMenuId(loginPreferences.getNavKey(WiseApplication.getCurrentUserId()), WiseApplication.getCurrentUserId());
            boolean isSelected = false;
            if (!StringUtils.isEmpty(panelId)) {
                for (MobilePanelMenu panelMenu : panelMenus) {
                    if (panelId.equals(panelMenu.getId())) {
                        currentPanelMenu = panelMenu;
                        loginPreferences.setPanelMenuId(loginPreferences.getNavKey(WiseApplication.getCurrentUserId()), WiseApplication.getCurrentUserId(), panelMenu.getId());
                        isSelected = true;
                        break;
                    }
                }
            }

            // Example: saved id "p9" with panels p1 and p2 → no match → p1 becomes current and
            // "p1" is written back, so the next start finds it directly.
            if (!isSelected) {
                currentPanelMenu = panelMenus.get(0);
                loginPreferences.setPanelMenuId(loginPreferences.getNavKey(WiseApplication.getCurrentUserId()), WiseApplication.getCurrentUserId(), currentPanelMenu.getId());
            }

            // Starts the async layout request for the chosen panel; the content area stays empty
            // until its response calls buildLayout.
            loadLayoutInfo(currentPanelMenu.getId());
            checkContentText.setText(currentPanelMenu.getName());
        }

        // 主面板选择
        checkLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Without any saved panels there is nothing to choose, so the click does nothing.
                if (panelMenus != null && panelMenus.size() > 0) {
                    showPanelMenu(view);
                }
            }

        });

        // 数据钻取设置
        dataDrillingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Toggles drilling and keeps WiseApplication's flag in step so onResume restores
                // the same state; turning it on also reopens chartRequestAllowed so the next chart
                // tap can send a filter request.
                if (!dataDrillingEnabled) {
                    dataDrillingButton.setText("关闭钻取");
                    dataDrillingEnabled = true;
                    WiseApplication.setPendingNotify(true);
                    chartRequestAllowed = true;
                } else {
                    dataDrillingButton.setText("开启钻取");
                    dataDrillingEnabled = false;
                    WiseApplication.setPendingNotify(false);
                }
            }
        });

        // 刷新监听
        scrollView.setOnRefreshListener(new PullScrollView.RefreshListener() {

            @Override
            public void onLoadMore() {

            }

            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads the panel list from the server, which in turn reloads
                // the current panel's layout.
                refreshPanelList();
            }
        });

        scrollView.setScrollViewListener(new PullScrollView.ScrollViewListener() {

            @Override
            public void onScrollChanged(View scrollView, int scrollX, int scrollY,
                                        int oldScrollX, int oldScrollY) {
                if (firstScroll) {
                    firstScroll = false;
                }
            }
        });

        systemNavButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // isRefreshMainActivity tells the nav screen that the main screen should be
                // refreshed after a change there.
                Intent intent = new Intent(activity, ApplicationNavActivity.class);
                intent.putExtra("isRefreshMainActivity", true);
                startActivity(intent);
            }
        });
    }

    /**
     * Builds the list of panel names and shows a popup with the current name marked; panelNames is
     * a field so the click callback can map the chosen position back to a name.
     */
    private void showPanelMenu(View view) {
        panelNames = new ArrayList<String>();
        for (MobilePanelMenu panelMenu : panelMenus) {
            panelNames.add(panelMenu.getName());
        }
        String currentName = checkContentText.getText().toString();
        PopupMenuHelper.showWithSelection(view.getContext(), view, panelNames, null, currentName, new OperItemClickListener() {

            @Override
            public void onOperItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                String name = panelNames.get(position);
                for (MobilePanelMenu panelMenu : panelMenus) {
                    // Panels are matched by display name, so if two panels share a name the first
                    // one in the list is always picked.
                    if (name.equals(panelMenu.getName())) {
                        checkContentText.setText(panelMenu.getName());
                        currentPanelMenu = panelMenu;

                        LoginPreferences loginPreferences = new LoginPreferences(getActivity());
                        // Saving the id before reloading means initViews restores this panel the
                        // next time the view is created.
                        loginPreferences.setPanelMenuId(loginPreferences.getNavKey(WiseApplication.getCurrentUserId()), WiseApplication.getCurrentUserId(), currentPanelMenu.getId());

                        loadLayoutInfo(currentPanelMenu.getId());
                        break;
                    }
                }
            }
        });
    }

    /**
     * Fetches the layout of one panel and rebuilds the whole content area from it; a response with
     * no data still rebuilds, with an empty list, which clears the previous panel's views.
     */
    private void loadLayoutInfo(String panelId) {
        RequestParams params = new RequestParams();
        params.put("id", panelId);

        HttpUtils.post("mobileHome/getLayoutInfo", params, new JsonResponseHandler() {

            @Override
            public void onSuccess(String response) {
                LogUtils.logError("getLayoutInfo", response);
                if (JsonUtil.hasError(response)) {
                    Toast.makeText(activity, JsonUtil.getErrorMessage(response), Toast.LENGTH_SHORT).show();
                } else if (JsonUtil.isValidJson(response)) {
                    // 解析结果
                    HomePageLayoutInfoBean layoutInfoBean = JsonUtil.fromJson(response, new TypeToken<HomePageLayoutInfoBean>() {
                    });
                    // Replaces the shared homeData, so a later loadNumberCounts collects ids from
                    // the new panel.
                    homeData = layoutInfoBean.getData();

                    // 处理数据
                    if (homeData != null) {
                        // The list is sorted in place, so homeData itself ends up in
                        // row-then-column order.
                        buildLayout(sortLayoutData(homeData));
                    } else {
                        homeData = new ArrayList<Data>();
                        buildLayout(homeData);
                    }
                }
            }
        });
    }

    /**
     * Sorts in place by layout top, then by left, and returns the same list; e.g. (top 1,left 6),
     * (top 0,left 4), (top 1,left 0) become (0,4), (1,0), (1,6).
     */
    private List<Data> sortLayoutData(List<Data> data) {
        Collections.sort(data, new Comparator() {

            @Override
            public int compare(Object arg0, Object arg1) {
                int sort = 0;
                int top0 = ((Data) arg0).getLayout().getTop();
                int top1 = ((Data) arg1).getLayout().getTop();
                if (top0 - top1 < 0) {
                    return -1;
                } else if (top0 - top1 == 0) {
                    int left0 = ((Data) arg0).getLayout().getLeft();
                    int left1 = ((Data) arg1).getLayout().getLeft();
                    if (left0 - left1 < 0) {
                        sort = -1;
                    } else if (left0 - left1 == 0) {
                        sort = 0;
                    } else if (left0 - left1 > 0) {
                        sort = 1;
                    }
                } else if (top0 - top1 > 0) {
                    sort = 1;
                }
                return sort;
            }
        });

        return data;
    }

    /**
     * 构建面板
     */
    private void buildLayout(List<Data> homeData) {
        // Clears the previous panel's views, then walks the sorted components and starts a new row
        // LinearLayout whenever top changes; each row is added to contentLayout only when the next
        // row starts or after the loop.
        contentLayout.removeAllViews();

        // top starts at -1 so the first component always opens a row; width holds the previous
        // component's grid width for the offset step below.
        LinearLayout rowLayout = null;
        int top = -1;
        int leftBuff = 0;
        int width = 0;

        for (Data data : homeData) {
            Content content = data.getContent();
            Layout layout = data.getLayout();

            String type = content.getType();

            int tempTop = layout.getTop();

            // Advances layoutOffset past the previous component. Example: row item A has left 2,
            // width 4; row item B has left 8. At A a new row sets leftBuff 2 and offset 0; at B
            // the offset becomes 2 + 4 = 6, so B gets a 2-column gap.
            if (leftBuff > 0) {
                layoutOffset = leftBuff + width;
                leftBuff = 0;
            } else {
                layoutOffset += width;
            }

            // A new top value means a new row: the offset restarts at 0 and the row's first left
            // position is remembered in leftBuff so the next component's offset includes it.
            if (tempTop != top) {
                layoutOffset = 0;
                leftBuff = layout.getLeft() > 0 ? layout.getLeft() : leftBuff;

                // 绘制行
                if (rowLayout != null) {
                    contentLayout.addView(rowLayout);
                }

                // The row height is chosen from the first component of the row only; later
                // components in the same row inherit it.
                int height = DensityUtil.dip2px(this.activity, 90);

                // Heights are in pixels: 90dp for plain tiles, a fixed 780 for the calendar, 1200
                // for graphical charts, wrap-content for table charts and the icon grid, and 242dp
                // for the notice block.
                if ("SPECIAL".equals(type) && "calendar".equals(content.getKey())) {
                    height = 780;
                } else if ("CHART".equals(type)) {
                    String specificType = content.getSpecificType();
                    if (specificType != null && "TABLE".equals(specificType)) {
                        height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    } else {
                        height = 1200;
                    }
                } else if ("SPECIAL".equals(type) && "freshTypeNotice".equals(content.getKey())) {
                    height = DensityUtil.dip2px(this.activity, 242);
                } else if ("SPECIAL".equals(type) && "individualization".equals(content.getKey())) {
                    height = LinearLayout.LayoutParams.WRAP_CONTENT;
                }

                // Rows are horizontal, so components sharing a top value sit side by side in
                // sorted left order.
                rowLayout = new LinearLayout(this.activity);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
                layoutParams.setMargins(3, 1, 3, 1);// 4个参数按顺序分别是左上右下
                rowLayout.setLayoutParams(layoutParams);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);

                // Remember this row's top so following components with the same top join it.
                top = tempTop;
            }

            // Component types other than these five add nothing to the row.
            if ("SPECIAL".equals(type)) {
                addSpecialComponent(layout, content, rowLayout);
            } else if ("NUMBER".equals(type)) {
                addNumberComponent(layout, content, rowLayout);
            } else if ("MODULE".equals(type)) {
                addModuleComponent(layout, content, rowLayout);
            } else if ("QUICK".equals(type)) {
                addQuickComponent(layout, content, rowLayout);
            } else if ("CHART".equals(type)) {
                addChartComponent(layout, content, rowLayout);
            }

            // Saved for the offset step at the next component.
            width = layout.getWidth();
        }

        // Flush the last row, which the loop never adds itself because no later top change follows
        // it.
        if (rowLayout != null) {
            contentLayout.addView(rowLayout);
        }
    }

    /**
     * 构建特殊类型
     */
    private void addSpecialComponent(Layout layout, Content content, LinearLayout rowLayout) {
        // Routes SPECIAL components by key: the notice, calendar and icon-grid keys get their own
        // builders, the listed scan and shortcut keys get an entry tile, and any other key adds
        // nothing.
        String key = content.getKey();

        if ("freshTypeNotice".equals(key)) {
            addNoticeComponent(layout, content, rowLayout);
        } else if ("calendar".equals(key)) {
            addCalendarComponent(layout, content, rowLayout);
        } else if ("scanningCode".equals(key)) {
            addEntryComponent(layout, content, rowLayout);
        } else if ("nearAccount".equals(key)) {
            addEntryComponent(layout, content, rowLayout);
        } else if ("businessCardScanning".equals(key)) {
            addEntryComponent(layout, content, rowLayout);
        } else if ("attendance".equals(key)) {
            addEntryComponent(layout, content, rowLayout);
        } else if ("deposit".equals(key)) {
            addEntryComponent(layout, content, rowLayout);
        } else if ("signIn".equals(key)) {
            addEntryComponent(layout, content, rowLayout);
        } else if ("cardSale".equals(key)) {
            addEntryComponent(layout, content, rowLayout);
        } else if ("deal".equals(key)) {
            addEntryComponent(layout, content, rowLayout);
        } else if ("IDCard".equals(key)) {
            addEntryComponent(layout, content, rowLayout);
        } else if ("techWoodQRcode".equals(key)) {
            addEntryComponent(layout, content, rowLayout);
        } else if ("individualization".equals(key)) {
            addIndividualComponent(layout, content, rowLayout);
        } else if ("mbPackage".equals(key) || "mbSaveDepot".equals(key)) {
            addEntryComponent(layout, content, rowLayout);
        } else if ("wjPackage".equals(key) || "wjSaveDepot".equals(key)) {
            addEntryComponent(layout, content, rowLayout);
        } else if ("bjPackage".equals(key) || "bjSaveDepot".equals(key)) {
            addEntryComponent(layout, content, rowLayout);
        } else if ("ymPackage".equals(key) || "ymSaveDepot".equals(key)) {
            addEntryComponent(layout, content, rowLayout);
        } else if ("bzSaveDepot".equals(key)) {
            addEntryComponent(layout, content, rowLayout);
        } else if ("bzOutDepot".equals(key)) {
            addEntryComponent(layout, content, rowLayout);
        }
    }

    /**
     * 添加个性化图标集合
     */
    private void addIndividualComponent(Layout layout, Content content, LinearLayout rowLayout) {
        // Inflates the icon-grid block and fills it with the user's saved nav menus for this
        // panel, falling back to a default set; the grid and its title layout are kept in fields
        // so onActivityResult can update them.
        LayoutInflater inflater = LayoutInflater.from(this.activity);
        View componentView = inflater.inflate(R.layout.home_page_individualization_layout, null);
        individualTitleLayout = (LinearLayout) componentView.findViewById(R.id.home_page_individualization_title_layout);
        GoogleIconTextView gvIcon = (GoogleIconTextView) componentView.findViewById(R.id.home_page_individualization_layout_icon);
        TextView tvName = (TextView) componentView.findViewById(R.id.home_page_individualization_layout_name_tv);
        individualGridView = (NoScrollGridView) componentView.findViewById(R.id.home_page_individualization_layout_gridview);
        // The title layout is sized to the screen width minus 2px and 160px high, then hidden, so
        // only the grid shows.
        int width = AppVersionUtil.getScreenWidth(this.activity) - 2;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, 160);
        layoutParams.setMargins(1, 0, 1, 0);// 4个参数按顺序分别是左上右下
        individualTitleLayout.setLayoutParams(layoutParams);
        individualTitleLayout.setVisibility(View.GONE);

        String icon = content.getIcon();
        String name = content.getName();

        if (icon != null && !"".equals(icon)) {
            gvIcon.setIconValue(icon);
        }

        tvName.setText(name);

        individualMenus = new ArrayList<MobileNavMenu>();
        List<MobileNavMenu> navMenus = WiseApplication.getNavMenus();
        // Reads the saved selection for this user and panel; the key matches the one
        // onActivityResult writes.
        String menuStr = prefs.getString(WiseApplication.getCurrentUserId() + "homePagerMenu" + currentPanelMenu.getId(), null);
        if (menuStr != null && menuStr.length() > 0) {
            // Example: "Account$$$Task" splits into Account and Task; the outer loop keeps the
            // saved order, and names with no matching nav menu are dropped.
            String[] menuKeys = menuStr.split("\\$\\$\\$");
            for (int i = 0; i < menuKeys.length; i++) {
                for (int j = 0; j < navMenus.size(); j++) {
                    // Entries labelled as separators are skipped even if their name matches.
                    if (!"---分隔线---".equals(navMenus.get(j).getMenuLabel())) {
                        if (menuKeys[i].equals(navMenus.get(j).getMenuName())) {
                            individualMenus.add(navMenus.get(j));
                        }
                    }
                }
            }
        }

        // With nothing saved or matched, the grid shows three fixed entries, the last being the
        // customise entry.
        if (individualMenus.size() == 0) {
            individualMenus.add(new MobileNavMenu("Account", "客户", "", "E421", false));
            individualMenus.add(new MobileNavMenu("Activity", "跟进", "", "E878", false));
            individualMenus.add(new MobileNavMenu("", "个性化", "", "E145", false));
        } else {
            individualMenus.add(new MobileNavMenu("", "个性化", "", "E145", false));
            // The customise entry is added last, then blank placeholders pad the list to a
            // multiple of three; e.g. 4 matches + 1 = 5 → one blank → 6.
            MobileNavMenu mobileNavMenu = new MobileNavMenu("", "", "", "", false);
            if(individualMenus.size() % 3 == 1){
                individualMenus.add(mobileNavMenu);
                individualMenus.add(mobileNavMenu);
            }else if(individualMenus.size() % 3 == 2){
                individualMenus.add(mobileNavMenu);
            }
        }

        // The adapter receives prefs, this fragment and the current panel so it can work with the
        // same per-panel selection.
        gridAdapter = new GridViewAdapter(this.activity, individualMenus, prefs, this, currentPanelMenu);
        individualGridView.setAdapter(gridAdapter);

        rowLayout.addView(componentView);
    }

    /**
     * 构建数字统计类型
     */
    private void addNumberComponent(Layout layout, Content content, LinearLayout rowLayout) {
        // NUMBER, MODULE and QUICK all use the same entry tile; their differences are handled
        // inside addEntryComponent and onComponentClick.
        addEntryComponent(layout, content, rowLayout);
    }

    /**
     * 构建实体类型
     */
    private void addModuleComponent(Layout layout, Content content, LinearLayout rowLayout) {
        addEntryComponent(layout, content, rowLayout);
    }

    /**
     * 构建快捷类型
     */
    private void addQuickComponent(Layout layout, Content content, LinearLayout rowLayout) {
        addEntryComponent(layout, content, rowLayout);
    }

    /**
     * 构建图表统计
     */
    private void addChartComponent(final Layout layout, final Content content, final LinearLayout rowLayout) {
        // Requests the chart data for this component and adds the chart view to rowLayout when the
        // response arrives, which can be after the row is already on screen, so chart order in a
        // row follows response order.
        RequestParams params = new RequestParams();
        params.put("ids", content.getComponentId());

        HttpUtils.post("mobileHome/getChartCompData", params, new JsonResponseHandler() {

            @Override
            public void onSuccess(String response) {
                LogUtils.logError("getChartCompData", response);
                if (JsonUtil.hasError(response)) {
                    Toast.makeText(activity, JsonUtil.getErrorMessage(response), Toast.LENGTH_SHORT).show();
                } else if (JsonUtil.isSuccess(response)) {
                    try {

                        JSONObject jsonObject = new JSONObject(response);
                        // A response without "success" adds nothing; a parse error is only
                        // printed.
                        if (jsonObject.has("success")) {
                            JSONArray successData = jsonObject.getJSONArray("success");

                            String specificType = content.getSpecificType();

                            // TABLE components parse the list as ChartTableBean; others as
                            // ChartSuccessBean. Only the first element is used, and an empty or
                            // missing list passes nulls, which addChartView shows as no data.
                            if (specificType != null && "TABLE".equals(specificType)) {
                                List<ChartTableBean> tableModels = JsonUtil.fromJson(successData.toString(), new TypeToken<List<ChartTableBean>>() {
                                });
                                addChartView(layout, content, rowLayout, null, tableModels != null && tableModels.size() > 0 ? tableModels.get(0) : null);
                            } else {
                                List<ChartSuccessBean> chartModels = JsonUtil.fromJson(successData.toString(), new TypeToken<List<ChartSuccessBean>>() {
                                });
                                if (chartModels != null && chartModels.size() > 0) {
                                    chartModels.get(0).getId();
                                    addChartView(layout, content, rowLayout, chartModels.get(0), null);
                                } else {
                                    addChartView(layout, content, rowLayout, null, null);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * 构建公告块
     */
    private void addNoticeComponent(Layout layout, Content content, LinearLayout rowLayout) {
        // Fetches the notices for the current panel and builds the notice pager when they arrive;
        // responses without "success" add nothing.
        RequestParams params = new RequestParams();
        params.put("id", currentPanelMenu.getId());

        HttpUtils.post("mobileHome/getNoticeCompData", params, new JsonResponseHandler() {

            @Override
            public void onSuccess(String response) {
                if (JsonUtil.hasError(response)) {
                    Toast.makeText(activity, JsonUtil.getErrorMessage(response), Toast.LENGTH_SHORT).show();
                } else if (JsonUtil.hasKey(response, "success")) {
                    String dataOfSuccess = JsonUtil.getValue(response, "success");
                    List<NoticeSuccessBean> noticeSuccessLists = JsonUtil.fromJson(dataOfSuccess, new TypeToken<List<NoticeSuccessBean>>() {
                    });

                    addNoticeView(layout, content, rowLayout, noticeSuccessLists);
                }
            }
        });

    }

    /**
     * Paging state for the notice pager; these fields hold the most recently built notice block,
     * and the adapter and page listener read them when called.
     */
    private int currentPageIndex = 0;
    private LinearLayout noticePointLayout;
    private List<View> noticeViews;

    /**
     * Builds the notice block: one page view and one indicator dot per notice, a ViewPager over
     * the pages, and a "more" link; an empty or null list shows the no-data text instead of the
     * dots.
     */
    private void addNoticeView(Layout layout, Content content, LinearLayout rowLayout, List<NoticeSuccessBean> datas) {

        LayoutInflater inflaterNotice = LayoutInflater.from(activity);

        View componentNotice = inflaterNotice.inflate(R.layout.new_home_page_notice_component_layout, null);
        RelativeLayout componentNoticeLayout = (RelativeLayout) componentNotice.findViewById(R.id.new_home_page_notice_component_view);
        final LinearLayout showPointLayout = (LinearLayout) componentNotice.findViewById(R.id.new_home_page_notice_component_show_point_layout);
        LinearLayout noDataLayout = (LinearLayout) componentNotice.findViewById(R.id.new_home_page_notice_component_no_data_layout);
        TextView noDataTv = (TextView) componentNotice.findViewById(R.id.new_home_page_notice_component_no_data);
        noticePointLayout = (LinearLayout) componentNotice.findViewById(R.id.new_home_page_notice_component_show_point);
        TextView noTitleTv = (TextView) componentNotice.findViewById(R.id.new_home_page_notice_component_title);
        TextView readMoreTv = (TextView) componentNotice.findViewById(R.id.new_home_page_notice_component_more_notice);

        noTitleTv.setText(content.getName());
        readMoreTv.setText("更多" + content.getName());

        if (datas != null && datas.size() > 0) {
            showPointLayout.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
        } else {
            noDataLayout.setVisibility(View.VISIBLE);
            showPointLayout.setVisibility(View.GONE);
            noDataTv.setText("暂无公告");
        }

        // Reset here so a rebuilt layout starts at page 0 with a fresh page list.
        noticeViews = new ArrayList<View>();
        currentPageIndex = 0;
        int index = 0;
        if (datas != null) {
            for (NoticeSuccessBean notice : datas) {
                View noticeView = createNoticeItem(notice);
                noticeViews.add(noticeView);

                // 添加点
                View v = new View(activity);
                // Each dot is 12×12px with a 12px left gap; pointer_selector draws its look from
                // the enabled state.
                LinearLayout.LayoutParams ps = new LinearLayout.LayoutParams(
                        12, 12);
                ps.leftMargin = 12;
                v.setLayoutParams(ps);
                // Only the first dot starts enabled, matching setCurrentItem(0) below.
                v.setEnabled(index == 0);
                v.setBackgroundResource(R.drawable.pointer_selector);
                noticePointLayout.addView(v);
                index++;
            }
        }
        ViewPager viewPager = (ViewPager) componentNotice.findViewById(R.id.new_home_page_notice_component_view_pager);
        // Adapter and listener read the fields set above, so they must be assigned before the
        // pager uses them.
        viewPager.setAdapter(new NoticePagerAdapter());
        viewPager.setOnPageChangeListener(new NoticePageChangeListener());
        viewPager.setCurrentItem(0);
        readMoreTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, MainWorkActivity.class);
                intent.putExtra("fragment", "FeedList");
                // Opens the feed list filtered to freshType 3 with the label shown as the filter
                // name.
                intent.putExtra("homeFilterSql", " freshType='3' ");
                intent.putExtra("homeFilterName", "公告");
                startActivity(intent);
            }
        });

        rowLayout.addView(componentNotice);

    }

    /**
     * Serves the prebuilt notice views; each page view is created once in addNoticeView and added
     * or removed from the pager as it scrolls.
     */
    private class NoticePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Zero pages until addNoticeView has filled the list.
            return noticeViews == null ? 0 : noticeViews.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns the view itself as the page key, which isViewFromObject compares by
            // identity.
            container.addView(noticeViews.get(position));
            return noticeViews.get(position);
        }
    }

    /**
     * Moves the enabled dot to the selected page; only onPageSelected does anything.
     */
    private class NoticePageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        /**
         * Disables the dot of the previous page, enables the new one and records the new index for
         * the next change; e.g. going from page 0 to 2 turns dot 0 off and dot 2 on.
         */
        @Override
        public void onPageSelected(int position) {
            // 取消圆点选中
            noticePointLayout.getChildAt(currentPageIndex)
                    .setEnabled(false);
            // 设置新的圆点选中
            noticePointLayout.getChildAt(position).setEnabled(true);
            currentPageIndex = position;
        }

    }

    /**
     * Inflates one notice page, fills owner, time, type label, content and deadline, and opens the
     * notice detail when tapped.
     */
    private View createNoticeItem(final NoticeSuccessBean otLine) {
        LayoutInflater noticeDataInflater = LayoutInflater.from(activity);
        View noticeDataView = noticeDataInflater.inflate(R.layout.item_notice_data_view, null);

        LinearLayout noticeItemClick = (LinearLayout) noticeDataView.findViewById(R.id.item_notice_data_view_item_click);
        RoundedImageView headImage = (RoundedImageView) noticeDataView.findViewById(R.id.item_notice_data_view_head_img);
        TextView myName = (TextView) noticeDataView.findViewById(R.id.item_notice_data_view_OwningUser);
        TextView modifyTime = (TextView) noticeDataView.findViewById(R.id.item_notice_data_view_tvCreatedOn);
        TextView systemTypeCode = (TextView) noticeDataView.findViewById(R.id.item_notice_data_view_systemTypeCode);
        AtAndFaceTextView content = (AtAndFaceTextView) noticeDataView.findViewById(R.id.item_notice_data_view_tvContent);
        TextView endTime = (TextView) noticeDataView.findViewById(R.id.item_notice_data_view_end_time);

        noticeItemClick.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(activity, FreshDetailActivity.class);
                // The detail screen receives the notice's activity id and system code, with
                // eventMsgParam marking where it was opened from.
                intent.putExtra("activityId", otLine.getActivityId());
                intent.putExtra("systemType", otLine.getSystemCode());
                intent.putExtra("eventMsgParam", "eventMsgParam");
                startActivity(intent);
            }
        });

        String myAvatar = otLine.getMyAvatar();
        loadAvatar(this.activity, myAvatar, headImage);
        myName.setText(otLine.getOwningUser());
        modifyTime.setText(otLine.getModifiedOn());
        systemTypeCode.setText(otLine.getSystemLabel());
        content.setText(otLine.getContent());
        // The deadline is inserted into the fixed prefix through the %1$s placeholder.
        endTime.setText(String.format("截止于 %1$s", otLine.getNoticeDeadline()));
        return noticeDataView;
    }

    /**
     * Loads the avatar only for a non-empty URL, with default_avatar as both placeholder and error
     * image; otherwise the view keeps its layout default.
     */
    private static void loadAvatar(Context context, String myAvatar, ImageView myAvatarImageIv) {

        if (myAvatar != null && !"".equals(myAvatar)) {
            ImageLoader.loadImage(context, myAvatarImageIv, myAvatar, R.drawable.default_avatar, R.drawable.default_avatar);
        }
    }

    /**
     * 添加日历组件
     */
    private void addCalendarComponent(Layout layout, Content content, LinearLayout rowLayout) {
        // Inflates the week calendar block, sizes it from the grid, wires the arrows, day taps and
        // "today", then loads events for the current week.
        LayoutInflater inflater = LayoutInflater.from(this.activity);

        View componentView = inflater.inflate(R.layout.calendar_event_week_view_layout, null);
        componentView.setBackgroundResource(R.drawable.common_content_layout_bg);

        weekListView = (ListView) componentView.findViewById(R.id.calendar_event_week_view_listview);
        dateText = (TextView) componentView.findViewById(R.id.calendar_event_week_view_date_text);
        weekText = (TextView) componentView.findViewById(R.id.calendar_event_week_view_week_text);
        todayText = (TextView) componentView.findViewById(R.id.calendar_event_week_view_tv_today);
        leftArrow = (ImageView) componentView.findViewById(R.id.calendar_event_week_view_iv_left);
        rightArrow = (ImageView) componentView.findViewById(R.id.calendar_event_week_view_iv_right);
        weekDateView = (WeekDateView) componentView.findViewById(R.id.calendar_event_week_view_weekDateView);
        LinearLayout moreLayout = (LinearLayout) componentView.findViewById(R.id.calendar_event_week_view_more_layout);
        TextView moreBtn = (TextView) componentView.findViewById(R.id.calendar_event_week_view_more_btn);

        moreBtn.setText("查看更多");
        moreLayout.setVisibility(View.VISIBLE);

        // Width uses the 12-column grid with integer division; e.g. screen 1092px → (1080/12) = 90
        // → width 6 gives 540px. The 780px height matches the row height chosen in buildLayout.
        int width = (AppVersionUtil.getScreenWidth(this.activity) - 12) / 12 * layout.getWidth();
        int height = 780;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        layoutParams.setMargins(4, 0, 4, 0);// 4个参数按顺序分别是左上右下
        componentView.setLayoutParams(layoutParams);
        componentView.setBackgroundResource(R.drawable.home_item_selector);

        // The week view writes the shown date and weekday into these two text views.
        weekDateView.setTextView(dateText, weekText);

        moreLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, CalendarEventActivity.class);
                activity.startActivity(intent);
            }
        });

        bindCalendarListeners();

        // From here on, every calendar request from this fragment is limited to the current user's
        // events of the allowed system types.
        calendarFilter = String.format("(systemTypeCode {not in (3,5,6)}) and (owningUser='%s') ", WiseApplication.getCurrentUserId());
        // Null begin and end make loadCalendarEvents use the current week; true is the initDate
        // flag.
        loadCalendarEvents(null, null, true);

        rowLayout.addView(componentView);
    }

    /**
     * 添加入口组件
     */
    private void addEntryComponent(final Layout layout, final Content content, LinearLayout rowLayout) {

        // Inflates one tile and sizes it from the 12-column grid: width is columns × (screen −
        // 12px) / 12 and height is 90dp; NUMBER tiles show a count, listed scan keys show a scan
        // image, others show the icon.
        String type = content.getType();

        LayoutInflater inflater = LayoutInflater.from(this.activity);
        View componentView = inflater.inflate(R.layout.home_page_component_layout, null);
        LinearLayout componentLayout = (LinearLayout) componentView.findViewById(R.id.home_page_component_layout);
        GoogleIconTextView gvIcon = (GoogleIconTextView) componentView.findViewById(R.id.home_page_component_layout_icon);
        TextView tvName = (TextView) componentView.findViewById(R.id.home_page_component_layout_name_tv);

        TextView tvCount = (TextView) componentView.findViewById(R.id.home_page_component_layout_number_count);
        ImageView scanIv = (ImageView) componentView.findViewById(R.id.home_page_component_layout_scan_iv);

        // Example: screen 1092px → width 1080, column 90px; a component of width 3 gets a 270px
        // tile.
        int width = AppVersionUtil.getScreenWidth(this.activity) - 12;
        int top = width / 12 * layout.getTop();
        int left = layout.getLeft();
        int height = DensityUtil.dip2px(this.activity, 90);
        int w = width / 12 * layout.getWidth();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, height);

        // Adds a left margin for the gap between the previous component's end and this one's left
        // column; e.g. left 8 with layoutOffset 6 → 90 × 2 + 1 = 181px. Otherwise only a 1px
        // margin is set.
        if (left > layoutOffset) {
            layoutParams.setMargins(width / 12 * (left - layoutOffset) + 1, 0, 1, 0);// 4个参数按顺序分别是左上右下
        } else {
            layoutParams.setMargins(1, 0, 1, 0);// 4个参数按顺序分别是左上右下
        }

        componentLayout.setLayoutParams(layoutParams);

        // NUMBER and MODULE tiles get the clickable background and their own text and icon
        // colours; other types keep the layout defaults.
        if ("NUMBER".equals(type) || "MODULE".equals(type)) {
            componentLayout.setBackgroundResource(R.drawable.home_item_selector);

            tvName.setTextColor(activity.getResources().getColor(R.color.dark_gray));
            gvIcon.setTextColor(activity.getResources().getColor(R.color.genjin));
        }

        String icon = content.getIcon();
        if ("NUMBER".equals(type)) {
            gvIcon.setVisibility(View.GONE);
            tvCount.setVisibility(View.VISIBLE);
            // Registered by component id so loadNumberCounts can update this text view on later
            // resumes; a second tile with the same id replaces the first in the map.
            numberViews.put(content.getComponentId(), tvCount);

            // A count already cached from loadNumberCounts is shown at once; otherwise a request
            // for this one id fills the text when it returns.
            if (recordCounts != null && recordCounts.size() > 0 && recordCounts.containsKey(content.getComponentId())) {
                tvCount.setText(recordCounts.get(content.getComponentId()));
            } else {
                loadNumberData(null, content, tvCount);
            }
        } else {
            String key = content.getKey();
            // These scan and depot keys share one scan image; businessCardScanning uses a
            // different one, and all others fall back to the configured icon when one is set.
            if ("scanningCode".equals(key) || "deposit".equals(key) || "signIn".equals(key)
                    || "cardSale".equals(key) || "deal".equals(key) || "IDCard".equals(key)
                    || "techWoodQRcode".equals(key) || "mbPackage".equals(key) || "mbSaveDepot".equals(key)
                    || "wjPackage".equals(key) || "wjSaveDepot".equals(key) || "bjPackage".equals(key)
                    || "bjSaveDepot".equals(key) || "ymPackage".equals(key) || "ymSaveDepot".equals(key)
                    || "bzSaveDepot".equals(key) || "bzOutDepot".equals(key)) {
                gvIcon.setVisibility(View.GONE);
                scanIv.setVisibility(View.VISIBLE);
                scanIv.setBackgroundResource(R.drawable.home_page_scan4);
            } else if ("businessCardScanning".equals(key)) {
                gvIcon.setVisibility(View.GONE);
                scanIv.setVisibility(View.VISIBLE);
                scanIv.setBackgroundResource(R.drawable.home_page_scan3);
            } else if (icon != null && !"".equals(icon)) {
                gvIcon.setIconValue(icon);
            }
        }

        tvName.setText(content.getName());
        // The click listener is on the inflated root view, not on the sized inner layout.
        componentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onComponentClick(v, content);
            }
        });

        rowLayout.addView(componentView);
    }

    /**
     * Routes a tile tap by type: SPECIAL goes to the scan and shortcut handling, NUMBER opens a
     * filtered list, MODULE opens the entity page, QUICK opens a create screen when the component
     * grants privilege, and CHART taps do nothing here.
     */
    private void onComponentClick(final View v, final Content content) {
        String type = content.getType();

        if ("SPECIAL".equals(type)) {
            handleEntityClick(v, content, true);
        } else if ("NUMBER".equals(type)) {
            openEntityPage(content, true);
        } else if ("MODULE".equals(type)) {
            openEntityPage(content, false);
        } else if ("QUICK".equals(type)) {
            // QUICK components carry their own privilege flag from the layout data; without it
            // only a toast is shown.
            if (content.getPrivilege()) {
                handleEntityClick(v, content, false);
            } else {
                ToastUtils.show(this.activity, "没有权限操作");
            }
        } else if ("CHART".equals(type)) {

        }
    }

    /**
     * 绘制图表
     */
    private void addChartView(Layout layout, Content content, LinearLayout rowLayout, final ChartSuccessBean chartModel, ChartTableBean chartTableBean) {
        // Shows the no-data message when both inputs are null; otherwise builds a table WebView or
        // an AAChartView by chart type, or shows the unsupported message for any other type.
        LayoutInflater inflater = LayoutInflater.from(activity);

        View chartView = inflater.inflate(R.layout.new_home_page_chart_component_layout, null);
        FrameLayout dataChartLayout = (FrameLayout) chartView.findViewById(R.id.new_home_page_chart_layout_data_chart);
        LinearLayout noChartDataLayout = (LinearLayout) chartView.findViewById(R.id.new_home_page_chart_layout_no_data_layout);
        TextView noChartDataTV = (TextView) chartView.findViewById(R.id.new_home_page_chart_layout_no_chart_view);

        // Both inputs null covers failed parsing and an empty success list in addChartComponent.
        if (chartModel == null && chartTableBean == null) {
            noChartDataLayout.setVisibility(View.VISIBLE);
            dataChartLayout.setVisibility(View.GONE);
            noChartDataTV.setText("此分析暂无数据");
            rowLayout.addView(chartView);
        } else {
            String type = null;
            String name = "";
            ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();

            String specificType = content.getSpecificType();
            String table = "";
            boolean isTableValidateData = false;
            // A TABLE bean counts as data only when its table HTML is non-empty and lacks the
            // no-data text; e.g. an empty table leaves isTableValidateData false, so the TABLE
            // type falls to the unsupported branch below.
            if (specificType != null && "TABLE".equals(specificType) && chartTableBean != null) {
                type = chartTableBean.getValue().getType();
                table = (String) chartTableBean.getValue().getResult().get("table");
                if (!StringUtils.isEmpty(table) && !table.contains("此分析暂无数据")) {
                    isTableValidateData = true;
                }
                name = chartTableBean.getValue().getPortalName();
            } else {
                if (chartModel != null) {
                    type = chartModel.getValue().getType();
                    data = chartModel.getValue().getResult();
                    name = chartModel.getValue().getSName();
                }
            }

            // When type stays null, nothing is added to the row.
            if (type != null) {
                noChartDataLayout.setVisibility(View.GONE);
                dataChartLayout.setVisibility(View.VISIBLE);

                // Graphical charts are drawn at a fixed 1200px height with full width.
                int height = 1200;
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);

                LinearLayout llContent = new LinearLayout(activity);
                llContent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                llContent.setPadding(0, 0, 0, 0);

                // All three checks must hold: server type TABLE, configured specificType TABLE and
                // usable HTML.
                if ("TABLE".equals(type) && specificType != null && "TABLE".equals(specificType) && isTableValidateData) {
                    LayoutInflater tableInflater = LayoutInflater.from(activity);
                    View tableView = tableInflater.inflate(R.layout.new_home_page_chart_table_component_layout, null);
                    // 明细表
                    TextView tableTitleTV = (TextView) tableView.findViewById(R.id.home_page_chart_table_title_tv);
                    WebView tableWebView = (WebView) tableView.findViewById(R.id.home_page_chart_table_webview);
                    tableTitleTV.setText(name);
                    // Height grows with the number of table rows at 40dp each, with 1200px as the
                    // minimum; e.g. 30 rows at density 3 → 30 × 120 = 3600px, while 5 rows → 600 →
                    // raised to 1200.
                    int rowCount = countSubstring(table, "</tr>");
                    int webViewHeight = rowCount * dpToPx(activity, 40);
                    if (webViewHeight < 1200) {
                        webViewHeight = 1200;
                    }
                    LinearLayout.LayoutParams webLayoutParams = (LinearLayout.LayoutParams) tableWebView.getLayoutParams();
                    webLayoutParams.height = webViewHeight;
                    tableWebView.setLayoutParams(webLayoutParams);
                    // The table HTML is inserted into the chart template's format placeholder, so
                    // the template must contain exactly the placeholders String.format expects.
                    table = String.format(StatisticAnalysisActivity.getChartTemplate(activity), table);
                    tableWebView.getSettings().setDefaultTextEncodingName("UTF -8");
                    tableWebView.getSettings().setJavaScriptEnabled(true);
                    // JavaScript is enabled so the page can call the decoObject interface, which
                    // is built with this table's id and name.
                    tableWebView.addJavascriptInterface(new DecoObject(activity, chartTableBean.getId(), name), "decoObject");
                    // No base URL is given, so the page loads with a blank origin.
                    tableWebView.loadDataWithBaseURL(null, table, "text/html", "UTF-8", null);
                    tableWebView.reload();

                    rowLayout.addView(tableView);

                } else if ("BAR".equals(type) || "GROUPED_BAR".equals(type)
                        || "BAR2".equals(type) || "GROUPED_BAR2".equals(type)
                        || "STACKED_BAR".equals(type) || "STACKED_BAR2".equals(type)
                        || "ORDER".equals(type)) {
                    // 柱形图
                    AAChartView aaChartView = new AAChartView(activity);
                    aaChartView.setComponentId(content.getComponentId());
                    // Bar-type charts and the ORDER type go through the series factory; the
                    // component id on the view lets drill-down callbacks report which chart was
                    // tapped.
                    AAChartModel aaChartModel = ChartModelFactory.createSeriesModel(type, data, content, name);

                    aaChartView.aa_drawChartWithChartModel(aaChartModel);

                    aaChartView.setLayoutParams(layoutParams);

                    // The shared touch listener decides whether the scroll view may take the
                    // gesture; the callback receives tap events for drill-down.
                    aaChartView.setOnTouchListener(chartTouchListener);

                    aaChartView.setAAChartViewCallBack(this);

                    llContent.addView(aaChartView);
                } else if ("PIE".equals(type)) {
                    // 饼图
                    AAChartView aaChartView = new AAChartView(activity);
                    AAChartModel aaChartModel = ChartModelFactory.createPieModel(content, name, data);

                    // Collects each data point's name in data order and hands the list to the view
                    // along with the component id.
                    List<String> pieNames = new ArrayList<String>();
                    for (int i = 0; i < data.size(); i++) {
                        pieNames.add((String) data.get(i).get("name"));
                    }

                    aaChartView.setResultName(pieNames);
                    aaChartView.setComponentId(content.getComponentId());

                    aaChartView.setLayoutParams(layoutParams);
                    aaChartView.aa_drawChartWithChartModel(aaChartModel);
                    // 处理点击事件
                    aaChartView.setOnTouchListener(chartTouchListener);

                    // 添加回调监听器
                    aaChartView.setAAChartViewCallBack(this);

                    llContent.addView(aaChartView);
                } else if ("FUNNEL".equals(type)) {
                    // 漏斗图
                    AAChartView aaChartView = new AAChartView(activity);
                    AAChartModel aaChartModel = ChartModelFactory.createFunnelModel(content, name, data);

                    List<String> funnelNames = new ArrayList<String>();
                    for (int i = 0; i < data.size(); i++) {
                        funnelNames.add((String) data.get(i).get("name"));
                    }

                    aaChartView.setResultName(funnelNames);
                    aaChartView.setComponentId(content.getComponentId());

                    aaChartView.setLayoutParams(layoutParams);
                    aaChartView.aa_drawChartWithChartModel(aaChartModel);
                    // 处理点击事件
                    aaChartView.setOnTouchListener(chartTouchListener);

                    // 添加回调监听器
                    aaChartView.setAAChartViewCallBack(this);

                    llContent.addView(aaChartView);
                } else if ("STACKED_LINE".equals(type) || "LINE".equals(type)) {
                    // 折线图
                    AAChartView aaChartView = new AAChartView(activity);

                    AAChartModel aaChartModel = ChartModelFactory.createSeriesModel(type, data, content, name);
                    aaChartView.setComponentId(content.getComponentId());

                    aaChartView.setLayoutParams(layoutParams);
                    aaChartView.aa_drawChartWithChartModel(aaChartModel);
                    // 处理点击事件
                    aaChartView.setOnTouchListener(chartTouchListener);
                    // 添加回调监听器
                    aaChartView.setAAChartViewCallBack(this);

                    llContent.addView(aaChartView);
                } else {
                    // Returns early so the code below does not replace the no-data layout with an
                    // empty chart container.
                    noChartDataLayout.setVisibility(View.VISIBLE);
                    dataChartLayout.setVisibility(View.GONE);
                    noChartDataTV.setText("暂不支持此分析类型或此分析暂无数据");
                    rowLayout.addView(chartView);
                    return;
                }

                // The chart container is cleared first so it holds only this chart.
                dataChartLayout.removeAllViews();
                dataChartLayout.addView(llContent);
                rowLayout.addView(chartView);
            }
        }
    }

    /**
     * Counts every start position where str2 occurs, overlaps included; e.g. "</tr></tr>" holds
     * "</tr>" twice, and a str2 longer than str1 gives 0.
     */
    public int countSubstring(String str1, String str2) {
        int counter = 0;

        for (int i = 0; i <= str1.length() - str2.length(); i++) {
            if (str1.substring(i, str2.length() + i).equals(str2))
                counter++;
        }

        return counter;
    }

    /**
     * dp转px
     */
    protected int dpToPx(Context context, float dpVal) {
        // Rounds to the nearest pixel; e.g. 40dp at density 2.75 → 110 + 0.5 → 110.
        return (int) (dpVal * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Component id to the count TextView of each NUMBER tile built so far; buildLayout does not
     * clear it.
     */
    private HashMap<String, TextView> numberViews = new HashMap<String, TextView>();

    /**
     * With no list, requests only the given component's count; with a list, sends the comma-joined
     * ids of its NUMBER components, leaving a trailing comma.
     */
    private void loadNumberData(List<Data> datas, final Content content, final TextView target) {
        RequestParams params = new RequestParams();
        StringBuffer ids = new StringBuffer();
        // datas.size() can never be negative, so a non-null list always takes the else branch.
        if (datas == null || datas.size() < 0) {
            params.put("ids", content.getComponentId());
        } else {
            for (Data d : datas) {
                if ("NUMBER".equals(d.getContent().getType())) {
                    ids.append(d.getContent().getComponentId());
                    ids.append(",");
                }
            }
            params.put("ids", ids.toString());
        }

        HttpUtils.post("mobileHome/getNumberCompData", params, new JsonResponseHandler() {

            @Override
            public void onSuccess(String response) {
                LogUtils.logError("getNumberCompData", response);
                if (JsonUtil.hasError(response)) {
                    Toast.makeText(activity, JsonUtil.getErrorMessage(response), Toast.LENGTH_SHORT).show();
                } else if (JsonUtil.isSuccess(response)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("success")) {
                            JSONObject successData = jsonObject.getJSONObject("success");
                            // With a target, writes that one component's count into it; without
                            // one, replaces the cached recordCounts with the whole map.
                            if (content != null && target != null) {
                                Map<String, String> datas = JsonUtil.fromJson(successData.toString(), new TypeToken<Map<String, String>>() {
                                });
                                target.setText(datas.get(content.getComponentId()));
                            } else {
                                recordCounts = JsonUtil.fromJson(successData.toString(), new TypeToken<Map<String, String>>() {
                                });
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 打开指定实体界面
     */
    private void openEntityPage(Content content, boolean isList) {
        // Maps an entity name to its screen; isList adds the filter SQL and name so the screen
        // opens pre-filtered, and any unknown name opens the generic customizable screen.
        String entityName = content.getEntityName();
        Intent intent = null;

        // Account and Contact are handled here and never reach the intent code at the end: the
        // list form opens directly, the module form checks the read-contact privilege first.
        if ("Account".equals(entityName) || "Contact".equals(entityName)) {
            // 打开列表
            if (isList) {
                Intent listIntent = new Intent(activity, AccountOrContactListActivity.class);
                listIntent.putExtra("homeFilterSql", content.getFilterSql());
                listIntent.putExtra("homeFilterName", content.getName());
                listIntent.putExtra("entityName", entityName);
                startActivity(listIntent);
            } else {
                checkContactPrivilegeAndOpen(entityName);
            }
        } else if ("Document".equals(entityName)) {
            intent = new Intent(activity, FileActivity.class);
        } else if ("Fresh".equals(entityName)) {
            intent = new Intent(activity, MainWorkActivity.class);
            intent.putExtra("fragment", "FeedList");
        } else if ("Activity".equals(entityName)) {
            intent = new Intent(activity, MainWorkActivity.class);
            intent.putExtra("fragment", "EventListInformation");
        } else if ("Task".equals(entityName) || "Approval".equals(entityName)) {
            intent = new Intent(activity, MainWorkActivity.class);
            intent.putExtra("fragment", entityName);
        } else if ("AccountPool".equals(entityName)) {
            intent = new Intent(activity, CRMActivity.class);
            intent.putExtra("entityName", "AccountPool");
        } else if ("Attendance".equals(entityName)) {
            intent = new Intent(activity, FragmentsStorageActivity.class);
            intent.putExtra("flag", "2");
        } else if ("User".equals(entityName)) {
            intent = new Intent(activity, FragmentsStorageActivity.class);
            intent.putExtra("flag", "3");
        } else if ("Notification".equals(entityName)) {
            intent = new Intent(activity, MyMessageActivity.class);
        } else if ("EventCalendar".equals(entityName)) {
            intent = new Intent(activity, CalendarEventActivity.class);
        } else {
            intent = new Intent(activity, CustomizeActivity.class);
            intent.putExtra("entityName", entityName);
        }

        // intent is null only for the Account and Contact branch, which has already started its
        // own screen.
        if (intent != null) {
            if (isList) {
                intent.putExtra("homeFilterSql", content.getFilterSql());
                intent.putExtra("homeFilterName", content.getName());
            }
            activity.startActivity(intent);
        }
    }

    /**
     * 检查联系人读取权限后打开客户或联系人列表
     */
    private void checkContactPrivilegeAndOpen(final String entityName) {
        // Asks the server about the read-contact privilege on each tap, then opens the account or
        // contact screen.
        List<Integer> pCodes = new ArrayList<Integer>();
        pCodes.add(Privileges.READ_CONTACT.getCode());

        RequestParams params = new RequestParams();
        params.put("pCodeList", JsonUtil.toJson(pCodes));

        HttpUtils.post("mobileApp/checkPrivileges", params, new JsonResponseHandler() {

            @Override
            public void onSuccess(String response) {
                if (JsonUtil.hasError(response)) {
                    Toast.makeText(activity, JsonUtil.getErrorMessage(response), Toast.LENGTH_SHORT).show();
                } else if (JsonUtil.isValidJson(response)) {

                    Map<Integer, Boolean> map = JsonUtil.fromJson(response, new TypeToken<Map<Integer, Boolean>>() {
                    });
                    // A missing map leaves the privilege false.
                    boolean hasReadContact = false;
                    if (map != null) {
                        hasReadContact = map.get(Privileges.READ_CONTACT.getCode());
                    }

                    // The account screen opens either way and receives the privilege flag; the
                    // contact screen opens only when the privilege is granted.
                    if ("Account".equals(entityName)) {
                        Intent intent = new Intent(activity, CRMActivity.class);
                        intent.putExtra("flag", "client");
                        intent.putExtra("isReadContact", hasReadContact);
                        activity.startActivity(intent);
                    } else if ("Contact".equals(entityName)) {
                        if (!hasReadContact) {
                            Toast.makeText(activity, "没有权限操作", Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(activity, CRMActivity.class);
                            intent.putExtra("flag", "contacter");
                            intent.putExtra("isReadContact", hasReadContact);
                            activity.startActivity(intent);
                        }
                    }
                }
            }
        });

    }

    /**
     * Last known address plus coordinates, written by the location callback; empty until a fix
     * arrives.
     */
    private String locationInfo = "";
    /**
     * Card id and status from the last tbbGetXbk response; handleXbkResult resets both on each
     * call.
     */
    private String xbkId = "";
    private String cardStatus = "";

    /**
     * 处理实体类型快捷操作
     */
    private void handleEntityClick(final View v, final Content content, boolean isSpecial) {
        // QUICK taps (isSpecial false) open create screens by entity name; SPECIAL taps open
        // scanners and shortcut screens by key, most scanners with a request code that
        // onActivityResult handles.
        final String entityName = content.getEntityName();

        if (!isSpecial) {
            // Task skips the menu and opens the event form with system type 4.
            if ("Task".equals(entityName)) {
                // 新建任务
                openCreatePage(entityName, 4, "任务");
            } else if ("Approval".equals(entityName)
                    || "Activity".equals(entityName)
                    || "Fresh".equals(entityName)) {
                // 弹出新建菜单
                final List<CreateEventItemInfo> menu = content.getMenu();
                // Shows the component's create menu; each menu view's tag holds its label, and
                // every item whose label equals the tag opens its create page with its URL value
                // as the type.
                PopupMenuHelper.showCreateMenu(v.getContext(), v, menu, new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        for (CreateEventItemInfo eventItem : menu) {
                            if (view.getTag().equals(eventItem.getMenuLabel())) {
                                openCreatePage(entityName, eventItem.getMenuURL(), eventItem.getMenuLabel());
                            }
                        }
                    }
                });

            } else if ("Account".equals(entityName)) {
                //新建客户
                Intent intent = new Intent(activity, AccountContactCompositeCreateActivity.class);
                intent.putExtra("pageStatus", "NEWPAGE");
                startActivity(intent);
            } else if ("Contact".equals(entityName)) {
                //新建联系人
                Intent intent = new Intent(activity, ContactDetailActivity.class);
                intent.putExtra("pageStatus", "NEWPAGE");
                startActivity(intent);
            } else if ("e__shd".equals(entityName)) {
                //新建物流送货单
                Intent intent = new Intent(getActivity(), AddWuLiuDanActivity.class);
                intent.putExtra("ckdId", "");
                intent.putExtra("isAddWuliu", false);
                activity.startActivity(intent);
            } else if ("e__qdkhbf".equals(entityName)) {
                // These entity types open a web page that needs the current location; until a fix
                // has filled locationInfo only a toast is shown.
                if (!StringUtils.isEmpty(locationInfo)) {
                    String yjxUrl = HttpUtils.getAbsoluteUrl("yjx/visit?userId=" + WiseApplication.getCurrentUserId() + "&location=" + Uri.encode(locationInfo) + "&type=" + entityName);
                    Intent intent = new Intent(getActivity(), NewH5WebViewActivity.class);
                    intent.putExtra("h5UrlStr", yjxUrl);
                    intent.putExtra("titleValue", content.getName());
                    activity.startActivity(intent);
                } else {
                    ToastUtils.show(getActivity(), "位置信息为空，请稍后重试");
                }

            } else if ("e__zsgl".equals(entityName)) {
                if (!StringUtils.isEmpty(locationInfo)) {
                    String yjxUrl = HttpUtils.getAbsoluteUrl("yjx/visit?userId=" + WiseApplication.getCurrentUserId() + "&location=" + Uri.encode(locationInfo) + "&type=" + entityName);
                    Intent intent = new Intent(getActivity(), NewH5WebViewActivity.class);
                    intent.putExtra("h5UrlStr", yjxUrl);
                    intent.putExtra("titleValue", content.getName());
                    activity.startActivity(intent);
                } else {
                    ToastUtils.show(getActivity(), "位置信息为空，请稍后重试");
                }
            } else if ("e__xzxd".equals(entityName)) {
                if (!StringUtils.isEmpty(locationInfo)) {
                    String yjxUrl = HttpUtils.getAbsoluteUrl("yjx/visit?userId=" + WiseApplication.getCurrentUserId() + "&location=" + Uri.encode(locationInfo) + "&type=" + entityName);
                    Intent intent = new Intent(getActivity(), NewH5WebViewActivity.class);
                    intent.putExtra("h5UrlStr", yjxUrl);
                    intent.putExtra("titleValue", content.getName());
                    activity.startActivity(intent);
                } else {
                    ToastUtils.show(getActivity(), "位置信息为空，请稍后重试");
                }
            } else if ("e__zsgsjt".equals(entityName)) {
                if (!StringUtils.isEmpty(locationInfo)) {
                    String yjxUrl = HttpUtils.getAbsoluteUrl("yjx/visit?userId=" + WiseApplication.getCurrentUserId() + "&location=" + Uri.encode(locationInfo) + "&type=" + entityName);
                    Intent intent = new Intent(getActivity(), NewH5WebViewActivity.class);
                    intent.putExtra("h5UrlStr", yjxUrl);
                    intent.putExtra("titleValue", content.getName());
                    activity.startActivity(intent);
                } else {
                    ToastUtils.show(getActivity(), "位置信息为空，请稍后重试");
                }
            } else if ("e__zsgsgj".equals(entityName)) {
                if (!StringUtils.isEmpty(locationInfo)) {
                    String yjxUrl = HttpUtils.getAbsoluteUrl("yjx/visit?userId=" + WiseApplication.getCurrentUserId() + "&location=" + Uri.encode(locationInfo) + "&type=" + entityName);
                    Intent intent = new Intent(getActivity(), NewH5WebViewActivity.class);
                    intent.putExtra("h5UrlStr", yjxUrl);
                    intent.putExtra("titleValue", content.getName());
                    activity.startActivity(intent);
                } else {
                    ToastUtils.show(getActivity(), "位置信息为空，请稍后重试");
                }
            } else if ("e__jjcty".equals(entityName)) {
                // These three use the jjcdy page and open without checking locationInfo, so an
                // empty location is sent as an empty parameter; they start for result with code
                // 9999.
                String yjxUrl = HttpUtils.getAbsoluteUrl("jjcdy/visit?userId=" + WiseApplication.getCurrentUserId() + "&location=" + Uri.encode(locationInfo) + "&type=" + entityName);
                Intent intent = new Intent(getActivity(), NewH5WebViewActivity.class);
                intent.putExtra("h5UrlStr", yjxUrl);
                intent.putExtra("titleValue", content.getName());
                startActivityForResult(intent, 9999);
            } else if ("e__jjctygj".equals(entityName)) {
                String yjxUrl = HttpUtils.getAbsoluteUrl("jjcdy/visit?userId=" + WiseApplication.getCurrentUserId() + "&location=" + Uri.encode(locationInfo) + "&type=" + entityName);
                Intent intent = new Intent(getActivity(), NewH5WebViewActivity.class);
                intent.putExtra("h5UrlStr", yjxUrl);
                intent.putExtra("titleValue", content.getName());
                startActivityForResult(intent, 9999);
            } else if ("e__jjcwhzgj".equals(entityName)) {
                String yjxUrl = HttpUtils.getAbsoluteUrl("jjcdy/visit?userId=" + WiseApplication.getCurrentUserId() + "&location=" + Uri.encode(locationInfo) + "&type=" + entityName);
                Intent intent = new Intent(getActivity(), NewH5WebViewActivity.class);
                intent.putExtra("h5UrlStr", yjxUrl);
                intent.putExtra("titleValue", content.getName());
                startActivityForResult(intent, 9999);
            } else {
                // 打开对应实体新建界面
                Intent intent = new Intent(activity, GenericActivity.class);
                // Any other entity opens the generic form in new-record mode.
                intent.putExtra("entityName", entityName);
                intent.putExtra("pageStatus", "NEWPAGE");
                activity.startActivity(intent);
            }
        } else {
            // 快速启动扫码界面
            String key = content.getKey();
            // Each scan key starts the scanner with a label and key; request codes 8001, 8010–8012
            // and 8014–8016 have branches in onActivityResult, while 8017 has none there.
            if ("scanningCode".equals(key)) {
                //扫码界面
                Intent intent = new Intent();
                intent.setClass(activity, ZxingQRcodeScanActivity.class);
                intent.putExtra("scanFromAction", "扫码登录");
                intent.putExtra("scanKey", "scanningCode");
                // 8001 results are checked for the scan-login prefix, then for a URL, then treated
                // as an authorization code.
                startActivityForResult(intent, 8001); //请求扫码之后跳转页面的requestCode
            } else if ("nearAccount".equals(key)) {
                //附近客户
                Intent intent = new Intent();
                intent.putExtra("city", "");
                intent.putExtra("address", "");
                intent.putExtra("accountName", "");
                intent.putExtra("isFromHomePage", true);
                ActivityTransitionUtils.startActivityWithTransition(intent, activity, NewNearbyLocationActivity.class);
            } else if ("businessCardScanning".equals(key)) {
                //名片扫描
                startActivity(new Intent(activity, CamcardScanningByBaiduActivity.class));
                ActivityTransitionUtils.applyEnterAnimation(activity);
            } else if ("attendance".equals(key)) {
                //考勤
                Intent intent = new Intent(activity, FragmentsStorageActivity.class);
                intent.putExtra("flag", "2");
                activity.startActivity(intent);
            } else if ("cardSale".equals(key)) {
                // Card sale, sign-in, deposit, deal and ID card scans require the matching
                // privilege flag from loadPrivileges; the tech wood scan uses the component's own
                // privilege instead.
                if(hasPrivilege3321){
                    //售卡扫码
                    Intent intent = new Intent();
                    intent.setClass(activity, ZxingQRcodeScanActivity.class);
                    intent.putExtra("scanFromAction", "售卡扫码");
                    intent.putExtra("scanKey", "cardSale");
                    startActivityForResult(intent, 8010); //请求扫码之后跳转页面的requestCode
                }else {
                    ToastUtils.show(activity, "无售卡操作权限");
                }
            } else if ("signIn".equals(key)) {
                if(hasPrivilege3322){
                    // 签到扫码
                    Intent intent = new Intent();
                    intent.setClass(activity, ZxingQRcodeScanActivity.class);
                    intent.putExtra("scanFromAction", "签到扫码");
                    intent.putExtra("scanKey", "signIn");
                    startActivityForResult(intent, 8011); //请求扫码之后跳转页面的requestCode
                }else {
                    ToastUtils.show(activity, "无签到操作权限");
                }

            } else if ("deposit".equals(key)) {
                if(hasPrivilege3323){
                    //下定金扫码
                    Intent intent = new Intent();
                    intent.setClass(activity, ZxingQRcodeScanActivity.class);
                    intent.putExtra("scanFromAction", "下定金扫码");
                    intent.putExtra("scanKey", "deposit");
                    startActivityForResult(intent, 8012); //请求扫码之后跳转页面的requestCode
                }else {
                    ToastUtils.show(activity, "无下定金操作权限");
                }
            }  else if ("deal".equals(key)) {
                if(hasPrivilege3324){
                    //成交
                    Intent intent = new Intent();
                    intent.setClass(activity, ZxingQRcodeScanActivity.class);
                    intent.putExtra("scanFromAction", "成交");
                    intent.putExtra("scanKey", "deal");
                    startActivityForResult(intent, 8014); //请求扫码之后跳转页面的requestCode
                }else {
                    ToastUtils.show(activity, "无成交操作权限");
                }
            }else if ("IDCard".equals(key)) {
                if(hasPrivilege3339){
                    //电子身份证
                    Intent intent = new Intent();
                    intent.setClass(activity, ZxingQRcodeScanActivity.class);
                    intent.putExtra("scanFromAction", "电子身份证");
                    intent.putExtra("scanKey", "IDCard");
                    startActivityForResult(intent, 8015); //请求扫码之后跳转页面的requestCode
                }else {
                    ToastUtils.show(activity, "无电子身份证操作权限");
                }
            }  else if ("techWoodQRcode".equals(key)) {
                if(content.getPrivilege()){
                    //科技木生产
                    Intent intent = new Intent();
                    intent.setClass(activity, ZxingQRcodeScanActivity.class);
                    intent.putExtra("scanFromAction", "科技木生产");
                    intent.putExtra("scanKey", "techWoodQRcode");
                    startActivityForResult(intent, 8016); //请求扫码之后跳转页面的requestCode
                }else {
                    ToastUtils.show(activity, "无科技木生产操作权限");
                }
            } else if ("mbPackage".equals(key)) {
                //门板包装
                Intent intent = new Intent();
                intent.setClass(activity, ZxingQRcodeScanActivity.class);
                intent.putExtra("scanFromAction", "门板包装扫码");
                intent.putExtra("scanKey", "mbPackage");
                startActivityForResult(intent, 8017); //请求扫码之后跳转页面的requestCode
            }else if ("mbSaveDepot".equals(key)) {
                //门板入库
                Intent intent = new Intent();
                intent.setClass(activity, ZxingQRcodeScanActivity.class);
                intent.putExtra("scanFromAction", "门板入库扫码");
                intent.putExtra("scanKey", "mbSaveDepot");
                startActivityForResult(intent, 8017); //请求扫码之后跳转页面的requestCode
            } else if ("wjPackage".equals(key)) {
                //五金包装
                Intent intent = new Intent();
                intent.setClass(activity, ZxingQRcodeScanActivity.class);
                intent.putExtra("scanFromAction", "五金包装扫码");
                intent.putExtra("scanKey", "wjPackage");
                startActivityForResult(intent, 8017); //请求扫码之后跳转页面的requestCode
            }else if ("wjSaveDepot".equals(key)) {
                //五金入库
                Intent intent = new Intent();
                intent.setClass(activity, ZxingQRcodeScanActivity.class);
                intent.putExtra("scanFromAction", "五金入库扫码");
                intent.putExtra("scanKey", "wjSaveDepot");
                startActivityForResult(intent, 8017); //请求扫码之后跳转页面的requestCode
            } else if ("bjPackage".equals(key)) {
                //板件包装
                Intent intent = new Intent();
                intent.setClass(activity, ZxingQRcodeScanActivity.class);
                intent.putExtra("scanFromAction", "板件包装扫码");
                intent.putExtra("scanKey", "bjPackage");
                // These package and depot scans start without a request code, so no result comes
                // back to this fragment.
                startActivity(intent);
            }else if ("bjSaveDepot".equals(key)) {
                //板件入库
                Intent intent = new Intent();
                intent.setClass(activity, ZxingQRcodeScanActivity.class);
                intent.putExtra("scanFromAction", "板件入库扫码");
                intent.putExtra("scanKey", "bjSaveDepot");
                startActivity(intent);
            } else if ("ymPackage".equals(key)) {
                //移门包装
                Intent intent = new Intent();
                intent.setClass(activity, ZxingQRcodeScanActivity.class);
                intent.putExtra("scanFromAction", "移门包装扫码");
                intent.putExtra("scanKey", "ymPackage");
                startActivity(intent);
            }else if ("ymSaveDepot".equals(key)) {
                //移门入库
                Intent intent = new Intent();
                intent.setClass(activity, ZxingQRcodeScanActivity.class);
                intent.putExtra("scanFromAction", "移门入库扫码");
                intent.putExtra("scanKey", "ymSaveDepot");
                startActivity(intent);
            }else if ("bzSaveDepot".equals(key)) {
                //包装入库
                Intent intent = new Intent();
                intent.setClass(activity, ZxingQRcodeScanActivity.class);
                intent.putExtra("scanFromAction", "包装入库扫码");
                intent.putExtra("scanKey", "bzSaveDepot");
                startActivity(intent);
            } else if ("bzOutDepot".equals(key)) {
            //包装出库
            Intent intent = new Intent();
            intent.setClass(activity, ZxingQRcodeScanActivity.class);
            intent.putExtra("scanFromAction", "包装出库扫码");
            intent.putExtra("scanKey", "bzOutDepot");
            startActivity(intent);
        }
        }
    }

    /**
     * 开启定位
     */
    private void startLocation() {
        // Starts location monitoring when attached and permitted; the helper is created and
        // initialized once and only restarted on later calls.
        if (this.activity == null) {
            return;
        }

        if (!hasLocationPermission()) {
            LogUtils.logDebug("H5Main", "未获得位置信息权限，跳过定位");
            return;
        }

        // The callback stores every fix into locationInfo; null locations are ignored and keep the
        // previous value.
        if (locationHelper == null) {
            locationHelper = new BdLocationHelper(this.activity, new BdLocationHelper.LocationCallback() {
                @Override
                public void onLocationReceived(BDLocation bdLocation) {
                    if (bdLocation == null) {
                        return;
                    }

                    List<Poi> pois = bdLocation.getPoiList();
                    String city = bdLocation.getCity();
                    String province = bdLocation.getProvince();
                    String address = bdLocation.getAddrStr();

                    double longitude = bdLocation.getLongitude();
                    double latitude = bdLocation.getLatitude();
                    // When a named POI exists, the address is built from it, adding the city and
                    // then the province if absent; e.g. city "Hangzhou", province "Zhejiang", POI
                    // "West Lake" → "ZhejiangHangzhouWest Lake". Otherwise getAddrStr is used as
                    // is.
                    if (pois != null && pois.size() > 0 && !TextUtils.isEmpty(pois.get(0).getName())) {
                        String locationdesc = pois.get(0).getName();

                        if (!TextUtils.isEmpty(city) && !locationdesc.contains(city)) {
                            address = city + locationdesc;
                            locationdesc = city + locationdesc;
                        }
                        if (!TextUtils.isEmpty(province) && !locationdesc.contains(province)) {
                            address = province + locationdesc;
                        }
                    }

                    // Format is address, the downloader's separator, then "longitude,latitude";
                    // the web-page shortcuts send this string URL-encoded.
                    locationInfo = address + FileDownloader.LOCATION_SEPARATOR + longitude + "," + latitude;
                    LogUtils.logDebug("H5Main", "定位信息:" + address + ":(" + bdLocation.getLatitude() + "," + bdLocation.getLongitude() + ")");
                }
            });
            locationHelper.initialize();
        }

        // Called on every start so monitoring resumes after onPause stopped it.
        locationHelper.startMonitor();
    }

    /**
     * Lets the host restart location, but only while this fragment is attached.
     */
    public void refreshLocation() {
        if (this.activity != null && isAdded()) {
            startLocation();
        }
    }

    /**
     * 判断是否拥有定位相关权限（6.0 及以上需要显式授权）。
     */
    private boolean hasLocationPermission() {
        // Before Android 6.0 permissions are granted at install, so this returns true; from 6.0
        // either fine or coarse location is enough.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (this.activity == null) {
            return false;
        }
        return ActivityCompat.checkSelfPermission(this.activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this.activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 打开对应新建实体界面
     */
    private void openCreatePage(String entityName, int pageTransParam, String menuName) {
        // Opens the create form for the entity with the given type value; Fresh uses 5004,
        // Activity and Task 1105, Approval 1106. Other names do nothing, and these codes have no
        // branch in onActivityResult.
        if ("Fresh".equals(entityName)) {
            Intent intent = new Intent(activity, NewFreshActivity.class);
            intent.putExtra("dynamic_type", pageTransParam);
            startActivityForResult(intent, 5004);
        } else if ("Activity".equals(entityName) || "Task".equals(entityName)) {
            Intent intent = new Intent(activity, EventActivity.class);
            intent.putExtra("systemTypeCode", pageTransParam);
            intent.putExtra("menuLabel", menuName);
            intent.putExtra("pageTransParam", "addEventParam");
            startActivityForResult(intent, 1105);
            ActivityTransitionUtils.applyEnterAnimation(activity);
        } else if ("Approval".equals(entityName)) {
            Intent intent = new Intent(activity, NewApprovalActivity.class);
            intent.putExtra("approvalType", pageTransParam);
            intent.putExtra("pageTransParam", "addApprovalParam");
            startActivityForResult(intent, 1106);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches by request code; branches that require RESULT_OK in the condition fall
        // through silently otherwise, and the 8010–8014 branches match on the code and then ignore
        // non-OK results inside.
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the icon-grid editor: saves the chosen names for this user and panel and
        // refreshes the grid without rebuilding the layout.
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            ArrayList<MobileNavMenu> backFieldsList = (ArrayList<MobileNavMenu>) data.getSerializableExtra("backFieldsList");
            individualTitleLayout.setVisibility(View.GONE);
            StringBuffer menuStr = new StringBuffer();
            for (MobileNavMenu m : backFieldsList) {
                menuStr.append(m.getMenuName() + "$$$");
            }
            // Removes the trailing separator; e.g. "Account$$$Task$$$" becomes "Account$$$Task",
            // the form addIndividualComponent splits.
            if (menuStr.length() > 3) {
                menuStr.delete(menuStr.length() - 3, menuStr.length());
            }
            // commit() writes synchronously, so the saved string is on disk before the grid
            // refreshes.
            prefsEditor.putString(WiseApplication.getCurrentUserId() + "homePagerMenu" + currentPanelMenu.getId(), menuStr.toString());// key-value
            prefsEditor.commit();
            // Same padding as addIndividualComponent, with separate blank objects; e.g. 3 chosen +
            // customise = 4 → two blanks → 6.
            backFieldsList.add(new MobileNavMenu("", "个性化", "", "E145", false));
            if(backFieldsList.size() % 3 == 1){
                backFieldsList.add(new MobileNavMenu("", "", "", "", false));
                backFieldsList.add(new MobileNavMenu("", "", "", "", false));
            }else if(backFieldsList.size() % 3 == 2){
                backFieldsList.add(new MobileNavMenu("", "", "", "", false));
            }
            gridAdapter.setData(backFieldsList);
            gridAdapter.notifyDataSetChanged();
        } else if (requestCode == 8001 && resultCode == Activity.RESULT_OK) {
            String scanContent = data.getExtras().getString("result");//scanContent即为返回的二维码的数据
            // The scan-login prefix is confirmed with the server first; anything else is opened as
            // a web page when it looks like a URL, otherwise passed to the authorization screen
            // unconfirmed.
            if (scanContent.startsWith("wisecrm://login/")) {
                //扫码成功,通知服务端
                loginByQrCode(activity, scanContent);
            } else {
                boolean isUrl = scanContent.toString().matches("((http|ftp|https|ftps):\\/\\/)?(([a-zA-Z0-9\\._-]+\\.(com|cn|net|co|cc|org|name|info|tv|so|asia|software|lawyer|me|biz|mobi|link|wang|site|online|website|live|tech|video|trade|science|wiki|vip|store|xin|game|mom|work|pub|club|ren|shop|ltd|news|im))|([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}))(:[0-9]{1,5})*(\\/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?");
                if(isUrl) {
                    Intent intent = new Intent(activity, MyMessageWebViewActivity.class);
                    intent.putExtra("loadUrl", scanContent);
                    intent.putExtra("titleValue", "SampleApp");
                    startActivity(intent);
                }else {
                    Intent intent = new Intent(activity, AuthorizedLoginActivity.class);
                    intent.putExtra("qrCodeValue", scanContent);
                    intent.putExtra("isAuthorizedLogin", false);
                    startActivity(intent);
                }
            }
        } else if (requestCode == 8010) { // 售卡扫码回调
            // The scanned text is parsed as URL parameters, and the card number must be in "no".
            if (resultCode == Activity.RESULT_OK) {
                String scanContent = data.getExtras().getString("result");//scanContent即为返回的二维码的数据
                // parseUrlParams extracts the query parameters of the scanned URL; the result is
                // read below without a null check.
                final Map<String, String> result = StringUtils.parseUrlParams(scanContent);

                // All four card scans follow this pattern and differ only in the action string
                // passed on.
                if (result.containsKey("no")) {
                    String entityName = "e__xbk";
                    String cardId = result.get("no");
                    loadXbkAction("shouka", entityName, cardId);
                } else {
                    ToastUtils.show(activity, getResources().getString(R.string.scan_is_not_xunbaoka));
                }
            }
        } else if (requestCode == 8011) { // 签到扫码回调
            if (resultCode == Activity.RESULT_OK) {
                String scanContent = data.getExtras().getString("result");//scanContent即为返回的二维码的数据
                final Map<String, String> result = StringUtils.parseUrlParams(scanContent);

                if (result.containsKey("no")) {
                    String entityName = "e__xbk";
                    String cardId = result.get("no");
                    loadXbkAction("qiandao", entityName, cardId);
                } else {
                    ToastUtils.show(activity, getResources().getString(R.string.scan_is_not_xunbaoka));
                }
            }
        } else if (requestCode == 8012) { // 下定金扫码回调
            if (resultCode == Activity.RESULT_OK) {
                String scanContent = data.getExtras().getString("result");//scanContent即为返回的二维码的数据
                final Map<String, String> result = StringUtils.parseUrlParams(scanContent);

                if (result.containsKey("no")) {
                    String entityName = "e__xbk";
                    String cardId = result.get("no");
                    loadXbkAction("dingjin", entityName, cardId);
                } else {
                    ToastUtils.show(activity, getResources().getString(R.string.scan_is_not_xunbaoka));
                }

            }
        } else if (requestCode == 8014) { // 成交扫码回调
            if (resultCode == Activity.RESULT_OK) {
                String scanContent = data.getExtras().getString("result");//scanContent即为返回的二维码的数据
                final Map<String, String> result = StringUtils.parseUrlParams(scanContent);

                if (result.containsKey("no")) {
                    String entityName = "e__xbk";
                    String cardId = result.get("no");
                    loadXbkAction("chengjiao", entityName, cardId);
                } else {
                    ToastUtils.show(activity, getResources().getString(R.string.scan_is_not_xunbaoka));
                }
            }

        } else if (requestCode == 8015 && resultCode == Activity.RESULT_OK) {
            String scanContent = data.getExtras().getString("result");//scanContent即为返回的二维码的数据
            // ID card codes must start with this prefix before the signature is sent for
            // verification.
            if (scanContent.startsWith("wisecrmTBB:")) {
                //电子身份证
                verifySign(activity, scanContent);
            } else {
                ToastUtils.show(activity, getResources().getString(R.string.scan_is_not_id_card));
            }
        } else if (requestCode == 8016 && resultCode == Activity.RESULT_OK) {
            String scanContent = data.getExtras().getString("result");//scanContent即为返回的二维码的数据
            // Tech wood codes must contain this path and an "id" parameter to open the viewer;
            // otherwise the same toast is shown.
            if (scanContent.contains("hd/technologyWoodQRcodeview")) {
                //科技木生产
                final Map<String, String> result = StringUtils.parseUrlParams(scanContent);
                if (result.containsKey("id")) {
                    String technologyWoodId = result.get("id");
                    Intent intent = new Intent(activity, ViewTechnologyWoodQRCodeActivity.class);
                    intent.putExtra("woodId", technologyWoodId);
                    startActivity(intent);
                } else {
                    ToastUtils.show(activity, getResources().getString(R.string.scan_is_not_tech_wood));
                }
            } else {
                ToastUtils.show(activity, getResources().getString(R.string.scan_is_not_tech_wood));
            }
        }
    }

    /**
     * Looks up the scanned card under the given action; put replaces earlier values, so a
     * chengjiao scan sends dingjin to the server while handleXbkResult still receives chengjiao.
     */
    private void loadXbkAction(final String action, final String entityName, final String cardId) {
        RequestParams params = new RequestParams();
        params.put("action", action);
        if ("chengjiao".equals(action)) {
            params.put("action", "dingjin");
        }
        params.put("entityName", entityName);
        params.put("cardId", cardId);

        HttpUtils.post("mobileApp/tbbGetXbk", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(String response) {
                LogUtils.logError("AsyncHttpClient", response);
                if (JsonUtil.hasError(response)) {
                    // An error with an empty message shows the generic request-failed text instead
                    // of a blank toast.
                    if (!"".equals(JsonUtil.getErrorMessage(response))) {
                        Toast.makeText(activity, JsonUtil.getErrorMessage(response), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    handleXbkResult(action, response);
                }
            }
        });
    }

    /**
     * Reads the card status and id from the flat string map; an unsold card (status "0") scanned
     * in the card-sale flow opens a new sale form linked to the card, and every other case shows
     * the result screen with the raw response.
     */
    public void handleXbkResult(String action, String response) {
        Map<String, String> result = JsonUtil.fromJson(response, new TypeToken<Map<String, String>>() {
        });
        cardStatus = "";
        xbkId = "";

        // Missing or empty values leave the fields empty, which routes to the result screen.
        if (result.containsKey("c__zhuangtai")
                && !"".equals(result.get("c__zhuangtai"))) {
            cardStatus = result.get("c__zhuangtai");
        }

        if (result.containsKey("c__xbkId")
                && !"".equals(result.get("c__xbkId"))) {
            xbkId = result.get("c__xbkId");
        }

        if (!"".equals(cardStatus)
                && "0".equals(cardStatus)
                && "shouka".equals(action)) {
            Intent intent = new Intent(activity, GenericActivity.class);
            intent.putExtra("entityName", "e__sk");
            intent.putExtra("relativeId", xbkId);
            intent.putExtra("isScanCodeWithUnderDeposit", true);
            intent.putExtra("pageStatus", "NEWPAGE");
            startActivity(intent);
        } else {
            // The result screen receives the whole response and the action, so it can show
            // outcomes for each scan flow.
            Intent intent = new Intent(activity, ScanQRcodeResultHintActivity.class);
            intent.putExtra("scanResult", response);
            intent.putExtra("scanFromAction", action);
            startActivity(intent);
        }
    }


    /**
     * 通知服务端扫码登录的扫码结果
     */
    public static void loginByQrCode(final Context context, final String qrCodeStr) {
        // Static so it can be called without this fragment: tells the server the login code was
        // scanned, then opens the authorization screen in confirm mode on success.
        RequestParams params = new RequestParams();
        params.put("qrCodeStr", qrCodeStr);

        HttpUtils.post("mobileApp/scanLoginScanSuccess", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (JsonUtil.hasError(response)) {
                    ToastUtils.show(context, JsonUtil.getErrorMessage(response));
                } else if (JsonUtil.hasKey(response, "success")) {
                    Intent intent = new Intent(context, AuthorizedLoginActivity.class);
                    intent.putExtra("qrCodeValue", qrCodeStr);
                    intent.putExtra("isAuthorizedLogin", true);
                    context.startActivity(intent);
                } else {
                    ToastUtils.show(context, "扫码失败");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                ToastUtils.show(context, "扫码失败");
            }
        });
    }

    /**
     * Sends the scanned signature for verification; a response beginning with an HTML doctype
     * counts as valid and is handed to the web view as loadUrl.
     */
    public static void verifySign(final Context context, String sign) {
        RequestParams params = new RequestParams();
        params.put("sign", sign);

        HttpUtils.post("easyToInstall/verificationSign", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (JsonUtil.hasError(response)) {
                    ToastUtils.show(context, JsonUtil.getErrorMessage(response));
                } else if (response.startsWith("<!DOCTYPE html>")) {
                    Intent intent = new Intent(context, MyMessageWebViewActivity.class);
                    intent.putExtra("loadUrl", response);
                    intent.putExtra("isVerificationSign", true);
                    intent.putExtra("titleValue", "电子身份证");
                    context.startActivity(intent);
                } else {
                    ToastUtils.show(context, "扫码失败");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                ToastUtils.show(context, "扫码失败");
            }
        });
    }

    /**
     * Set on the first scroll event and cleared there.
     */
    private boolean firstScroll = true;
    /**
     * Whether chart taps open a drill-down list; restored from WiseApplication's flag on each
     * resume.
     */
    private boolean dataDrillingEnabled = true;
    /**
     * One-shot gate for drill-down: cleared before a filter request, reopened on error, on network
     * failure, on resume and when drilling is switched on, so a burst of chart tap events sends
     * one request.
     */
    private boolean chartRequestAllowed = true;

    @Override
    public void onResume() {
        super.onResume();
        loadPrivileges();
        // Reopens the drill-down gate, which stays closed after a successful drill until the user
        // returns here; dataDrillingEnabled is then read back from the flag the toggle keeps in
        // sync.
        chartRequestAllowed = true;

        // 数据钻取
        dataDrillingEnabled = WiseApplication.isPendingNotify();

        // Refreshes every NUMBER tile on each return to the screen.
        loadNumberCounts();

        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (BaseActivity.checkAndRequestPermissions(activity, permissions, Manifest.permission.ACCESS_FINE_LOCATION,
                907, "此操作需授权位置信息权限以获取位置信息")) {
            startLocation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops updates while paused; the helper is kept so onResume only restarts it.
        if (locationHelper != null) {
            locationHelper.stopMonitor();
        }
    }

    @Override
    public void onDestroy() {
        // Drops the helper after stopping it so a later startLocation builds a new one.
        if (locationHelper != null) {
            locationHelper.stopMonitor();
            locationHelper = null;
        }
        super.onDestroy();
    }

    /**
     * Requests counts for all NUMBER components in homeData, caches them in recordCounts and
     * writes each into its registered text view.
     */
    private void loadNumberCounts() {
        RequestParams params = new RequestParams();

        StringBuffer ids = new StringBuffer();
        // size() >= 0 holds for any list, so this runs whenever homeData is set; if the layout has
        // not loaded yet, the request goes out without an ids parameter.
        if (homeData != null && homeData.size() >= 0) {
            for (Data d : homeData) {
                if ("NUMBER".equals(d.getContent().getType())) {
                    ids.append(d.getContent().getComponentId());
                    ids.append(",");
                }
            }
            params.put("ids", ids.toString());
        }

        HttpUtils.post("mobileHome/getNumberCompData", params, new JsonResponseHandler() {

            @Override
            public void onSuccess(String response) {
                LogUtils.logError("getNumberCompData", response);
                if (JsonUtil.hasError(response)) {
                    Toast.makeText(activity, JsonUtil.getErrorMessage(response), Toast.LENGTH_SHORT).show();
                } else if (JsonUtil.isSuccess(response)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("success")) {
                            JSONObject successData = jsonObject.getJSONObject("success");

                            recordCounts = JsonUtil.fromJson(successData.toString(), new TypeToken<Map<String, String>>() {
                            });
                            // Only tiles whose id appears in the response are updated; others keep
                            // their current text.
                            if (recordCounts != null && numberViews != null) {
                                Iterator iterator = numberViews.keySet().iterator();
                                while (iterator.hasNext()) {
                                    String key = (String) iterator.next();
                                    TextView count = numberViews.get(key);
                                    if (recordCounts.containsKey(key)) {
                                        count.setText(recordCounts.get(key));
                                    }
                                }

                            }

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 获取需要创建的事件选择
     */
    private void loadEventNavMenu() {
        // Fetches the create-event menu items with no parameters and stores the parsed list in
        // createEventItems.
        HttpUtils.post("mobileApp/getEventNavMenu", null, new JsonResponseHandler() {

            @Override
            public void onSuccess(String response) {
                LogUtils.logError("getEventNavMenu", response);
                if (JsonUtil.hasError(response)) {
                    Toast.makeText(activity, JsonUtil.getErrorMessage(response), Toast.LENGTH_SHORT).show();
                } else if (JsonUtil.isValidJson(response)) {
                    Gson gson = new Gson();
                    Type listType = new TypeToken<List<CreateEventItemInfo>>() {
                    }.getType();

                    createEventItems = gson.fromJson(response, listType);
                }
            }
        });

    }

    /**
     * Day taps and "today" reload just the selected day's list; the arrows move the week and
     * reload the whole week, which also refreshes the selected day.
     */
    private void bindCalendarListeners() {
        weekDateView.setWeekDateClick(new WeekDateView.WeekDateClick() {
            @Override
            public void onClickOnWeekDate() {
                // The week view updates its selected date before this callback runs.
                loadSelectedDayEvents();
            }
        });

        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view moves the week first so loadWeekEvents reads the new selection.
                weekDateView.onLeftClick();

                loadWeekEvents();
            }
        });

        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weekDateView.onRightClick();
                loadWeekEvents();

            }
        });

        todayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weekDateView.setTodayToView();
                loadSelectedDayEvents();
            }
        });
    }

    /**
     * Builds a zero-padded yyyy-MM-dd string from the view's selection; the month getter is
     * zero-based, so index 2 becomes 03.
     */
    private void loadSelectedDayEvents() {
        // 天数加载
        int selYear = weekDateView.getmSelYear();
        int selMonth = weekDateView.getmSelMonth() + 1;
        int selDay = weekDateView.getmSelDay();
        loadDayEventList(selYear + "-" + (selMonth < 10 ? "0" + selMonth : selMonth)
                + "-" + (selDay < 10 ? "0" + selDay : selDay), "weekListView");
    }

    /**
     * Computes the week containing the selected date and reloads that range; this date string is
     * not zero-padded, so month 3 day 5 appear as 3 and 5.
     */
    private void loadWeekEvents() {
        // 周加载
        String curDate = weekDateView.getmSelYear() + "-"
                + (weekDateView.getmSelMonth() + 1) + "-"
                + weekDateView.getmSelDay();
        // WeekUtils returns the week's first and last day as elements 0 and 1.
        List<String> rd = WeekUtils.getWeekRange(curDate);
        String begin = rd.get(0);
        String end = rd.get(1);

        loadCalendarEvents(begin, end, false);
    }

    /**
     * Loads all events in a date range, marks the days that have events in the week view, then
     * loads the list for the selected day; null bounds mean the current week.
     */
    private void loadCalendarEvents(String begin, String end, boolean initDate) {
        RequestParams params = new RequestParams();
        if (begin == null || end == null) {
            List<String> rd = WeekUtils.getWeekRange(null);
            begin = rd.get(0);
            end = rd.get(1);
        }
        params.put("start", begin);
        // Appending the end-of-day time makes the last day inclusive.
        params.put("end", end + " 23:59:59");
        params.put("filter", calendarFilter);

        HttpUtils.post("event/calendar", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(String response) {
                LogUtils.logDebug("getLikeAtMe", response);
                if (JsonUtil.hasError(response)) {
                    Toast.makeText(activity, JsonUtil.getErrorMessage(response), Toast.LENGTH_SHORT).show();
                } else {
                    Gson gson = new Gson();
                    Type listType = new TypeToken<List<CalendarEventModel>>() {
                    }.getType();

                    List<CalendarEventModel> calendarEventModels = gson.fromJson(response, listType);
                    sortCalendarEvents(calendarEventModels);
                    // Each event's day is the first 10 characters of its start time, so the start
                    // must begin with a full date; duplicates are kept.
                    eventDays = new ArrayList<String>();
                    for (CalendarEventModel calendarEventModel : calendarEventModels) {
                        String time = calendarEventModel.getStart();
                        String date = time.substring(0, 10);
                        eventDays.add(date);
                    }

                    weekDateView.setDaysHasThingList(eventDays);

                    int selYear = weekDateView.getmSelYear();
                    int selMonth = weekDateView.getmSelMonth() + 1;
                    int selDay = weekDateView.getmSelDay();

                    String curDate = selYear + "-"
                            + (selMonth < 10 ? "0" + selMonth : selMonth) + "-"
                            + (selDay < 10 ? "0" + selDay : selDay);// 默认传当前日期

                    // Chains a second request so the list below the week always matches the
                    // selected day after the week changes.
                    loadDayEventList(curDate, "weekListView");
                }
            }
        });
    }

    /**
     * Loads one day's events, sorts them by start time and shows at most the first three in the
     * list named by listKey.
     */
    private void loadDayEventList(String targetDate, final String listKey) {
        RequestParams params = new RequestParams();

        params.put("start", targetDate);
        params.put("end", targetDate + " 23:59:59");
        params.put("filter", calendarFilter);

        HttpUtils.post("event/calendar", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(String response) {
                LogUtils.logDebug("getLikeAtMe", response);
                if (JsonUtil.hasError(response)) {
                    Toast.makeText(activity, JsonUtil.getErrorMessage(response), Toast.LENGTH_SHORT).show();
                } else {
                    Gson gson = new Gson();
                    Type listType = new TypeToken<List<CalendarEventModel>>() {
                    }.getType();

                    List<CalendarEventModel> originCalendarEventModels = gson.fromJson(response, listType);
                    int count = 0;

                    if (originCalendarEventModels != null && originCalendarEventModels.size() >= 0) {
                        sortCalendarEvents(originCalendarEventModels);
                        List<CalendarEventModel> subCalendarEventModels = new ArrayList<CalendarEventModel>();
                        // Example: 5 events → only the three earliest are shown; 3 or fewer are
                        // shown as they are.
                        if (originCalendarEventModels.size() > 3) {
                            for (CalendarEventModel calendarEventModel : originCalendarEventModels) {
                                if (count < 3) {
                                    subCalendarEventModels.add(calendarEventModel);
                                }
                                count++;
                            }
                            showCalendarList(listKey, subCalendarEventModels);
                        } else {
                            showCalendarList(listKey, originCalendarEventModels);
                        }

                    }
                }
            }
        });
    }

    /**
     * Sorts in place by parsed start time, ascending.
     */
    private void sortCalendarEvents(List<CalendarEventModel> events) {
        Collections.sort(events, new Comparator() {
            @Override
            public int compare(Object arg0, Object arg1) {
                return compareByStart((CalendarEventModel) arg0, (CalendarEventModel) arg1);
            }

            public int compareByStart(CalendarEventModel arg0, CalendarEventModel arg1) {
                // Starts at -1, so if either start fails to parse the first event is ordered
                // before the second.
                int sort = -1;
                try {
                    Date d0 = DateFormatUtil.DATE_TIME_FORMAT.parse(arg0.getStart());
                    Date d1 = DateFormatUtil.DATE_TIME_FORMAT.parse(arg1.getStart());
                    if (d0.getTime() > d1.getTime()) {
                        sort = 1;
                    } else if (d0.getTime() == d1.getTime()) {
                        sort = 0;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return sort;
            }
        });
    }

    /**
     * Only the week list key is handled; a new adapter is created for each load, with this
     * fragment supplying per-row binding through onGetView.
     */
    private void showCalendarList(String listKey, List<CalendarEventModel> eventModels) {
        if (listKey != "" && "weekListView".equals(listKey)) {
            calendarAdapter = new CalendarEventAdapter(activity, eventModels);
            calendarAdapter.setOnGetViewListener(this);
            weekListView.setAdapter(calendarAdapter);
            calendarAdapter.notifyDataChanged(eventModels);
        }
    }

    /**
     * Called by the adapter for each row: wires the status icon to the finish-toggle dialog and
     * the subject and type labels to the event detail screen.
     */
    @Override
    public void onGetView(final int position, View view, ViewGroup viewGroup,
                          final CalendarEventModel eventModel) {
        TextView subject = (TextView) view.findViewById(R.id.calendar_event_day_view_info_list_content);
        TextView type = (TextView) view.findViewById(R.id.calendar_event_day_view_info_list_type);
        final ImageView isFinish = (ImageView) view.findViewById(R.id.calendar_event_day_view_info_list_upcoming);

        isFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog title asks for the pending time when the event is finished ("1") and
                // the completion time otherwise, prefilled with the current time.
                String status = eventModel.getFinished().equals("1") ? "待办时间" : "完成时间";
                DialogUtils.showEventStatusDialog(activity, status, DateUtil.getCurrentDateTime(), new FinishToggleCallback(eventModel, isFinish)).show();
            }
        });

        subject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openEventDetail(eventModel);
            }
        });

        type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openEventDetail(eventModel);
            }
        });
    }

    private void openEventDetail(CalendarEventModel eventModel){
        Intent intent = new Intent(activity, EventViewGraphActivity.class);
        intent.putExtra("activityId", eventModel.getId());
        // The system type code is parsed as an int, so it must be a decimal number string.
        intent.putExtra("systemType", Integer.parseInt(eventModel.getSystemTypeCode()));
        intent.putExtra("eventMsgParam", "eventCheckParam");
        startActivity(intent);
    }

    /**
     * 切换事件完成状态的回调
     */
    class FinishToggleCallback implements DialogUtils.StringCallback {

        /**
         * Captures the event's id, type and current state when the dialog opens; the target state
         * is the opposite of the current one.
         */
        private String activityId;
        private String targetFinished;
        private String systemTypeCode;
        private CalendarEventModel event;
        private ImageView statusView;
        private boolean isFinished;

        public FinishToggleCallback(CalendarEventModel event, ImageView statusView) {
            this.event = event;
            this.activityId = event.getId();
            // Example: finished "1" → target "0" and the picked time is sent as beginTime;
            // finished "0" → target "1" with endTime.
            this.targetFinished = event.getFinished().equals("1") ? "0" : "1";
            this.systemTypeCode = event.getSystemTypeCode();
            this.statusView = statusView;
            this.isFinished = event.getFinished().equals("1");
        }

        @Override
        public void onSelected(String selectedTime) {
            RequestParams params = new RequestParams();
            params.put("entityName", "Activity");

            Map<String, String> data = new HashMap<String, String>();
            data.put("activityId", activityId);
            // Only one of the two times is sent, matching the target state.
            if (targetFinished.equals("0")) {
                data.put("beginTime", DateFormatUtil.formatDateTime(selectedTime));
            } else if (targetFinished.equals("1")) {
                data.put("endTime", DateFormatUtil.formatDateTime(selectedTime));
            }
            data.put("finished", targetFinished);
            data.put("systemTypeCode", String.valueOf(systemTypeCode));
            params.add("entityData", JsonUtil.toJson(data));
            HttpUtils.post("mobileApp/update", params, new JsonResponseHandler() {

                @Override
                public void onSuccess(String response) {
                    if (JsonUtil.hasError(response)) {
                        ToastUtils.show(activity, JsonUtil.getErrorMessage(response));
                    } else if (JsonUtil.isSuccess(response)) {
                        // On success flips the icon and the model together, so a second toggle on
                        // the same row starts from the new state.
                        if (isFinished) {
                            statusView.setImageResource(R.drawable.checkbox_unselect);
                            isFinished = false;
                            event.setFinished("0");
                        } else {
                            statusView.setImageResource(R.drawable.checkbox_selected);
                            isFinished = true;
                            event.setFinished("1");
                        }
                    }
                }
            });
        }
    }

    /**
     * Lets charts keep horizontal drags while the page scrolls vertically; e.g. dx 10, dy 20 → 28
     * > 20 so the scroll view is told not to intercept, while dx 5, dy 20 → 14 < 20 leaves it
     * free.
     */
    View.OnTouchListener chartTouchListener = new View.OnTouchListener() {
        // A drag counts as horizontal while its height stays under 2.8 times its width.
        float scaleRatio = 2.8f;
        float lastX = 0;
        float lastY = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    float diffX = Math.abs(event.getX() - lastX);
                    float diffY = Math.abs(event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                    // The framework resets the disallow flag at each new touch, so the decision is
                    // remade on every move.
                    scrollView.requestDisallowInterceptTouchEvent(diffX * scaleRatio > diffY);
                    break;
            }
            // Returning false leaves the event for the chart view's own handling.
            return false;
        }

    };

    /**
     * Required by the callback interface; nothing happens when a chart finishes loading.
     */
    @Override
    public void chartViewDidFinishLoad(AAChartView element) {

    }

    /**
     * 图表点击回调：开启数据钻取时，按点击的类目和系列名查询过滤条件并打开对应列表
     */
    @Override
    public void chartViewMoveOverEventMessage(AAChartView element, AAMoveOverEventMessageModel messageModel) {
        String componentId = messageModel.componentId;
        String categoryLabel = messageModel.category;
        String seriesName = messageModel.name;
        LinkedTreeMap elementPixOffset = messageModel.offset;
        Double xValue = messageModel.index;
        Double xAxisNumericalVal = messageModel.x;
        Double yAxisNumericalVal = messageModel.y;
        LogUtils.logDebug("AAMoveOverEventMessageModel", "category ："+categoryLabel+" name ："+seriesName+" index ："+xValue+" x ：" +xAxisNumericalVal+" y ："+yAxisNumericalVal+" offset ："+elementPixOffset.toString());
        // A drill-down needs drilling switched on, a component id from the chart and an open gate;
        // the gate closes before the request so repeated move events send one request.
        if (dataDrillingEnabled && componentId != null && chartRequestAllowed) {
            chartRequestAllowed = false;
            loadChartFilter(componentId, categoryLabel, seriesName);
        }
    }

    /**
     * Asks the server for the entity and filter matching the tapped category and series, then
     * opens that entity's list filtered by it.
     */
    private void loadChartFilter(String id, String category, String sName) {
        RequestParams params = new RequestParams();
        params.add("id", id);
        params.add("name", category);
        params.add("sName", sName);

        HttpUtils.post("mobileHome/getChartFilter", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(String response) {
                LogUtils.logDebug("getChartFilter", response);
                if (JsonUtil.hasError(response)) {
                    Toast.makeText(activity, JsonUtil.getErrorMessage(response), Toast.LENGTH_SHORT).show();
                    // Errors reopen the gate so the user can tap again; a success leaves it
                    // closed.
                    chartRequestAllowed = true;
                } else if (JsonUtil.isSuccess(response) && JsonUtil.hasKey(response, "success")) {
                    Map<String, Map<String, String>> dataMap = JsonUtil.fromJson(response,
                            new TypeToken<Map<String, Map<String, String>>>() {
                            });

                    // The success value is a string map with entity and filter keys.
                    Map<String, String> data = dataMap.get("success");

                    Content content = new Content();
                    content.setEntityName(data.get("entity"));
                    content.setFilterSql(data.get("filter"));
                    // The list title combines series and category, e.g. series "Won" and category
                    // "March" → "Won-March".
                    content.setName(sName + "-" + category);

                    openEntityPage(content, true);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                // Network failures also reopen the gate.
                chartRequestAllowed = true;
            }
        });
    }

    /**
     * Fetches the panel list for the current nav key and reloads the layout of the panel shown in
     * the header, matched by display name.
     */
    private void refreshPanelList() {
        LoginPreferences prefs = new LoginPreferences(getActivity());
        String navKey = prefs.getNavKey(WiseApplication.getCurrentUserId());

        RequestParams params = new RequestParams();
        params.put("navKey", navKey);

        HttpUtils.post("mobileHome/getPanelList", params, new JsonResponseHandler() {

            @Override
            public void onSuccess(String response) {
                LogUtils.logError("getPanelList", response);
                if (JsonUtil.hasError(response)) {
                    Toast.makeText(activity, JsonUtil.getErrorMessage(response), Toast.LENGTH_SHORT).show();
                } else if (JsonUtil.isSuccess(response)) {
                    // The up-to-date toast appears before the list is parsed.
                    ToastUtils.show(activity, "已是最新");
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("success")) {
                            JSONArray successData = jsonObject.getJSONArray("success");

                            panelMenus = JsonUtil.fromJson(successData.toString(), new TypeToken<List<MobilePanelMenu>>() {
                            });
                            // The new list replaces the in-memory panels and the application's
                            // cache.
                            if (panelMenus != null) {
                                // 将主面板缓存起来
                                WiseApplication.setPanelMenus(panelMenus);

                                // 判断当前的主界面是否需要重新刷新
                                String panelName = checkContentText.getText().toString();
                                // If the displayed name no longer exists, the previous
                                // currentPanelMenu is reloaded by its id, so the header keeps
                                // showing the old name.
                                boolean isFoundPreviousPanel = false;

                                for (MobilePanelMenu panelMenu : panelMenus) {
                                    if (panelName.equals(panelMenu.getName())) {
                                        checkContentText.setText(panelMenu.getName());
                                        currentPanelMenu = panelMenu;
                                        loadLayoutInfo(currentPanelMenu.getId());
                                        isFoundPreviousPanel = true;
                                        break;
                                    }
                                }

                                // When no panel was ever selected there is nothing to reload.
                                if (!isFoundPreviousPanel) {
                                    if (currentPanelMenu != null) {
                                        loadLayoutInfo(currentPanelMenu.getId());
                                    }
                                }
                            } else {
                                // 未获取到面板信息时沿用当前面板
                                if (currentPanelMenu != null) {
                                    loadLayoutInfo(currentPanelMenu.getId());
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
