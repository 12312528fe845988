/*
 * A list screen for the entity named in its arguments, with ways to narrow, sort and act on its
 * records. onCreateView picks a starting criteria string, which is a where clause followed by an
 * order by suffix, stores it with setCriteria and hands it to the parent's loadListData. Later
 * search, scene, popup-filter, quick-filter and sort actions rebuild that string and reload the
 * list. The filter popup is built in onActivityCreated and filled from the server's search fields,
 * and its editors are kept in maps keyed by field name that applyFilter and resetFilters walk.
 * Per-user filter fields, sort fields and the last sort live in SharedPreferences, and location is
 * tracked between onResume and onPause for create pages that send it.
 */
package com.velnorel.tubaobao.activity.customizable;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.Poi;
import com.dialog.common.listener.ConfirmCallback;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.popup.menu.listener.OperItemClickListener;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.CustomizableListFragment;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.common.CustomizeActivity;
import com.velnorel.tubaobao.activity.common.NewH5WebViewActivity;
import com.velnorel.tubaobao.activity.crm.lookup.LookupEntityListActivity;
import com.velnorel.tubaobao.activity.dragsort.CustomAddFilterItemsActivity;
import com.velnorel.tubaobao.activity.dragsort.GenericSettingSortByItemsActivity;
import com.velnorel.tubaobao.activity.pushchat.widget.dialog.MessageDialogHelper;
import com.velnorel.tubaobao.activity.scanning.ScanQRcodeHYJPResultHintActivity;
import com.velnorel.tubaobao.activity.scanning.ScanQRcodeResultHintActivity;
import com.velnorel.tubaobao.activity.scanning.ZxingQRcodeScanActivity;
import com.velnorel.tubaobao.adapter.ItemClickListener;
import com.velnorel.tubaobao.adapter.ItemViewBinder;
import com.velnorel.tubaobao.model.CustomizableLayoutField;
import com.velnorel.tubaobao.model.MobileListFilter;
import com.velnorel.tubaobao.model.PickListEntry;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.DateFormatUtil;
import com.velnorel.tubaobao.utils.DateTimePickerHelper;
import com.velnorel.tubaobao.utils.DateUtil;
import com.velnorel.tubaobao.utils.DialogUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.StringUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.utils.id.BdLocationHelper;
import com.velnorel.tubaobao.utils.loader.FileDownloader;
import com.velnorel.tubaobao.widget.ClearEditText;
import com.velnorel.tubaobao.widget.morewindow.MorePopupWindow;
import com.velnorel.tubaobao.widget.popup.PopupMenuHelper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.xclcharts.common.DensityUtil;

/**
 * 这个类型用来展示所有自定义列表的实例
 */
public class GenericListFragment extends CustomizableListFragment {

    /**
     * Side panel opened by filterBtn. It is created in initFilterPopup during onActivityCreated,
     * so code that runs before then must not touch it. Its dismiss listener sets the window
     * opacity back to 1.0 after the button dimmed it.
     */
    private PopupWindow filterPopup;
    /**
     * Natural header height in pixels, measured in initFilterPopup. It is subtracted from the
     * popup height and, together with the status bar height, used as the popup's vertical offset.
     */
    private int headerHeight;
    /**
     * Keeps only the drawable built by the most recent setIconDrawable call; each call replaces
     * it.
     */
    private com.c.a.a.a_2 iconDrawable;
    /**
     * Every searchable field the server returns for this entity. It is null until loadSearchFields
     * succeeds, and the sort-field setup, setupStatusFilters and the 1001 result handling all read
     * it.
     */
    private ArrayList<CustomizableLayoutField> allSearchFields;
    /**
     * Holds one row per selected filter field. The 1001 result handling empties it with
     * removeAllViews before rebuilding the rows, so stale rows never stay behind.
     */
    private LinearLayout filterContentLayout;
    private RelativeLayout filterClearBtn;
    private RelativeLayout filterCancelBtn;
    private RelativeLayout filterSureBtn;
    /**
     * Opens CustomAddFilterItemsActivity with request code 1001, so the user can choose which
     * fields appear in the popup.
     */
    private RelativeLayout filterAddItemsBtn;
    /**
     * Preference file named after the entity plus SearchFields. Every key inside starts with the
     * current user id, so filter fields, sort fields and the default sort are kept per user and
     * per entity.
     */
    private SharedPreferences searchPrefs;
    /**
     * One editor reused for every preference write. Each write is followed by commit, so the value
     * is stored before the method returns.
     */
    private SharedPreferences.Editor prefsEditor;
    private String entityName;
    private View rootView;
    /**
     * Label of the active sort with its arrow, for example 最后修改时间↓. buildSortItems compares each
     * entry with it to pick the highlighted icon, so showOrderMenu sets it before building the
     * items.
     */
    private String currentOrderLabel;
    private LinearLayout activityLayout;
    /**
     * Stays false until the privilege request answers. A tap on the new button before then shows
     * the no-privilege toast.
     */
    private boolean hasCreatePrivilege;
    /**
     * Scene menu labels: the all-records label first, then each saved filter's name in list order.
     * The menu's click position indexes this list.
     */
    private ArrayList<String> orderLabels;
    /**
     * Sort menu entries in the order buildSortItems made them, with the settings entry last. The
     * menu's click position indexes this list directly.
     */
    private ArrayList<com.b.b.a.a_2> sortItems;
    /**
     * The one quick-filter dropdown that may be open. showMorePopupWithAlpha closes any existing
     * one before creating another, and dismissMorePopup sets it back to null.
     */
    private MorePopupWindow morePopup;
    /**
     * Scene criteria handed in by the caller. When it is non-empty it replaces the stored default
     * criteria and the filter and sort bar is not set up.
     */
    private String homeFilterSql;
    /**
     * Scene name handed in by the caller. It becomes the title, hides the scene selector, and
     * together with entity e__scrws it turns on batch mode.
     */
    private String homeFilterName;

     /*用于标识工序待处理的批量生成流转单的，进行多选操作的变量*/
    private boolean batchMode;

    /*用于标识当前是否出于多选状态*/
    private boolean batchSelecting;

    /**
     * Decides whether the next tap on the select-all control selects every row or clears them. It
     * is set back to false when a single row is toggled or the selection is reset after creation.
     */
    private boolean allSelected; // 标识是否点击了全选

    /**
     * 定位帮助类及当前位置信息
     */
    private BdLocationHelper locationHelper;
    /**
     * Built by the location callback as address, then LOCATION_SEPARATOR, then longitude,latitude.
     * It stays null until the first location result, and the visit-type create buttons show a
     * retry toast while it is empty.
     */
    private String currentLocation;

    /**
     * The search page and the list page are switched against each other: showing one sets the
     * other to GONE.
     */
    private RelativeLayout searchLayout;
    private RelativeLayout listLayout;
    private ClearEditText searchBox;
    private LinearLayout informCheckLayout; // 场景布局
    /**
     * Saved scenes from getListFilters, refreshed in initSceneFilter. The header back handler also
     * reads it to choose between the scene bar and the plain title.
     */
    private List<MobileListFilter> savedFilters;
    private TextView informCheckContent;
    private TextView titleTv;
    private RelativeLayout headerLayout;
    /**
     * Kept GONE with a home scene, and shown only while batch multi-select is active.
     */
    private LinearLayout footerLayout; // 底部栏
    private RelativeLayout orderByBtn;
    /**
     * Shows the active sort label, cut to eight characters, with an up or down icon on its left.
     */
    private TextView orderByBtnTxt;
    private RelativeLayout filterBtn;
    /**
     * Its text color marks filter state: the highlight color after applyFilter succeeds, black
     * after resetFilters.
     */
    private TextView filterBtnTxt;

    // 批量工单生成流转单功能添加的全选按钮和生成按钮
    private RelativeLayout selectAllLay;
    /**
     * Switches between 全选 and 已全选 in step with allSelected.
     */
    private TextView selectAllTxt;
    /**
     * Starts creation of e__lzd records from the selected rows.
     */
    private RelativeLayout generateLzdLay;
    private TextView generateLzdTxt;

    // 顶部选择菜单Layout，包含客户状态，客户意向，跟进时间
    private LinearLayout topSelectLayout;
    /**
     * Each tab only flips its checkbox. The checkbox's change listener then opens or closes the
     * matching dropdown.
     */
    private LinearLayout accountStateTab;
    private CheckBox accountStateCb;

    private LinearLayout customerIntentionTab;
    private CheckBox customerIntentionCb;

    private LinearLayout eventTimeTab;
    private CheckBox eventTimeCb;

    // 初始条件
    private final String defaultCriteria = "(1=1)" + " order by modifiedOn desc";

    /**
     * Options of field c__zhuangtai, copied in setupStatusFilters. A click position in the
     * dropdown indexes this list.
     */
    private ArrayList<PickListEntry> accountStateEntries = new ArrayList<PickListEntry>(); // 客户状态选项类表
    /**
     * Options of c__yixiangfenlei or c__kehuyixiang, whichever field the entity has. The list is
     * filled the same way as the status options.
     */
    private ArrayList<PickListEntry> customerIntentionEntries = new ArrayList<PickListEntry>(); // 客户意向选项列表
    /**
     * Labels of the follow-up time dropdown. buildQuickFilterCriteria matches these exact strings
     * to choose a date range.
     */
    private ArrayList<String> timeOptions = new ArrayList<String>();
    private boolean initialized = true;



    // 条件查询部分
    private final String defaultOrderBy = " order by modifiedOn desc";
    /**
     * Current order by clause with a leading space, for example " order by modifiedOn desc". It is
     * appended to every where clause built here, so filtering keeps the chosen sort.
     */
    private String orderBySuffix = defaultOrderBy;

    // 筛选器部分
    private Map<String, Set<String>> selectedCriteria = new HashMap<String, Set<String>>();
    /**
     * For each picklist field, maps the option index to its checked flag. togglePickLIstItemView
     * flips entries, and resetFilters rebuilds every entry as false.
     */
    private Map<String, Map<Integer, Boolean>> pickListChecked = new HashMap<String, Map<Integer, Boolean>>();
    /**
     * Text editors keyed by field name. applyFilter turns each non-empty one into a like
     * condition.
     */
    private Map<String, EditText> textFilters = new HashMap<String, EditText>();
    /**
     * Option container for each picklist field, kept so resetFilters can put every option icon
     * back to unchecked.
     */
    private Map<String, LinearLayout> pickListLayouts = new HashMap<String, LinearLayout>();
    /**
     * Start-date editors keyed by field name. A filled one becomes a >= condition in applyFilter.
     */
    private Map<String, EditText> dateStartFields = new HashMap<String, EditText>();
    /**
     * End-date editors keyed by field name. A filled one becomes a <= condition in applyFilter.
     */
    private Map<String, EditText> dateEndFields = new HashMap<String, EditText>();
    /**
     * Lookup boxes that show the chosen display text. The query itself uses the id stored in
     * lookupIds.
     */
    private Map<String, EditText> lookupFields = new HashMap<String, EditText>();
    /**
     * Chosen lookup record id per field, set from the 2001 result. applyFilter compares the field
     * with this id.
     */
    private Map<String, String> lookupIds = new HashMap<String, String>();
    /**
     * Minimum-value editors keyed by field name. A numeric entry becomes a >= condition.
     */
    private Map<String, EditText> numberStartFields = new HashMap<String, EditText>();
    /**
     * Maximum-value editors keyed by field name. A numeric entry becomes a <= condition.
     */
    private Map<String, EditText> numberEndFields = new HashMap<String, EditText>();
    /**
     * Options per picklist field. buildFilterItems fills this before buildPickListFilter reads it,
     * and resetFilters reads it to size each field's check map.
     */
    private Map<String, List<PickListEntry>> pickListEntries = new HashMap<String, List<PickListEntry>>();
    private List<String> fieldNames = new ArrayList<String>();
    /**
     * Fields shown in the filter popup, in display order; unselectedSearchFields holds the
     * remaining ones. Both are sent to the field chooser and replaced by its result.
     */
    private ArrayList<CustomizableLayoutField> selectedSearchFields = new ArrayList<CustomizableLayoutField>();
    private ArrayList<CustomizableLayoutField> unselectedSearchFields = new ArrayList<CustomizableLayoutField>();

    /*排序字段信息*/
    private ArrayList<CustomizableLayoutField> selectedOrderFields = new ArrayList<CustomizableLayoutField>();
    /**
     * Sort fields kept in the menu and sort fields left out of it. Both are recomputed from
     * buildOrderFieldMap each time the menu opens and are sent to the sort-field chooser.
     */
    private ArrayList<CustomizableLayoutField> unselectedOrderFields = new ArrayList<CustomizableLayoutField>();

    /**
     * Reads the arguments, wires views and listeners, chooses the first criteria and starts the
     * first load. getArguments must not be null. With a home scene the criteria is homeFilterSql
     * plus orderBySuffix. Otherwise the stored default criteria and its label are used, and the
     * filter and sort buttons get their listeners. setCriteria has to run before loadListData,
     * because the load reads getCriteria.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        entityName = getArguments().getString("entityName");
        homeFilterSql = getArguments().getString("homeFilterSql");
        homeFilterName = getArguments().getString("homeFilterName");
        // Batch mode needs both an exact entity match and an exact scene-name match. It changes
        // what the new button and row taps do later.
        if ("e__scrws".equals(entityName) && "工序待处理".equals(homeFilterName)) {
            batchMode = true;
            setBatchMode(batchMode);
        }
        // Runs asynchronously, and hasCreatePrivilege is filled in when the reply arrives. The
        // create button is therefore blocked until then.
        loadPrivileges(entityName);

        // The file name is per entity, so entity e__abc reads the file e__abcSearchFields.
        searchPrefs = getActivity().getSharedPreferences(entityName + "SearchFields", getActivity().MODE_PRIVATE);
        prefsEditor = searchPrefs.edit();
        searchLayout = (RelativeLayout) rootView.findViewById(R.id.customizable_list_fgmt_search_rel);
        headerLayout = (RelativeLayout) rootView.findViewById(R.id.customizable_list_fgmt_rel);
        listLayout = (RelativeLayout) rootView.findViewById(R.id.customizable_list_fgmt_rel);
        searchBox = (ClearEditText) rootView.findViewById(R.id.customizable_list_fgmt_new_searchbox);
        informCheckLayout = (LinearLayout) rootView.findViewById(R.id.customizable_list_fgmt_inform_check_lay);
        informCheckContent = (TextView) rootView.findViewById(R.id.customizable_list_fgmt_inform_check_content_tv);
        titleTv = (TextView) rootView.findViewById(R.id.customizable_list_fgmt_title_tv);

        topSelectLayout = (LinearLayout) rootView.findViewById(R.id.customizable_list_fgmt_top_selsect_layout);
        accountStateTab = (LinearLayout) rootView.findViewById(R.id.customizable_list_fgmt_top_selsect_layout_account_state_tab);
        accountStateCb = (CheckBox) rootView.findViewById(R.id.customizable_list_fgmt_top_selsect_layout_account_state_cb);
        customerIntentionTab = (LinearLayout) rootView.findViewById(R.id.customizable_list_fgmt_top_selsect_layout_customer_intention_tab);
        customerIntentionCb = (CheckBox) rootView.findViewById(R.id.customizable_list_fgmt_top_selsect_layout_customer_intention_cb);
        eventTimeTab = (LinearLayout) rootView.findViewById(R.id.customizable_list_fgmt_top_selsect_layout_event_time_tab);
        eventTimeCb = (CheckBox) rootView.findViewById(R.id.customizable_list_fgmt_top_selsect_layout_event_time_cb);

        footerLayout = (LinearLayout) rootView.findViewById(R.id.customizable_list_fgmt_footer);
        orderByBtn = (RelativeLayout) rootView.findViewById(R.id.customizable_list_fgmt_orderby_btn);
        orderByBtnTxt = (TextView) rootView.findViewById(R.id.customizable_list_fgmt_orderby_btn_txt);
        filterBtn = (RelativeLayout) rootView.findViewById(R.id.customizable_list_fgmt_filter_btn);
        filterBtnTxt = (TextView) rootView.findViewById(R.id.customizable_list_fgmt_filter_btn_txt);

        // 工序待处理功能中，多选操作
        selectAllLay = (RelativeLayout) rootView.findViewById(R.id.customizable_list_fgmt_select_all_lay);
        selectAllTxt = (TextView) rootView.findViewById(R.id.customizable_list_fgmt_select_all_txt);
        generateLzdLay = (RelativeLayout) rootView.findViewById(R.id.customizable_list_fgmt_generate_lzd_lay);
        generateLzdTxt = (TextView) rootView.findViewById(R.id.customizable_list_fgmt_generate_lzd_txt);
        activityLayout = (LinearLayout) rootView.findViewById(R.id.customizable_list_fgmt_activity_layout);
        // Runs once after the first layout pass and then removes itself. It sets the filter popup
        // height to the real content height below the header. filterPopup must already exist by
        // then, which initFilterPopup in onActivityCreated makes sure of.
        activityLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                filterPopup.setHeight((activityLayout.getHeight() - headerHeight));
                activityLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        // These two entities open an analysis page on row tap, and their header right view is
        // hidden.
        if ("e__jyfx".equals(entityName) || "e__jyfx1".equals(entityName)) {
            getTitleRightView().setVisibility(View.GONE);
        }

        // homeFilterSql不为空时，添加默认的排序规则后展示结果列表
        if(homeFilterSql!=null && !"".equals(homeFilterSql)){
            // 添加默认的情景条件和排序
            setCriteria(homeFilterSql+orderBySuffix);
            // 默认的查询和筛选逻辑
            initSearchListeners();
            // 隐藏information层
            informCheckLayout.setVisibility(View.GONE);
            // Outside batch mode the right button is hidden but kept in the layout. It is shrunk
            // to 3 px wide and 48 dp high, so the header keeps its height while showing nothing.
            if (!batchMode) {
                //隐藏底部筛选排序工具栏
                footerLayout.setVisibility(View.GONE);
                getRightButton().setBackground(null);
                getRightButton().getLayoutParams().height = DensityUtil.dip2px(getActivity(), 48.0F);
                getRightButton().getLayoutParams().width = 3;
                getRightButton().setVisibility(View.INVISIBLE);
            } else {
                // 底部筛选排序栏隐藏
                footerLayout.setVisibility(View.GONE);
                // In batch mode sort and filter are hidden. The footer then carries only the
                // select-all and generate controls, and it stays GONE until the new button starts
                // multi-select.
                orderByBtn.setVisibility(View.GONE);
                filterBtn.setVisibility(View.GONE);
                // 显示全选按钮和生成流转单按钮
                selectAllLay.setVisibility(View.VISIBLE);
                generateLzdLay.setVisibility(View.VISIBLE);
                // 全选按钮的监听
                selectAllLay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Calls updateSelection with the last argument true when the rows are not
                        // yet all selected, and with false when they are. The label and
                        // allSelected change in the same step.
                        if (allSelected){
                            updateSelection(false,null,null,false);
                            selectAllTxt.setText("全选");
                            allSelected = false;
                        }else {
                            updateSelection(false,null,null,true);
                            selectAllTxt.setText("已全选");
                            allSelected = true;
                        }
                    }
                });
                // 生成流转单按钮的监听
                generateLzdLay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 获取待创建流转单的id
                        final String relativeId = getSelectedIdString();
                        // 判断流转单是否为空，为空则提示选择工序无法创建，不为空则继续下面的检查
                        if (!StringUtils.isEmpty(relativeId)) {
                            // 获取当前选中的所有工序的id
                            List<String> ids = getSelectedIds();
                            // 遍历选中的工序，收集其当前工序
                            List<Map<String,String>> all = getListData();
                            // Stays true only while every selected row that is found in the list
                            // data has c__dangqiangongxu-value equal to the constant below. A
                            // single row with another value turns it false. Selected ids that are
                            // not in the list data leave it unchanged.
                            boolean firstStep = true;
                            // Distinct step values of the selected rows. Rows at steps X, X, X
                            // give [X]; rows at steps X and Y give [X, Y].
                            List<String> allCurrentFlows = new ArrayList<String>();
                            for (int i = 0; i < ids.size(); i++) {
                                String id = ids.get(i);
                                for (int j = 0; j < all.size(); j++) {
                                    Map<String,String> map = all.get(j);
                                    if(id.equals(map.get("c__scrwsId"))){
                                        String dqgxValue = map.get("c__dangqiangongxu-value");
                                        if (!allCurrentFlows.contains(dqgxValue)) {
                                            allCurrentFlows.add(dqgxValue);
                                        }
                                        if(!"962-76ec8c84-f6da-4c69-b06c-cc39a21d309c".equals(dqgxValue)){
                                            firstStep = false;
                                        }
                                    }
                                }
                            }
                            // When every selected row is at that step, the create page opens with
                            // the ids as batchRelativeId. A 3107 result for e__lzd later clears
                            // the selection in onActivityResult.
                            if (firstStep){
                                // 直接创建流转单
                                Intent intent = new Intent(getActivity(), GenericActivity.class);
                                intent.putExtra("entityName", "e__lzd");
                                intent.putExtra("isBatchCreation", true);
                                intent.putExtra("batchRelativeId", relativeId);
                                intent.putExtra("pageStatus", "NEWPAGE");
                                startActivityForResult(intent,9999);
                            }else{
                                // For any other step, bulk creation goes ahead only if all
                                // selected rows share one step. After confirmation,
                                // createFlowOrder posts the ids straight to the server.
                                if(allCurrentFlows!=null && allCurrentFlows.size()==1){
                                    MessageDialogHelper.showConfirmDialog(getActivity(), "确定要批量生成流转单？", 20,
                                            "确定", "取消", new ConfirmCallback() {
                                                @Override
                                                public void onConfirm() {
                                                    createFlowOrder(relativeId);
                                                }
                                            }, null
                                    );
                                }else{
                                    ToastUtils.showToast(getActivity(),"选择了多个不同工序的待处理工序，无法批量生成流转单");
                                }
                            }
                        } else {
                            ToastUtils.showToast(getActivity(),"没有选择待处理工序，无法生成流转单");
                        }
                    }
                });
            }
        }else{
            // 设置默认的情景条件
            setCriteria(getCriteriaPart(true));
            // The sort button shows the stored label, which defaults to 最后修改时间↓.
            updateOrderLabel(getCriteriaPart(false));
            // 更新当前的排序规则
            orderBySuffix = getCriteriaPart(true).replace("(1=1)", "");
            // 初始化查询框和筛选按钮的监听
            initSearchListeners();
            initFilterButton();
            // 初始化排序按钮的监听
            initOrderByButton();
        }
        // 将数据填充到ListView
        ItemViewBinder itemViewBinder = new ItemViewBinder() {

            @Override
            public void bindView(int position, View view, ViewGroup parent,
                          Map<String, String> map) {
                // 情景创建和筛选按钮都完成后进行提示信息设置
                initSceneFilter();
            }
        };
        // First load. The binder is passed only here, and later reloads pass null.
        loadListData(getActivity(), entityName, null, getCriteria(), createItemClickListener(), itemViewBinder,true);
        // 新建按钮 条件查询的监听
        initClickListeners();
        return rootView;
    }

    /**
     * Posts entity e__lzd, an empty entity-data map as JSON and the selected ids as relativeId to
     * mobileApp/createWithDetail2. On a success body without an error it clears the selection,
     * resets the select-all control and reloads with the current criteria. An error body shows its
     * message, a non-JSON body shows the save-failed toast, and a transport failure only hides the
     * loading dialog.
     */
    private void createFlowOrder(String relativeId) {
        DialogUtils.showLoadingWithTimeout(getActivity()).show();
        Map<String, String> maps = new HashMap<String, String>();
        final RequestParams params = new RequestParams();
        params.put("entityName", "e__lzd");
        params.put("entityData", JsonUtil.toJson(maps));
        params.put("relativeId", relativeId);

        // The timeout is set on the shared HttpUtils just before this post.
        HttpUtils.setTimeout(60000);
        HttpUtils.post("mobileApp/createWithDetail2", params, new JsonResponseHandler() {


            @Override
            public void onSuccess(String response) {
                LogUtils.logDebug("newCreateGeneric", response);
                DialogUtils.dismissLoadingDialog();

                //更新UI
                if (JsonUtil.isValidJson(response)) {
                    if (JsonUtil.hasError(response)) {
                        ToastUtils.showToast(getActivity(), JsonUtil.getErrorMessage(response));
                    } else {
                        // 创建成功后，返回到列表界面并刷新，
                        resetSelection(true);
                        // 更新全选按钮的样式
                        selectAllTxt.setText("全选");
                        allSelected = false;
                        // 刷新列表
                        loadListData(getActivity(), getEntityName(),null, getCriteria(), createItemClickListener(), null, true);
                    }
                } else {
                    ToastUtils.showToast(getActivity(), R.string.save_data_fail);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                DialogUtils.dismissLoadingDialog();
            }
        });
    }

    /**
     * By this point onCreateView has run, so headerLayout exists to be measured. filterPopup is
     * also created before the first layout pass reads it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initFilterPopup();
    }

    /**
     * 初始化筛选弹窗
     */
    private void initFilterPopup() {
        // 获取Header的高度
        int wMeasureSpec;
        int hMeasureSpec;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // UNSPECIFIED specs let the header report its natural height before any layout has
        // happened.
        wMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        hMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        headerLayout.measure(wMeasureSpec, hMeasureSpec);
        headerHeight = headerLayout.getMeasuredHeight();
        View view = getActivity().getLayoutInflater().inflate(R.layout.generic_list_fragment_filter_activity, null);
        // On a 1080 x 1920 screen with a 150 px header and a 60 px status bar, the popup starts at
        // 980 x 1710. The layout listener later replaces that height.
        filterPopup = new PopupWindow(view, metrics.widthPixels - 100, metrics.heightPixels - headerHeight - getStatusBarHeight());
        filterPopup.setBackgroundDrawable(new BitmapDrawable()); // 要为popupwindow设置一个背景才有效
        filterPopup.setOutsideTouchable(true);
        filterPopup.setTouchable(true);
        filterPopup.setFocusable(true);
        filterPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        filterPopup.setAnimationStyle(R.style.filter_view_anim_style);
        // Puts the window opacity back after the 0.3 dimming that the filter button applied,
        // whichever way the popup closes.
        filterPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
                // 设置整个activity的透明度
                layoutParams.alpha = 1.0f;
                getActivity().getWindow().setAttributes(layoutParams);
            }
        });

        filterContentLayout = (LinearLayout) view.findViewById(R.id.generic_filter_activity_content);
        filterClearBtn = (RelativeLayout) view.findViewById(R.id.generic_filter_activity_clear_btn);
        filterCancelBtn = (RelativeLayout) view.findViewById(R.id.generic_filter_activity_cancel_btn);
        filterSureBtn = (RelativeLayout) view.findViewById(R.id.generic_filter_activity_sure_btn);
        filterAddItemsBtn = (RelativeLayout) view.findViewById(R.id.generic_filter_activity_add_filter_items);

        filterCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterPopup.dismiss();
            }
        });

        // Clears the editors and the quick-filter tabs, closes the popup, then restores the stored
        // default criteria, label and suffix and reloads. Any popup or quick filter is dropped.
        filterClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 重置筛选项
                resetFilters();
                // 重置顶部筛选栏
                resetFilterViews();
                filterPopup.dismiss();

                rootView.invalidate();
                // 更新标题布局
                informCheckContent.setText(getString(R.string.event_list_inform_all) + getEntityLabel());

                // 重置情景条件
                setCriteria(getCriteriaPart(true));
                updateOrderLabel(getCriteriaPart(false));
                // 更新当前的排序规则
                orderBySuffix = getCriteriaPart(true).replace("(1=1)", "");
                // 刷新列表
                loadListData(getActivity(), getEntityName(), null, getCriteria(), createItemClickListener(), null, false);
            }
        });

        // applyFilter closes the popup only when it built at least one condition. resetFilterViews
        // then clears any quick-filter tab so the two kinds of filter do not both look active.
        filterSureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 应用当前的筛选
                applyFilter();
                // 重置顶部筛选栏
                resetFilterViews();
            }
        });

        // The chosen fields come back as request 1001, and the popup rows are rebuilt from them.
        filterAddItemsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到添加筛选项页面
                Intent intent = new Intent(getActivity(), CustomAddFilterItemsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("searchFieldsList", selectedSearchFields);
                bundle.putSerializable("noSearchFieldsList", unselectedSearchFields);
                bundle.putBoolean("isAccountPage", false);
                intent.putExtras(bundle);
                startActivityForResult(intent, 1001);
                ActivityTransitionUtils.applyEnterAnimation(getActivity());
            }
        });

        // Asynchronous, so the popup rows appear only after the reply arrives.
        loadSearchFields();
    }


    /**
     * 获取当前实体全部可查询字段,默认显示前五个
     */
    private void loadSearchFields() {
        RequestParams params = new RequestParams();
        params.put("entity", getEntityName());
        HttpUtils.post("mobileApp/getSearchFieldsInMobile", params, new JsonResponseHandler() {

            @Override
            public void onSuccess(String response) {
                allSearchFields = JsonUtil.fromJson(response, new TypeToken<ArrayList<CustomizableLayoutField>>() {
                });
                // 创建新的容器存放已选择查询字段
                ArrayList<CustomizableLayoutField> addFieldsList = new ArrayList<CustomizableLayoutField>();
                ArrayList<CustomizableLayoutField> noAddFieldsList = new ArrayList<CustomizableLayoutField>();

                // 根据用户本地缓存SharedPreferences对象，获取制定用户保存在本地的筛选选项
                String searchFields = searchPrefs.getString(WiseApplication.getCurrentUserId() + "saveSearchFields", null);

                // 如果当前有保存的值，就按照指定的顺序创建筛选项；否则，创建默认的5个筛选项
                if (searchFields != null && searchFields.length() > 0) {
                    // Saved names are joined by $$$, so "c__a$$$c__c" splits into [c__a, c__c].
                    String[] temp = searchFields.split("\\$\\$\\$");
                    // The outer loop follows the saved order, so shown fields keep the order the
                    // user chose. Fields that do not match the current name go to the hidden list,
                    // even if another name matches them, and removeAll below takes those back out.
                    // With fields [a, b, c] and the saved string "a$$$c", shown is [a, c], and
                    // hidden goes from [b, c, a] to [b].
                    for (int i = 0; i < temp.length; i++) {
                        for (int j = 0; j < allSearchFields.size(); j++) {
                            if (temp[i].equals(allSearchFields.get(j).getFieldName())) {
                                addFieldsList.add(allSearchFields.get(j));
                            } else {// 用来计算当前筛选属性
                                if (!noAddFieldsList.contains(allSearchFields.get(j))) {
                                    noAddFieldsList.add(allSearchFields.get(j));
                                }
                            }
                        }
                    }
                    noAddFieldsList.removeAll(addFieldsList);
                } else {
                    // With no saved list, indices 0 to 4 are shown and the rest are hidden; with
                    // three fields, all are shown and none hidden.
                    for (int i = 0; i < allSearchFields.size(); i++) {
                        if (i > 4) {
                            noAddFieldsList.add(allSearchFields.get(i));
                        } else {
                            addFieldsList.add(allSearchFields.get(i));
                        }
                    }
                }

                selectedSearchFields = addFieldsList;
                unselectedSearchFields = noAddFieldsList;
                // buildFilterItems fills pickListEntries and the editor maps. setupStatusFilters
                // then reads allSearchFields for the tab options.
                buildFilterItems(selectedSearchFields);
              /**查询客户列表显示的筛选项区别对待*/
                setupStatusFilters();
            }
        });
    }

    /**
     * 构建需要显示的筛选项目
     */
    private void buildFilterItems(ArrayList<CustomizableLayoutField> allSelectedSearchFields) {
        List<String> selectedNewPickListFields = new ArrayList<String>();

        // 保存下拉字段名
        StringBuffer buffer = new StringBuffer();
        for (CustomizableLayoutField searchField : allSelectedSearchFields) {
            if (getActivity() == null) {
                break;
            }
            if (searchField.getFieldType().equals("PickList")) {
                buffer.append(searchField.getFieldName() + ",");
                selectedNewPickListFields.add(searchField.getFieldName());
                // The options must be in pickListEntries before buildPickListFilter runs, because
                // it reads them from this map.
                pickListEntries.put(searchField.getFieldName(), searchField.getListEntries());
                buildPickListFilter(searchField);
            } else if ("phone".equalsIgnoreCase(searchField.getFieldType())
                    || "qq".equalsIgnoreCase(searchField.getFieldType())
                    || "weibo".equalsIgnoreCase(searchField.getFieldType())
                    || "wechat".equalsIgnoreCase(searchField.getFieldType())
                    || "url".equalsIgnoreCase(searchField.getFieldType())
                    || "email".equalsIgnoreCase(searchField.getFieldType())
                    || "Text".equalsIgnoreCase(searchField.getFieldType())
                    || "location".equalsIgnoreCase(searchField.getFieldType())
                    || "TextArea".equalsIgnoreCase(searchField.getFieldType())) {
                buildTextFilter(searchField);
            } else if ("Date".equalsIgnoreCase(searchField.getFieldType())) {
                buildDateFilter(searchField, false);
            } else if ("DateTime".equalsIgnoreCase(searchField.getFieldType())) {
                buildDateFilter(searchField, true);
            } else if ("Lookup".equalsIgnoreCase(searchField.getFieldType())) {
                buildLookupFilter(searchField);
            } else if ("int".equalsIgnoreCase(searchField.getFieldType())
                    || "decimal".equalsIgnoreCase(searchField.getFieldType())
                    || "money".equalsIgnoreCase(searchField.getFieldType())
                    || "percent".equalsIgnoreCase(searchField.getFieldType())) {
                buildNumberFilter(searchField);
            } else {
                buildTextFilter(searchField);
            }
        }

    }

    /**
     * 构造Number格式的筛选项
     */
    private void buildNumberFilter(CustomizableLayoutField searchField) {
        // A collapsible row: a header with the label and an arrow, and a body with two number
        // boxes. ArrowToggleListener shows or hides the body on each tap of the row.
        View filterBuildItemView = LayoutInflater.from(getActivity()).inflate(R.layout.generic_list_fragment_filter_picklist_build_layout, null);
        TextView filterItemFieldName = (TextView) filterBuildItemView.findViewById(R.id.generic_filter_activity_type_tv);
        ImageView filterItemIcon = (ImageView) filterBuildItemView.findViewById(R.id.generic_filter_activity_type_arrow);
        LinearLayout filterItemLayout = (LinearLayout) filterBuildItemView.findViewById(R.id.generic_filter_activity_type_content_lay);

        filterItemFieldName.setText(searchField.getDisplayLabel());
        setIconDrawable(filterItemIcon, com.c.a.a.b.a_2.fa_angle_down);

        filterContentLayout.addView(filterBuildItemView);

        buildNumberRangeFilter(searchField.getFieldName(), filterItemLayout);

        filterBuildItemView.setOnClickListener(new ArrowToggleListener(filterItemLayout, filterItemIcon));
    }

    /**
     * 初始化制定的筛选项目
     */
    private void buildNumberRangeFilter(final String fieldName, LinearLayout itemLayout) {
        // Registers the min and max boxes under fieldName, which is how applyFilter and
        // resetFilters find them. Tapping either surrounding layout focuses its box and opens the
        // keyboard. A second call for the same name replaces the earlier boxes in the maps.
        View NumberWayBuildItemView = LayoutInflater.from(getActivity()).inflate(R.layout.list_fragment_custom_filter_number_build_layout, null);
        final EditText curStartTime = (EditText) NumberWayBuildItemView.findViewById(R.id.custom_filter_view_start_time_tv);
        final EditText curEndTime = (EditText) NumberWayBuildItemView.findViewById(R.id.custom_filter_view_end_time_tv);
        RelativeLayout curStartTimeLayout = (RelativeLayout) NumberWayBuildItemView.findViewById(R.id.custom_filter_view_start_time_lay);
        RelativeLayout curEndTimeLayout = (RelativeLayout) NumberWayBuildItemView.findViewById(R.id.custom_filter_view_end_time_lay);

        itemLayout.addView(NumberWayBuildItemView);

        numberStartFields.put(fieldName, curStartTime);
        numberEndFields.put(fieldName, curEndTime);

        curStartTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                curStartTime.requestFocus();
                showKeyboard(getActivity(), curStartTime);
            }
        });

        curEndTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                curEndTime.requestFocus();
                showKeyboard(getActivity(), curEndTime);
            }
        });
    }

    /**
     * 构造Lookup格式的筛选项
     */
    private void buildLookupFilter(final CustomizableLayoutField searchField) {
        // The box acts as a picker. A touch down opens LookupEntityListActivity with request code
        // 2000, and the choice comes back as resultCode 2001, which fills the box and lookupIds.
        // Returning false lets the edit text handle the touch as well.
        View filterBuildItemView = LayoutInflater.from(getActivity()).inflate(R.layout.generic_list_fragment_filter_text_build_layout, null);
        TextView filterItemFieldName = (TextView) filterBuildItemView.findViewById(R.id.generic_filter_text_type_tv);
        EditText filterItemTextEdit = (EditText) filterBuildItemView.findViewById(R.id.generic_filter_activity_text_type_area_et);
        filterItemFieldName.setText(searchField.getDisplayLabel());
        filterContentLayout.addView(filterBuildItemView);

        lookupFields.put(searchField.getFieldName(), filterItemTextEdit);

        filterItemTextEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Intent intent = new Intent(v.getContext(), LookupEntityListActivity.class);
                    intent.putExtra("field", searchField.getFieldName());
                    intent.putExtra("lookupEntity", searchField.getLookupEntity());
                    intent.putExtra("lookupShowFields", searchField.getLookupShowFields());
                    intent.putExtra("fieldMapping", (Serializable) searchField.getFieldMapping());
                    intent.putExtra("EntityName", entityName);
                    startActivityForResult(intent, 2000);
                }
                return false;
            }
        });

    }

    /**
     * 构造Date格式的筛选项
     */
    private void buildDateFilter(final CustomizableLayoutField searchField, final boolean withTime) {
        // Same collapsible layout as the number row; withTime decides whether the pickers also ask
        // for a time.
        View filterBuildItemView = LayoutInflater.from(getActivity()).inflate(R.layout.generic_list_fragment_filter_picklist_build_layout, null);
        TextView filterItemFieldName = (TextView) filterBuildItemView.findViewById(R.id.generic_filter_activity_type_tv);
        ImageView filterItemIcon = (ImageView) filterBuildItemView.findViewById(R.id.generic_filter_activity_type_arrow);
        LinearLayout filterItemLayout = (LinearLayout) filterBuildItemView.findViewById(R.id.generic_filter_activity_type_content_lay);
        TextView filterItemValue = (TextView) filterBuildItemView.findViewById(R.id.generic_filter_activity_type_content);

        filterItemFieldName.setText(searchField.getDisplayLabel());
        setIconDrawable(filterItemIcon, com.c.a.a.b.a_2.fa_angle_down);

        filterContentLayout.addView(filterBuildItemView);
        buildDateRangeFilter(searchField.getFieldName(), filterItemLayout, withTime);
        filterBuildItemView.setOnClickListener(new ArrowToggleListener(filterItemLayout, filterItemIcon));
    }

    /**
     * 初始化时间格式筛选项目
     */
    private void buildDateRangeFilter(final String fieldName, LinearLayout itemLayout, final boolean withTime) {
        // A bound's clear icon becomes visible when its picker is opened. Clearing empties the
        // text, and applyFilter treats an empty bound as no bound.
        View dateWayBuildItemView = LayoutInflater.from(getActivity()).inflate(R.layout.list_fragment_custom_filter_datetime_build_layout, null);
        final EditText curStartTime = (EditText) dateWayBuildItemView.findViewById(R.id.custom_filter_view_start_time_tv);
        final ImageView curStartTimeClearBtn = (ImageView) dateWayBuildItemView.findViewById(R.id.custom_filter_view_start_time_clear_btn);
        final EditText curEndTime = (EditText) dateWayBuildItemView.findViewById(R.id.custom_filter_view_end_time_tv);
        final ImageView curEndTimeClearBtn = (ImageView) dateWayBuildItemView.findViewById(R.id.custom_filter_view_end_time_clear_btn);
        RelativeLayout curStartTimeLayout = (RelativeLayout) dateWayBuildItemView.findViewById(R.id.custom_filter_view_start_time_lay);
        RelativeLayout curEndTimeLayout = (RelativeLayout) dateWayBuildItemView.findViewById(R.id.custom_filter_view_end_time_lay);


        itemLayout.addView(dateWayBuildItemView);

        dateStartFields.put(fieldName, curStartTime);
        dateEndFields.put(fieldName, curEndTime);

        // 时间选择事件，并更新筛选条件
        curStartTimeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DateTimePickerHelper.showDateTimeIntoEdit(getActivity(), withTime, curStartTime);
                curStartTimeClearBtn.setVisibility(View.VISIBLE);
            }
        });

        curStartTimeClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                curStartTimeClearBtn.setVisibility(View.INVISIBLE);
                curStartTime.setText("");
            }
        });


        curEndTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateTimePickerHelper.showDateTimeIntoEdit(getActivity(), withTime, curEndTime);
                curEndTimeClearBtn.setVisibility(View.VISIBLE);
            }
        });


        curEndTimeClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                curEndTimeClearBtn.setVisibility(View.INVISIBLE);
                curEndTime.setText("");
            }
        });

    }


    /**
     * 初始化筛选项目
     */
    private void buildPickListFilter(CustomizableLayoutField searchField) {
        // Needs pickListEntries to hold the field's options already. It adds one unchecked option
        // row per entry and records the container in pickListLayouts for resetFilters. A field
        // with no options gets no container entry.
        View filterBuildItemView = LayoutInflater.from(getActivity()).inflate(R.layout.generic_list_fragment_filter_picklist_build_layout, null);
        TextView filterItemFieldName = (TextView) filterBuildItemView.findViewById(R.id.generic_filter_activity_type_tv);
        ImageView filterItemIcon = (ImageView) filterBuildItemView.findViewById(R.id.generic_filter_activity_type_arrow);
        LinearLayout filterItemLayout = (LinearLayout) filterBuildItemView.findViewById(R.id.generic_filter_activity_type_content_lay);
        TextView filterItemValue = (TextView) filterBuildItemView.findViewById(R.id.generic_filter_activity_type_content);

        filterItemFieldName.setText(searchField.getDisplayLabel());
        setIconDrawable(filterItemIcon, com.c.a.a.b.a_2.fa_angle_down);

        filterContentLayout.addView(filterBuildItemView);

        Map<Integer, Boolean> itemCheckedMap = new HashMap<Integer, Boolean>();
        for (int i = 0; i < pickListEntries.get(searchField.getFieldName()).size(); i++) {
            itemCheckedMap.put(i, false);
            buildPickListItem(searchField.getFieldName(), filterItemLayout, i);
            pickListLayouts.put(searchField.getFieldName(), filterItemLayout);
        }

        pickListChecked.put(searchField.getFieldName(), itemCheckedMap);

        filterBuildItemView.setOnClickListener(new ArrowToggleListener(filterItemLayout, filterItemIcon));
    }

    /**
     * 初始化Textbox地帅选项目
     */
    private void buildTextFilter(CustomizableLayoutField searchField) {
        // Only the box is registered. applyFilter reads its text when the confirm button is
        // tapped.
        View filterBuildItemView = LayoutInflater.from(getActivity()).inflate(R.layout.generic_list_fragment_filter_text_build_layout, null);
        TextView filterItemFieldName = (TextView) filterBuildItemView.findViewById(R.id.generic_filter_text_type_tv);
        EditText filterItemTextEdit = (EditText) filterBuildItemView.findViewById(R.id.generic_filter_activity_text_type_area_et);
        filterItemFieldName.setText(searchField.getDisplayLabel());
        filterContentLayout.addView(filterBuildItemView);

        textFilters.put(searchField.getFieldName(), filterItemTextEdit);
    }

    private void buildPickListItem(final String fieldName, LinearLayout itemLayout, int i) {
        // Tags the row "fieldName,value" so the click handler can build the condition; field
        // c__zhuangtai with value 2 gives the tag "c__zhuangtai,2". The option index is copied
        // into a final local for the listener.
        View filterItemView = LayoutInflater.from(getActivity()).inflate(R.layout.account_filter_item_view, null);
        TextView itemText = (TextView) filterItemView.findViewById(R.id.account_filter_item_tv);
        ImageView itemBtn = (ImageView) filterItemView.findViewById(R.id.account_filter_item_btn);
        itemText.setText(pickListEntries.get(fieldName).get(i).getLabel());
        setIconDrawable(itemBtn, com.c.a.a.b.a_2.fa_square_o);
        filterItemView.setTag(fieldName + "," + pickListEntries.get(fieldName).get(i).getValue());
        itemLayout.addView(filterItemView);

        final int curItem = i; // java限制了必须使用final修饰的变量才能在内部类或者匿名内部类中使用

        filterItemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                togglePickListItem(v, fieldName, curItem);
            }
        });

    }

    /**
     * 获取具体某一项 进行数据处理
     */
    private void togglePickListItem(View v, String fieldName, int curItem) {
        // Flips the option and adds or removes its condition in that field's set. A null or empty
        // set is swapped for a new one, and the set is always put back. After the last option is
        // unchecked, the field maps to an empty set, which applyFilter skips.
        hideKeyboard(v);
        String itemTag = (String) v.getTag();
        // Only the text between the first and second comma is used, so a value that contains a
        // comma is cut at it.
        String value = itemTag.split(",")[1];
        Set<String> setValues = selectedCriteria.get(fieldName);

        Set<String> newSet = new HashSet<String>();
        if (setValues == null || setValues.size() <= 0) {
            setValues = newSet;
        }
        // 拼接字符串
        if (itemTag.split(",")[0].equals(fieldName)) {
            checked = togglePickLIstItemView(v, fieldName, curItem);
            if (checked) {
                // For the tag "c__zhuangtai,2" this stores "(c__zhuangtai =2)". The value goes in
                // unquoted, as the server sent it.
                setValues.add("(" + fieldName + " =" + value + ")");
            } else {
                setValues.remove("(" + fieldName + " =" + value + ")");
            }
        }
        selectedCriteria.put(fieldName, setValues);

    }

    /**
     * Written by togglePickLIstItemView, which also returns it, and then read by
     * togglePickListItem.
     */
    private boolean checked;

    /**
     * 点击切换并保存状态
     */
    private boolean togglePickLIstItemView(View view, String fieldName, int curItem) {
        // Reads the stored flag for this option index, switches the icon between the checked and
        // empty square, and stores the new flag back. pickListChecked must already hold a map for
        // fieldName.
        ImageView itemBtn = (ImageView) view.findViewById(R.id.account_filter_item_btn);
        checked = pickListChecked.get(fieldName).get(curItem);
        if (!checked) {
            setIconDrawable(itemBtn, com.c.a.a.b.a_2.fa_check_square_o);
            checked = true;
            pickListChecked.get(fieldName).put(curItem, checked);
        } else {
            setIconDrawable(itemBtn, com.c.a.a.b.a_2.fa_square_o);
            checked = false;
            pickListChecked.get(fieldName).put(curItem, checked);
        }
        return checked;
    }

    private void hideKeyboard(View view) {
        // Uses the view's window token, so any view in the same window works.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * 打开输入键盘
     */
    public static void showKeyboard(Context context, View view) {
        // Static helper; it needs a usable context, and this class passes getActivity.
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view, 0);
    }

    /**
     * 设置字体图标
     */
    private void setIconDrawable(ImageView icon, com.c.a.a.b.a_2 iconResId) {
        // Creates a new drawable for the given icon constant on every call, styles it with the
        // chained calls shown and dark gray, and sets it as the view's background.
        iconDrawable = new com.c.a.a.a_2(getActivity(), iconResId);
        iconDrawable.c(R.color.dark_gray_noalpha).a(32).setAlpha(200);
        icon.setBackgroundDrawable(iconDrawable);
    }

    private void initClickListeners() {
        // 点击Header上面的按钮
        if (getActivity() instanceof CustomizeActivity) {
            // The header buttons react only when the host activity is a CustomizeActivity.
            setOnHeaderClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.customizable_list_fgmt_new_back_btn:// 查询主页面
                            // Leaving the search page drops the typed search. The stored default
                            // criteria, label and suffix are restored and the list reloads.
                            searchLayout.setVisibility(View.GONE);
                            listLayout.setVisibility(View.VISIBLE);
                            // 如果含有场景过滤条件，就显示这些场景，否则显示默认的场景
                            if (savedFilters != null && savedFilters.size() > 0) {
                                informCheckLayout.setVisibility(View.VISIBLE);
                                informCheckContent.setText(getString(R.string.event_list_inform_all) + getEntityLabel());
                            } else {
                                informCheckLayout.setVisibility(View.GONE);
                                titleTv.setVisibility(View.VISIBLE);
                                titleTv.setText(getString(R.string.event_list_inform_all) + getEntityLabel());
                            }

                            // 重置情景条件
                            setCriteria(getCriteriaPart(true));
                            updateOrderLabel(getCriteriaPart(false));
                            // 更新当前的排序规则
                            orderBySuffix = getCriteriaPart(true).replace("(1=1)", "");
                            // 刷新列表
                            loadListData(getActivity(), getEntityName(), null, getCriteria(), createItemClickListener(), null, true);
                            break;
                        case R.id.customizable_list_fgmt_back_btn:
                            // 点击返回按钮，回到上一页；
                            getActivity().finish();
                            break;
                        default:
                            break;
                    }

                }
            });
        }


        // 右侧按钮（新建）
        setOnNewClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // In batch mode the new button switches multi-select on and off instead of
                // creating a record.
                if (batchMode) {
                    // 工序待生成流转单，创建按钮的作用是多选操作
                    if (batchSelecting) {
                        // 再次点击，退出多选状态
                        setMultiSelectMode(false,true);
                        batchSelecting = false;
                        footerLayout.setVisibility(View.GONE);
                    } else {
                        // 进入多选状态，并显示出下面的全选和生成流转单按钮
                        List<Map<String, String>> mapList = getListData();
                        // Multi-select starts only when the list has rows. updateSelection is
                        // given the current rows, and the footer with select-all and generate
                        // becomes visible.
                        if (mapList != null && mapList.size() > 0) {
                            updateSelection(true,getListData(),null,false);
                            setMultiSelectMode(true,true);
                            footerLayout.setVisibility(View.VISIBLE);
                            batchSelecting = true;
                        } else {
                            ToastUtils.showToast(getActivity(), "没有工序待处理，无法批量生成流转单");
                        }
                    }
                } else {
                    // Normal create path; it is blocked until the privilege reply has set
                    // hasCreatePrivilege.
                    if(!hasCreatePrivilege){
                        ToastUtils.showToast(getActivity(), R.string.no_privileges);
                        return;
                    }

                    final String entity = getEntityName();
                    // e__shd opens AddWuLiuDanActivity with an empty ckdId. The visit-type
                    // entities open an H5 page, and every other entity opens GenericActivity in
                    // NEWPAGE mode.
                    if ("e__shd".equals(entity)) {
                        Intent intent = new Intent(getActivity(), AddWuLiuDanActivity.class);
                        intent.putExtra("ckdId", "");
                        intent.putExtra("isAddWuliu",false);
                        startActivityForResult(intent,9999);
                    } else if ("e__qdkhbf".equals(entity) || "e__zsgl".equals(entity)
                            || "e__xzxd".equals(entity)
                            || "e__zsgsjt".equals(entity)
                            || "e__zsgsgj".equals(entity)) {
                        // These five entities need a location, which is sent URL-encoded. Before
                        // the first location result they show a toast instead.
                        if (!StringUtils.isEmpty(currentLocation)) {
                            String paramsUrl = HttpUtils.getAbsoluteUrl("yjx/visit?userId=" + WiseApplication.getCurrentUserId() + "&location=" + Uri.encode(currentLocation) + "&type=" + entity);
                            Intent intent = new Intent(getActivity(), NewH5WebViewActivity.class);
                            intent.putExtra("h5UrlStr", paramsUrl);
                            intent.putExtra("titleValue", "新建" + getEntityLabel());
                            startActivityForResult(intent,9999);
                        } else {
                            ToastUtils.showLongToast(getActivity(), "位置信息为空，请稍后重试");
                        }
                    } else if ("e__jjcty".equals(entity)) {
                        // These entities build the same kind of URL without checking
                        // currentLocation first.
                        String paramsUrl = HttpUtils.getAbsoluteUrl("jjcdy/visit?userId=" + WiseApplication.getCurrentUserId() + "&location=" + Uri.encode(currentLocation) + "&type=" + entity);
                        Intent intent = new Intent(getActivity(), NewH5WebViewActivity.class);
                        intent.putExtra("h5UrlStr", paramsUrl);
                        intent.putExtra("titleValue", "新建" + getEntityLabel());
                        startActivityForResult(intent, 9999);
                    } else if ("e__jjctygj".equals(entity) || "e__jjcwhzgj".equals(entity)) {
                        String paramsUrl = HttpUtils.getAbsoluteUrl("jjcdy/visit?userId=" + WiseApplication.getCurrentUserId() + "&location=" + Uri.encode(currentLocation) + "&type=" + entity);
                        Intent intent = new Intent(getActivity(), NewH5WebViewActivity.class);
                        intent.putExtra("h5UrlStr", paramsUrl);
                        intent.putExtra("titleValue", "新建" + getEntityLabel());
                        startActivityForResult(intent, 9999);
                    } else {
                        Intent intent = new Intent(getActivity(), GenericActivity.class);
                        intent.putExtra("entityName", entity);
                        intent.putExtra("pageStatus", "NEWPAGE");
                        startActivityForResult(intent,9999);
                    }
                }
            }
        });

        // 右侧按钮（扫一扫）
        setOnScanClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Scan results come back under request code 8013. The scanFromAction extra is set
                // only for e__dj and e__hyjp.
                Intent intent = new Intent();
                intent.setClass(getActivity(), ZxingQRcodeScanActivity.class);
                if ("e__dj".equals(entityName)) {
                    intent.putExtra("scanFromAction", "收款扫码");
                } else if ("e__hyjp".equals(entityName)) {
                    intent.putExtra("scanFromAction", "奖品核销扫码");
                }
                startActivityForResult(intent, 8013);
            }
        });
    }

    /**
     * 初始化搜索按钮以及搜索框
     */
    private void initSearchListeners() {
        setOnSearchClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.customizable_list_fgmt_new_search_btn:// 查询主页面
                        // Runs the server-side search first, then hides the keyboard from the
                        // search box.
                        searchByText();
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                        break;
                    case R.id.customizable_list_fgmt_search_btn:
                        // 切换界面至查询界面
                        searchLayout.setVisibility(View.VISIBLE);
                        listLayout.setVisibility(View.GONE);
                        informCheckLayout.setVisibility(View.GONE);
                        // Opening the search page focuses the box, forces the keyboard up and
                        // loads the hint text from the server.
                        searchBox.requestFocus();

                        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
                        // 加载默认查询搜索框提示
                        loadDefaultSearchHint();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * 加载默认查询的搜索框提示
     */
    private void loadDefaultSearchHint() {
        RequestParams params = new RequestParams();
        params.put("entityName", entityName);
        HttpUtils.post("mobileApp/getDefaultSearchFields", params, new JsonResponseHandler() {

            @Override
            public void onSuccess(String response) {
                if (JsonUtil.hasError(response)) {
                    ToastUtils.showToast(getActivity(), JsonUtil.getErrorMessage(response));
                } else {
                    List<Map<String, String>> searchItems = JsonUtil.fromJson(response, new TypeToken<List<Map<String, String>>>() {
                    });
                    if (searchItems != null && searchItems.size() > 0) {
                        // Joins the server's labels with slashes after the prefix; labels [Name,
                        // Phone] give "搜索 Name/Phone". An empty reply keeps the current hint.
                        String searchHint = "搜索 ";
                        int index = 0;
                        for (Map<String, String> map : searchItems) {
                            if (index == 0) {
                                searchHint += map.get("label");
                            } else {
                                searchHint += "/" + map.get("label");
                            }
                            index++;
                        }
                        searchBox.setHint(searchHint);
                    }
                }
            }
        });
    }

    /**
     * 根据搜索框筛选信息
     */
    private void searchByText() {
        // Sends the box text to the server. The server returns the where clause under the key
        // success, and the stored sort suffix is appended to it.
        String q = searchBox.getText().toString();
        RequestParams params = new RequestParams();
        params.put("entityName", entityName);
        params.put("q", q);
        HttpUtils.post("mobileApp/buildDefaultSearchCriteria", params, new JsonResponseHandler() {

            @Override
            public void onSuccess(String response) {
                if (JsonUtil.isValidJson(response)) {
                    if (JsonUtil.hasError(response)) {
                        ToastUtils.showToast(getActivity(), JsonUtil.getErrorMessage(response));
                    } else {
                        Map<String, String> criteriaMap = JsonUtil.fromJson(response, new TypeToken<Map<String, String>>() {
                        });
                        String criteria = criteriaMap.get("success");

                        // The suffix is read again from preferences here, so the search uses the
                        // stored sort.
                        orderBySuffix = getCriteriaPart(true).replace("(1=1)", "");
                        if (TextUtils.isEmpty(criteria)) {
                            // (1=0) never matches, so an empty clause from the server shows an
                            // empty list instead of every record; the result is then "(1=0)  order
                            // by modifiedOn desc".
                            criteria = "(1=0) " + orderBySuffix;
                        } else {
                            criteria += orderBySuffix;
                        }
                        setCriteria(criteria);
                        updateOrderLabel(getCriteriaPart(false));
                        // 刷新列表
                        loadListData(getActivity(), getEntityName(), null, getCriteria(), createItemClickListener(), null, true);
                    }
                } else {
                    ToastUtils.showToast(getActivity(), "请求数据错误");
                }
            }
        });
    }


    /**
     * 查询子页面初始化并查询默认场景
     */
    private void initSceneFilter() {
        // Runs on every row bind. It refetches the saved scenes and re-sets the click listener, so
        // only the newest listener is active.
        savedFilters = getListFilters();
        // The scene selector is offered only when scenes exist and there is no home scene name.
        if (savedFilters != null && savedFilters.size() > 0 && (homeFilterName == null || "".equals(homeFilterName))) { // 说明有情景筛选条件,工序待处理界面不显示场景
            informCheckLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The label list is rebuilt on each tap, so it always matches savedFilters at
                    // that moment.
                    orderLabels = new ArrayList<String>();
                    orderLabels.add(getString(R.string.event_list_inform_all) + getEntityLabel());
                    for (MobileListFilter filter : savedFilters) {
                        orderLabels.add(filter.getName());
                    }

                    final String curOrderLabel = informCheckContent.getText().toString();

                    PopupMenuHelper.showWithSelection(v.getContext(), v, orderLabels, null, curOrderLabel, new OperItemClickListener() {
                        @Override
                        public void onOperItemClick(AdapterView<?> adapter, View view, int position, long id) {
                            // Any choice first clears the quick-filter tabs, because a scene
                            // replaces the whole criteria.
                            final String item = orderLabels.get(position);
                            // 重置筛选栏；
                            resetFilterViews();
                            // 如果显示全部的话，就将过滤栏中值清空，成为默认筛选器
                            if (item.equals(getString(R.string.event_list_inform_all) + getEntityLabel())) {
                                informCheckContent.setText(getString(R.string.event_list_inform_all) + getEntityLabel());
                                // The all-records choice restores the stored default criteria and
                                // sort, the same way the clear button does.
                                setCriteria(getCriteriaPart(true));
                                updateOrderLabel(getCriteriaPart(false));
                                // 更新当前的排序规则
                                orderBySuffix = getCriteriaPart(true).replace("(1=1)", "");
                                // 刷新列表
                                loadListData(getActivity(), getEntityName(), null, getCriteria(), createItemClickListener(), null, false);
                            } else {
                                for (MobileListFilter filter : savedFilters) {
                                    if (item.equals(filter.getName())) {
                                        informCheckContent.setText(filter.getName());
                                        // A saved scene keeps the stored sort, for example "(c__x
                                        // = 1)" plus " order by modifiedOn desc". The sort label
                                        // is left as it is.
                                        String ruleInFilter = getCriteriaPart(true).replace("(1=1)", "");
                                        setCriteria(filter.getCriteria() + ruleInFilter);
                                        // 刷新列表
                                        loadListData(getActivity(), getEntityName(),null, getCriteria(), createItemClickListener(), null, false);
                                    }
                                }
                            }
                        }
                    });
                }
            });

        } else { // 情景筛选条件为空
            // No scene bar. The title shows the home scene name if there is one, otherwise 全部 plus
            // the entity label.
            informCheckLayout.setVisibility(View.GONE);
            titleTv.setVisibility(View.VISIBLE);
            if(homeFilterName!=null && !"".equals(homeFilterName)){
                titleTv.setText(homeFilterName);
            }else{
                titleTv.setText("全部" + getEntityLabel());
            }
        }
    }

    /**
     * 初始化排序栏关联的事件
     */
    protected void initOrderByButton() {
        //初始化客户列表排序
        orderByBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showOrderMenu();
            }
        });
    }


    /**
     * 显示排序菜单
     */
    private void showOrderMenu() {
        // The selected and unselected sort fields are recomputed from preferences each time the
        // menu opens, so a list saved through request 2222 shows up on the next open.
        currentOrderLabel = getCriteriaPart(false);
        Map<String, ArrayList<CustomizableLayoutField>> orderFieldMap = buildOrderFieldMap();
        ArrayList<CustomizableLayoutField> addFieldsList = new ArrayList<CustomizableLayoutField>();
        ArrayList<CustomizableLayoutField> noAddFieldsList = new ArrayList<CustomizableLayoutField>();
        addFieldsList = orderFieldMap.get("isOrderShowBy");
        noAddFieldsList = orderFieldMap.get("noOrderShowBy");
        selectedOrderFields = addFieldsList;
        unselectedOrderFields = noAddFieldsList;

        PopupMenuHelper.showSortMenu(orderByBtn.getContext(), orderByBtn, null, currentOrderLabel, buildSortItems(), new OperItemClickListener() {

            @Override
            public void onOperItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // Positions match sortItems, and the settings entry is recognised by its label.
                com.b.b.a.a_2 item = sortItems.get(position);
                // The settings entry opens the sort-field chooser, and its result is saved under
                // request code 2222.
                if (item.a.equals(getString(R.string.setting_activity_setting))) {
                    Intent intent = new Intent(getActivity(), GenericSettingSortByItemsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("searchFieldsList", selectedOrderFields);
                    bundle.putSerializable("noSearchFieldsList", unselectedOrderFields);
                    bundle.putBoolean("isAccountPage", false);
                    bundle.putString("topTitle", "添加排序项");
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 2222);
                    ActivityTransitionUtils.applyEnterAnimation(getActivity());
                } else {
                    currentOrderLabel = item.a;
                    for (CustomizableLayoutField orderField : selectedOrderFields) {
                        item.a.replace("↑", "").replace("↓", "");
                        // Matches the full displayed label including its arrow, for example
                        // 最后修改时间↓, against the menu fields.
                        if (item.a.equals(orderField.getDisplayLabel())) {
                            updateOrderLabel(orderField.getDisplayLabel());
                            // Removes the current suffix and anything from "order by" on, leaving
                            // only the where part; "(c__x = 1) order by modifiedOn desc" becomes
                            // "(c__x = 1) ".
                            String criteriaPart = getCriteria().replace(orderBySuffix, "");
                            int orderIndex = criteriaPart.indexOf("order by");
                            if (orderIndex != -1) {
                                criteriaPart = criteriaPart.substring(0, orderIndex);
                            }
                            // The arrow decides the direction: "Name↑" gives asc for c__name, so
                            // the suffix becomes " order by c__name asc". The stored value becomes
                            // "(1=1) order by c__name asc:::Name↑", which getCriteriaPart splits
                            // again later.
                            String type = currentOrderLabel.endsWith("↑") ? "asc" : "desc";
                            // Lookup and PickList field names get an & before them in the order
                            // clause; other types are used as they are.
                            if ("Lookup".equals(orderField.getFieldType()) || "PickList".equals(orderField.getFieldType())) {
                                orderBySuffix = " order by &" + orderField.getFieldName() + " " + type;
                            } else {
                                orderBySuffix = " order by " + orderField.getFieldName() + " " + type;
                            }
                            // 缓存本次排序方式
                            saveDefaultCriteria("(1=1)" + orderBySuffix + ":::" + orderField.getDisplayLabel());
                            // 设置默认的查询条件，即排序方式
                            setCriteria(criteriaPart + orderBySuffix);
                            // 刷新列表
                            loadListData(getActivity(), getEntityName(), null, getCriteria(), createItemClickListener(), null, false);
                        }
                    }
                }
            }
        });
    }

    /**
     * 更新按钮显示值
     */
    private void updateOrderLabel(String labelText) {
        // The direction is read before the label is cut, because cutting can drop the arrow. Any
        // label without ↑ counts as descending.
        boolean isDesc = labelText.contains("↑") ? false : true;

        // 最长可显示八个字
        if (labelText.length() > 8) {
            // A label of 10 characters keeps its first 6 plus "...", while 最后修改时间↓ (7 characters)
            // is shown whole, without the arrow.
            labelText = labelText.substring(0, 6) + "...";
        }

        orderByBtnTxt.setText(labelText.replace("↑", "").replace("↓", ""));
        // 更新按钮上的图标
        Drawable upDrawable = getResources().getDrawable(R.drawable.ic_import_sort_asc);
        Drawable downDrawable = getResources().getDrawable(R.drawable.ic_import_sort_desc);
        Drawable targetDrawable = isDesc ? downDrawable : upDrawable;

        // 必须加这两行代码，否则图标不显示
        targetDrawable.setBounds(0, 0, targetDrawable.getMinimumWidth(), targetDrawable.getMinimumHeight());
        // The icon goes on the left of the text, and it needs the bounds set just before this
        // call.
        orderByBtnTxt.setCompoundDrawables(targetDrawable, null, null, null);
    }

    /**
     * 排序显示
     */
    public Map<String, ArrayList<CustomizableLayoutField>> buildOrderFieldMap() {

        // Returns isOrderShowBy, the menu fields with arrow labels, and noOrderShowBy, the
        // candidates offered in the chooser. PickList fields are never included. With the saved
        // value "c__a,asc$$$modifiedOn,desc" the menu gets clones labelled A↑ and Modified↓ in
        // that order. Without a saved value, only modifiedOn, labelled with ↓, is in the menu.
        Map<String, ArrayList<CustomizableLayoutField>> resultMap = new HashMap<String, ArrayList<CustomizableLayoutField>>();

        ArrayList<CustomizableLayoutField> addFieldsList = new ArrayList<CustomizableLayoutField>();
        ArrayList<CustomizableLayoutField> noAddFieldsList = new ArrayList<CustomizableLayoutField>();

        // Before the search fields arrive, an empty list is used, which leaves the menu with only
        // the settings entry.
        ArrayList<CustomizableLayoutField> allOrderFields = allSearchFields != null ? allSearchFields : new ArrayList<CustomizableLayoutField>();
        // Stored value format: fieldName,asc or fieldName,desc, with entries joined by $$$, as
        // written by the 2222 result handling.
        String orderFields = searchPrefs.getString(WiseApplication.getCurrentUserId() + "NewGenericOrderByFields", null);
        if (orderFields != null && orderFields.length() > 0) {
            String[] temp = orderFields.split("\\$\\$\\$");
            for (int l = 0; l < temp.length; l++) {
                for (int i = 0; i < allOrderFields.size(); i++) {
                    // Compares only the part before the comma with the field name, and skips
                    // PickList fields.
                    if ("PickList".equals(allOrderFields.get(i).getFieldType()) || !temp[l].split(",")[0].equals(allOrderFields.get(i).getFieldName())) {
                        continue;
                    }
                    try {
                        // 创建新的对象，防止Lable缓存
                        CustomizableLayoutField curLayoutField = allOrderFields.get(i);
                        String curFieldLabel = curLayoutField.getDisplayLabel();
                        // Labels are changed on clones, so the arrow never ends up in the display
                        // labels of the shared allSearchFields objects.
                        CustomizableLayoutField curLayoutField2 = (CustomizableLayoutField) curLayoutField.clone();
                        // 操作克隆的对象
                        if (temp[l].split(",")[1].equals("asc")) {//上升箭头
                            curLayoutField2.setDisplayLabel(curFieldLabel + "\u2191");
                        } else {
                            curLayoutField2.setDisplayLabel(curFieldLabel + "\u2193");
                        }
                        addFieldsList.add(curLayoutField2);
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // With a saved list, every non-PickList field stays a candidate, including those
            // already in the menu, with their plain labels.
            for (int i = 0; i < allOrderFields.size(); i++) {
                if ("PickList".equals(allOrderFields.get(i).getFieldType())) {
                    continue;
                }
                noAddFieldsList.add(allOrderFields.get(i));
            }
        } else {
            for (int i = 0; i < allOrderFields.size(); i++) {

                if ("PickList".equals(allOrderFields.get(i).getFieldType())) {
                    continue;
                }

                try {
                    CustomizableLayoutField curLayoutField = null;
                    String curFieldLabel = allOrderFields.get(i).getDisplayLabel();

                    CustomizableLayoutField curLayoutField2 = new CustomizableLayoutField();
                    // 防止本地Lable缓存现象
                    curLayoutField = allOrderFields.get(i);
                    curLayoutField2 = (CustomizableLayoutField) curLayoutField.clone();
                    curLayoutField2.setDisplayLabel(curFieldLabel);
                    noAddFieldsList.add(curLayoutField2);
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }

                // The default menu holds only modifiedOn, descending, which matches the default
                // criteria order.
                if ("modifiedOn".equals(allOrderFields.get(i).getFieldName())) {
                    try {
                        CustomizableLayoutField curLayoutField = null;

                        String curFieldLabel = allOrderFields.get(i).getDisplayLabel();
                        CustomizableLayoutField curLayoutField2 = new CustomizableLayoutField();
                        curLayoutField = allOrderFields.get(i);
                        curLayoutField2 = (CustomizableLayoutField) curLayoutField.clone();
                        // 操作克隆的对象
                        curLayoutField2.setDisplayLabel(curFieldLabel + "↓");
                        addFieldsList.add(curLayoutField2);
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        resultMap.put("isOrderShowBy", addFieldsList);
        resultMap.put("noOrderShowBy", noAddFieldsList);
        return resultMap;

    }

    /**
     * 获取状态栏高度　　
     **/
    private int getStatusBarHeight() {
        // Looks up the platform's status_bar_height dimension by name and returns it in pixels.
        int statusBarHeight = 0;
        Resources res = getActivity().getResources();
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        statusBarHeight = res.getDimensionPixelSize(resourceId);
        Log.v("dbw", "Status height:" + statusBarHeight);
        return statusBarHeight;
    }

    /**
     * 初始化筛选栏关联的事件
     */
    protected void initFilterButton() {
        // Read once, when the listener is set. The popup is placed at the top right, just below
        // the header and status bar.
        final int statusHeight = getStatusBarHeight();
        // 显示筛选表
        filterBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 弹出窗口之前，设置整个activity的透明度
                WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
                // Dims the whole window to 0.3 while the popup is open. The popup's dismiss
                // listener sets it back to 1.0.
                layoutParams.alpha = .3f;
                getActivity().getWindow().setAttributes(layoutParams);
                // 显示在其父窗口的某个角落
                filterPopup.showAtLocation((View) getView().findViewById(R.id.customizable_list_fgmt_activity_layout), Gravity.RIGHT | Gravity.TOP, 0, (headerHeight + statusHeight));
            }
        });

    }

    /**
     * 自定义点击事件
     */
    private ItemClickListener createItemClickListener() {
        // A new listener is created for each load. The record id is read from the row view tagged
        // listview_id_field_tag.
        return new ItemClickListener() {

            @Override
            public void onClick(View v, Map<String, String> item) {

                String id = ((TextView) v.findViewWithTag("listview_id_field_tag")).getText().toString().trim();

                // Two analysis entities open a web view. Three visit entities open an H5 detail
                // page with the current location. During batch multi-select a tap toggles the row.
                // Otherwise the generic record page opens with request code 9999.
                if ("e__jyfx".equals(getEntityName()) || "e__jyfx1".equals(getEntityName())) {
                    String paramsUrl = HttpUtils.getAbsoluteUrl("businessAnalysis/showBusinessAnalysisView");
                    paramsUrl = paramsUrl + "?isMobile=true&entity=" + getEntityName() + "&id=" + id;
                    Intent intent = new Intent(getActivity(), JyfxWebViewActivity.class);
                    intent.putExtra("loadUrl", paramsUrl);
                    intent.putExtra("entityName", getEntityName());
                    intent.putExtra("entityId", id);
                    intent.putExtra("entityLabel", getEntityLabel());
                    getActivity().startActivity(intent);
                } else if ("e__jjcty".equals(getEntityName())|| "e__jjctygj".equals(getEntityName()) || "e__jjcwhzgj".equals(getEntityName())) {
                    // 进入拜访详情页面
                    String paramsUrl = HttpUtils.getAbsoluteUrl("jjcdy/visitView?type=e__jjcty&userId=" + WiseApplication.getCurrentUserId() + "&id=" + id);
                    Intent jjTyIntent = new Intent(getActivity(), NewH5WebViewActivity.class);
                    jjTyIntent.putExtra("h5UrlStr", paramsUrl);
                    jjTyIntent.putExtra("entityId", id);
                    jjTyIntent.putExtra("entityName", getEntityName());
                    jjTyIntent.putExtra("titleValue", getEntityLabel());
                    jjTyIntent.putExtra("location", currentLocation);
                    jjTyIntent.putExtra("isJjctyDetailPage", true);
                    getActivity().startActivity(jjTyIntent);
                } else if(batchMode&&batchSelecting){
                    // 勾选工序待处理
                    // 修改全选按钮的文字
                    selectAllTxt.setText("全选");
                    // Toggling a single row means the rows may no longer all be selected, so the
                    // select-all state is reset.
                    allSelected = false;
                    updateSelection(false,null,id,false);
                }else{
                    Intent intent = new Intent(getActivity(), GenericHomePageActivity.class);
                    intent.putExtra("entityName", getEntityName());
                    intent.putExtra("entityId", id);
                    intent.putExtra("entityLabel", getEntityLabel());
                    startActivityForResult(intent, 9999);
                }
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request-code branches: 1001 for filter fields, 2222 for sort fields, 8013 for scans.
        // Result-code branches: 3106 delete, 3107 create, 3108 edit, 2001 lookup choice, whatever
        // request started them. Those result-code tests come before the 8013 test.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            //根据SharedPreferences储存的筛选项，过滤所有可筛选项，并加载到Sharedpreferences
            ArrayList<CustomizableLayoutField> backFieldsList = (ArrayList<CustomizableLayoutField>) data.getSerializableExtra("backFieldsList");
            boolean isAccountPage = data.getBooleanExtra("isAccountPage", false);
            StringBuffer buffer = new StringBuffer();
            for (CustomizableLayoutField field : backFieldsList) {
                buffer.append(field.getFieldName() + "$$$");
            }
            // Drops the trailing $$$, so [a, b] becomes "a$$$b$$$" and then "a$$$b". An empty list
            // leaves an empty buffer, and the empty string saved here makes loadSearchFields fall
            // back to the first five fields next time.
            if (buffer.length() > 3) {
                buffer.delete(buffer.length() - 3, buffer.length());
            } else {
                buffer.append("");
                ToastUtils.showToast(getActivity(), "当前设置的筛选项为空");
            }
            // Saved at once, so the next loadSearchFields uses this order.
            prefsEditor.putString(WiseApplication.getCurrentUserId() + "saveSearchFields", buffer.toString());
            prefsEditor.commit();

            ArrayList<CustomizableLayoutField> addPickFieldsList = new ArrayList<CustomizableLayoutField>();
            ArrayList<CustomizableLayoutField> noAddPickFieldsList = new ArrayList<CustomizableLayoutField>();
            // Same split as in loadSearchFields, in the returned order, with removeAll pulling
            // shown fields back out of the hidden list.
            for (CustomizableLayoutField field : backFieldsList) {
                for (int j = 0; j < allSearchFields.size(); j++) {
                    if (field.getFieldName().equals(allSearchFields.get(j).getFieldName())) {
                        addPickFieldsList.add(allSearchFields.get(j));
                    } else {// 用来计算当前筛选属性
                        if (!noAddPickFieldsList.contains(allSearchFields.get(j))) {
                            noAddPickFieldsList.add(allSearchFields.get(j));
                        }
                    }
                }
            }
            noAddPickFieldsList.removeAll(addPickFieldsList);

            selectedSearchFields = addPickFieldsList;
            unselectedSearchFields = noAddPickFieldsList;
            // 未选择任何筛选项时，全部字段都作为未选项
            if (backFieldsList.size() == 0) {
                // With no fields chosen, every field becomes a hidden candidate.
                unselectedSearchFields.addAll(allSearchFields);
            }

            // All editor maps and the picklist state are emptied before the rows are rebuilt. This
            // stops applyFilter and resetFilters from reading editors of rows that are no longer
            // shown, and drops any pending picklist conditions.
            pickListEntries.clear();
            pickListChecked.clear();
            pickListLayouts.clear();
            textFilters.clear();
            dateStartFields.clear();
            dateEndFields.clear();
            numberStartFields.clear();
            numberEndFields.clear();
            lookupFields.clear();
            lookupIds.clear();

            selectedCriteria.clear();

            filterContentLayout.removeAllViews();

            // Rows are built from the returned objects, in the order the chooser returned them.
            buildFilterItems(backFieldsList);
        } else if (requestCode == 2222 && resultCode == Activity.RESULT_OK) {// 设置排序字段
            ArrayList<CustomizableLayoutField> backFieldsList = (ArrayList<CustomizableLayoutField>) data.getSerializableExtra("backFieldsList");
            StringBuffer buffer = new StringBuffer();
            for (CustomizableLayoutField field : backFieldsList) {
                // The arrow on the returned label decides the stored direction: "Name↑" becomes
                // "c__name,asc" and anything else becomes desc.
                if (field.getDisplayLabel().endsWith("\u2191")) {
                    buffer.append(field.getFieldName() + ",asc" + "$$$");
                } else {
                    buffer.append(field.getFieldName() + ",desc" + "$$$");
                }
            }
            // Removes the trailing $$$ the same way as for filter fields. An empty list saves an
            // empty string, and buildOrderFieldMap then uses its modifiedOn default.
            if (buffer.length() > 3) {
                buffer.delete(buffer.length() - 3, buffer.length());
            } else {
                buffer.append("");
                ToastUtils.showToast(getActivity(), "当前设置的排序字段为空");
            }
            prefsEditor.putString(WiseApplication.getCurrentUserId() + "NewGenericOrderByFields", buffer.toString());
            prefsEditor.commit();
        } else if (resultCode == 3106) {// 删除
            // Removes the first row whose id column equals the returned id. It stops right after
            // removing, so the list is not changed again during iteration.
            String entityId = data.getStringExtra("entityId");
            List<Map<String, String>> all = getListData();
            int index = 0;
            for (Map<String,String> map : all) {
                if (map.get(getIdFieldName()).equals(entityId)){
                    all.remove(index);
                    break;
                }else{
                    index++;
                }
            }
            setListData(all);
        } else if (resultCode == 3107) {// 新建
            // Only an e__lzd create clears the selection and the select-all state. Every create
            // then reloads with the current criteria.
            String entityName = data.getStringExtra("entityName");
            if ("e__lzd".equals(entityName)) {
                boolean isBatchCreation = data.getBooleanExtra("isBatchCreation", false);
                resetSelection(isBatchCreation);
                // 修改全选按钮的文字
                selectAllTxt.setText("全选");
                allSelected = false;
            }
            // 刷新列表
            loadListData(getActivity(), getEntityName(), null, getCriteria(), createItemClickListener(), null, true);
        } else if (resultCode == 3108) {// 编辑
            // Finds the edited row by its id column and swaps in the returned map, so the list
            // updates without a reload.
            String entityId = data.getStringExtra("entityId");
            //找到当前的列表数据中的位置
            List<Map<String, String>> all = getListData();
            int index = 0;
            HashMap<String,String> updatedMap = (HashMap<String, String>) data.getSerializableExtra("entityData");
            for (Map<String,String> map : all) {
                if (map.get(getIdFieldName()).equals(entityId)){
                    // Inserting and then removing index+1 replaces the row in place: [r0, r1, r2]
                    // at index 1 becomes [r0, new, r1, r2], then [r0, new, r2].
                    all.add(index,updatedMap);
                    all.remove(index+1);
                    break;
                }else{
                    index++;
                }
            }
            setListData(all);
        } else if (resultCode == 2001) { // Lookup 选择返回
            // The lookup page returns the field name, the chosen id and its display text.
            String backField = data.getStringExtra("field");
            String associateID = data.getStringExtra("idValue");
            String displayField = data.getStringExtra("fieldValue");
            HashMap<String, String> backMap = (HashMap<String, String>) data.getSerializableExtra("backfillData");

            Set<String> lookupKeys = lookupFields.keySet();
            for (String key : lookupKeys) {
                if (key.equals(backField)) {
                    EditText lookupEdit = lookupFields.get(key);
                    // An empty id leaves the box and lookupIds as they were.
                    if (associateID != null && !"".equals(associateID)) {
                        lookupEdit.setText(displayField);
                        lookupIds.put(key, associateID);
                    }
                }
            }
        }else if(requestCode == 8013){
            // Only a successful scan is handled. The scanned text is parsed as URL parameters, and
            // the no parameter is required.
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getExtras().getString("result");
                Map<String, String> map = StringUtils.parseUrlParams(result);
                if ("e__dj".equals(entityName)) {
                    if (map.containsKey("no")) {
                        // 查询寻宝卡并返回查询结果
                        queryXbkCard("dingjin", "e__xbk", map.get("no"));
                    } else {
                        ToastUtils.showToast(getActivity(),getResources().getString(R.string.scan_is_not_xunbaoka));
                    }
                } else if ("e__hyjp".equals(entityName)) {
                    // For e__hyjp the number is looked up as a prize; without it, a toast says the
                    // ticket does not exist.
                    if (map.containsKey("no")) {
                        // 查询奖品
                       queryPrizeByNo(map.get("no"));
                    } else {
                       ToastUtils.showToast(getActivity(),"当前奖券不存在");
                    }
                }
            }
        }
    }

    private void queryPrizeByNo(String no) {
        // Posts the number to mobileTBB/getPrizeByNo. An error reply shows its message, or a
        // generic text when the message is empty. Any other reply is passed whole to
        // ScanQRcodeHYJPResultHintActivity.
        RequestParams params = new RequestParams();
        params.put("no", no);
        HttpUtils.post("mobileTBB/getPrizeByNo", params, new JsonResponseHandler() {

            @Override
            public void onSuccess(String response) {
                LogUtils.logError("updatePrize", response);
            if (JsonUtil.hasError(response)) {
                    if (!"".equals(JsonUtil.getErrorMessage(response))) {
                        Toast.makeText(getActivity(), JsonUtil.getErrorMessage(response), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Intent intent = new Intent(getActivity(), ScanQRcodeHYJPResultHintActivity.class);
                    intent.putExtra("scanResult", response);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * 查询寻宝卡并返回查询结果
     */
    private void queryXbkCard(String action, String entityNameI, String cardId) {
        // Posts the action, entity and card number to mobileApp/tbbGetXbk. Errors are shown the
        // same way as for prizes, and a good reply opens ScanQRcodeResultHintActivity with
        // scanFromAction set to fukuan.
        RequestParams params = new RequestParams();
        params.put("action", action);
        params.put("entityName", entityNameI);
        params.put("cardId", cardId);
        HttpUtils.post("mobileApp/tbbGetXbk", params, new JsonResponseHandler() {

            @Override
            public void onSuccess(String response) {
                LogUtils.logError("AsyncHttpClient", response);
                if (JsonUtil.hasError(response)) {
                    if (!"".equals(JsonUtil.getErrorMessage(response))) {
                        Toast.makeText(getActivity(), JsonUtil.getErrorMessage(response), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Map<String, String> map = JsonUtil.fromJson(response, new TypeToken<Map<String, String>>(){});
                    Intent intent = new Intent(getActivity(), ScanQRcodeResultHintActivity.class);
                    intent.putExtra("scanResult", response);
                    intent.putExtra("scanFromAction", "fukuan");
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * 计算过滤的情景条件
     */
        public void applyFilter() {
        // Builds one condition per filled editor and joins them with and. Options checked within a
        // picklist are joined with or. The result plus orderBySuffix becomes the new criteria.
        // Empty editors, fields with no checked options and non-numeric number entries add
        // nothing.
        StringBuffer buffer = new StringBuffer();
        List<String> conditionList = new ArrayList<String>();

        Set<String> selectedFields = selectedCriteria.keySet();
        for (String selectedField : selectedFields) {
            // A field with checked values 1 and 2 gives "((c__zhuangtai =1) or (c__zhuangtai
            // =2))". Fields whose sets are empty are skipped.
            if (selectedCriteria.get(selectedField).size() > 0) {
                buffer.delete(0, buffer.length());
                buffer.append("(");
                for (String condition : selectedCriteria.get(selectedField)) {
                    buffer.append(condition).append(" or ");
                }
                // Removes the trailing " or ", which is 4 characters.
                buffer.delete(buffer.length() - 4, buffer.length());
                buffer.append(")");
                conditionList.add(buffer.toString());
            }
        }

        Set<String> textFilterKeys = textFilters.keySet();
        for (String key : textFilterKeys) {
            String curValue = textFilters.get(key).getText().toString();
            // Quotes inside the text are doubled, so O'Brien gives "(c__name like '%O''Brien%')".
            if (!(curValue == null || "".equals(curValue))) {
                buffer.delete(0, buffer.length());
                buffer.append("(");
                // 转义单引号，防止输入内容破坏查询条件
                buffer.append(key + " like '%" + curValue.replace("'", "''") + "%'");
                buffer.append(")");
                conditionList.add(buffer.toString());
            }
        }

        Set<String> dateStartKeys = dateStartFields.keySet();
        for (String key : dateStartKeys) {
            String curValue = dateStartFields.get(key).getText().toString();
            // A start date of 2020-01-01 gives "(c__date >= '2020-01-01')", with any quotes
            // doubled.
            if (!(curValue == null || "".equals(curValue))) {
                buffer.delete(0, buffer.length());
                buffer.append("(" + key + " >= " + "'" + curValue.replace("'", "''") + "'" + ")");
                conditionList.add(buffer.toString());
            }
        }

        Set<String> dateEndKeys = dateEndFields.keySet();
        for (String key : dateEndKeys) {
            String curValue = dateEndFields.get(key).getText().toString();
            // The end bound uses <=, so a record on the end date itself still matches.
            if (!(curValue == null || "".equals(curValue))) {
                buffer.delete(0, buffer.length());
                buffer.append("(" + key + " <= " + "'" + curValue.replace("'", "''") + "'" + ")");
                conditionList.add(buffer.toString());
            }
        }

        Set<String> lookupKeys = lookupIds.keySet();
        for (String key : lookupKeys) {
            String curValue = lookupIds.get(key);
            // Compares the field with the stored record id, not the displayed text.
            if (!(curValue == null || "".equals(curValue))) {
                buffer.delete(0, buffer.length());
                buffer.append("(" + key + " = " + "'" + curValue + "'" + ")");
                conditionList.add(buffer.toString());
            }
        }

        Set<String> numberStartKeys = numberStartFields.keySet();
        for (String key : numberStartKeys) {
            String curValue = numberStartFields.get(key).getText().toString();
            // Only entries that parse as numbers are used, and they go in unquoted after trimming;
            // " 5 " gives "(c__amount >= 5)".
            if (!(curValue == null || "".equals(curValue)) && isNumber(curValue)) {
                buffer.delete(0, buffer.length());
                buffer.append("(" + key + " >= " + curValue.trim() + ")");
                conditionList.add(buffer.toString());
            }
        }

        Set<String> numberEndKeys = numberEndFields.keySet();
        for (String key : numberEndKeys) {
            String curValue = numberEndFields.get(key).getText().toString();
            // The maximum bound uses <= and the same parsing rule as the minimum.
            if (!(curValue == null || "".equals(curValue)) && isNumber(curValue)) {
                buffer.delete(0, buffer.length());
                buffer.append("(" + key + " <= " + curValue.trim() + ")");
                conditionList.add(buffer.toString());
            }
        }

        buffer.delete(0, buffer.length());
        for (String s : conditionList) {
            buffer.append(s + " and ");
        }

        // With no conditions a toast appears, the popup stays open and the criteria is left
        // unchanged.
        if (buffer.length() == 0) {
            ToastUtils.showToast(getActivity(), R.string.no_account_filter_criteria);
        } else {
            // Removes the trailing " and ", which is 5 characters; two conditions give "(a) and
            // (b)".
            buffer.delete(buffer.length() - 5, buffer.length());
            filterBtnTxt.setTextColor(getResources().getColor(R.color.baby_blue));
            setCriteria(buffer.toString() + orderBySuffix);
            //刷新列表
            loadListData(getActivity(), getEntityName(), null, getCriteria(), createItemClickListener(), null, true);
            filterPopup.dismiss();
        }
    }

    private static boolean isNumber(String value) {
        // BigDecimal accepts values such as -2.5 or 1e3 after trimming, and rejects text such as
        // abc.
        try {
            new BigDecimal(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 重置筛选项
     */
    private void resetFilters() {
        // Puts every picklist check state back to false, then empties every editor and the lookup
        // ids. The criteria is not touched, so callers set and load it themselves.
        pickListChecked.clear();
        for (CustomizableLayoutField filterItem : selectedSearchFields) {
            if (filterItem.getFieldType().equals("PickList")) {
                Map<Integer, Boolean> curMap = new HashMap<Integer, Boolean>();
                for (int i = 0; i < pickListEntries.get(filterItem.getFieldName()).size(); i++) {
                    curMap.put(i, false);
                }
                pickListChecked.put(filterItem.getFieldName(), curMap);
            }
        }

        // Resets the icon of every option row under each picklist container.
        Set<String> itemCheckKeys = pickListLayouts.keySet();
        for (String key : itemCheckKeys) {
            for (int i = 0; i < pickListLayouts.get(key).getChildCount(); i++) {
                View curChild = pickListLayouts.get(key).getChildAt(i);
                ImageView checkFlag = (ImageView) curChild.findViewById(R.id.account_filter_item_btn);
                setIconDrawable(checkFlag, com.c.a.a.b.a_2.fa_square_o);
            }
        }

        // Drops every pending picklist condition, so applyFilter starts from nothing.
        selectedCriteria.clear();

        Set<String> textFilterKeys = textFilters.keySet();
        for (String key : textFilterKeys) {
            String curValue = textFilters.get(key).getText().toString();
            if (!(curValue == null || "".equals(curValue))) {
                textFilters.get(key).setText("");
            }
        }

        Set<String> dateStartKeys = dateStartFields.keySet();
        for (String key : dateStartKeys) {
            String curValue = dateStartFields.get(key).getText().toString();
            if (!(curValue == null || "".equals(curValue))) {
                dateStartFields.get(key).setText("");
            }
        }

        Set<String> dateEndKeys = dateEndFields.keySet();
        for (String key : dateEndKeys) {
            String curValue = dateEndFields.get(key).getText().toString();
            if (!(curValue == null || "".equals(curValue))) {
                dateEndFields.get(key).setText("");
            }
        }

        Set<String> numberStartKeys = numberStartFields.keySet();
        for (String key : numberStartKeys) {
            String curValue = numberStartFields.get(key).getText().toString();
            if (!(curValue == null || "".equals(curValue))) {
                numberStartFields.get(key).setText("");
            }
        }

        Set<String> numberEndKeys = numberEndFields.keySet();
        for (String key : numberEndKeys) {
            String curValue = numberEndFields.get(key).getText().toString();
            if (!(curValue == null || "".equals(curValue))) {
                numberEndFields.get(key).setText("");
            }
        }

        Set<String> lookupKeys = lookupFields.keySet();
        for (String key : lookupKeys) {
            String curValue = lookupFields.get(key).getText().toString();
            if (!(curValue == null || "".equals(curValue))) {
                lookupFields.get(key).setText("");
            }
        }
        lookupIds.clear();
        // Black marks the filter button as having no active filter.
        filterBtnTxt.setTextColor(getResources().getColor(R.color.black));
    }

    /**
     * 获取情景条件或排序规则
     */
    private String getCriteriaPart(boolean isCriteria) {
        // Stored format is "criteria:::label". The default gives "(1=1) order by modifiedOn desc"
        // as the criteria and 最后修改时间↓ as the label.
        String savedCriteria = searchPrefs.getString(WiseApplication.getCurrentUserId() + "defaultListCriteria", "(1=1) order by modifiedOn desc:::最后修改时间↓");
        String criteriaPart = savedCriteria.split(":::")[0];// 分离本地之前存过的筛选条件
        String labelPart = savedCriteria.split(":::")[1]; //分离标题
        return isCriteria ? criteriaPart : labelPart;
    }


    /**
     * 缓存默认的情景条件
     */
    private void saveDefaultCriteria(String criteria) {
        // Overwrites the user's stored default, which getCriteriaPart reads back in
        // "criteria:::label" form.
        prefsEditor.putString(WiseApplication.getCurrentUserId() + "defaultListCriteria", criteria.toString());
        prefsEditor.commit();
    }

    @Override
    public void onAttach(Activity activity) {
        // The location permission check runs as soon as the fragment attaches, with request code
        // 907. Location is requested when the helper returns true.
        super.onAttach(activity);

        if (BaseActivity.checkAndRequestPermissions(activity, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                },
                Manifest.permission.ACCESS_FINE_LOCATION,
                907,
                "此操作需授权位置信息权限以获取位置信息")) {
            requestLocation();
        }
    }

    @Override
    public void onResume() {
        // Checks again on every resume, because onPause stops location monitoring.
        super.onResume();

        String[] permissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
        // 检查权限，已具有权限时请求位置信息
        if (BaseActivity.checkAndRequestPermissions(getActivity(), permissions, Manifest.permission.ACCESS_FINE_LOCATION,
                907,
                "此操作需授权位置信息权限以获取位置信息")) {
            requestLocation();
        }
    }


    private void requestLocation() {
        // Does nothing while detached. Without permission it only logs.
        Activity activity = getActivity();
        if (activity != null) {
            // 检查权限
            if (hasLocationPermission()){
                // 拥有位置权限，请求位置信息
                if (locationHelper==null){
                    // The helper is created and initialized once. Later calls only restart
                    // monitoring.
                    locationHelper = new BdLocationHelper(getActivity(), new BdLocationHelper.LocationCallback() {
                        @Override
                        public void onLocationReceived(BDLocation bdLocation) {
                            if (bdLocation!=null){
                                List<Poi> poiList = bdLocation.getPoiList();
                                String city = bdLocation.getCity();
                                String province = bdLocation.getProvince();

                                String address = bdLocation.getAddrStr();
                                double lon = bdLocation.getLongitude();
                                double lat = bdLocation.getLatitude();
                                //存在名称不为空的 Poi 时，按 poi 名称补全城市和省信息
                                if (poiList != null && poiList.size() > 0
                                        && !TextUtils.isEmpty(poiList.get(0).getName())) {
                                    // When the first POI has a name, the city and then the
                                    // province are put in front unless the name already contains
                                    // them. With province P, city C and POI N the address becomes
                                    // PCN. If the name already holds C, it becomes PN.
                                    String poiName = poiList.get(0).getName();
                                    // 城市信息不位于名称中的情况下添加城市信息到前面
                                    if(!TextUtils.isEmpty(city) && !poiName.contains(city)){
                                        address = city + poiName;
                                        poiName = city + poiName;
                                    }
                                    // 省信息不位于名称中的情况下添加省信息到前面
                                    if(!TextUtils.isEmpty(province) && !poiName.contains(province)){
                                        address = province + poiName;
                                    }
                                }
                                // The stored value is address, then LOCATION_SEPARATOR, then
                                // longitude,latitude.
                                currentLocation = address + FileDownloader.LOCATION_SEPARATOR + lon + "," + lat;
                                LogUtils.logDebug("H5Main","定位信息:" + address + ":("+bdLocation.getLatitude()+","+bdLocation.getLongitude()+")");
                            }
                        }
                    });
                    locationHelper.initialize();
                }
                // Called on every request, including after onPause has stopped monitoring.
                locationHelper.startMonitor();
            }else{
                /*无位置权限，跳过定位*/
                LogUtils.logDebug("H5Main","未获得位置信息权限，跳过定位");
            }
        }
    }


    /**
     * 刷新位置信息
     */
    public void refreshLocation() {
        // Skips the request while the fragment is not added.
        if (isAdded()) {
            // 重新请求位置信息，检查权限
            requestLocation();
        }
    }


    /**
     * 是否有位置权限，已经权限之后才可定位
     */
    private boolean hasLocationPermission() {

        // Below API 23 permissions are granted at install, so this returns true. From API 23 on,
        // either fine or coarse location is enough.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return true;
        }
        // 需要location权限
        if (getActivity() == null) {
            return false;
        } else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Monitoring stops while the screen is not in front, and onResume starts it again.
        if (locationHelper!=null){
            locationHelper.stopMonitor();
        }
    }

    @Override
    public void onDestroy() {
        // Nulling the helper makes requestLocation create a new one if it runs again.
        if (locationHelper != null) {
            locationHelper.stopMonitor();
            locationHelper = null;
        }
        super.onDestroy();
    }

    /**
     * 查询当前实体权限
     */
    private void loadPrivileges(String entityName) {
        // Asks the server whether the user may create this entity. An error reply shows its
        // message and leaves the flag false.
        final RequestParams params = new RequestParams();
        params.put("entity", entityName);
        HttpUtils.post("mobileApp/checkEntityPrivileges", params, new JsonResponseHandler() {

            @Override
            public void onSuccess(String response) {
                if (JsonUtil.hasError(response)) {
                    ToastUtils.showToast(getActivity(), JsonUtil.getErrorMessage(response));
                } else {
                    Map<String, Boolean> resultMap = JsonUtil.fromJson(response, new TypeToken<Map<String, Boolean>>() {
                    });
                    // The create value in the reply becomes the flag.
                    hasCreatePrivilege = resultMap.get("create");
                }
            }
        });
    }

    /**
     * 组装排序选项
     */
    private ArrayList<com.b.b.a.a_2> buildSortItems() {
        // One entry per menu field, in order. Its label keeps the arrow, its title drops it, and
        // its icon shows the direction. The entry matching currentOrderLabel gets the blue
        // variant.
        sortItems = new ArrayList<com.b.b.a.a_2>();
        String itemLabel;
        String itemTitle;
        int iconRes;
        for (CustomizableLayoutField field : selectedOrderFields) {
            itemLabel = field.getDisplayLabel();
            itemTitle = field.getDisplayLabel().replace("↑", "").replace("↓", "");
            // An exact label match, arrow included, marks the current sort.
            if (currentOrderLabel.equals(itemLabel)) {
                if (itemLabel.contains("↑")) {
                    iconRes = R.drawable.iconfont_sort_asc_blue_32;
                    com.b.b.a.a_2 item = new com.b.b.a.a_2(itemLabel, itemTitle, iconRes);
                    sortItems.add(item);
                } else {
                    iconRes = R.drawable.iconfont_sort_desc_blue_32;
                    com.b.b.a.a_2 item = new com.b.b.a.a_2(itemLabel, itemTitle, iconRes);
                    sortItems.add(item);
                }
            } else {
                if (itemLabel.contains("↑")) {
                    iconRes = R.drawable.iconfont_sort_asc_32;
                    com.b.b.a.a_2 item = new com.b.b.a.a_2(itemLabel, itemTitle, iconRes);
                    sortItems.add(item);
                } else {
                    iconRes = R.drawable.iconfont_sort_desc_32;
                    com.b.b.a.a_2 item = new com.b.b.a.a_2(itemLabel, itemTitle, iconRes);
                    sortItems.add(item);
                }
            }
        }

        // 加上设置字段
        com.b.b.a.a_2 item = new com.b.b.a.a_2(getString(R.string.setting_activity_setting), "设置更多排序字段", 0);
        // The settings entry has no icon and is always last, so it sits at index sortItems.size()
        // - 1.
        sortItems.add(item);

        return sortItems;
    }

    /**
     * 对客户（商机）查询筛选栏加工
     */
    private void setupStatusFilters() {
        // Quick-filter tabs appear only for e__wlyy and e__zsjm; for any other entity they stay
        // hidden.
        if ("e__wlyy".equals(entityName) || "e__zsjm".equals(entityName)) {
            //显示顶部筛选栏
            topSelectLayout.setVisibility(View.VISIBLE);
            //加载选项
            for (CustomizableLayoutField field : allSearchFields) {
                // The status options come from c__zhuangtai, and the intention options from
                // whichever intention field the entity has.
                if ("c__zhuangtai".equals(field.getFieldName())) {
                    List<PickListEntry> lots = field.getListEntries();
                    accountStateEntries.clear();
                    accountStateEntries.addAll(lots);
                } else if ("c__yixiangfenlei".equals(field.getFieldName()) || "c__kehuyixiang".equals(field.getFieldName())) {
                    List<PickListEntry> lots = field.getListEntries();
                    customerIntentionEntries.clear();
                    customerIntentionEntries.addAll(lots);
                }
            }

            // These labels must match the strings tested in buildQuickFilterCriteria.
            timeOptions.add("昨天");
            timeOptions.add("今日");
            timeOptions.add("明日");
            timeOptions.add("上周");
            timeOptions.add("本周");
            timeOptions.add("本月");


            // A tab tap flips its checkbox, which fires the checkbox listener below.
            accountStateTab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (accountStateCb.isChecked()) {
                        accountStateCb.setChecked(false);
                    } else {
                        accountStateCb.setChecked(true);
                    }
                }
            });
            customerIntentionTab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (customerIntentionCb.isChecked()) {
                        customerIntentionCb.setChecked(false);
                    } else {
                        customerIntentionCb.setChecked(true);
                    }
                }
            });
            eventTimeTab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (eventTimeCb.isChecked()) {
                        eventTimeCb.setChecked(false);
                    } else {
                        eventTimeCb.setChecked(true);
                    }

                }
            });

            //设置监听
            accountStateCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton accountStateView, boolean isChecked) {
                    // The tab's own box is passed first. showPickListOptionsPopup unchecks the
                    // others and, on dismiss, unchecks this one.
                    showPickListOptionsPopup(isChecked, accountStateTab, accountStateEntries, new OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // A choice closes the dropdown, highlights this tab with its option
                            // label, and resets the other two tabs to their default text and
                            // color.
                            dismissMorePopup();
                            accountStateCb.setText(accountStateEntries.get(position).getLabel());
                            customerIntentionCb.setText("客户意向");
                            eventTimeCb.setText("跟进时间");
                            accountStateCb.setTextColor(Color.parseColor("#4FC1E9"));
                            customerIntentionCb.setTextColor(Color.parseColor("#717F95"));
                            eventTimeCb.setTextColor(Color.parseColor("#717F95"));
                            // Filters on c__zhuangtai with the chosen option value.
                            applyQuickFilter(accountStateEntries.get(position), "c__zhuangtai", false);
                        }
                    }, new CheckBox[]{accountStateCb, customerIntentionCb, eventTimeCb});
                }
            });

            customerIntentionCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton customerIntentionView, boolean isChecked) {
                    showPickListOptionsPopup(isChecked, customerIntentionTab, customerIntentionEntries, new OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            dismissMorePopup();
                            customerIntentionCb.setText(customerIntentionEntries.get(position).getLabel());
                            accountStateCb.setText("客户状态");
                            eventTimeCb.setText("跟进时间");
                            accountStateCb.setTextColor(Color.parseColor("#717F95"));
                            customerIntentionCb.setTextColor(Color.parseColor("#4FC1E9"));
                            eventTimeCb.setTextColor(Color.parseColor("#717F95"));
                            // The intention field differs between the two entities.
                            if ("e__wlyy".equals(entityName)) {
                                applyQuickFilter(customerIntentionEntries.get(position), "c__yixiangfenlei", false);
                            } else if ("e__zsjm".equals(entityName)) {
                                applyQuickFilter(customerIntentionEntries.get(position), "c__kehuyixiang", false);
                            }
                        }
                    }, new CheckBox[]{customerIntentionCb, accountStateCb, eventTimeCb});
                }
            });

            eventTimeCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton eventTimeView, boolean isChecked) {
                    showStringOptionsPopup(isChecked, eventTimeTab, timeOptions, new OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            dismissMorePopup();
                            eventTimeCb.setText(timeOptions.get(position));
                            accountStateCb.setText("客户状态");
                            customerIntentionCb.setText("客户意向");
                            accountStateCb.setTextColor(Color.parseColor("#717F95"));
                            customerIntentionCb.setTextColor(Color.parseColor("#717F95"));
                            eventTimeCb.setTextColor(Color.parseColor("#4FC1E9"));
                            // No entry is passed for the time tab; the label itself selects the
                            // date range.
                            applyQuickFilter(null, timeOptions.get(position), true);
                        }
                    }, new CheckBox[]{eventTimeCb, accountStateCb, customerIntentionCb});
                }
            });
        } else {// 隐藏顶部筛选栏
            topSelectLayout.setVisibility(View.GONE);
        }
    }


    /**
     * 展示顶部筛选栏的弹出层（字符串选项）
     */
    public void showStringOptionsPopup(boolean showPopup, View anchorView, List<String> listData,
                  OnItemClickListener itemClickListener, final CheckBox... checkBoxes) {
        //显示当前弹窗
        if (showPopup) {
            //设置tab和弹出层对立
            if (checkBoxes.length > 0) {
                // Index 0 is the tab's own box, and the others are unchecked first. Their
                // listeners fire with false and close any open dropdown before this one opens.
                for (int i = 1; i < checkBoxes.length; i++) {
                    checkBoxes[i].setChecked(false);
                }
                showMorePopup(anchorView, listData, itemClickListener, new MoreWindowDismissListener() {
                    @Override
                    public void onDismiss() {
                        super.onDismiss();
                        // Closing the dropdown in any way unchecks this tab's box. super.onDismiss
                        // restores the window opacity.
                        checkBoxes[0].setChecked(false);
                    }
                });
            }
            //隐藏弹窗
        } else {
            dismissMorePopup();
        }
    }

    /**
     * 展示顶部筛选栏的弹出层（下拉选项）
     */
    public void showPickListOptionsPopup(boolean showPopup, View anchorView, List<PickListEntry> listData,
                  OnItemClickListener itemClickListener, final CheckBox... checkBoxes) {
        //显示当前弹窗
        if (showPopup) {
            //设置tab和弹出层对立
            if (checkBoxes.length > 0) {
                for (int i = 1; i < checkBoxes.length; i++) {
                    checkBoxes[i].setChecked(false);
                }
                // Only the labels are shown. A click position indexes the caller's entry list.
                List<String> datas = new ArrayList<String>();
                for (PickListEntry entry : listData) {
                    datas.add(entry.getLabel());
                }
                showMorePopup(anchorView, datas, itemClickListener, new MoreWindowDismissListener() {
                    @Override
                    public void onDismiss() {
                        super.onDismiss();
                        checkBoxes[0].setChecked(false);
                    }
                });
            }
            //隐藏弹窗
        } else {
            dismissMorePopup();
        }
    }


    /**
     * 关闭更多菜单
     */
    public void dismissMorePopup() {
        // Closes the dropdown only if it is showing, and then clears the reference.
        if (morePopup != null && morePopup.isShowing()) {
            morePopup.dismiss();
            morePopup = null;
        }
    }

    /**
     * 构造新的popup
     */
    public void showMorePopup(View anchorView, List<String> listData, OnItemClickListener itemClickListener,
                  MoreWindowDismissListener dismissListener) {
        // An alpha of 0.0 falls back to the 0.6 default in showMorePopupWithAlpha.
        showMorePopupWithAlpha(anchorView, listData, itemClickListener, dismissListener, 0.0f);
    }


    /**
     * 构造新的popup
     */
    public void showMorePopupWithAlpha(View anchorView, List<String> listData, OnItemClickListener itemClickListener,
                  MoreWindowDismissListener dismissListener, float alpha) {
        // Only one dropdown exists at a time, so an open one is closed before the new one is made.
        if (morePopup != null && morePopup.isShowing()) {
            morePopup.dismiss();
            morePopup = null;
        }
        morePopup = new MorePopupWindow(getActivity(), listData);

        morePopup.setOnDismissListener(dismissListener);
        morePopup.setOnItemClickListener(itemClickListener);
        // 0.0 counts as use the default, so the window is dimmed to 0.6 and never becomes
        // invisible.
        if (0.0f == alpha) {
            alpha = 0.6f;
        }
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        layoutParams.alpha = alpha;

        getActivity().getWindow().setAttributes(layoutParams);
        // Shown as a drop-down under the tab that was tapped.
        morePopup.showAsDropDown(anchorView);
    }

    /**
     * Base dismiss listener that restores full window opacity. The dropdowns subclass it and call
     * super before their own work.
     */
    public class MoreWindowDismissListener implements PopupWindow.OnDismissListener {

        @Override
        public void onDismiss() {
            WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
            layoutParams.alpha = 1f;
            getActivity().getWindow().setAttributes(layoutParams);
        }
    }

    /**
     * 重置更多筛选栏菜单
     */
    private void resetFilterViews() {
        // Unchecking fires each box's listener with false, which closes any open dropdown. The
        // labels and colors then return to their defaults.
        accountStateCb.setChecked(false);
        customerIntentionCb.setChecked(false);
        eventTimeCb.setChecked(false);
        accountStateCb.setText("客户状态");
        customerIntentionCb.setText("客户意向");
        eventTimeCb.setText("跟进时间");
        accountStateCb.setTextColor(Color.parseColor("#717F95"));
        customerIntentionCb.setTextColor(Color.parseColor("#717F95"));
        eventTimeCb.setTextColor(Color.parseColor("#717F95"));
    }

    /**
     * 应用选择的情景筛选条件,并发送网络请求
     */
    private void applyQuickFilter(PickListEntry entry, String fieldName, boolean isTimeFilter) {
        // The popup editors are reset first, so only this quick filter applies. The new criteria
        // keeps the current sort suffix.
        resetFilters();
        setCriteria(buildQuickFilterCriteria(entry, fieldName, isTimeFilter) + orderBySuffix);
        // 刷新列表
        loadListData(getActivity(), getEntityName(), null, getCriteria(), createItemClickListener(), null, true);
    }

    /**
     * 组装查询条件
     */
    private String buildQuickFilterCriteria(PickListEntry entry, String fieldName, boolean isTimeFilter) {
        // Builds a single condition. For a time label it is a range on c__zuijinchulishijian from
        // 00:00:00 on the start day to 23:59:59 on the end day. Otherwise it is an equality on the
        // field with the option value.
        String criteria;
        if (isTimeFilter) {
            //计算当期的日期范围值
            String startDateStr = "";
            String endDateStr = "";
            // 昨天, 今日 and 明日 use the same day for both ends. 上周, 本周 and 本月 take the first and last
            // day keys from DateFormatUtil.
            if ("昨天".equals(fieldName)) {
                startDateStr = DateUtil.getYesterday();
                endDateStr = DateUtil.getYesterday();
            } else if ("今日".equals(fieldName)) {
                startDateStr = DateUtil.getCurrentDate();
                endDateStr = DateUtil.getCurrentDate();
            } else if ("明日".equals(fieldName)) {
                startDateStr = DateUtil.getTomorrow();
                endDateStr = DateUtil.getTomorrow();
            } else if ("上周".equals(fieldName)) {
                startDateStr = DateFormatUtil.getDateByKey("firstDayOfLastWeek");
                endDateStr = DateFormatUtil.getDateByKey("lastDayOfLastWeek");
            } else if ("本周".equals(fieldName)) {
                startDateStr = DateFormatUtil.getDateByKey("firstDayOfWeek");
                endDateStr = DateFormatUtil.getDateByKey("lastDayOfWeek");
            } else if ("本月".equals(fieldName)) {
                startDateStr = DateFormatUtil.getDateByKey("firstDayOfMonth");
                endDateStr = DateFormatUtil.getDateByKey("lastDayOfMonth");
            }
            // For 今日 on 2020-03-05 this gives "(c__zuijinchulishijian >= '2020-03-05 00:00:00' and
            // c__zuijinchulishijian <= '2020-03-05 23:59:59')".
            criteria = String.format("(c__zuijinchulishijian >= '%s' and c__zuijinchulishijian <= '%s')", startDateStr + " 00:00:00", endDateStr + " 23:59:59");
        } else {
            // An option with value 2 on c__zhuangtai gives "(c__zhuangtai = 2)", with the value
            // unquoted.
            criteria = "(" + fieldName + " = " + entry.getValue() + ")";
        }
        return criteria;
    }

    /**
     * 点击展开或收起筛选项内容，并切换箭头图标
     */
    class ArrowToggleListener implements View.OnClickListener {
        /**
         * Each row gets its own listener, so every row keeps its own open or closed state,
         * starting closed.
         */
        private boolean expanded = false;
        private LinearLayout contentLayout;
        private ImageView arrowIcon;

        public ArrowToggleListener(LinearLayout contentLayout, ImageView arrowIcon) {
            this.contentLayout = contentLayout;
            this.arrowIcon = arrowIcon;
        }

        @Override
        public void onClick(View v) {
            // Each tap flips the body's visibility and swaps the arrow between down and up.
            if (expanded) {
                contentLayout.setVisibility(View.GONE);
                setIconDrawable(arrowIcon, com.c.a.a.b.a_2.fa_angle_down);
                expanded = false;
            } else {
                contentLayout.setVisibility(View.VISIBLE);
                setIconDrawable(arrowIcon, com.c.a.a.b.a_2.fa_angle_up);
                expanded = true;
            }
        }
    }
}
