/*
 * Shows contacts and accounts as two swipeable list pages filled page by page from the
 * mobileApp/queryListView endpoint, and accounts can expand to show their contacts. onAttach keeps
 * the host, and onCreateView inflates the views and fetches saved filter lists. onActivityCreated
 * orders the pages by the "flag" extra and loads contacts; contact success loads accounts, and the
 * first account success builds the ViewPager. Sorting, saved filters, side-bar letters and the
 * popup filter form each keep their own RequestParams and offsets. Page index, chosen filter
 * fields and sort order persist in SharedPreferences.
 */
package com.velnorel.tubaobao.activity.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.popup.menu.listener.OperItemClickListener;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.crm.account.AccountContactCompositeCreateActivity;
import com.velnorel.tubaobao.activity.crm.account.AccountContactSearchActivity;
import com.velnorel.tubaobao.activity.crm.account.AccountHomePageActivity;
import com.velnorel.tubaobao.activity.crm.account.CamcardScanningByBaiduActivity;
import com.velnorel.tubaobao.activity.crm.account.ContactDetailActivity;
import com.velnorel.tubaobao.activity.crm.account.ContactHomePageActivity;
import com.velnorel.tubaobao.activity.crm.account.SelectContactsToSendActivity;
import com.velnorel.tubaobao.activity.crm.account.VCardInfoActivity;
import com.velnorel.tubaobao.activity.crm.listview.SideBar;
import com.velnorel.tubaobao.activity.crm.listview.XExpandableListView;
import com.velnorel.tubaobao.activity.crm.listview.XListView;
import com.velnorel.tubaobao.activity.crm.lookup.LookupEntityListActivity;
import com.velnorel.tubaobao.activity.customizable.GenericHomePageActivity;
import com.velnorel.tubaobao.activity.dragsort.CustomAddFilterItemsActivity;
import com.velnorel.tubaobao.adapter.DynamicListViewAdapter;
import com.velnorel.tubaobao.adapter.ItemClickListener;
import com.velnorel.tubaobao.adapter.ItemViewBinder;
import com.velnorel.tubaobao.adapter.crm.account.AccountListAdapter;
import com.velnorel.tubaobao.model.CustomizableLayoutField;
import com.velnorel.tubaobao.model.DynamicListViewJsonEntity;
import com.velnorel.tubaobao.model.MobileListFilter;
import com.velnorel.tubaobao.model.PickListEntry;
import com.velnorel.tubaobao.model.crm.account.DynamicAccountExpandableListViewJsonEntity;
import com.velnorel.tubaobao.model.privilege.Privileges;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.DateFormatUtil;
import com.velnorel.tubaobao.utils.DateTimePickerHelper;
import com.velnorel.tubaobao.utils.DialogUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.StringUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.widget.GoogleIconTextView;
import com.velnorel.tubaobao.widget.morewindow.MoreWindowItem;
import com.velnorel.tubaobao.widget.popup.PopupMenuHelper;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The class serves both pull listeners. onRefresh and onLoadMore drive the contact XListView, and
 * onExpandableRefresh and onExpandableLoadMore drive the account XExpandableListView. The loaders
 * register this fragment as listener on each load. The host must be a CRMActivity, because
 * onAttach casts to it.
 */
public class AccountContactListFragment extends Fragment implements XExpandableListView.PullListener, XListView.PullListener {
	
	// 客户实体相关的字段
	private static String accountEntityName = "Account";
	/**
	 * These are the two entity names sent as entityName. currentEntity only ever takes one of
	 * these two values. Many methods compare it with the literals "Account" and "Contact", so
	 * these values must stay equal to those literals.
	 */
	private static String contactEntityName = "Contact";
	// 联系人默认查询条件
	private static String contactDefaultCriteria = "(1=1) ORDER BY quickCode {is null},quickCode,contactId asc";
	// 联系人列表页面显示字段
	private static String contactFieldNames = "contactName@@@accountId@@@mobilePhone@@@phone";
	
	// 客户默认查询条件
	private static String accountDefaultCriteria = " owningHighSea { is null } ORDER BY quickCode {is null},quickCode,accountId asc";
	// 客户列表页面显示字段
	private static String accountFieldNames = "accountName@@@accountId@@@owningHighSea";

	// 当前两个tab页的视图
	private View contactPageView, accountPageView;
	// 待加载视图对象的集合
	private List<View> pageViews = new ArrayList<View>();
	/**
	 * Host activity, set in onAttach before any view code runs. It serves as the Context for
	 * intents, toasts, layout inflation and preferences.
	 */
	private CRMActivity activity;
	// 根布局
	private FrameLayout rootLayout;
	
	// 以下控件为顶部的标题相关的
	private ImageView backBtn, searchBtn, createBtn;
	/**
	 * Title text that names the active saved filter or shows the "all" label. The filter-list menu
	 * passes its current text as the selected option, and updateFilterLabel restores it per entity
	 * when the tab changes.
	 */
	private TextView queryConditionText;
	private LinearLayout queryConditionLayout;
	/**
	 * Hidden only for the "thisweekGuests" entry flag.
	 */
	private LinearLayout informStyleLayout;

	// 切换客户联系人相关的控件
	private TextView firstTitleText, secondTitleText;
	/**
	 * Looked up by the same id as titleLayout, so both fields refer to one view. initFilterPopup
	 * measures it to get titleHeight.
	 */
	private RelativeLayout titleView;
	/**
	 * Tab headers. TabClickListener sends accountTab to page 0 and contactTab to page 1, whichever
	 * entity occupies that page.
	 */
	private RelativeLayout contactTab, accountTab;
	private TextView contactUnderline, accountUnderline;
	private RelativeLayout titleLayout;
	
	/**
	 * Gets its adapter and page listener only in setupViewPager, which runs after the first
	 * successful account load.
	 */
	private ViewPager viewPager;
	// tab的背景
	private GradientDrawable leftLabelBg;
	private GradientDrawable rightLabelBg;
	/**
	 * Underline of the page at position 0, chosen together with inactiveUnderline from the entry
	 * flag in onActivityCreated. Both are assigned only for the three entry flags handled there.
	 * showContactTab and showAccountTab switch visibility between the two.
	 */
	private TextView activeUnderline;
	private TextView inactiveUnderline;

	// 联系人显示列表控件
	private XListView contactList;
	/**
	 * Created by loadContacts or loadContactSorted on success. applyCriteria, quickSearch and
	 * loadContactPage only call setNewData on it, so they assume one of those loads has already
	 * completed.
	 */
	private DynamicListViewAdapter contactAdapter;
	// 联系人侧边栏
	private SideBar contactSideBar;

	// 用于选择排序方式的文字视图
	private TextView orderByText;
	/**
	 * Opens the sort menu through SortClickListener.
	 */
	private RelativeLayout orderByBtn;
	
	//筛选
	private RelativeLayout filterBtn;
	/**
	 * Turns baby_blue when applyFilter applies a form filter. It goes back to black when the
	 * filter is cleared, when the page changes, or when a child activity returns with any result
	 * other than 2001.
	 */
	private TextView filterText;

	// 标识入口
	private String entryFlag;

	// 当前选中页面实体
	private String currentEntity = contactEntityName;
	// 当前页面索引
	private int currentPageIndex = 0;
	// 客户的索引
	private int accountPageIndex = 0;

	// 联系人首次加载的偏移量
	private int contactFirstResult = 0;
	// 联系人查询的数据最大条目限制
	private int contactMaxResults = 20;

	// 客户首次加载的偏移量
	private int accountFirstResult = 0;
	// 客户查询的数据最大条目限制
	private int accountMaxResults = 20;
	
	// 延迟加载句柄
	private Handler handler = new Handler();

	// 名片实体
	private Uri vcardUri = null;
	
	// 联系人列表数据
	private List<Map<String, String>> contactData = new ArrayList<Map<String, String>>();
	// 联系人查询参数
	private RequestParams contactQueryParams = new RequestParams();
	
	// 客户联系人
	private Map<String, List<Map<String, String>>> accountContactsMap = new HashMap<String, List<Map<String, String>>>();
	// 客户列表数据
	private List<Map<String, String>> accountData = new ArrayList<Map<String, String>>();
	// 客户显示列表控件
	private XExpandableListView accountExpandableList;
	// 客户适配器
	private AccountListAdapter accountAdapter;
	// 客户列表参数
	private RequestParams accountQueryParams = new RequestParams();
	
	// 用于联系人的局部排序
	private RequestParams sortedContactParams = new RequestParams();
	/**
	 * Offset and page size for the contact list while it is sorted by creation or modification
	 * time. onLoadMore adds the size (0, then 20, then 40), and refresh resets the offset to 0.
	 */
	private int sortedContactFirstResult = 0;
	private int sortedContactMaxResults = 20;

	// 用于客户的局部排序
	private RequestParams sortedAccountParams = new RequestParams();
	/**
	 * Offset and page size for the account list under the two time sorts. onExpandableLoadMore
	 * advances the offset by the size, and refresh or a new sort resets it to 0.
	 */
	private int sortedAccountFirstResult = 0;
	private int sortedAccountMaxResults = 20;

	// 快捷浮动显示文字
	private TextView fastPositionText;

	// 客户侧边栏
	private SideBar accountSideBar;

	// 排序类型
	private String sortOrder = "sortByName";

	private String letterSortKey = "letterSort";

	// 侧边栏相应的过滤类型
	private String sideBarFilterType = "";
	
	// 客户应用筛选条件的参数
	private RequestParams accountFilterParams = new RequestParams();
	/**
	 * Offset and size that pageAccounts uses when paging through applyCriteria results.
	 * applyCriteria itself resets the offset to 0.
	 */
	private int accountFilterFirstResult = 0;
	private int accountFilterMaxResults = 20;

	// 联系人应用筛选条件的参数
	private RequestParams contactFilterParams = new RequestParams();
	/**
	 * Offset and size that pageContacts uses when paging through applyCriteria results for
	 * contacts.
	 */
	private int contactFilterFirstResult = 0;
	private int contactFilterMaxResults = 20;
	
	// 用于联系人快捷查询字段
	private RequestParams quickCodeContactParams = new RequestParams();
	// 用于客户快捷查询字段
	private RequestParams quickCodeAccountParams = new RequestParams();

	// 联系人快捷检索的偏移量和最大条目
	private int quickCodeContactFirstResult = 0;
	/**
	 * Offset and size for contact quick-code results. quickSearch resets the offset to 0, and
	 * onLoadMore advances it by the size while sideBarFilterType is "quickCodeFilter".
	 */
	private int quickCodeContactMaxResults = 20;

	// 客户快捷检索的偏移量和最大条目
	private int quickCodeAccountFirstResult = 0;
	/**
	 * Offset and size for account quick-code results, handled the same way by quickSearch and
	 * onExpandableLoadMore.
	 */
	private int quickCodeAccountMaxResults = 20;
	
	// 权限
	private boolean canCreateContact;
	/**
	 * Privilege flags filled from the checkPrivileges response. They start false, so the create
	 * menu refuses every action until that response arrives.
	 */
	private boolean canReadContact;
	private boolean canWriteContact;
	private boolean canDeleteContact;
	private boolean canShareContact;
	
	/**
	 * canCreateAccount gates the combined-create and card-scan actions, together with
	 * canCreateContact.
	 */
	private boolean canCreateAccount;
	private boolean canReadAccount;
	private boolean canWriteAccount;
	private boolean canDeleteAccount;
	private boolean canShareAccount;
	private boolean canImportAccount;

	/**
	 * Container inside the popup that buildFilterViews fills with one row per searchable field.
	 * rebuildFilterPopup replaces it with the container of the newly inflated popup view.
	 */
	private LinearLayout filterContentLayout;
	// 清空筛选按钮
	private RelativeLayout filterClearBtn;
	// 取消筛选按钮
	private RelativeLayout filterCancelBtn;
	// 进行筛选按钮
	private RelativeLayout filterSureBtn;
	// 增加筛选项按钮
	private RelativeLayout filterAddBtn;
	
	// 便于设置图标的自定义图标对象
	private com.c.a.a.a_2 iconDrawable;
	
	// 选项的选中状态
	private boolean tmpChecked = false;
	private boolean initialLoad = true;
	// 为true时加载客户后不再构造ViewPager
	private boolean pagerInitialized = false;
	// 是否处于筛选状态
	private boolean filterActive = false;

	// 筛选PopupWindow
	private PopupWindow filterPopup;
	// 顶部标题的高度
	private int titleHeight;

	// 电话菜单项对应的号码
	private Map<String, String> phoneActionMap;
	// 电话菜单项
	private ArrayList<String> phoneActionItems;

	// 用于提供可被筛选的字段集合
	private ArrayList<CustomizableLayoutField> searchFields = new ArrayList<CustomizableLayoutField>();
	// 用于提供不可被筛选的字段集合
	private ArrayList<CustomizableLayoutField> noSearchFields = new ArrayList<CustomizableLayoutField>();
	// 当前实体的全部筛选字段
	private ArrayList<CustomizableLayoutField> fieldList = new ArrayList<CustomizableLayoutField>();
	// 按页面索引缓存的筛选字段
	private Map<Integer, ArrayList<CustomizableLayoutField>> fieldsCache = new HashMap<Integer, ArrayList<CustomizableLayoutField>>();
	// 选项字段的备选项
	private Map<String, List<PickListEntry>> pickListEntries = new HashMap<String, List<PickListEntry>>();
	// 记录当前选中的选项条件
	private Map<String, Set<String>> selectedPickValues = new HashMap<String, Set<String>>();
	// 选项的选中状态
	private Map<String, Map<Integer, Boolean>> pickCheckStates = new HashMap<String, Map<Integer, Boolean>>();
	// 纯文字筛选的输入框
	private Map<String, EditText> textFilterFields = new HashMap<String, EditText>();
	// 选项筛选的布局
	private Map<String, LinearLayout> pickLayouts = new HashMap<String, LinearLayout>();
	// 日期范围输入框
	private Map<String, EditText> startDateFields = new HashMap<String, EditText>();
	/**
	 * Start and end date inputs, keyed by field name. applyFilter makes the start bound exclusive
	 * (>) and the end bound inclusive (<=).
	 */
	private Map<String, EditText> endDateFields = new HashMap<String, EditText>();
	// 关联字段输入框及选中的id
	private Map<String, EditText> lookupFields = new HashMap<String, EditText>();
	/**
	 * Ids picked in the lookup activity, keyed by field name and filled when a result with code
	 * 2001 returns. applyFilter filters on these ids, not on the text shown in lookupFields.
	 */
	private Map<String, String> lookupIdValues = new HashMap<String, String>();
	// 手机筛选列表数据集合
	private Map<String, List<MobileListFilter>> mobileFilters = null;
	// 数字范围输入框
	private Map<String, EditText> numStartFields = new HashMap<String, EditText>();
	private Map<String, EditText> numEndFields = new HashMap<String, EditText>();

	// 当前页索引的偏好
	private SharedPreferences pagerPrefs;
	/**
	 * The page index is stored under "pageIndex" plus accountPageIndex. The account-first layout
	 * ("pageIndex0") and the contact-first layout ("pageIndex1") therefore remember their last
	 * page separately.
	 */
	private Editor pagerPrefsEditor;
	// 筛选字段的偏好
	private SharedPreferences searchFieldsPrefs;
	/**
	 * Holds, per user id, the "$$$"-joined names of the chosen filter fields for each entity, plus
	 * the sort order. Each commit writes synchronously.
	 */
	private Editor searchFieldsEditor;

	// 当前选中的筛选列表名
	private String selectedFilterName = "";
	// 当前应用的筛选条件
	private String filterCriteria;

	// 用于显示筛选列表菜单的数据源
	private ArrayList<String> filterOptions;
	// 用于显示排序菜单的数据源
	private ArrayList<String> sortOptions;

	// 筛选列表的查询条件
	private String baseCriteria = "";
	// 用于保存已选的筛选条件
	private String userCriteria = "";

	// 过滤条件名称
	private String accountFilterName = "";
	/**
	 * Label of the contact filter, shown by updateFilterLabel. The sorted reloads reuse
	 * filterCriteria for contacts only while this label is non-empty.
	 */
	private String contactFilterName = "";
	
	/**
	 * Needs activity from onAttach, because it inflates the account page with the activity's
	 * inflater. The layout listener registered here reads filterPopup, which initFilterPopup
	 * creates in onActivityCreated before the first layout pass.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
			View view = inflater.inflate(R.layout.account_contact_list_activity,
					null);
			
			rootLayout = (FrameLayout) view.findViewById(R.id.account_contact_list_activity_layout);
			backBtn = (ImageView) view.findViewById(R.id.account_contact_list_activity_title_layout_back_btn);
			titleLayout = (RelativeLayout) view.findViewById(R.id.account_contact_list_activity_title_layout);
			
			//客户，联系人选项卡
			contactTab = (RelativeLayout) view.findViewById(R.id.account_contact_list_activity_viewpager_title_contact);
			accountTab = (RelativeLayout) view.findViewById(R.id.account_contact_list_activity_viewpager_title_account);
			informStyleLayout = (LinearLayout) view.findViewById(R.id.event_list_inform_style_lay);
			
			contactUnderline = (TextView) view.findViewById(R.id.account_contact_list_activity_viewpager_title_contact_underline);
			accountUnderline = (TextView) view.findViewById(R.id.account_contact_list_activity_viewpager_title_account_underline);
			firstTitleText = (TextView) view.findViewById(R.id.account_contact_list_activity_viewpager_first_title);
			secondTitleText = (TextView) view.findViewById(R.id.account_contact_list_activity_viewpager_second_title);
			
			viewPager = (ViewPager) view.findViewById(R.id.account_contact_list_activity_viewpager);
			createBtn = (ImageView) view.findViewById(R.id.account_contact_list_activity_title_layout_create_btn);
			searchBtn = (ImageView) titleLayout.findViewById(R.id.account_contact_list_activity_title_layout_search_btn);
			queryConditionLayout = (LinearLayout) titleLayout.findViewById(R.id.account_contact_list_activity_title_layout_query_condition_lay);
			queryConditionLayout.setVisibility(View.VISIBLE);
			queryConditionText = (TextView) titleLayout.findViewById(R.id.account_contact_list_activity_title_layout_query_condition_lay_selector_name);
			orderByBtn = (RelativeLayout) view.findViewById(R.id.account_contact_list_activity_orderby_btn);
			orderByText = (TextView) view.findViewById(R.id.account_contact_list_activity_orderby_btn_txt);
			filterBtn = (RelativeLayout) view.findViewById(R.id.account_contact_list_activity_filter_btn);
			filterText = (TextView) view.findViewById(R.id.account_contact_list_activity_filter_btn_txt);
			fastPositionText = (TextView) view.findViewById(R.id.account_contact_list_activity_fast_position_name);
			
			inflater.inflate(R.layout.account_contact_list_activity_title_layout, null);		
			titleView = (RelativeLayout) view.findViewById(R.id.account_contact_list_activity_title_layout);		
			
			// The account page is inflated here, while the contact page is inflated in
			// onActivityCreated. Both must exist before loadContacts chains on to
			// loadDefaultAccounts.
			accountPageView = activity.getLayoutInflater().inflate(R.layout.account_contact_list_activity_account_list_layout_view, null);		
			accountExpandableList = (XExpandableListView) accountPageView.findViewById(R.id.account_contact_list_activity_account_expandablelistview);
			
			backBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Finishes the whole host activity, not only this fragment.
					AccountContactListFragment.this.activity.finish();
				}
			});
			
			// 等待layout初始化完成后再计算弹出window的高度
			rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					// Sizes the popup to the root height minus the title height. For example, an
					// 1800 px root with a 150 px title gives 1650 px. This replaces the height
					// estimated from screen metrics in initFilterPopup.
					filterPopup.setHeight(rootLayout.getHeight()
							- titleHeight);
					// Removing the listener keeps this sizing one-shot, so later layout passes
					// never change the popup height.
					rootLayout.getViewTreeObserver().
					removeGlobalOnLayoutListener(this);
				}
			});
			
			// 显示加载等待框
			DialogUtils.showLoadingWithTimeout(activity).show();

			// 初始化标识
			initEntryFlag();
			// 加载筛选列表
			loadMobileFilters();
			
			return view;
	
	}
	
	// 初始化入口标识
	private void initEntryFlag() {
		// Skipped while the host is finishing. entryFlag stays null when the "flag" extra is
		// absent, and onActivityCreated then matches none of its cases.
		if (!getActivity().isFinishing()) {
			Intent intent = getActivity().getIntent();
			entryFlag = intent.getStringExtra("flag");
		}
	}

	// 查询手机筛选列表(客户与联系人实体)
	private void loadMobileFilters() {
		// Asks for the saved filter lists of both entities in one request; the response maps each
		// entity name to its filters. mobileFilters stays null until a successful response
		// arrives, and the filter-list menu offers saved filters only once it is set.
		RequestParams params = new RequestParams();
		params.put("entityNames", "Account,Contact");
		HttpUtils.post(
				"mobileApp/queryMobileListFilter", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						if (JsonUtil.hasError(response)) {
							ToastUtils.showToast(
									AccountContactListFragment.this.activity,
									R.string.backend_data_request_fail);
						} else {
							mobileFilters = new HashMap<String, List<MobileListFilter>>();
							mobileFilters = JsonUtil
									.fromJson(
											response,
											new TypeToken<Map<String, List<MobileListFilter>>>() {
											});
						}
					}
				});
	}
	
	/**
	 * 手机状态栏高度
	 * 
	 * @return
	 */
	private int getStatusBarHeight() {
		// Resolves the platform dimension by name. getIdentifier returns 0 when no such resource
		// exists, and getDimensionPixelSize then throws Resources.NotFoundException.
		Resources resources = activity.getResources();
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		return resources.getDimensionPixelSize(resourceId);
	}
	
	/**
	 * 初始化筛选PopupWindow
	 */
	@SuppressWarnings("deprecation")
	private void initFilterPopup() {
		// Measures the title with UNSPECIFIED specs so its natural height is known before layout.
		// The same titleHeight later offsets showAtLocation in the filter button handler.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		titleView.measure(widthSpec, heightSpec);
		// 获得标题的高度
		titleHeight = titleView.getMeasuredHeight();
		// Initial popup size. A 1080 x 1920 screen with a 150 px title and a 75 px status bar
		// gives 980 x 1695. The global layout listener later resets the height.
		int w_screen = dm.widthPixels - 100;
		int h_screen = dm.heightPixels - titleHeight - getStatusBarHeight();
		// 获取自定义布局文件的视图
		View filterView = getActivity().getLayoutInflater().inflate(R.layout.generic_list_fragment_filter_activity, null);
		filterPopup = new PopupWindow(filterView, w_screen, h_screen);
		// 设置点击窗口外边窗口消失
		filterPopup.setBackgroundDrawable(new BitmapDrawable());
		filterPopup.setOutsideTouchable(true);
		filterPopup.setTouchable(true);
		filterPopup.setFocusable(true);
		filterPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		filterPopup.setAnimationStyle(R.style.filter_view_anim_style);  
		// PopupWindow关闭时恢复透明度
		filterPopup.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				// Undoes the 0.3 dimming applied when the filter button opens the popup.
				WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
				params.alpha = 1.0f;
				getActivity().getWindow().setAttributes(params);
			}
		});
		filterContentLayout = (LinearLayout) filterView.findViewById(R.id.generic_filter_activity_content);
		filterClearBtn = (RelativeLayout) filterView.findViewById(R.id.generic_filter_activity_clear_btn);
		filterCancelBtn = (RelativeLayout) filterView.findViewById(R.id.generic_filter_activity_cancel_btn);
		filterSureBtn = (RelativeLayout) filterView.findViewById(R.id.generic_filter_activity_sure_btn);
		filterAddBtn = (RelativeLayout) filterView.findViewById(R.id.generic_filter_activity_add_filter_items);
		// 取消(收起筛选选项的菜单)
		filterCancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel drops unapplied selections. While a filter is active, the form keeps its
				// values so that reopening it shows the filter in force.
				if (!filterActive) {
					clearFilters();
				}
				filterPopup.dismiss();
			}
		});
		// 清空已选筛选项
		filterClearBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets the form and the sort order, then reloads only the current page with its
				// default criteria. pagerInitialized is set first so that loadAccounts does not
				// build the ViewPager again. The reset sort order is not passed to saveOrder, so
				// the saved order is unchanged.
				clearFilters();
				pagerInitialized = true;
				filterActive = false;
				sortOrder = "sortByName";
				if (currentPageIndex == accountPageIndex) {
					accountSideBar.setVisibility(View.VISIBLE);
					accountFirstResult = 0;
					loadAccounts(accountDefaultCriteria);
					accountFilterName = "";
				} else {
					contactSideBar.setVisibility(View.VISIBLE);
					contactFirstResult = 0;
					loadContacts(contactDefaultCriteria, true);
					contactFilterName = "";
				}
				orderByText.setText("拼音排序");
				filterText.setTextColor(getResources().getColor(R.color.black));
				queryConditionText.setText(R.string.customer_list_inform_all);
				filterPopup.dismiss();
			}
		});
		// 执行筛选操作
		filterSureBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				applyFilter();
			}
		});
		// 增加筛选项的操作
		filterAddBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the field chooser with request code 1001, passing both field lists.
				// onActivityResult saves the returned choice and rebuilds the form rows.
				Intent it = new Intent(activity, CustomAddFilterItemsActivity.class);
				Bundle b = new Bundle();
				b.putSerializable("searchFieldsList", searchFields);
				b.putSerializable("noSearchFieldsList", noSearchFields);
				// 是否为客户页面
				b.putBoolean("isAccountPage", currentPageIndex == accountPageIndex);
				it.putExtras(b);
				startActivityForResult(it, 1001);
				ActivityTransitionUtils.applyEnterAnimation(activity);
			}
		});
		// 搭建筛选器列表
		buildSearchFields(0);
	}

	/**
	 * 重新构建筛选器界面
	 * 
	 * @param pageIndex
	 */
	private void rebuildFilterPopup(int pageIndex) {
		// Builds a fresh popup content view for the page at pageIndex and rebinds the form fields
		// to it. Callers clear the per-field view maps first, because the rows those maps held
		// belong to the discarded view. Unlike initFilterPopup, cancel and clear here also drop
		// userCriteria.
		View filterView = getActivity().getLayoutInflater().inflate(R.layout.generic_list_fragment_filter_activity, null);
		filterContentLayout = (LinearLayout) filterView.findViewById(R.id.generic_filter_activity_content);
		filterClearBtn = (RelativeLayout) filterView.findViewById(R.id.generic_filter_activity_clear_btn);
		filterCancelBtn = (RelativeLayout) filterView.findViewById(R.id.generic_filter_activity_cancel_btn);
		filterSureBtn = (RelativeLayout) filterView.findViewById(R.id.generic_filter_activity_sure_btn);
		filterAddBtn = (RelativeLayout) filterView.findViewById(R.id.generic_filter_activity_add_filter_items);
		// 取消(收起筛选选项的菜单)
		filterCancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dropping userCriteria means a saved filter picked afterwards is not combined
				// with the last form filter.
				userCriteria = "";
				if (!filterActive) {						
					clearFilters();
				}
				filterPopup.dismiss();
			}
		});
		// 清空已选筛选项
		filterClearBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearFilters();
				userCriteria = "";
				pagerInitialized = true;
				filterActive = false;
				sortOrder = "sortByName";
				if (currentPageIndex == accountPageIndex) {
					accountSideBar.setVisibility(View.VISIBLE);
					accountFirstResult = 0;
					loadAccounts(accountDefaultCriteria);
					accountFilterName = "";
				} else {
					contactSideBar.setVisibility(View.VISIBLE);
					contactFirstResult = 0;
					loadContacts(contactDefaultCriteria, true);
					contactFilterName = "";
				}
				orderByText.setText("拼音排序");
				filterText.setTextColor(getResources().getColor(R.color.black));
				queryConditionText.setText(R.string.customer_list_inform_all);
				filterPopup.dismiss();
			}
		});
		// 执行筛选操作
		filterSureBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				applyFilter();
			}
		});
		// 增加筛选项的操作
		filterAddBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(activity, CustomAddFilterItemsActivity.class);
				Bundle b = new Bundle();
				b.putSerializable("searchFieldsList", searchFields);
				b.putSerializable("noSearchFieldsList", noSearchFields);
				// 是否为客户页面
				b.putBoolean("isAccountPage", currentPageIndex == accountPageIndex);
				it.putExtras(b);
				startActivityForResult(it, 1001);
				ActivityTransitionUtils.applyEnterAnimation(activity);
			}
		});
		// 获取展示字段
		buildSearchFields(pageIndex);
		// 绑定筛选器视图
		filterPopup.setContentView(filterView);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		pagerPrefs = activity.getSharedPreferences("currentViewPagerIndex", Activity.MODE_PRIVATE);
		pagerPrefsEditor = pagerPrefs.edit();
		
		searchFieldsPrefs = activity.getSharedPreferences("SearchFieldsInMobile", Activity.MODE_PRIVATE);
		searchFieldsEditor = searchFieldsPrefs.edit();

		// The saved sort order is read before any load, so the first contact and account responses
		// already pick their sort field from it.
		sortOrder = loadSavedOrder();
		// 设置高级搜索触发器
		searchBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the advanced search for the entity of the current page. It is started
				// without a result, so onActivityResult does not run for it.
				Intent it = new Intent(v.getContext(), AccountContactSearchActivity.class);
				it.putExtra("entity", currentEntity);
				v.getContext().startActivity(it);
				ActivityTransitionUtils.applyEnterAnimation(activity);
			}
		});
		
		// 设置筛选按钮的操作
		filterBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 设置背景透明度
				WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
				// Dims the window while the popup is open; the popup's dismiss listener restores
				// alpha 1.0. The popup is placed at the top right, titleHeight plus the status bar
				// height below the top of the window.
				params.alpha = 0.3f;
				getActivity().getWindow().setAttributes(params);
				// 在标题下方的右侧显示
				filterPopup.showAtLocation((View) getView().findViewById(R.id.account_contact_list_activity_layout), Gravity.TOP | Gravity.RIGHT, 0, titleHeight + getStatusBarHeight());
			}
		});
		
		orderByBtn.setOnClickListener(new SortClickListener());
		
		leftLabelBg = (GradientDrawable) getResources().getDrawable(
				R.drawable.account_contact_list_activity_viewpager_title_left_label_bg_shape);

		rightLabelBg = (GradientDrawable) getResources().getDrawable(
				R.drawable.account_contact_list_activity_viewpager_title_right_label_bg_shape);

		TabClickListener tabClickListener = new TabClickListener();
		contactTab.setOnClickListener(tabClickListener);
		accountTab.setOnClickListener(tabClickListener);
	
		contactPageView = activity.getLayoutInflater().inflate(R.layout.account_contact_list_activity_contact_list_layout_view, null);
		contactList = (XListView) contactPageView.findViewById(R.id.account_contact_list_activity_contact_listview);
		
		// The entry flag fixes the page layout. "client" and "thisweekGuests" put accounts at page
		// 0 (accountPageIndex 0), and "contacter" puts them at page 1. accountPageIndex decides
		// where setupViewPager inserts the account page and which preference key stores the page
		// index.
		if ("client".equals(entryFlag)) {
			accountPageIndex = 0;
			currentEntity = accountEntityName;
			firstTitleText.setText("客户");
			secondTitleText.setText("联系人");
			
			activeUnderline = accountUnderline;
			inactiveUnderline = contactUnderline;
			
			showContactTab();
		} else if ("contacter".equals(entryFlag)) {
			accountPageIndex = 1;
			currentEntity = contactEntityName;
			
			firstTitleText.setText("联系人");
			secondTitleText.setText("客户");
			
			activeUnderline = contactUnderline;
			inactiveUnderline = accountUnderline;
			
			showAccountTab();
		} else if ("thisweekGuests".equals(entryFlag)) {
			informStyleLayout.setVisibility(View.GONE);
			// This entry starts with the weekly filter name as both the label and
			// selectedFilterName, which setupViewPager and the account loaders check.
			queryConditionText.setText("本周新增客户");
			selectedFilterName = "本周新增客户";
			accountFilterName = "本周新增客户";
			accountPageIndex = 0;
			currentEntity = accountEntityName;
			activeUnderline = accountUnderline;
			inactiveUnderline = contactUnderline;
		}
		
		// Restores the last page for this layout, for example from "pageIndex1" in the
		// contact-first layout, defaulting to 0.
		currentPageIndex = pagerPrefs.getInt("pageIndex" + accountPageIndex, 0);
		// The contact side bar must exist before loadContacts runs, because its success handler
		// sets the side bar's visibility.
		initContactSideBar();
		// 加载联系人页面视图的数据
		loadContacts(contactDefaultCriteria, false);
		
		// Privileges load asynchronously. initTitleActions reads the flags only when a menu item
		// is clicked, not when it is set up.
		this.checkPrivileges();
		initTitleActions();
		// 绑定筛选项
		initFilterPopup();

	}	
	
	/**
	 * 获取筛选字段并构建筛选界面
	 * 
	 * @param pageIndex
	 */
	private void buildSearchFields(final int pageIndex) {
		// 先取缓存的字段信息
		if (fieldsCache != null && fieldsCache.containsKey(pageIndex)
				&& fieldsCache.get(pageIndex).size() > 0) {
			// On a cache hit, the field list fetched earlier for this page index is reused. Only
			// the split into searchable and other fields is recomputed from preferences.
			fieldList = fieldsCache.get(pageIndex);
			String savedFields;
			if (pageIndex == accountPageIndex) {
				savedFields = searchFieldsPrefs.getString(WiseApplication
						.getCurrentUserId() + "accountSearchFields", null);
			} else {
				savedFields = searchFieldsPrefs.getString(WiseApplication
						.getCurrentUserId() + "contactSearchFields", null);
			}
			ArrayList<CustomizableLayoutField> searchList = new ArrayList<CustomizableLayoutField>();
			ArrayList<CustomizableLayoutField> noSearchList = new ArrayList<CustomizableLayoutField>();
			// Without a saved choice, the first five fields are searchable. Eight fields, for
			// example, make indices 0 to 4 searchable and 5 to 7 not.
			if (savedFields == null || savedFields.length() <= 0) {
				// 默认前5个字段可筛选
				for (int i = 0; i < fieldList.size(); i++) {
					if (i > 4) {
						noSearchList.add(fieldList.get(i));
					} else {
						searchList.add(fieldList.get(i));
					}
				}
			} else {
				// Saved names are taken in saved order; the matching field joins searchList, and
				// every other field joins noSearchList once. removeAll then drops fields that
				// matched a later name. Example: saved "a$$$c" with fields a, b, c. After "a",
				// search is [a] and others [b, c]. After "c", search is [a, c] and others [b, c,
				// a]. removeAll leaves [b].
				String[] savedFieldsArr = savedFields.split("\\$\\$\\$");
				for (int i = 0; i < savedFieldsArr.length; i++) {
					for (int j = 0; j < fieldList.size(); j++) {
						if (savedFieldsArr[i].equals(fieldList.get(j)
								.getFieldName())) {
							searchList.add(fieldList.get(j));
						} else {
							if (!noSearchList.contains(fieldList.get(j))) {
								noSearchList.add(fieldList.get(j));
							}
						}
					}
				}
				// 移除重复元素
				noSearchList.removeAll(searchList);
			}
			searchFields = searchList;
			noSearchFields = noSearchList;
			buildFilterViews(searchFields);
		} else {
			// On a cache miss, fetches the fields for the page's entity, chosen by comparing
			// pageIndex with accountPageIndex.
			RequestParams params = new RequestParams();
			if (pageIndex == accountPageIndex) {
				params.put("entity", "Account");
			} else {
				params.put("entity", "Contact");
			}
			HttpUtils.post(
					"mobileApp/getSearchFieldsInMobile", params,
					new JsonResponseHandler() {
						@Override
						public void onSuccess(String response) {
							// The parsed list becomes fieldList and is cached under pageIndex, so
							// later rebuilds of this page skip the request.
							fieldList = JsonUtil
									.fromJson(
											response,
											new TypeToken<ArrayList<CustomizableLayoutField>>() {
											});
							// 更新字段缓存
							fieldsCache.put(pageIndex, fieldList);
							String savedFields;
							// This branch picks the preference key from currentPageIndex at
							// response time rather than from pageIndex. It then splits the fields
							// exactly as the cache-hit branch does.
							if (currentPageIndex == accountPageIndex) {
								savedFields = searchFieldsPrefs
										.getString(WiseApplication.getCurrentUserId()
												+ "accountSearchFields",
												null);
							} else {
								savedFields = searchFieldsPrefs.getString(
										WiseApplication.getCurrentUserId()
												+ "contactSearchFields",
										null);
							}
							ArrayList<CustomizableLayoutField> searchList = new ArrayList<CustomizableLayoutField>();
							ArrayList<CustomizableLayoutField> noSearchList = new ArrayList<CustomizableLayoutField>();
							if (savedFields == null || savedFields.length() <= 0) {
								for (int i = 0; i < fieldList.size(); i++) {
									if (i > 4) {
										noSearchList.add(fieldList.get(i));
									} else {
										searchList.add(fieldList.get(i));
									}
								}
							} else {
								String[] savedFieldsArr = savedFields
										.split("\\$\\$\\$");
								for (int i = 0; i < savedFieldsArr.length; i++) {
									for (int j = 0; j < fieldList.size(); j++) {
										if (savedFieldsArr[i].equals(fieldList
												.get(j).getFieldName())) {
											searchList.add(fieldList.get(j));
										} else {
											if (!noSearchList.contains(fieldList
													.get(j))) {
												noSearchList
														.add(fieldList.get(j));
											}
										}
									}
								}
								// 移除重复元素
								noSearchList.removeAll(searchList);
							}
							searchFields = searchList;
							noSearchFields = noSearchList;
							buildFilterViews(searchFields);
						}
					});
		}
	}
	
	/**
	 * 按字段类型构建筛选器
	 */
	private void buildFilterViews(
			ArrayList<CustomizableLayoutField> buildSearchFields) {
		List<String> pickListFieldNames = new ArrayList<String>();
		StringBuffer selected = new StringBuffer();
		for (CustomizableLayoutField field : buildSearchFields) {
			// Stops adding rows once the fragment is detached, since every row is inflated from
			// getActivity().
			if (getActivity() == null) {
				break;
			}
			// PickList is matched case-sensitively, while the other types ignore case. The entries
			// are stored before addPickListFilter because that method reads them from
			// pickListEntries. Types not listed fall back to a text filter.
			if (field.getFieldType().equals("PickList")) {
				selected.append(field.getFieldName() + ",");
				pickListFieldNames.add(field.getFieldName());
				pickListEntries.put(field.getFieldName(),
						field.getListEntries());
				addPickListFilter(field);
			} else if ("phone".equalsIgnoreCase(field.getFieldType())
					|| "qq".equalsIgnoreCase(field.getFieldType())
					|| "weibo".equalsIgnoreCase(field.getFieldType())
					|| "wechat".equalsIgnoreCase(field.getFieldType())
					|| "url".equalsIgnoreCase(field.getFieldType())
					|| "email".equalsIgnoreCase(field.getFieldType())
					|| "Text".equalsIgnoreCase(field.getFieldType())
					|| "location".equalsIgnoreCase(field.getFieldType())
					|| "TextArea"
							.equalsIgnoreCase(field.getFieldType())) {
				addTextFilter(field);
			} else if ("Date".equalsIgnoreCase(field.getFieldType())) {
				addDateFilter(field, false);
			} else if ("DateTime".equalsIgnoreCase(field.getFieldType())) {
				addDateFilter(field, true);
			} else if ("Lookup".equalsIgnoreCase(field.getFieldType())) {
				addLookupFilter(field);
			} else if ("int".equalsIgnoreCase(field.getFieldType())
					|| "decimal".equalsIgnoreCase(field.getFieldType())
					|| "money".equalsIgnoreCase(field.getFieldType())
					|| "percent".equalsIgnoreCase(field.getFieldType())) {
				addNumberFilter(field);
			} else {
				// 其他类型一律按文字筛选
				addTextFilter(field);
			}
		}
	}
	
	/**
	 * 添加数字筛选
	 * 
	 * @param field
	 */
	private void addNumberFilter(final CustomizableLayoutField field) {
		// Reuses the collapsible picklist row: the header shows the label and a down arrow.
		// FilterToggleListener shows or hides the body that holds the two number inputs.
		View customLayoutView = LayoutInflater.from(getActivity()).inflate(
				R.layout.generic_list_fragment_filter_picklist_build_layout,
				null);
		TextView typeText = (TextView) customLayoutView
				.findViewById(R.id.generic_filter_activity_type_tv);
		ImageView typeArrow = (ImageView) customLayoutView
				.findViewById(R.id.generic_filter_activity_type_arrow);
		LinearLayout typeBuildLayout = (LinearLayout) customLayoutView
				.findViewById(R.id.generic_filter_activity_type_content_lay);
		typeText.setText(field.getDisplayLabel());
		setIconDrawable(typeArrow, com.c.a.a.b.a_2.fa_angle_down);
		filterContentLayout.addView(customLayoutView);
		addNumberRange(field.getFieldName(), typeBuildLayout);
		customLayoutView.setOnClickListener(new FilterToggleListener(
				typeBuildLayout, typeArrow));
	}

	/**
	 * 添加数字范围输入的布局
	 * 
	 * @param builderKey
	 * @param numberBuilderLayout
	 */
	private void addNumberRange(final String builderKey,
			LinearLayout numberBuilderLayout) {
		// Registers the lower and upper inputs under the field name for applyFilter and
		// clearFilters; the layout reuses ids named after time fields. Tapping either surrounding
		// area focuses its input and opens the soft keyboard.
		View numberRangeView = LayoutInflater
				.from(getActivity())
				.inflate(
						R.layout.list_fragment_custom_filter_number_build_layout,
						null);
		final EditText startNumber = (EditText) numberRangeView
				.findViewById(R.id.custom_filter_view_start_time_tv);

		final EditText endNumber = (EditText) numberRangeView
				.findViewById(R.id.custom_filter_view_end_time_tv);

		RelativeLayout startNumberLay = (RelativeLayout) numberRangeView
				.findViewById(R.id.custom_filter_view_start_time_lay);

		RelativeLayout endNumberLay = (RelativeLayout) numberRangeView
				.findViewById(R.id.custom_filter_view_end_time_lay);

		numberBuilderLayout.addView(numberRangeView);
		this.numStartFields.put(builderKey, startNumber);
		this.numEndFields.put(builderKey, endNumber);
		startNumberLay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startNumber.requestFocus();
				AccountContactListFragment.showKeyboard(activity, startNumber);
			}
		});
		endNumberLay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				endNumber.requestFocus();
				AccountContactListFragment.showKeyboard(activity, endNumber);
			}
		});
	}
	
	/**
	 * 关联字段筛选
	 * 
	 * @param field
	 */
	private void addLookupFilter(final CustomizableLayoutField field) {
		// The input only displays the picked value. The id that applyFilter uses arrives later
		// through onActivityResult.
		View customLayoutView = LayoutInflater.from(getActivity()).inflate(
				R.layout.generic_list_fragment_filter_text_build_layout, null);
		TextView typeText = (TextView) customLayoutView
				.findViewById(R.id.generic_filter_text_type_tv);
		EditText textFiltArea = (EditText) customLayoutView
				.findViewById(R.id.generic_filter_activity_text_type_area_et);
		typeText.setText(field.getDisplayLabel());
		filterContentLayout.addView(customLayoutView);
		// 将组件缓存起来
		lookupFields.put(field.getFieldName(), textFiltArea);
		textFiltArea.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Opens the lookup list on touch-down with request code 2000. onActivityResult
				// recognises the answer by its result code 2001, not by this request code.
				// Returning false lets the EditText handle the touch as usual.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Intent lookupIntent = new Intent(v.getContext(),
							LookupEntityListActivity.class);
					lookupIntent.putExtra("field", field.getFieldName());
					lookupIntent.putExtra("EntityName", currentEntity);
					lookupIntent.putExtra("lookupEntity",
							field.getLookupEntity());
					lookupIntent.putExtra("lookupShowFields",
							field.getLookupShowFields());
					lookupIntent.putExtra("fieldMapping",
							(Serializable) field.getFieldMapping());
					startActivityForResult(lookupIntent, 2000);
				}
				return false;
			}
		});
	}
	
	/**
	 * 添加日期筛选
	 * 
	 * @param field
	 */
	private void addDateFilter(final CustomizableLayoutField field, boolean isEditDateTime) {
		// Same collapsible row as the number filter. isEditDateTime is true for DateTime fields
		// and false for Date fields, and it is passed on to the picker.
		View customLayoutView = LayoutInflater.from(getActivity()).inflate(
				R.layout.generic_list_fragment_filter_picklist_build_layout,
				null);
		TextView typeText = (TextView) customLayoutView
				.findViewById(R.id.generic_filter_activity_type_tv);
		ImageView typeArrow = (ImageView) customLayoutView
				.findViewById(R.id.generic_filter_activity_type_arrow);
		LinearLayout typeBuildLayout = (LinearLayout) customLayoutView
				.findViewById(R.id.generic_filter_activity_type_content_lay);
		TextView typeContent = (TextView) customLayoutView
				.findViewById(R.id.generic_filter_activity_type_content);
		typeText.setText(field.getDisplayLabel());
		setIconDrawable(typeArrow, com.c.a.a.b.a_2.fa_angle_down);
		filterContentLayout.addView(customLayoutView);
		addDateRange(field.getFieldName(), typeBuildLayout, isEditDateTime);
		customLayoutView.setOnClickListener(new FilterToggleListener(typeBuildLayout, typeArrow));
	}

	/**
	 * 添加日期范围
	 * 
	 * @param builderKey
	 * @param dateBuilderLayout
	 * @param isEditDateTime
	 */
	private void addDateRange(final String builderKey,
			LinearLayout dateBuilderLayout, final boolean isEditDateTime) {
		// Each bound has a picker area and a clear icon. Opening the picker shows the icon, and
		// tapping the icon empties its input and hides itself. applyFilter ignores empty inputs.
		View dateRangeView = LayoutInflater
				.from(getActivity())
				.inflate(
						R.layout.list_fragment_custom_filter_datetime_build_layout,
						null);
		final EditText startTime = (EditText) dateRangeView
				.findViewById(R.id.custom_filter_view_start_time_tv);
		final ImageView startTimeIcon = (ImageView) dateRangeView
				.findViewById(R.id.custom_filter_view_start_time_clear_btn);

		final EditText endTime = (EditText) dateRangeView
				.findViewById(R.id.custom_filter_view_end_time_tv);

		final ImageView endTimeIcon = (ImageView) dateRangeView
				.findViewById(R.id.custom_filter_view_end_time_clear_btn);
		RelativeLayout startTimeLay = (RelativeLayout) dateRangeView
				.findViewById(R.id.custom_filter_view_start_time_lay);

		RelativeLayout endTimeLay = (RelativeLayout) dateRangeView
				.findViewById(R.id.custom_filter_view_end_time_lay);

		dateBuilderLayout.addView(dateRangeView);
		this.startDateFields.put(builderKey, startTime);
		this.endDateFields.put(builderKey, endTime);
		startTimeLay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DateTimePickerHelper.showDateTimeIntoEdit(activity,
						isEditDateTime, startTime);
				startTimeIcon.setVisibility(View.VISIBLE);
			}
		});
		startTimeIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startTimeIcon.setVisibility(View.INVISIBLE);
				startTime.setText("");
			}
		});
		endTimeLay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DateTimePickerHelper.showDateTimeIntoEdit(activity,
						isEditDateTime, endTime);
				endTimeIcon.setVisibility(View.VISIBLE);
			}
		});
		endTimeIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				endTimeIcon.setVisibility(View.INVISIBLE);
				endTime.setText("");
			}
		});
	}

	/**
	 * 添加选项筛选
	 * 
	 * @param field
	 */
	private void addPickListFilter(final CustomizableLayoutField field) {
		// Needs pickListEntries to hold this field's entries, which buildFilterViews puts there
		// first. Each entry index starts unchecked in pickCheckStates. pickLayouts gains the body
		// layout only when the field has at least one entry.
		View customLayoutView = LayoutInflater.from(getActivity()).inflate(
				R.layout.generic_list_fragment_filter_picklist_build_layout,
				null);
		TextView typeText = (TextView) customLayoutView
				.findViewById(R.id.generic_filter_activity_type_tv);
		ImageView typeArrow = (ImageView) customLayoutView
				.findViewById(R.id.generic_filter_activity_type_arrow);
		LinearLayout typeBuildLayout = (LinearLayout) customLayoutView
				.findViewById(R.id.generic_filter_activity_type_content_lay);
		TextView typeContent = (TextView) customLayoutView
				.findViewById(R.id.generic_filter_activity_type_content);
		typeText.setText(field.getDisplayLabel());
		setIconDrawable(typeArrow, com.c.a.a.b.a_2.fa_angle_down);
		filterContentLayout.addView(customLayoutView);
		/* 设置具体的筛选项备选内容 */
		Map<Integer, Boolean> mapBuilder = new HashMap<Integer, Boolean>();
		for (int i = 0; i < pickListEntries.get(field.getFieldName()).size(); i++) {
			mapBuilder.put(i, false);
			addPickListItem(field.getFieldName(), typeBuildLayout, i);
			pickLayouts.put(field.getFieldName(), typeBuildLayout);
		}
		pickCheckStates.put(field.getFieldName(), mapBuilder);
		customLayoutView
				.setOnClickListener(new FilterToggleListener(typeBuildLayout, typeArrow));
	}
	
	/**
	 * 添加一个可选择的选项
	 * 
	 * @param mapBuilderKey
	 * @param parentLayout
	 * @param index
	 */
	private void addPickListItem(final String mapBuilderKey, LinearLayout parentLayout, final int index) {
		// The row tag stores "field,value", so onPickItemToggled can rebuild the condition from
		// the clicked view alone.
		View pickListItemView = LayoutInflater.from(getActivity()).inflate(
				R.layout.account_filter_item_view, null);
		TextView fieldNameText = (TextView) pickListItemView
				.findViewById(R.id.account_filter_item_tv);
		ImageView checkItem = (ImageView) pickListItemView
				.findViewById(R.id.account_filter_item_btn);
		fieldNameText.setText(pickListEntries.get(mapBuilderKey).get(index)
				.getLabel());
		setIconDrawable(checkItem, com.c.a.a.b.a_2.fa_square_o);
		// 记录当前选项的字段和值
		pickListItemView.setTag(mapBuilderKey + ","
				+ pickListEntries.get(mapBuilderKey).get(index).getValue());
		parentLayout.addView(pickListItemView);
		pickListItemView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onPickItemToggled(v, mapBuilderKey, index);
			}
		});
	}

	/**
	 * 响应选项的选中并记录筛选条件
	 * 
	 * @param v
	 * @param field
	 * @param index
	 */
	private void onPickItemToggled(View v, String field, int index) {
		// Splits the tag at commas, so only the text between the first and second comma is used as
		// the value. Checking adds a condition such as "(status =2)" for field status and value 2,
		// and unchecking removes the same string. The set is then stored back under the field.
		hideKeyboard(v);
		String tempCriteria = (String) v.getTag();
		String valueTemp = tempCriteria.split(",")[1];
		Set<String> selected = selectedPickValues.get(field);
		if (selected == null || selected.size() <= 0)
			selected = new HashSet<String>();
		if (tempCriteria.split(",")[0].equals(field)) {
			if (toggleCheckState(v, field, index)) {
				// 选中
				selected.add("(" + field + " =" + valueTemp + ")");
			} else {
				// 取消选中
				selected.remove("(" + field + " =" + valueTemp + ")");
			}
		}
		selectedPickValues.put(field, selected);
	}
	
	/**
	 * 切换选中状态
	 * 
	 * @param v
	 * @param fieldName
	 *            , 字段名
	 * @param index
	 *            , 备选项的位置
	 */
	private boolean toggleCheckState(final View v, String fieldName, int index) {
		// Flips the stored state of entry index for the field, swaps the check icon to match and
		// returns the new state. pickCheckStates must already hold a map for the field.
		ImageView checkBox = (ImageView) v
				.findViewById(R.id.account_filter_item_btn);
		tmpChecked = pickCheckStates.get(fieldName).get(index);
		if (!tmpChecked) {
			// 选中
			setIconDrawable(checkBox, com.c.a.a.b.a_2.fa_check_square_o);
			tmpChecked = true;
			pickCheckStates.get(fieldName).put(index, tmpChecked);
		} else {
			// 取消选中
			setIconDrawable(checkBox, com.c.a.a.b.a_2.fa_square_o);
			tmpChecked = false;
			pickCheckStates.get(fieldName).put(index, tmpChecked);
		}
		return tmpChecked;
	}

	/**
	 * 纯文字筛选
	 * 
	 * @param field
	 */
	private void addTextFilter(final CustomizableLayoutField field) {
		// Registers the input under the field name. applyFilter turns non-empty text into a like
		// condition.
		View customLayoutView = LayoutInflater.from(getActivity()).inflate(
				R.layout.generic_list_fragment_filter_text_build_layout, null);
		TextView typeText = (TextView) customLayoutView
				.findViewById(R.id.generic_filter_text_type_tv);
		EditText textFiltArea = (EditText) customLayoutView
				.findViewById(R.id.generic_filter_activity_text_type_area_et);
		typeText.setText(field.getDisplayLabel());
		filterContentLayout.addView(customLayoutView);
		// 将组件缓存起来
		this.textFilterFields.put(field.getFieldName(), textFiltArea);
	}
	
	/**
	 * 名片扫描跳转
	 */
	private void openCardScan() {
		// Opens card scanning without expecting a result, so no list reload follows it.
		Intent intent = new Intent(activity, CamcardScanningByBaiduActivity.class);
		startActivity(intent);
		ActivityTransitionUtils.applyEnterAnimation(activity);
	}
	
	/** 检查权限 */
	private void checkPrivileges() {
		// Sends all eleven privilege codes as one JSON list. The response maps each code to a
		// boolean.
		List<Integer> pCodeList = new ArrayList<Integer>();
		// 联系人
		pCodeList.add(Privileges.CREATE_CONTACT.getCode());
		pCodeList.add(Privileges.READ_CONTACT.getCode());
		pCodeList.add(Privileges.WRITE_CONTACT.getCode());
		pCodeList.add(Privileges.DELETE_CONTACT.getCode());
		pCodeList.add(Privileges.SHARE_CONTACT.getCode());
		// 客户
		pCodeList.add(Privileges.CREATE_ACCOUNT.getCode());
		pCodeList.add(Privileges.READ_ACCOUNT.getCode());
		pCodeList.add(Privileges.WRITE_ACCOUNT.getCode());
		pCodeList.add(Privileges.DELETE_ACCOUNT.getCode());
		pCodeList.add(Privileges.SHARE_ACCOUNT.getCode());
		pCodeList.add(Privileges.IMPORT_ACCOUNT.getCode());
		
		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtil.toJson(pCodeList));
		HttpUtils.post("mobileApp/checkPrivileges", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						LogUtils.logError("AsyncHttpClient", response);
						if (JsonUtil.hasError(response)) {
							Toast.makeText(activity, activity.getString(R.string.request_data_wrong),
									Toast.LENGTH_SHORT).show();
						} else {
							Map<Integer, Boolean> allAuths = JsonUtil.fromJson(response,
											new TypeToken<Map<Integer, Boolean>>() {
											});
							// Each flag is unboxed from the map, so every requested code must be
							// present in the response; a missing code would throw
							// NullPointerException.
							canCreateContact = allAuths.get(Privileges.CREATE_CONTACT.getCode());
							canReadContact = allAuths.get(Privileges.READ_CONTACT.getCode());
							canWriteContact = allAuths.get(Privileges.WRITE_CONTACT.getCode());
							canDeleteContact = allAuths.get(Privileges.DELETE_CONTACT.getCode());
							canShareContact = allAuths.get(Privileges.SHARE_CONTACT.getCode());
							
							canCreateAccount = allAuths.get(Privileges.CREATE_ACCOUNT.getCode());
							canReadAccount = allAuths.get(Privileges.READ_ACCOUNT.getCode());
							canWriteAccount = allAuths.get(Privileges.WRITE_ACCOUNT.getCode());
							canDeleteAccount = allAuths.get(Privileges.DELETE_ACCOUNT.getCode());
							canShareAccount = allAuths.get(Privileges.SHARE_ACCOUNT.getCode());
							canImportAccount = allAuths.get(Privileges.IMPORT_ACCOUNT.getCode());
						}
					}
				});
	}

	@Override
	public void onAttach(Activity activity) {
		// Stored before super.onAttach. The cast throws ClassCastException when the host is not a
		// CRMActivity.
		this.activity = (CRMActivity) activity;
		super.onAttach(activity);
	}

	private void initTitleActions() {
		// 新建菜单
		createBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The create menu is rebuilt on each tap. The item tags select the action in the
				// click handler.
				ArrayList<MoreWindowItem> actionItems = new ArrayList<MoreWindowItem>();
				actionItems.add(new MoreWindowItem(false, "create_custom",
						getResources().getString(R.string.create_custom), "E0AF"));
				actionItems.add(new MoreWindowItem(false, "create_contact",
						getResources().getString(R.string.create_contact), "E8D3"));
				actionItems.add(new MoreWindowItem(false, "scan_business_card",
						getResources().getString(R.string.scann_business_card), "E3B0"));
				actionItems.add(new MoreWindowItem(false, "import_from_address_book",
						getResources().getString(R.string.import_from_address_book), "E8D7"));
				PopupMenuHelper.show(v.getContext(), v,
						actionItems, new OnClickListener() {
				
					@Override
					public void onClick(View view) {
						if (view.getTag().equals("create_custom")) {
							// Combined account and contact creation needs both create privileges.
							// Its result arrives as request 2017, with result 2015 or 2016, in
							// onActivityResult.
							if (canCreateAccount && canCreateContact) {
								Intent intent = new Intent(activity, AccountContactCompositeCreateActivity.class);
								intent.putExtra("pageStatus", "NEWPAGE");
								intent.putExtra("initFormAccountListFlag", "true");
								
								startActivityForResult(intent, 2017);
								
								ActivityTransitionUtils.applyEnterAnimation(activity);
							} else {
								ToastUtils.showToast(activity, R.string.no_privileges);
							}
						} else if(view.getTag().equals("create_contact")) {
							// Single contact creation needs only the create-contact privilege and
							// also returns through request 2017.
							if (canCreateContact) {
								Intent intent = new Intent(activity,
										ContactDetailActivity.class);
								intent.putExtra("pageStatus", "NEWPAGE");
								startActivityForResult(intent, 2017);
								ActivityTransitionUtils.applyEnterAnimation(activity);
							} else {
								ToastUtils.showToast(activity, R.string.no_privileges);
							}

						} else if (view.getTag().equals("scan_business_card")) {

							if (canCreateAccount && canCreateContact) {
								// 名片扫描
								openCardScan();
							} else {
								ToastUtils.showToast(activity, R.string.no_privileges);
							}

						} else if (view.getTag().equals("import_from_address_book")) {

							// Importing from the address book is started without a result, so
							// onActivityResult does not run for it.
							if (canCreateContact) {
								// 从通讯录导入
								Intent intent = new Intent(activity,
										SelectContactsToSendActivity.class);
								intent.putExtra("selectString", "AccountContactListActivity");
								startActivity(intent);
								ActivityTransitionUtils.applyEnterAnimation(activity);
							} else {
								ToastUtils.showToast(activity, R.string.no_privileges);
							}

						}
					}
				});
			}
		});

		// 筛选列表菜单
		queryConditionLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Options are rebuilt on each open: the "all" label first, then the weekly option
				// only for the weekly entry. The saved filters of the current entity follow once
				// they have loaded.
				filterOptions = new ArrayList<String>();
				filterOptions.add(getResources().getString(R.string.customer_list_inform_all));
				if ("thisweekGuests".equals(entryFlag)) {
					filterOptions.add("本周新增客户");
				}
				if (mobileFilters != null
						&& mobileFilters.containsKey(currentEntity)) {
					List<MobileListFilter> mobileListFilters = mobileFilters.get(currentEntity);
					for (MobileListFilter filter : mobileListFilters) {
						filterOptions.add(filter.getName());
					}
				}

				ViewGroup menuGroup = (ViewGroup) activity
						.findViewById(R.id.account_contact_list_activity_layout);
				String selectedOption = queryConditionText.getText().toString();
				PopupMenuHelper.showWithSelection(
						v.getContext(), v, filterOptions, null, selectedOption, new OperItemClickListener() {
							@Override
							public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
								String selected = filterOptions.get(position);
								// 全部
								if (selected.equals(getResources().getString(
										R.string.customer_list_inform_all))) {
									// Choosing "all" clears the form and the criteria before
									// calling sortByName(true). loadAccountSorted or
									// loadContactSorted therefore sees empty filter criteria and
									// reloads the current entity with its default criteria.
									clearFilters();
									pagerInitialized = true;
									filterActive = false;
									filterText.setTextColor(getResources().getColor(R.color.black));
									queryConditionText.setText("全部");
									sortOrder = "sortByName";
									selectedFilterName = "";
									setFilterCriteria("");
									sortByName(true);
									baseCriteria = "";

								} else if (selected.equals("本周新增客户")) {

									queryConditionText.setText("本周新增客户");
									sortOrder = "sortByName";
									accountFilterName = "本周新增客户";
									selectedFilterName = (String) view.getTag();
									// The weekly condition is combined with any applied form
									// filter as "((B) and (U))", where B is this base and U is
									// userCriteria. Passing false makes applyCriteria send
									// isFilteringHighSeasForAccount as false.
									baseCriteria = "(1=1)  AND ({YEARWEEK(date_format(}createdOn{,'%Y-%m-%d')) = YEARWEEK(now())})";
									if (userCriteria != null
											&& !"".equals(userCriteria)) {
										applyCriteria(
												currentEntity,
												"(("
														+ baseCriteria
														+ ") and ("
														+ userCriteria
														+ "))", false);
									} else {

										applyCriteria(currentEntity,
												"(1=1)  AND ({YEARWEEK(date_format(}createdOn{,'%Y-%m-%d')) = YEARWEEK(now())})", false);
									}

								} else {
									// mobileFilters is non-null here, because saved filter names
									// enter filterOptions only once it has loaded. The matching
									// filter's criteria is combined with userCriteria in the same
									// way and sent with isFilteringHighSeasForAccount true.
									List<MobileListFilter> mobileListFilters = mobileFilters.get(currentEntity);
									for (MobileListFilter filter : mobileListFilters) {
										if (selected.equals(filter.getName())) {
											queryConditionText.setText(filter.getName());
											sortOrder = "sortByName";
											if ("Account".equals(currentEntity)) {
												accountFilterName = filter.getName();
											} else if ("Contact".equals(currentEntity)) {
												contactFilterName = filter.getName();
											}
											selectedFilterName = (String) view.getTag();
											baseCriteria = filter.getCriteria();
											if (userCriteria != null
													&& !"".equals(userCriteria)) {
												applyCriteria(currentEntity,
														"((" + baseCriteria
																+ ") and ("
																+ userCriteria
																+ "))", true);
											} else {
												applyCriteria(currentEntity,
														baseCriteria, true);
											}
										}
									}
								}
							}
						});
			}
		});
	}
		
	/**
	 * 加载联系人列表
	 * 
	 * @param criteria
	 * @param isNew 为false时接着加载客户列表
	 */
	private void loadContacts(String criteria, final boolean isNew) {
		// Loads the first contact page for criteria at offset contactFirstResult. The criteria is
		// kept in contactQueryParams, which name-sorted refresh and load-more later resend with a
		// changed offset.
		contactList.setPullRefreshEnable(true);
		contactList.setPullLoadEnable(true);
		contactList.setXListViewListener(this);
		// 准备查询参数
		contactQueryParams.put("firstResult", String.valueOf(contactFirstResult));
		contactQueryParams.put("maxResults", String.valueOf(contactMaxResults));
		contactQueryParams.put("entityName", contactEntityName);
		contactQueryParams.put("fieldNames", contactFieldNames);
		contactQueryParams.put("criteria", criteria);

		HttpUtils.post("mobileApp/queryListView", contactQueryParams, new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						if (JsonUtil.hasError(response)) {
							// 数据接收失败
							ToastUtils.showToast(
									activity,
									R.string.backend_data_request_fail);
						} else {
							LogUtils.logDebug("contactListData", response);
							DynamicListViewJsonEntity entity = JsonUtil
									.parseListViewEntity(response);
							contactData = entity.getData();
							// 默认的排序规则为拼音
							String sortField = "contactName";
							// The sort field picked from sortOrder is handed to the adapter
							// together with the id of the sort-letter view.
							if ("sortByName".equals(sortOrder)) {
								sortField = "contactName";
							} else if ("sortByCreatedOn".equals(sortOrder)) {
								sortField = "createdOn";
							} else if ("sortByLastTime".equals(sortOrder)) {
								sortField = "lastTime";
							}
							contactAdapter = new DynamicListViewAdapter(activity, entity, "ContactDLV$",
									R.layout.account_contact_list_activity_contact_listview_item_view, sortField, "ContactDLV$tvSortLetter");
							setContactItemControls(contactAdapter);
							
							// 跳转
							contactAdapter.setOnItemClickListener(new ItemClickListener() {
								
								@Override
								public void onClick(View v, Map<String, String> dataMapObj) {
									// List rows carry a lookup field's id under "accountId-value"
									// and its display text under "accountId", so the display text
									// is passed on as accountName.
									String contactIdTemp = dataMapObj.get("contactId");
									String contactNameTemp = dataMapObj.get("contactName");
									String accountIdTemp = dataMapObj.get("accountId-value");
									String accountNameTemp = dataMapObj.get("accountId");
									Intent it = new Intent(activity, ContactHomePageActivity.class);
									it.putExtra("contactId", contactIdTemp);
									it.putExtra("contactName", contactNameTemp);
									it.putExtra("accountId", accountIdTemp);
									it.putExtra("accountName", accountNameTemp);
									it.putExtra("pageStatus", "READONLYPAGE");
									startActivityForResult(it, 2014);
									ActivityTransitionUtils.applyEnterAnimation(activity);
									
								}
							});
							// 如果是名字排序
							if ("sortByName".equals(sortOrder) && entity != null && entity.getData() != null) {
								StringUtils.sortEntityData(entity, "contactName");
							}
							if ("sortByCreatedOn".equals(sortOrder)) {
								orderByText.setText(getString(R.string.account_list_inform_recent_create_short));
								contactSideBar.setVisibility(View.GONE);
							} else if ("sortByLastTime".equals(sortOrder)) {
								orderByText.setText(getString(R.string.account_list_inform_recent_update_short));
								contactSideBar.setVisibility(View.GONE);
							} else {
								orderByText.setText(getString(R.string.account_list_inform_recent_pinyin_short));
								contactSideBar.setVisibility(View.VISIBLE);
							}
							contactList.setAdapter(contactAdapter);
							// A page shorter than contactMaxResults (20) means the server has no
							// further rows.
							if (contactData.size() < contactMaxResults) {
								contactList.showNoMoreData();
							}
							// isNew false is the startup path. The account list is loaded only
							// after contacts succeed, so both lists are filled before the pager is
							// built.
							if (!isNew) {
								// 首次进入时接着加载客户的数据
								loadDefaultAccounts();
							}
						}
					}
				});
	}

	/**
	 * 加载客户
	 */
	private void loadDefaultAccounts() {
		// The account side bar is set up first, because the success handler of loadAccounts
		// changes its visibility.
		initAccountSideBar();
		loadAccounts(accountDefaultCriteria);
	}
	
	/**
	 * 初始化客户侧边栏
	 */
	private void initAccountSideBar() {
		accountSideBar = (SideBar) accountPageView.findViewById(R.id.account_contact_list_activity_account_list_sidebar);
		accountSideBar.setTextView(fastPositionText);
		// 为sideBar设置监听
		accountSideBar.setOnTouchingLetterChangedListener(new SideBar.OnLetterChangedListener() {
					@Override
					public void onLetterChanged(String s) {
						// How a touched letter is handled depends on sortOrder. With
						// "customersFilter", the list jumps within the loaded rows. Under name
						// sort, a server quick search runs. Under the time sorts, nothing happens.
						// Setting sideBarFilterType to "quickCodeFilter" makes later refresh and
						// load-more use the quick-search parameters.
						if (sortOrder.equals("customersFilter")) {
							int position = accountAdapter
									.getPositionForSection(s.charAt(0));
							if (position != -1) {
								accountExpandableList.setSelection(position);
							}
						} else if (sortOrder.equals("sortByName")) {
							sideBarFilterType = "quickCodeFilter";
							quickSearch(s, accountEntityName);
						}
					}
				});
	}

	/**
	 * 初始化联系人侧边栏
	 */
	private void initContactSideBar() {
		contactSideBar = (SideBar) contactPageView.findViewById(R.id.account_contact_list_activity_contact_list_sidebar);
		contactSideBar.setTextView(fastPositionText);
		// 为sideBar设置监听
		contactSideBar
				.setOnTouchingLetterChangedListener(new SideBar.OnLetterChangedListener() {
					@Override
					public void onLetterChanged(String s) {
						LogUtils.logDebug("sssssss", "" + s.toString());
						// Same letter handling as the account side bar, applied to the contact
						// list.
						if (sortOrder.equals("customersFilter")) {
							int position = contactAdapter.getPositionForSection(s.charAt(0));
							if (position != -1) {
								contactList.setSelection(position);
							}
						} else if (sortOrder.equals("sortByName")) {
							sideBarFilterType = "quickCodeFilter";
							quickSearch(s, contactEntityName);
						}
					}
				});
	}
	
	/**
	 * 加载客户列表
	 */
	private void loadAccounts(String criteria) {
		// 去掉指示器
		accountExpandableList.setGroupIndicator(null);
		// getResources needs an attached fragment, so the divider is set only while the host is
		// not finishing.
		if (!activity.isFinishing()) {
			accountExpandableList.setChildDivider(getResources().getDrawable(R.drawable.expandableListViewChildDivider));
		}
		accountExpandableList.setPullRefreshEnable(true);
		accountExpandableList.setPullLoadEnable(true);
		accountExpandableList.setXListViewListener(this);
		// 准备查询参数
		accountQueryParams.put("firstResult", String.valueOf(accountFirstResult));
		accountQueryParams.put("maxResults", String.valueOf(accountMaxResults));
		accountQueryParams.put("entityName", accountEntityName);
		accountQueryParams.put("fieldNames", accountFieldNames);
		accountQueryParams.put("criteria", criteria);
		HttpUtils.post("mobileApp/queryListView", accountQueryParams, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (JsonUtil.hasError(response)) {
					// 数据接收失败
					ToastUtils.showToast(activity, R.string.backend_data_request_fail);
				} else {
					LogUtils.logDebug("response", response);
					DynamicAccountExpandableListViewJsonEntity entity = parseAccountList(response);
					accountData = entity.getData();
					// Child rows: each account id maps to its contacts. GroupToggleListener looks
					// up this map by the row's "accountId".
					accountContactsMap = entity.getContacts();
					// 默认的排序规则为拼音
					String sortField = "accountName";
					if ("sortByName".equals(sortOrder)) {
						sortField = "accountName";
					} else if ("sortByCreatedOn".equals(sortOrder)) {
						sortField = "createdOn";
					} else if ("sortByLastTime".equals(sortOrder)) {
						sortField = "lastTime";
					}
					LogUtils.logDebug("contactsOfAccountListData", "" + String.valueOf(accountContactsMap));
					// 列表项的显示
					ItemViewBinder tb = new ItemViewBinder() {
						
						@Override
						public void bindView(int position, View view, ViewGroup parent, Map<String, String> dataMapObj) {
							GoogleIconTextView viewContactsIconLay = (GoogleIconTextView) view
									.findViewById(R.id.AccountDLV$account_contact_list_activity_account_list_contacts);
							TextView tvContactNum = (TextView) view
									.findViewById(R.id.AccountDLV$tvContactNum);
							
							TextView highSeaView = (TextView) view
									.findViewById(R.id.AccountDLV$tvOwningHighSea);
							
							LogUtils.logDebug("dataMapObj", "" + dataMapObj);
							// 没有联系人时隐藏联系人图标和数量
							if ("0".equals(dataMapObj.get("contactNum"))) {
								viewContactsIconLay.setVisibility(View.INVISIBLE);
								tvContactNum.setVisibility(View.INVISIBLE);
							} else {
								viewContactsIconLay.setVisibility(View.VISIBLE);
								tvContactNum.setVisibility(View.VISIBLE);
							}
							if (dataMapObj.get("owningHighSea") != null && !"".equals(dataMapObj.get("owningHighSea"))){
								highSeaView.setVisibility(View.VISIBLE);
								highSeaView.setText("公海");
								// 设置背景颜色
								GradientDrawable gd = (GradientDrawable) highSeaView.getBackground();
								gd.setColor(getResources().getColor(R.color.baby_blue)); 
							}
						}

					};
					accountAdapter = new AccountListAdapter(activity, entity, "AccountDLV$",
							R.layout.account_contact_list_activity_account_listview_item_view, sortField, "AccountDLV$tvSortLetter");
					accountAdapter.setViewBinder(tb);
					Map<String, ItemClickListener> itemControlClickListenerMap = new HashMap<String, ItemClickListener>();
					// 为每个Item设置监听器以便查看客户联系人
					itemControlClickListenerMap.put("AccountDLV$account_contact_list_activity_account_list_contacts",
							new GroupToggleListener());
					accountAdapter.setOnItemControlClickListenerMap(itemControlClickListenerMap);
					accountAdapter.setOnItemClickListener(new ItemClickListener() {
						
						@Override
						public void onClick(View v, Map<String, String> dataMapObj) {
							
							// High-sea rows open the generic home page with entity name
							// "AccountPool", and other rows open the account home page. Both use
							// request 2012, and a 2011 result for it reloads the account list.
							if (dataMapObj.get("owningHighSea") != null && !"".equals(dataMapObj.get("owningHighSea"))) {
								Intent intent = new Intent(activity, GenericHomePageActivity.class);
								intent.putExtra("entityId", dataMapObj.get("accountId"));
								intent.putExtra("entityName", "AccountPool");
								startActivityForResult(intent, 2012);
							}
							else {
								Intent intent = new Intent(activity,
										AccountHomePageActivity.class);
								intent.putExtra("accountId",
										dataMapObj.get("accountId"));
								intent.putExtra("accountName",
										dataMapObj.get("accountName"));
								intent.putExtra("pageStatus",
										"READONLYPAGE");
								startActivityForResult(intent, 2012);
								ActivityTransitionUtils.applyEnterAnimation(activity);
							}
						}
					});
					if ("sortByName".equals(sortOrder)) {
						StringUtils.sortEntityData(entity, "accountName");
					}
					if ("sortByCreatedOn".equals(sortOrder)) {
						orderByText.setText(getString(R.string.account_list_inform_recent_create_short));
						accountSideBar.setVisibility(View.GONE);
					} else {
						if ("sortByLastTime".equals(sortOrder)) {
							orderByText.setText(getString(R.string.account_list_inform_recent_update_short));
							accountSideBar.setVisibility(View.GONE);
						} else if (getActivity() != null) {
							orderByText.setText(getString(R.string.account_list_inform_recent_pinyin_short));
							accountSideBar.setVisibility(View.VISIBLE);
						}
					}
					accountExpandableList.setAdapter(accountAdapter);
					if (accountData.size() < accountMaxResults) {
						accountExpandableList.showNoMoreData();
					}
					// Builds the pager only on the first successful load. Each later caller of
					// loadAccounts sets pagerInitialized first, so the pages are not added again.
					if (!pagerInitialized && getActivity() != null) {
						setupViewPager();
					}
				}
			}
		});
	}
	
	/**
	 * 构造ViewPager
	 */
	private void setupViewPager() {
		// Page order: the contact page is added, then the account page is inserted at
		// accountPageIndex. Index 0 gives [account, contact], and index 1 gives [contact,
		// account].
		pageViews.add(contactPageView);
		pageViews.add(accountPageIndex, accountPageView);
		viewPager.setAdapter(new PageAdapter(pageViews));
		viewPager.setOnPageChangeListener(new PageChangeListener());
		// The weekly entry applies the weekly criteria to the account list and opens page 0; other
		// entries reopen the saved page. The loading dialog shown in onCreateView closes here,
		// after both lists have loaded.
		if ("thisweekGuests".equals(entryFlag)) {
			selectedFilterName = "本周新增客户";
			applyCriteria(currentEntity,
					"(1=1)  AND ({YEARWEEK(date_format(}createdOn{,'%Y-%m-%d')) = YEARWEEK(now())})", false);
			viewPager.setCurrentItem(0);
		} else {
			viewPager.setCurrentItem(pagerPrefs.getInt(
					"pageIndex" + accountPageIndex, 0));
		}
		DialogUtils.dismissLoadingDialog();
	}

	// 显示第一个标签的下划线
	private void showContactTab() {
		// onPageSelected calls this when the selected position equals accountPageIndex.
		// onActivityCreated calls it for the "client" entry.
		activeUnderline.setVisibility(View.VISIBLE);
		inactiveUnderline.setVisibility(View.INVISIBLE);
	}

	// 显示第二个标签的下划线
	private void showAccountTab() {
		// onPageSelected calls this for the position that is not accountPageIndex.
		// onActivityCreated calls it for the "contacter" entry.
		inactiveUnderline.setVisibility(View.VISIBLE);
		activeUnderline.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * 页签切换监听
	 */
	class TabClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// accountTab always selects page 0 and contactTab page 1, and re-tapping the current
			// tab does nothing. The saved page index is updated, and lookup ids and pick
			// selections are dropped before the label is refreshed.
			if (v.equals(accountTab)) {
				if(currentPageIndex != 0){
					currentPageIndex = 0;
					pagerPrefsEditor.putInt("pageIndex" + accountPageIndex, 0);
					pagerPrefsEditor.commit();
					viewPager.setCurrentItem(currentPageIndex);
					lookupIdValues.clear();
					selectedPickValues.clear();
					updateFilterLabel();
				}
			} else if (v.equals(contactTab) && currentPageIndex != 1) {
				currentPageIndex = 1;
				pagerPrefsEditor.putInt("pageIndex" + accountPageIndex, 1);
				pagerPrefsEditor.commit();
				viewPager.setCurrentItem(currentPageIndex);
				lookupIdValues.clear();
				selectedPickValues.clear();
				updateFilterLabel();
			}
		}
	}
	
	// 更新筛选的标签
	private void updateFilterLabel(){
		// Shows the per-entity filter name, or the "all" string when that entity has no filter
		// name.
		if(currentEntity.equals("Contact")){
			if(!"".equals(contactFilterName)){
				queryConditionText.setText(contactFilterName);
			}else{
				queryConditionText.setText(R.string.customer_list_inform_all);
			}
		}else if(currentEntity.equals("Account")){
			if(!"".equals(accountFilterName)){
				queryConditionText.setText(accountFilterName);
			}else{
				queryConditionText.setText(R.string.customer_list_inform_all);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 按当前排序方式重新加载
		if (resultCode != 2001) { // a lookup picked in the filter popup keeps the list and the other filters
		// For the name, creation and modification sorts, both lists are reloaded from offset 0.
		// The form is then cleared and marked inactive, so a returning detail or create page is
		// followed by fresh data.
		if ("sortByCreatedOn".equals(sortOrder)) {
			sortByCreateTime();
		} else if ("sortByName".equals(sortOrder)) {
			sortByName(false);
		} else if ("sortByLastTime".equals(sortOrder)) {
			sortByUpdateTime();
		}
		filterActive = false;
		filterText.setTextColor(getResources().getColor(R.color.black));
		clearFilters();
		}
		// Field chooser result: names are joined with "$$$" and the trailing separator is removed,
		// so [a, b, c] gives "a$$$b$$$c". An empty choice stores "" and shows a toast.
		if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
			// 保存用户选择的筛选字段
			ArrayList<CustomizableLayoutField> backFieldsList = (ArrayList<CustomizableLayoutField>) data.getSerializableExtra("backFieldsList");
			boolean isAccountPage = data.getBooleanExtra("isAccountPage", false);
			StringBuffer savedFields = new StringBuffer();
			Iterator<CustomizableLayoutField> iterator = backFieldsList.iterator();
			while (iterator.hasNext()) {
				savedFields.append(iterator.next().getFieldName() + "$$$");
			}
			if (savedFields.length() > 3) {
				savedFields.delete(savedFields.length() - 3, savedFields.length());
			} else {
				savedFields.append("");
				ToastUtils.show(getActivity(), "当前设置的筛选项为空");
			}
			if (isAccountPage) {
				searchFieldsEditor.putString(WiseApplication.getCurrentUserId() + "accountSearchFields", savedFields.toString());
			} else {
				searchFieldsEditor.putString(WiseApplication.getCurrentUserId() + "contactSearchFields", savedFields.toString());
			}
			searchFieldsEditor.commit();
			// Splits fieldList the same way as buildSearchFields, but in the order of the returned
			// list. When that list is empty the loops never run, so every field is added to
			// noSearchFields.
			ArrayList<CustomizableLayoutField> searchList = new ArrayList<CustomizableLayoutField>();
			ArrayList<CustomizableLayoutField> noSearchList = new ArrayList<CustomizableLayoutField>();
			for (CustomizableLayoutField field : backFieldsList) {
				for (int i = 0; i < fieldList.size(); i++) {
					if (field.getFieldName().equals(fieldList.get(i).getFieldName())) {
						searchList.add(fieldList.get(i));
					} else if (!noSearchList.contains(fieldList.get(i))) {
						noSearchList.add(fieldList.get(i));
					}
				}
			}
			noSearchList.removeAll(searchList);
			searchFields = searchList;
			noSearchFields = noSearchList;
			if (backFieldsList.size() == 0) {
				noSearchFields.addAll(fieldList);
			}
			// All per-field maps and rows are dropped before buildFilterViews re-registers the
			// rows of the new choice, so no map keeps a view from the removed rows.
			pickListEntries.clear();
			pickCheckStates.clear();
			pickLayouts.clear();
			textFilterFields.clear();
			startDateFields.clear();
			endDateFields.clear();
			numStartFields.clear();
			numEndFields.clear();
			lookupFields.clear();
			lookupIdValues.clear();
			selectedPickValues.clear();
			filterContentLayout.removeAllViews();
			buildFilterViews(backFieldsList);
		} else if (resultCode == 2001) {
			// 关联字段选择返回
			String field = data.getStringExtra("field");
			String idValue = data.getStringExtra("idValue");
			String fieldValue = data.getStringExtra("fieldValue");
			HashMap<String, String> backfillData = (HashMap<String, String>) data.getSerializableExtra("backfillData");
			for (String key : lookupFields.keySet()) {
				if (key.equals(field) && idValue != null && !"".equals(idValue)) {
					lookupFields.get(key).setText(fieldValue);
					lookupIdValues.put(key, idValue);
				}
			}
		} else if (resultCode == Activity.RESULT_OK && vcardUri != null) {
			// Takes column 1 of the first row returned for vcardUri as the file path handed to
			// VCardInfoActivity.
			Cursor cursor = activity.getContentResolver().query(vcardUri, null, null, null, null);
			cursor.moveToFirst();
			String path = cursor.getString(1);
			Intent intent = new Intent(activity, VCardInfoActivity.class);
			intent.putExtra("path", path);
			startActivity(intent);
		} else if (requestCode == 2012 && resultCode == 2011) {
			if (selectedFilterName != "") {
				for (MobileListFilter filter : (mobileFilters != null && mobileFilters.get(currentEntity) != null) ? mobileFilters.get(currentEntity) : new ArrayList<MobileListFilter>()) {
					if (selectedFilterName.equals(filter.getName())) {
						queryConditionText.setText(filter.getName());
						sortOrder = "sortByName";
						if ("Account".equals(currentEntity)) {
							accountFilterName = filter.getName();
						} else if ("Contact".equals(currentEntity)) {
							contactFilterName = filter.getName();
						}
						if (!selectedFilterName.equals("本周新增客户")) {
							applyCriteria(currentEntity, filter.getCriteria(), true);
							continue;
						}
						applyCriteria(currentEntity, filter.getCriteria(), false);
					}
				}
			} else {
				pagerInitialized = true;
				loadAccounts(accountDefaultCriteria);
				if (currentPageIndex != accountPageIndex) {
					currentPageIndex = accountPageIndex;
					pagerPrefsEditor.putInt("pageIndex" + accountPageIndex, accountPageIndex);
					pagerPrefsEditor.commit();
					viewPager.setCurrentItem(currentPageIndex);
				}
			}
		} else if (requestCode == 2014 && resultCode == 2013) {
			if (selectedFilterName != "") {
				for (MobileListFilter filter : (mobileFilters != null && mobileFilters.get(currentEntity) != null) ? mobileFilters.get(currentEntity) : new ArrayList<MobileListFilter>()) {
					if (selectedFilterName.equals(filter.getName())) {
						queryConditionText.setText(filter.getName());
						sortOrder = "sortByName";
						if ("Account".equals(currentEntity)) {
							accountFilterName = filter.getName();
						} else if ("Contact".equals(currentEntity)) {
							contactFilterName = filter.getName();
						}
						applyCriteria(currentEntity, filter.getCriteria(), true);
					}
				}
			} else {
				pagerInitialized = true;
				loadContacts(contactDefaultCriteria, false);
				currentPageIndex = accountPageIndex == 0 ? 1 : 0;
				pagerPrefsEditor.putInt("pageIndex" + accountPageIndex, accountPageIndex == 0 ? 1 : 0);
				pagerPrefsEditor.commit();
				viewPager.setCurrentItem(currentPageIndex);
			}
		} else if (requestCode == 2017 && resultCode == 2015) {
			if (selectedFilterName != "") {
				for (MobileListFilter filter : mobileFilters.get(currentEntity)) {
					if (selectedFilterName.equals(filter.getName())) {
						queryConditionText.setText(filter.getName());
						sortOrder = "sortByName";
						if ("Account".equals(currentEntity)) {
							accountFilterName = filter.getName();
						} else if ("Contact".equals(currentEntity)) {
							contactFilterName = filter.getName();
						}
						applyCriteria(currentEntity, filter.getCriteria(), true);
					}
				}
			} else {
				pagerInitialized = true;
				loadContacts(contactDefaultCriteria, false);
				if (currentPageIndex != (accountPageIndex == 0 ? 1 : 0)) {
					currentPageIndex = accountPageIndex == 0 ? 1 : 0;
					pagerPrefsEditor.putInt("pageIndex" + accountPageIndex, accountPageIndex == 0 ? 1 : 0);
					pagerPrefsEditor.commit();
					viewPager.setCurrentItem(currentPageIndex);
				}
			}
		} else if (requestCode == 2017 && resultCode == 2016) {
			if (selectedFilterName != "") {
				for (MobileListFilter filter : (mobileFilters != null && mobileFilters.get(currentEntity) != null) ? mobileFilters.get(currentEntity) : new ArrayList<MobileListFilter>()) {
					if (selectedFilterName.equals(filter.getName())) {
						queryConditionText.setText(filter.getName());
						sortOrder = "sortByName";
						if ("Account".equals(currentEntity)) {
							accountFilterName = filter.getName();
						} else if ("Contact".equals(currentEntity)) {
							contactFilterName = filter.getName();
						}
						if (!selectedFilterName.equals("本周新增客户")) {
							applyCriteria(currentEntity, filter.getCriteria(), true);
							continue;
						}
						applyCriteria(currentEntity, filter.getCriteria(), false);
					}
				}
			} else {
				pagerInitialized = true;
				loadAccounts(accountDefaultCriteria);
				if (currentPageIndex != accountPageIndex) {
					currentPageIndex = accountPageIndex;
					pagerPrefsEditor.putInt("pageIndex" + accountPageIndex, accountPageIndex);
					pagerPrefsEditor.commit();
					viewPager.setCurrentItem(currentPageIndex);
				}
			}
		} else if (resultCode == 6000) {
			if (selectedFilterName != "") {
				for (MobileListFilter filter : mobileFilters.get(currentEntity)) {
					if (selectedFilterName.equals(filter.getName())) {
						queryConditionText.setText(filter.getName());
						sortOrder = "sortByName";
						if ("Account".equals(currentEntity)) {
							accountFilterName = filter.getName();
						} else if ("Contact".equals(currentEntity)) {
							contactFilterName = filter.getName();
						}
						applyCriteria(currentEntity, filter.getCriteria(), true);
					}
				}
			} else {
				pagerInitialized = true;
				loadAccounts(accountDefaultCriteria);
				if (currentPageIndex != accountPageIndex) {
					currentPageIndex = accountPageIndex;
					pagerPrefsEditor.putInt("pageIndex" + accountPageIndex, accountPageIndex);
					pagerPrefsEditor.commit();
					viewPager.setCurrentItem(currentPageIndex);
				}
			}
		}
	}
	
	/**
	 * 页面的滑动切换监听器
	 */
	class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// The form rows belong to the popup view about to be replaced, so their view maps are
			// cleared before rebuildFilterPopup fills them for the new page.
			switch (position) {
			case 0:
				pickLayouts.clear();
				textFilterFields.clear();
				startDateFields.clear();
				endDateFields.clear();
				numStartFields.clear();
				numEndFields.clear();
				lookupFields.clear();
				// 重建筛选界面并且选择对应页面的字段
				rebuildFilterPopup(0);
				break;
			case 1:
				pickLayouts.clear();
				textFilterFields.clear();
				startDateFields.clear();
				endDateFields.clear();
				numStartFields.clear();
				numEndFields.clear();
				lookupFields.clear();
				// 重建筛选界面并且选择对应页面的字段
				rebuildFilterPopup(1);
				break;
			default:
				break;
			}

			// Selecting the account page shows activeUnderline; any other page shows
			// inactiveUnderline.
			if (accountPageIndex == position) {
				showContactTab();
			} else {
				showAccountTab();
			}
			// Swiping drops the applied-filter marker and saves the page index. currentEntity
			// follows the page, so searches, saved filters and lookups target that page's entity.
			filterActive = false;
			filterText.setTextColor(getResources().getColor(R.color.black));
			currentPageIndex = position;
			pagerPrefsEditor.putInt("pageIndex" + accountPageIndex, position);
			pagerPrefsEditor.commit();
			currentEntity = (currentPageIndex == accountPageIndex) ? accountEntityName : contactEntityName;
			
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}
	
	/**
	 * 展开或收起客户下的联系人
	 */
	class GroupToggleListener implements ItemClickListener {

		@Override
		public void onClick(View v, Map<String, String> dataMapObj) {
			// Finds the group by map equality in accountData. The contacts map must hold an entry
			// for the row's accountId; an empty list shows a toast instead of expanding.
			int groupPosition = accountData.indexOf(dataMapObj);
			if (accountContactsMap.get(dataMapObj.get("accountId")).size() > 0) {
				if (accountExpandableList.isGroupExpanded(groupPosition)) {
					accountExpandableList.collapseGroup(groupPosition);
				} else {
					accountExpandableList.expandGroup(groupPosition);
				}
			} else {
				ToastUtils.showToast(
						v.getContext(),
						R.string.account_has_not_contacts);
			}
		}

	}
	
	/**
	 * 排序按钮的响应事件
	 */
	class SortClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			showSortMenu(v);
		}

	}

	/**
	 * 页面适配器
	 */
	class PageAdapter extends PagerAdapter {
		List<View> views = null;

		public PageAdapter(List<View> views) {
			// Keeps the list only when it is non-empty; otherwise views stays null and getCount
			// would throw. Callers must therefore pass at least one page.
			if (views != null && views.size() != 0) {
				this.views = views;
			} else {
				LogUtils.logError("CustomizedPageAdapter", "Init error, no views!");
			}
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its view, because instantiateItem returns the view itself.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views.get(position));
			return views.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position));
			super.destroyItem(container, position, object);
		}
	}

	/**
	 * 展开或收起筛选项的内容
	 */
	class FilterToggleListener implements OnClickListener {
		/**
		 * Per-row open state, starting closed. The first click shows the body and turns the arrow
		 * up, and the next click hides it again.
		 */
		private boolean expanded = false;
		private LinearLayout contentLayout;
		private ImageView arrow;

		public FilterToggleListener(LinearLayout contentLayout, ImageView arrow) {
			this.contentLayout = contentLayout;
			this.arrow = arrow;
		}

		@Override
		public void onClick(View v) {
			if (expanded) {
				contentLayout.setVisibility(View.GONE);
				setIconDrawable(arrow, com.c.a.a.b.a_2.fa_angle_down);
				expanded = false;
			} else {
				contentLayout.setVisibility(View.VISIBLE);
				setIconDrawable(arrow, com.c.a.a.b.a_2.fa_angle_up);
				expanded = true;
			}
		}
	}

	/**
	 * 显示排序菜单
	 */
	private void showSortMenu(View av) {
		// The menu marks the option whose text equals orderByText. The choice sets sortOrder,
		// reloads both lists and is saved per user.
		sortOptions = new ArrayList<String>();
		sortOptions.add(this
				.getString(R.string.account_list_inform_recent_pinyin_short));
		sortOptions.add(this
				.getString(R.string.account_list_inform_recent_update_short));
		sortOptions.add(this
				.getString(R.string.account_list_inform_recent_create_short));

		String selectedOption = orderByText.getText().toString();

		PopupMenuHelper.showWithSelection(av.getContext(), av,
				sortOptions, null, selectedOption, new OperItemClickListener() {
					@Override
					public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
						String selected = sortOptions.get(position);
						if (selected.equals(getString(R.string.account_list_inform_recent_pinyin_short))) {
							sortOrder = "sortByName";
							ToastUtils.showToast(
									activity,
									R.string.switch_to_first_name_sort);
							sortByName(false);
						} else if (selected.equals(getString(R.string.account_list_inform_recent_update_short))) {
							sortOrder = "sortByLastTime";
							ToastUtils.showToast(
									activity,
									R.string.switch_to_last_time_sort);
							sortByUpdateTime();
						} else if (selected.equals(getString(R.string.account_list_inform_recent_create_short))) {
							sortOrder = "sortByCreatedOn";
							ToastUtils.showToast(
									activity,
									R.string.switch_to_createdon_sort);
							sortByCreateTime();
						}
						// Saved after every pick, so loadSavedOrder restores it when the fragment
						// is created again.
						saveOrder(sortOrder);
					}
				});
	}
	
	/**
	 * 按拼音排序
	 * 
	 * @param customSearchResult 为true时只刷新当前实体
	 */
	private void sortByName(boolean customSearchResult) {
		// customSearchResult true reloads only the current entity, as the "all" filter choice
		// needs. false reloads both lists.
		orderByText.setText("拼音排序");
		if (customSearchResult) {
			if ("Account".equals(currentEntity)) {
				loadAccountSorted("sortByName");
			} else if ("Contact".equals(currentEntity)) {
				loadContactSorted("sortByName");
			}
		} else {
			loadContactSorted("sortByName");
			loadAccountSorted("sortByName");
		}
	}

	/**
	 * 按创建时间排序
	 */
	private void sortByCreateTime() {
		// Reloads both lists; the caller sets sortOrder itself.
		orderByText.setText("创建时间");
		loadContactSorted("sortByCreatedOn");
		loadAccountSorted("sortByCreatedOn");
	}

	/**
	 * 按修改时间排序
	 */
	private void sortByUpdateTime() {
		orderByText.setText("修改时间");
		loadContactSorted("sortByLastTime");
		loadAccountSorted("sortByLastTime");
	}
	
	/**
	 * 加载排序后的联系人列表
	 */
	private void loadContactSorted(final String flag) {
		// Name sort reuses contactQueryParams at offset 0, so name-sorted paging continues from
		// this query; the time sorts fill sortedContactParams. A filter criteria is reused only
		// while both filterCriteria and contactFilterName are non-empty. For example, "(x)"
		// becomes "(x) order by createdOn desc".
		contactList.setPullRefreshEnable(true);
		contactList.setPullLoadEnable(true);
		contactList.setXListViewListener(this);
		// 准备查询参数
		RequestParams params = new RequestParams();
		if ("sortByName".equals(flag)) {
			contactQueryParams.remove("firstResult");
			contactFirstResult = 0;
			contactQueryParams.put("firstResult", String.valueOf(contactFirstResult));
			if (getFilterCriteria() != null && !"".equals(getFilterCriteria())
					&& !"".equals(contactFilterName)) {
				contactQueryParams.put("criteria", getFilterCriteria()
						+ " ORDER BY quickCode {is null},contactId asc");
			} else {
				contactQueryParams.put("criteria", contactDefaultCriteria);
			}
			
			params = contactQueryParams;
		} else if ("sortByCreatedOn".equals(flag)) {
			sortedContactFirstResult = 0;
			sortedContactParams.put("firstResult", String.valueOf(sortedContactFirstResult));
			sortedContactParams.put("maxResults", String.valueOf(sortedContactMaxResults));
			sortedContactParams.put("entityName", contactEntityName);
			sortedContactParams.put("fieldNames", contactFieldNames);
			if (getFilterCriteria() != null && !"".equals(getFilterCriteria())
					&& !"".equals(contactFilterName)) {
				sortedContactParams.put("criteria", getFilterCriteria() + " order by createdOn desc");
				
			} else {
				sortedContactParams.put("criteria", "(1=1) order by createdOn desc");
			}
			params = sortedContactParams;
		} else if ("sortByLastTime".equals(flag)) {
			sortedContactFirstResult = 0;
			sortedContactParams.put("firstResult", String.valueOf(sortedContactFirstResult));
			sortedContactParams.put("maxResults", String.valueOf(sortedContactMaxResults));
			sortedContactParams.put("entityName", contactEntityName);
			sortedContactParams.put("fieldNames", contactFieldNames);
			if (getFilterCriteria() != null && !"".equals(getFilterCriteria())
					&& !"".equals(contactFilterName)) {
				sortedContactParams.put("criteria", getFilterCriteria() + " order by modifiedOn desc");
				
			} else {
				sortedContactParams.put("criteria", "(1=1) order by modifiedOn desc");
			}
			params = sortedContactParams;
		}

		HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						if (JsonUtil.hasError(response)) {
							// 数据接收失败
							ToastUtils.showToast(
									activity,
									R.string.backend_data_request_fail);
						} else {
							LogUtils.logDebug("contactListData", response);
							DynamicListViewJsonEntity entity = JsonUtil
									.parseListViewEntity(response);
							contactData = entity.getData();
							// Uses a fixed page size of 20, equal to sortedContactMaxResults and
							// contactMaxResults.
							if (contactData.size() < 20) {
								contactList.showNoMoreData();
							} else {
								contactList.showLoadMore();
							}
							if ("sortByName".equals(flag)) {
								StringUtils.sortEntityData(entity, "contactName");
								// A new adapter is built for each response, with the sort field as
								// its section key. The click handlers are attached again because
								// they belong to the adapter.
								contactAdapter = new DynamicListViewAdapter(
										activity,
										entity,
										"ContactDLV$",
										R.layout.account_contact_list_activity_contact_listview_item_view,
										"contactName", "ContactDLV$tvSortLetter");
							} else if ("sortByCreatedOn".equals(flag)) {
								contactAdapter = new DynamicListViewAdapter(
										activity, entity,
										"ContactDLV$",
										R.layout.account_contact_list_activity_contact_listview_item_view,
										"createdOn", "ContactDLV$tvSortLetter");
							} else if ("sortByLastTime".equals(flag)) {
								contactAdapter = new DynamicListViewAdapter(
										activity, entity,
										"ContactDLV$",
										R.layout.account_contact_list_activity_contact_listview_item_view,
										"lastTime", "ContactDLV$tvSortLetter");
							}
							setContactItemControls(contactAdapter);

							// 添加跳转
							contactAdapter
									.setOnItemClickListener(new ItemClickListener() {

										@Override
										public void onClick(View v,
												Map<String, String> listTmp) {
											String contactIdTemp = listTmp.get("contactId");
											String contactNameTemp = listTmp
													.get("contactName");
											String accountIdTemp = listTmp.get("accountId-value");
											String accountNameTemp = listTmp.get("accountId");
											Intent it = new Intent(activity,
													ContactHomePageActivity.class);
											it.putExtra("contactId", contactIdTemp);
											it.putExtra("contactName", contactNameTemp);
											it.putExtra("accountId", accountIdTemp);
											it.putExtra("accountName", accountNameTemp);
											it.putExtra("pageStatus", "READONLYPAGE");
											startActivityForResult(it, 2014);
											ActivityTransitionUtils.applyEnterAnimation(activity);
										}
									});
							List<Map<String, String>> tempList = new ArrayList<Map<String, String>>();
							tempList = entity.getData();
							
							if ("sortByName".equals(flag)) {
								StringUtils.sortEntityData(entity, "contactName");
							}
							if ("sortByCreatedOn".equals(flag)) {
								contactSideBar.setVisibility(View.GONE);
							} else if ("sortByLastTime".equals(flag)) {
								contactSideBar.setVisibility(View.GONE);
							} else {
								contactSideBar.setVisibility(View.VISIBLE);
							}
							contactAdapter.setNewData(tempList);
							contactList.setAdapter(contactAdapter);

						}
					}
				});
	}

	/**
	 * 加载排序后的客户列表
	 */
	private void loadAccountSorted(final String flag) {
		// Account counterpart of loadContactSorted: name sort reuses accountQueryParams, and the
		// time sorts fill sortedAccountParams.
		accountExpandableList.setGroupIndicator(null);
		accountExpandableList.setChildDivider(getResources().getDrawable(
				R.drawable.expandableListViewChildDivider));
		accountExpandableList.setPullRefreshEnable(true);
		accountExpandableList.setPullLoadEnable(true);
		accountExpandableList.setXListViewListener(this);
		// 准备查询参数
		RequestParams params = new RequestParams();
		if ("sortByName".equals(flag)) {
			accountQueryParams.remove("firstResult");
			accountFirstResult = 0;
			accountQueryParams.put("firstResult",
					String.valueOf(accountFirstResult));
			// When selectedFilterName equals the escaped constant, the order clause is appended
			// alone. Otherwise the high-sea exclusion comes first: filter "(a)" gives "(a) and
			// owningHighSea { is null } ORDER BY quickCode {is null},accountId asc".
			String tempCriteria = "\u672c\u5468\u65b0\u589e\u5ba2\u6237"
					.equals(selectedFilterName) ? " ORDER BY quickCode {is null},accountId asc"
					: " and owningHighSea { is null } ORDER BY quickCode {is null},accountId asc";
			if (getFilterCriteria() != null && !"".equals(getFilterCriteria())
					&& !"".equals(accountFilterName)) {
				accountQueryParams.put("criteria",
						getFilterCriteria() + tempCriteria);
				
			} else {
				accountQueryParams.put("criteria", accountDefaultCriteria);
			}
			
			params = accountQueryParams;
		} else if ("sortByCreatedOn".equals(flag)) {
			sortedAccountFirstResult = 0;
			sortedAccountParams.put("firstResult",
					String.valueOf(sortedAccountFirstResult));
			sortedAccountParams.put("maxResults",
					String.valueOf(sortedAccountMaxResults));
			sortedAccountParams.put("entityName", accountEntityName);
			sortedAccountParams.put("fieldNames", accountFieldNames);
			String tempCriteria = "\u672c\u5468\u65b0\u589e\u5ba2\u6237"
					.equals(selectedFilterName) ? " order by createdOn desc"
					: " and owningHighSea { is null } order by createdOn desc";
			if (getFilterCriteria() != null && !"".equals(getFilterCriteria())
					&& !"".equals(accountFilterName)) {
				sortedAccountParams.put("criteria", getFilterCriteria()
						+ tempCriteria);
			} else {
				sortedAccountParams.put("criteria",
						" owningHighSea { is null } order by createdOn desc");
			}
			params = sortedAccountParams;
		} else if ("sortByLastTime".equals(flag)) {
			sortedAccountFirstResult = 0;
			sortedAccountParams.put("firstResult",
					String.valueOf(sortedAccountFirstResult));
			sortedAccountParams.put("maxResults",
					String.valueOf(sortedAccountMaxResults));
			sortedAccountParams.put("entityName", accountEntityName);
			sortedAccountParams.put("fieldNames", accountFieldNames);
			String tempCriteria = "\u672c\u5468\u65b0\u589e\u5ba2\u6237"
					.equals(selectedFilterName) ? " order by modifiedOn desc"
					: " and owningHighSea { is null } order by modifiedOn desc";
			if (getFilterCriteria() != null && !"".equals(getFilterCriteria())
					&& !"".equals(accountFilterName)) {
				sortedAccountParams.put("criteria", getFilterCriteria()
						+ tempCriteria);
			} else {
				sortedAccountParams.put("criteria",
						" owningHighSea { is null } order by modifiedOn desc");
			}
			params = sortedAccountParams;
		}
		Log.i("TAG", sortedAccountParams.toString());
		// The same escaped constant decides the high-sea flag sent with the request: false for
		// that name, true for every other filter name.
		if ("\u672c\u5468\u65b0\u589e\u5ba2\u6237".equals(selectedFilterName)) {
			params.put("isFilteringHighSeasForAccount", false);
		} else {
			params.put("isFilteringHighSeasForAccount", true);
		}

		HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						if (JsonUtil.hasError(response)) {
							// 数据接收失败
							ToastUtils.showToast(
									activity,
									R.string.backend_data_request_fail);
						} else {
							LogUtils.logDebug("response", response);
							DynamicAccountExpandableListViewJsonEntity entity = parseAccountList(response);
							// An empty result shows a toast and keeps the current adapter and
							// rows.
							if (entity != null && entity.getData() != null
									&& entity.getData().size() < 1) {
								ToastUtils.showToast(
										activity,
										R.string.no_related_accounts_searched);
							} else {
								if (entity.getData().size() < 20) {
									accountExpandableList.showNoMoreData();
								} else {
									accountExpandableList.showLoadMore();
								}
								// 列表项的显示
								ItemViewBinder tb = new ItemViewBinder() {

									@Override
									public void bindView(int position, View view,
											ViewGroup parent,
											Map<String, String> dataMapObj) {
										GoogleIconTextView viewContactsIconLay = (GoogleIconTextView) view
												.findViewById(R.id.AccountDLV$account_contact_list_activity_account_list_contacts);
										TextView tvContactNum = (TextView) view
												.findViewById(R.id.AccountDLV$tvContactNum);
										
										TextView highSeaView = (TextView) view
												.findViewById(R.id.AccountDLV$tvOwningHighSea);
		
										// 没有联系人时隐藏联系人图标和数量
										if (accountContactsMap.get(dataMapObj
												.get("accountId")) != null && dataMapObj != null) {
											if (accountContactsMap.get(
													dataMapObj.get("accountId"))
													.size() <= 0) {
												viewContactsIconLay.setVisibility(View.INVISIBLE);
												tvContactNum.setVisibility(View.INVISIBLE);
											} else {
												viewContactsIconLay.setVisibility(View.VISIBLE);
												tvContactNum.setVisibility(View.VISIBLE);
											}
										}
										
										if (dataMapObj.get("owningHighSea") != null && !"".equals(dataMapObj.get("owningHighSea"))){
											highSeaView.setVisibility(View.VISIBLE);
											highSeaView.setText("公海");
											// 设置背景颜色
											GradientDrawable gd = (GradientDrawable) highSeaView.getBackground();
											gd.setColor(getResources().getColor(R.color.baby_blue)); 
										}
									}
		
								};
								if ("sortByName".equals(flag)) {
									StringUtils.sortEntityData(entity, "accountName");
									accountAdapter = new AccountListAdapter(
											activity,
											entity,
											"AccountDLV$",
											R.layout.account_contact_list_activity_account_listview_item_view,
											"accountName", "AccountDLV$tvSortLetter");
								} else if ("sortByCreatedOn".equals(flag)) {
									accountAdapter = new AccountListAdapter(
											activity, entity,
											"AccountDLV$",
											R.layout.account_contact_list_activity_account_listview_item_view,
											"createdOn", "AccountDLV$tvSortLetter");
								} else if ("sortByLastTime".equals(flag)) {
									accountAdapter = new AccountListAdapter(
											activity, entity,
											"AccountDLV$",
											R.layout.account_contact_list_activity_account_listview_item_view,
											"lastTime", "AccountDLV$tvSortLetter");
								}
								Map<String, ItemClickListener> itemControlClickListenerMap = new HashMap<String, ItemClickListener>();
								// 为每个Item设置监听器以便查看客户联系人
								itemControlClickListenerMap
										.put("AccountDLV$account_contact_list_activity_account_list_contacts",
												new GroupToggleListener());
								accountAdapter.setViewBinder(tb);
								accountAdapter.setOnItemControlClickListenerMap(itemControlClickListenerMap);
								//给每个Item设置监听跳转
								accountAdapter
										.setOnItemClickListener(new ItemClickListener() {
											@Override
											public void onClick(View v,
													Map<String, String> dataMapObj) {
												if (dataMapObj.get("owningHighSea") != null && !"".equals(dataMapObj.get("owningHighSea"))) {
													Intent intent = new Intent(activity, GenericHomePageActivity.class);
													intent.putExtra("entityId", dataMapObj.get("accountId"));
													intent.putExtra("entityName", "AccountPool");
													startActivityForResult(intent, 2012);
												}
												else {
													Intent intent = new Intent(activity,
															AccountHomePageActivity.class);
													intent.putExtra("accountId",
															dataMapObj.get("accountId"));
													intent.putExtra("accountName",
															dataMapObj.get("accountName"));
													intent.putExtra("pageStatus", "READONLYPAGE");
													startActivityForResult(intent, 2012);
													ActivityTransitionUtils.applyEnterAnimation(activity);
												}
												
											}
										});
								List<Map<String, String>> tempList = new ArrayList<Map<String, String>>();
								tempList = entity.getData();
								if ("sortByName".equals(flag)) {
									StringUtils.sortEntityData(entity, "accountName");
								}
								if ("sortByCreatedOn".equals(flag)) {
									accountSideBar.setVisibility(View.GONE);
								} else if ("sortByLastTime".equals(flag)) {
									accountSideBar.setVisibility(View.GONE);
								} else {
									accountSideBar.setVisibility(View.VISIBLE);
								}
								// The response's rows and contact map replace the shared state
								// before the adapter receives them, so GroupToggleListener sees
								// the same data as the list.
								Map<String, List<Map<String, String>>> tempMap = new HashMap<String, List<Map<String, String>>>();
								tempMap = entity.getContacts();
								accountData = tempList;
								accountContactsMap = tempMap;
								accountAdapter.setNewData(accountData,
										accountContactsMap);
								if (accountData.size() == 0) {
									ToastUtils.showToast(
											activity,
											R.string.no_related_accounts_searched);
								}
								accountExpandableList
										.setAdapter(accountAdapter);

							}

						}
					}
				});
	}
	
	/**
	 * 应用筛选条件并且加载新的联系人或客户列表
	 * @param entityName 实体名称
	 * @param str 查询条件
	 * @param isRest 是否过滤公海客户
	 */
	private void applyCriteria(final String entityName, final String str,
			boolean isRest) {
		// Stores str as filterCriteria and copies it into the filter, sorted and plain query
		// params of the entity. Later refresh and load-more under any sort order therefore keep
		// the filter. isRest only affects accounts.
		setFilterCriteria(str);
		RequestParams params = new RequestParams();
		if (entityName.equals("Account")) {
			accountFilterFirstResult = 0;
			accountFilterParams.put("firstResult", accountFilterFirstResult);
			accountFilterParams.put("maxResults", accountFilterMaxResults);
			accountFilterParams.put("entityName", entityName);
			accountFilterParams.put("fieldNames", accountFieldNames);
			accountFilterParams.put("criteria", str);
			sortedAccountParams.put("criteria", str);
			accountQueryParams.put("criteria", str);
			if (!isRest) {
				accountFilterParams.put("isFilteringHighSeasForAccount", false);
			} else {
				accountFilterParams.put("isFilteringHighSeasForAccount", true);
			}
			params = accountFilterParams;
		} else if (entityName.equals("Contact")) {
			contactFilterFirstResult = 0;
			contactFilterParams.put("firstResult", contactFilterFirstResult);
			contactFilterParams.put("maxResults", contactFilterMaxResults);
			contactFilterParams.put("entityName", entityName);
			contactFilterParams.put("fieldNames", contactFieldNames);
			contactFilterParams.put("criteria", str);
			contactQueryParams.put("criteria", str);
			sortedContactParams.put("criteria", str);
			params = contactFilterParams;
		}

		HttpUtils.post("mobileApp/queryListView", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						if (JsonUtil.hasError(response)) {
							// 数据接收失败
							ToastUtils.showToast(
									activity,
									R.string.backend_data_request_fail);
						} else {
							LogUtils.logDebug("MyCustomerListData", response);
							if (entityName.equals("Contact")) {
								DynamicListViewJsonEntity entity = JsonUtil
										.parseListViewEntity(response);
								List<Map<String, String>> tempList = new ArrayList<Map<String, String>>();
								tempList = entity.getData();
								contactData = tempList;
								// Both side bars become visible whatever the sort order.
								contactSideBar.setVisibility(View.VISIBLE);
								accountSideBar.setVisibility(View.VISIBLE);
								StringUtils.sortEntityData(entity, "contactName");
								// Swaps the rows into the existing adapter, so the initial load
								// must have created it. The empty-result toast appears only while
								// that entity's page is current.
								contactAdapter.setNewData(tempList);
								if (contactData.size() == 0
										&& currentEntity.equals("Contact")) {
									ToastUtils.showToast(
											activity,
											R.string.no_related_contacts_searched);
								}
							} else {
								DynamicAccountExpandableListViewJsonEntity entity = parseAccountList(response);
								List<Map<String, String>> tempList = new ArrayList<Map<String, String>>();
								tempList = entity.getData();
								contactSideBar.setVisibility(View.VISIBLE);
								accountSideBar.setVisibility(View.VISIBLE);
								StringUtils.sortEntityData(entity, "accountName");
								if (entity.getData().size() < 20) {
									accountExpandableList.showNoMoreData();
								}
								Map<String, List<Map<String, String>>> contactsMapTemp = new HashMap<String, List<Map<String, String>>>();
								contactsMapTemp = entity.getContacts();
								accountData = tempList;
								accountContactsMap = contactsMapTemp;
								accountAdapter.setNewData(accountData,
										accountContactsMap);
								if (accountData.size() == 0
										&& !currentEntity.equals("Contact")) {
									ToastUtils.showToast(
											activity,
											R.string.no_related_accounts_searched);
								}
							}
						}
					}
				});
	}

	/**
	 * 联系人下拉刷新
	 */
	@Override
	public void onRefresh() {
		// Runs after a 2 s delay. Under name sort in quick-code mode, it uses the plain query if a
		// form filter is active, else the quick-search query once one exists. Otherwise sortOrder
		// picks the parameter set. Each path resets its offset to 0 and replaces the list.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if ("sortByName".equals(sortOrder)
						&& "quickCodeFilter".equals(sideBarFilterType)) {
					if (filterActive) {
						// 筛选
						contactQueryParams.remove("firstResult");
						contactFirstResult = 0;
						contactQueryParams.put("firstResult", String.valueOf(contactFirstResult));
						loadContactPage(contactQueryParams, true, false);
						return;
					}
					// 快捷检索
					if (quickCodeContactParams.has("criteria")) {
						quickCodeContactParams.remove("firstResult");
						quickCodeContactFirstResult = 0;
						quickCodeContactParams.put("firstResult", String.valueOf(quickCodeContactFirstResult));
						loadContactPage(quickCodeContactParams, true, false);
						return;
					}
				}
				if ("sortByCreatedOn".equals(sortOrder)) {
					sortedContactParams.remove("firstResult");
					sortedContactFirstResult = 0;
					sortedContactParams.put("firstResult",
							String.valueOf(sortedContactFirstResult));
					loadContactPage(sortedContactParams, false, false);
				} else if ("sortByLastTime".equals(sortOrder)) {
					sortedContactParams.remove("firstResult");
					sortedContactFirstResult = 0;
					sortedContactParams.put("firstResult",
							String.valueOf(sortedContactFirstResult));
					loadContactPage(sortedContactParams, false, false);
				} else if ("sortByName".equals(sortOrder)) {
					contactQueryParams.remove("firstResult");
					contactFirstResult = 0;
					contactQueryParams.put("firstResult", String.valueOf(contactFirstResult));
					loadContactPage(contactQueryParams, true, false);
				} else if ("customersFilter".equals(sortOrder)) {
					pageContacts(false);
				}
			}
		}, 2000);
	}
	
	/**
	 * 加载服务器返回的联系人页面数据
	 * 
	 * @param params
	 *            查询参数
	 * @param sortByName
	 *            是否按照名字排序
	 * @param isAppending
	 *            是否追加到已有数据
	 */
	private void loadContactPage(RequestParams params, final boolean sortByName, final boolean isAppending) {
		// Replacing mode shows a refreshed toast and swaps in the new rows; appending mode adds
		// them to contactData. Name-sorted lists are re-sorted with sortWithHashLast after the
		// merge. A full page of 20 rows keeps load-more on, and fewer rows turn it off.
		HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						if (JsonUtil.hasError(new String(response))) {
							// 数据接收失败
							ToastUtils.showToast(
									activity,
									R.string.backend_data_request_fail);
						} else {
							DynamicListViewJsonEntity entity = parseContactList(new String(
									response));
							// A null entity or null data counts as a failed request.
							if (entity != null && entity.getData() != null) {
								if (entity.getData().size() < 1) {
									ToastUtils
											.showToast(getActivity(),
													R.string.event_list_inform_more_data);
								}
								if (entity.getData().size() < 20) {
									contactList.showNoMoreData();
								} else {
									contactList.showLoadMore();
								}
								if (isAppending) {
									contactData.addAll(entity.getData());
									if (sortByName) {
										StringUtils.sortWithHashLast(contactData,
												"contactName");
									}
									contactAdapter.setNewData(contactData);
									finishContactLoad();
									if (entity.getData().size() < contactMaxResults) {
										contactList.showNoMoreData();
									}
								} else {
									ToastUtils
											.showToast(getActivity(),
													R.string.is_new_already);
									contactData = entity.getData();
									if (sortByName) {
										StringUtils.sortWithHashLast(contactData,
												"contactName");
									}
									contactAdapter.setNewData(contactData);
									finishContactLoad();
									if (entity.getData().size() == contactMaxResults) {
										contactList.showLoadMore();
									}
								}
							} else {
								// 数据接收失败
								ToastUtils.showToast(
										activity,
										R.string.backend_data_request_fail);
							}
						}
					}
				});
	}

	/**
	 * 联系人刷新完成
	 */
	private void finishContactLoad() {
		// Ends both pull indicators and stamps the refresh time, whichever gesture started the
		// load.
		contactList.stopRefresh();
		contactList.stopLoadMore();
		contactList.setRefreshTime(DateFormatUtil.formatDateTime(new Date()));
	}

	/**
	 * 联系人上拉加载
	 */
	@Override
	public void onLoadMore() {
		// Chooses the parameter set the same way as onRefresh. Each path advances its offset by
		// the page size before sending (for example 20 to 40) and appends the rows.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if ("sortByName".equals(sortOrder)
						&& "quickCodeFilter".equals(sideBarFilterType)) {
					// 筛选
					if (filterActive) {
						contactFirstResult += contactMaxResults;
						contactQueryParams.remove("firstResult");
						contactQueryParams.put("firstResult", String.valueOf(contactFirstResult));
						loadContactPage(contactQueryParams, true, true);
						return;
					}
					// 快捷检索
					if (quickCodeContactParams.has("criteria")) {
						quickCodeContactFirstResult += quickCodeContactMaxResults;
						quickCodeContactParams.remove("firstResult");
						quickCodeContactParams.put("firstResult", String.valueOf(quickCodeContactFirstResult));
						loadContactPage(quickCodeContactParams, true, true);
						return;
					}
				}
				if ("sortByCreatedOn".equals(sortOrder)) {
					sortedContactFirstResult += sortedContactMaxResults;
					sortedContactParams.remove("firstResult");
					sortedContactParams.put("firstResult",
							String.valueOf(sortedContactFirstResult));
					loadContactPage(sortedContactParams, false, true);
				} else if ("sortByLastTime".equals(sortOrder)) {
					sortedContactFirstResult += sortedContactMaxResults;
					sortedContactParams.remove("firstResult");
					sortedContactParams.put("firstResult",
							String.valueOf(sortedContactFirstResult));
					loadContactPage(sortedContactParams, false, true);
				} else if ("sortByName".equals(sortOrder)) {
					contactFirstResult += contactMaxResults;
					contactQueryParams.remove("firstResult");
					contactQueryParams.put("firstResult", String.valueOf(contactFirstResult));
					loadContactPage(contactQueryParams, true, true);
				} else if ("customersFilter".equals(sortOrder)) {
					pageContacts(true);
				}
			}
		}, 2000);
	}

	/**
	 * 客户下拉刷新
	 */
	@Override
	public void onExpandableRefresh() {
		// Account counterpart of onRefresh. Under the time sorts it reuses sortedAccountParams
		// only when all five keys are present; otherwise it rebuilds them. With no named filter,
		// the rebuilt criteria is "(1=1) and owningHighSea { is null } order by modifiedOn desc".
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if ("sortByName".equals(sortOrder)
						&& "quickCodeFilter".equals(sideBarFilterType)) {
					if (filterActive) {
						// 筛选
						accountQueryParams.remove("firstResult");
						accountFirstResult = 0;
						accountQueryParams.put("firstResult", String.valueOf(accountFirstResult));
						loadAccountPage(accountQueryParams, true, false);
						return;
					}
					// 快捷检索
					if (quickCodeAccountParams.has("criteria")) {
						quickCodeAccountParams.remove("firstResult");
						quickCodeAccountFirstResult = 0;
						quickCodeAccountParams.put("firstResult", String.valueOf(quickCodeAccountFirstResult));
						loadAccountPage(quickCodeAccountParams, true, false);
						return;
					}
				}
				if ("sortByCreatedOn".equals(sortOrder)
						|| "sortByLastTime".equals(sortOrder)) {
					if (sortedAccountParams.has("criteria")
							&& sortedAccountParams.has("entityName")
							&& sortedAccountParams.has("fieldNames")
							&& sortedAccountParams.has("firstResult")
							&& sortedAccountParams.has("maxResults")) {
						sortedAccountParams.remove("firstResult");
						sortedAccountFirstResult = 0;
						sortedAccountParams.put("firstResult",
								String.valueOf(sortedAccountFirstResult));
						loadAccountPage(sortedAccountParams, false, false);
					} else {
						sortedAccountFirstResult = 0;
						sortedAccountParams.put("firstResult",
								String.valueOf(sortedAccountFirstResult));
						sortedAccountParams.put("maxResults",
								String.valueOf(sortedAccountMaxResults));
						sortedAccountParams.put("entityName", accountEntityName);
						sortedAccountParams.put("fieldNames", accountFieldNames);
						if ("sortByLastTime".equals(sortOrder)) {
							String tempCriteria = "\u672c\u5468\u65b0\u589e\u5ba2\u6237"
									.equals(selectedFilterName) ? " order by modifiedOn desc"
									: " and owningHighSea { is null } order by modifiedOn desc";
							if (getFilterCriteria() != null
									&& !"".equals(getFilterCriteria())
									&& !"".equals(accountFilterName)) {
								sortedAccountParams.put("criteria",
										getFilterCriteria() + tempCriteria);
							} else {
								sortedAccountParams.put("criteria", "(1=1)" + tempCriteria);
							}
						} else if ("sortByCreatedOn".equals(sortOrder)) {
							String tempCriteria = "\u672c\u5468\u65b0\u589e\u5ba2\u6237"
									.equals(selectedFilterName) ? " order by createdOn desc"
									: " and owningHighSea { is null } order by createdOn desc";
							if (getFilterCriteria() != null
									&& !"".equals(getFilterCriteria())
									&& !"".equals(accountFilterName)) {
								sortedAccountParams.put("criteria",
										getFilterCriteria() + tempCriteria);
							} else {
								sortedAccountParams.put("criteria", "(1=1)" + tempCriteria);
							}
						}
						loadAccountPage(sortedAccountParams, false, false);
					}
				} else if ("sortByName".equals(sortOrder)) {
					accountQueryParams.remove("firstResult");
					accountFirstResult = 0;
					accountQueryParams.put("firstResult", String.valueOf(accountFirstResult));
					loadAccountPage(accountQueryParams, true, false);
				} else if ("customersFilter".equals(sortOrder)) {
					pageAccounts(false);
				}
			}
		}, 2000);
	}
	
	/**
	 * 加载服务器返回的客户页面数据
	 * 
	 * @param params
	 *            查询参数
	 * @param sortByName
	 *            是否按照名字排序
	 * @param isAppending
	 *            是否追加到已有数据
	 */
	private void loadAccountPage(RequestParams params, final boolean sortByName, final boolean isAppending) {
		// Sets the high-sea flag on the given params from selectedFilterName before each request.
		// Appending also merges the new accounts' contact lists into accountContactsMap, so their
		// groups can expand.
		if ("\u672c\u5468\u65b0\u589e\u5ba2\u6237".equals(selectedFilterName)) {
			params.put("isFilteringHighSeasForAccount", false);
		} else {
			params.put("isFilteringHighSeasForAccount", true);
		}
		HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						if (JsonUtil.hasError(new String(response))) {
							// 数据接收失败
							ToastUtils.showToast(
									activity,
									R.string.backend_data_request_fail);
						} else {
							DynamicAccountExpandableListViewJsonEntity entity = parseAccountList(new String(
									response));
							if (entity != null && entity.getData() != null) {
								if (entity.getData().size() < 1) {
									ToastUtils
											.showToast(getActivity(),
													R.string.event_list_inform_more_data);
								}
								if (entity.getData().size() < 20) {
									accountExpandableList.showNoMoreData();
								} else {
									accountExpandableList.showLoadMore();
								}
								if (isAppending) {
									accountData.addAll(entity.getData());
									accountContactsMap.putAll(entity
											.getContacts());
									if (sortByName) {
										StringUtils.sortWithHashLast(accountData, "accountName");
									}
									accountAdapter.setNewData(
											accountData, accountContactsMap);
									finishAccountLoad();
									if (entity.getData().size() < accountMaxResults) {
										accountExpandableList.showNoMoreData();
									}
								} else {
									ToastUtils
											.showToast(getActivity(),
													R.string.is_new_already);
									accountData = entity.getData();
									if (sortByName) {
										StringUtils.sortWithHashLast(accountData, "accountName");
									}
									accountContactsMap = entity.getContacts();
									accountAdapter.setNewData(
											accountData, accountContactsMap);
									finishAccountLoad();
									if (entity.getData().size() == accountMaxResults) {
										accountExpandableList.showLoadMore();
									}
								}
							} else {
								// 数据接收失败
								ToastUtils.showToast(
										activity,
										R.string.backend_data_request_fail);
							}
						}
					}
				});
	}

	/**
	 * 客户上拉加载
	 */
	@Override
	public void onExpandableLoadMore() {
		// Account counterpart of onLoadMore. When sortedAccountParams is incomplete, it rebuilds
		// them from offset 0 and replaces the list instead of appending.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if ("sortByName".equals(sortOrder)
						&& "quickCodeFilter".equals(sideBarFilterType)) {
					if (filterActive) {
						// 筛选
						accountFirstResult += accountMaxResults;
						accountQueryParams.remove("firstResult");
						accountQueryParams.put("firstResult", String.valueOf(accountFirstResult));
						loadAccountPage(accountQueryParams, true, true);
						return;
					}
					// 快捷检索
					if (quickCodeAccountParams.has("criteria")) {
						quickCodeAccountFirstResult += quickCodeAccountMaxResults;
						quickCodeAccountParams.remove("firstResult");
						quickCodeAccountParams.put("firstResult", String.valueOf(quickCodeAccountFirstResult));
						loadAccountPage(quickCodeAccountParams, true, true);
						return;
					}
				}
				if ("sortByCreatedOn".equals(sortOrder)
						|| "sortByLastTime".equals(sortOrder)) {
					if (sortedAccountParams.has("criteria")
							&& sortedAccountParams.has("entityName")
							&& sortedAccountParams.has("fieldNames")
							&& sortedAccountParams.has("firstResult")
							&& sortedAccountParams.has("maxResults")) {
						sortedAccountFirstResult += sortedAccountMaxResults;
						sortedAccountParams.remove("firstResult");
						sortedAccountParams.put("firstResult",
								String.valueOf(sortedAccountFirstResult));
						loadAccountPage(sortedAccountParams, false, true);
					} else {
						sortedAccountFirstResult = 0;
						sortedAccountParams.put("firstResult",
								String.valueOf(sortedAccountFirstResult));
						sortedAccountParams.put("maxResults",
								String.valueOf(sortedAccountMaxResults));
						sortedAccountParams.put("entityName", accountEntityName);
						sortedAccountParams.put("fieldNames", accountFieldNames);
						if ("sortByLastTime".equals(sortOrder)) {
							String tempCriteria = "\u672c\u5468\u65b0\u589e\u5ba2\u6237"
									.equals(selectedFilterName) ? " order by modifiedOn desc"
									: " and owningHighSea { is null } order by modifiedOn desc";
							if (getFilterCriteria() != null
									&& !"".equals(getFilterCriteria())
									&& !"".equals(accountFilterName)) {
								sortedAccountParams.put("criteria",
										getFilterCriteria() + tempCriteria);
							} else {
								sortedAccountParams.put("criteria", "(1=1)" + tempCriteria);
							}
						} else if ("sortByCreatedOn".equals(sortOrder)) {
							String tempCriteria = "\u672c\u5468\u65b0\u589e\u5ba2\u6237"
									.equals(selectedFilterName) ? " order by createdOn desc"
									: " and owningHighSea { is null } order by createdOn desc";
							if (getFilterCriteria() != null
									&& !"".equals(getFilterCriteria())
									&& !"".equals(accountFilterName)) {
								sortedAccountParams.put("criteria",
										getFilterCriteria() + tempCriteria);
							} else {
								sortedAccountParams.put("criteria", "(1=1)" + tempCriteria);
							}
						}
						loadAccountPage(sortedAccountParams, false, false);
					}
				} else if ("sortByName".equals(sortOrder)) {
					accountFirstResult += accountMaxResults;
					accountQueryParams.remove("firstResult");
					accountQueryParams.put("firstResult", String.valueOf(accountFirstResult));
					loadAccountPage(accountQueryParams, true, true);
				} else if ("customersFilter".equals(sortOrder)) {
					pageAccounts(true);
				}
			}
		}, 2000);
	}
	
	/**
	 * 客户刷新完成
	 */
	private void finishAccountLoad() {
		// Account counterpart of finishContactLoad.
		accountExpandableList.stopRefresh();
		accountExpandableList.stopLoadMore();
		accountExpandableList.setRefreshTime(DateFormatUtil.formatDateTime(new Date()));
	}
	
	// 分页解析联系人列表
	private DynamicListViewJsonEntity parseContactList(String jsonResult) {
		// Parses through a TypeToken type with a fresh Gson. An empty response string yields null,
		// which loadContactPage treats as a failure.
		Type entityType = new TypeToken<DynamicListViewJsonEntity>() {
		}.getType();
		return new Gson().fromJson(jsonResult, entityType);
	}

	// 分页解析客户列表
	private DynamicAccountExpandableListViewJsonEntity parseAccountList(
			String jsonResult) {
		// Same parse for the account response, whose entity also carries the contacts of each
		// account.
		Type entityType = new TypeToken<DynamicAccountExpandableListViewJsonEntity>() {
		}.getType();
		return new Gson().fromJson(jsonResult,
				entityType);
	}
	
	/**
	 * 设置联系人Item布局上控件的交互事件
	 */
	private void setContactItemControls(DynamicListViewAdapter listAdapter) {
		// Registers two row controls by view id: the dial icon and the account name.
		Map<String, ItemClickListener> itemControlClickListenerMap = new HashMap<String, ItemClickListener>();
		// 拨号和发短信
		itemControlClickListenerMap
				.put("ContactDLV$ivDial", new ItemClickListener() {
					@Override
					public void onClick(View v, Map<String, String> dataMapObj) {
						// Spaces are removed from each number. The row must contain both the
						// "mobilePhone" and "phone" keys, which contactFieldNames requests;
						// "homePhone" is optional.
						String mobileTmp = dataMapObj.get("mobilePhone").replace(" ", "");
						String phoneTmp = dataMapObj.get("phone").replace(" ", "");
						String homePhoneTmp = "";
						if (dataMapObj.containsKey("homePhone")) {
							homePhoneTmp = dataMapObj.get("homePhone").replace(" ", "");
						}
						LogUtils.logDebug("phone", mobileTmp + "=>"+ phoneTmp + "=>" +homePhoneTmp);
						if ((mobileTmp == null || "".equals(mobileTmp))
								&& (homePhoneTmp == null || "".equals(homePhoneTmp))
								&& (phoneTmp == null || "".equals(phoneTmp))) {

							ToastUtils.showToast(
									v.getContext(),
									R.string.contact_has_not_phone_number);
						} else {
							// 电话集合和菜单的待选项集合
							phoneActionMap = new HashMap<String, String>();
							phoneActionItems = new ArrayList<String>();
							String[] phoneNumbers = splitPhoneNumbers(mobileTmp, phoneTmp, homePhoneTmp);
							showPhoneMenu(phoneActionItems, phoneNumbers,
									phoneActionMap, v);
						}
					}
				});
		
		itemControlClickListenerMap.put("ContactDLV$tvAccountId",
				new ItemClickListener() {

					@Override
					public void onClick(View v, Map<String, String> dataMapObj) {
						LogUtils.logDebug("tvAccountId=dataMapObj", "" + dataMapObj.toString());
						// An empty account name means the contact has no account, so a toast is
						// shown instead.
						if (dataMapObj.get("accountId") != null && !"".equals(dataMapObj.get("accountId"))) {
							Intent intent = new Intent(activity, AccountHomePageActivity.class);
							intent.putExtra("accountId", dataMapObj.get("accountId-value"));
							intent.putExtra("accountName", dataMapObj.get("accountId"));
							intent.putExtra("pageStatus", "READONLYPAGE");
							startActivityForResult(intent, 2012);
							ActivityTransitionUtils
									.applyEnterAnimation(activity);
						}
						
						else {
							Toast.makeText(activity, "没有所属公司",Toast.LENGTH_SHORT).show();
						}

					}
				});
		
		listAdapter.setOnItemControlClickListenerMap(itemControlClickListenerMap);
	}	
	
	/**
	 * 拆分电话号码并生成菜单项
	 */
	private String[] splitPhoneNumbers(String mobilePhone, String phone, String homePhone) {
		 
		 // Joins home phone, phone and mobile with commas, after turning every separator in the
		 // character class into a comma. The class covers comma, full-width comma, enumeration
		 // comma, backslash, slash and also |. For example, "010-1234/010-5678" gives two numbers.
		 String phones = "" ; 
		  
		 if(homePhone != null && !("".equals(homePhone))){  
			 homePhone = homePhone.replaceAll("[,|，|、|\\\\|\\/]", ",") ; 
	         phones =  phones == "" ? homePhone :  ( "," + homePhone ); //"," 为分隔符 
	     } 
		 if(phone != null && !("".equals(phone))){  
			 phone = phone.replaceAll("[,|，|、|\\\\|\\/]", ",") ; 
	         phones =  phones + (phones == "" ? phone :  ( "," + phone )) ; //"," 为分隔符 
	     } 
		 if(mobilePhone != null && !("".equals(mobilePhone))){  
			 mobilePhone = mobilePhone.replaceAll("[,|，|、|\\\\|\\/]", ",") ; 
	         phones =  phones + (phones == "" ? mobilePhone :  ("," + mobilePhone)); //"," 分隔
	     }  
		 
		String[] phoneNumbers = phones.toString().split(",");
		for (int i = 0; i < phoneNumbers.length; i++) {
			// Eleven digits starting with 1, then 3 to 9, count as a mobile number and get both
			// call and SMS items; 13800000000 is one example. Other numbers get a call item only.
			// Keys carry the index, such as "phoneCall0", which showPhoneMenu uses.
			if(phoneNumbers[i].matches("^[1][3|4|5|6|7|8|9]\\d{9}$")){
				// 手机号可以打电话和发短信
				phoneActionItems.add(phoneNumbers[i] + "  打电话");
				phoneActionItems.add(phoneNumbers[i] + "  发短信");
				phoneActionMap.put("phoneCall" + i, phoneNumbers[i]);
				phoneActionMap.put("phoneSms" + i, phoneNumbers[i]);
			}else{
				phoneActionItems.add(phoneNumbers[i] + "  打电话");
				phoneActionMap.put("phoneCall" + i, phoneNumbers[i]);
			}
			
		}
		return phoneNumbers;
	}

	/**
	 * 打电话或者发信息
	 * 
	 * @param itemManus
	 * @param phoneNumbers
	 * @param manuHashMap
	 * @param av
	 */
	private void showPhoneMenu(final ArrayList<String> itemManus, final String[] phoneNumbers, final Map<String, String> manuHashMap, final View av) {
		ViewGroup rootGroup = (ViewGroup) activity
				.findViewById(R.id.account_contact_list_activity_layout);
		
		// Finds the clicked number by rebuilding each label and comparing. SMS opens the messaging
		// app with smsto:, while a call goes through dialPhone.
		PopupMenuHelper.show(
				av.getContext(), av, itemManus, null, new OperItemClickListener() {
					@Override
					public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
						String item = itemManus.get(position);
						for (int i = 0; i < phoneNumbers.length; i++) {
							// 只处理被点击的号码
							if (item.equals(phoneNumbers[i] + "  发短信")) {
								Intent it = new Intent(Intent.ACTION_SENDTO,
										Uri.parse("smsto:" + manuHashMap.get("phoneSms" + i)));
								view.getContext().startActivity(it);
								break;
							} else if (item.equals(phoneNumbers[i] + "  打电话")) {
								dialPhone(manuHashMap.get("phoneCall" + i), view);
								break;
							}
						}
					}
				});
	}

	private void dialPhone(final String phoneNumber, final View view) {
		RequestParams params = new RequestParams();
		params.put("msgContent", phoneNumber);
		// Asks the server to dial, checking the response keys in order. Only "commonUser" falls
		// back to the system dialer, which opens with the number filled in but does not place the
		// call.
		HttpUtils.post("Dial/dialWithMobile", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (JsonUtil.hasError(response)) {
					// 数据接收失败
					ToastUtils.showToast(activity,
							R.string.backend_data_request_fail);
				} else if (JsonUtil.hasKey(response, "nulltoken")) {
					ToastUtils.showToast(activity,
							R.string.kefu53_not_get_token_value);
				} else if (JsonUtil.hasKey(response, "nullNumber")) {
					// 电话号码为空
					ToastUtils
							.showToast(activity,
									R.string.kefu53_dial_phone_number_isnull);
				} else if (JsonUtil.hasKey(response, "cmdError")) {
					// 显示错误码
					showDialError(JsonUtil.getValue(response, "cmdError"));
				} else if (JsonUtil.hasKey(response, "dialError")) {
					// 显示错误码
					showDialError(JsonUtil.getValue(response, "dialError"));
				} else if (JsonUtil.hasKey(response, "commonUser")) {
					// 使用系统的拨号
					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse("tel:" + phoneNumber));
					view.getContext().startActivity(intent);
				} else if (JsonUtil.hasKey(response, "success")) {
				}
			}
		});
	}
	
	/**
	 * 显示拨打电话的错误码信息
	 * 
	 * @param errorString
	 */
	private void showDialError(String errorString) {
		// Integer.parseInt throws NumberFormatException for a non-numeric code, and unlisted codes
		// show nothing.
		int errorCode = Integer.parseInt(errorString);
		// 根据错误码显示相应提示
		switch (errorCode) {
		case 400:
			ToastUtils.showToast(activity,
					R.string.backend_data_request_fail);
			break;
		case 413:
			ToastUtils.showToast(activity,
					R.string.kefu53_interface_called_token_fail);
			break;
		case 414:
			ToastUtils.showToast(activity,
					R.string.kefu53_interface_called_token_expires);
			break;
		case 502:
			ToastUtils.showToast(activity, R.string.kefu53_system_error);
			break;
		case 1000:
			ToastUtils
					.showToast(activity,
							R.string.kefu53_click_on_the_dial_switch_is_not_open);
			break;
		case 1001:
			ToastUtils
					.showToast(activity,
							R.string.kefu53_click_on_the_dial_number_is_not_found);
			break;
		case 1002:
			ToastUtils.showToast(activity, R.string.kefu53_dial_failure);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 按首字母快捷检索
	 */
	private void quickSearch(final String quickCode, final String entityName) {
		// Resets the entity's quick-code offset and sets a prefix query: letter "B" gives
		// "(quickCode like 'B%') ORDER BY quickCode {is null},accountId asc", and "#" selects rows
		// with no quick code. The params stay set, so refresh and load-more in quick-code mode
		// reuse them.
		RequestParams params;
		if (entityName.equals("Account")) {
			quickCodeAccountFirstResult = 0;
			quickCodeAccountParams.put("firstResult", String.valueOf(quickCodeAccountFirstResult));
			quickCodeAccountParams.put("maxResults", String.valueOf(quickCodeAccountMaxResults));
			quickCodeAccountParams.put("entityName", entityName);
			quickCodeAccountParams.put("fieldNames", accountFieldNames);
			if ("#".equals(quickCode)) {
				quickCodeAccountParams.put("criteria", "quickCode {is null} ORDER BY accountId asc");
			} else {
				quickCodeAccountParams.put("criteria", "(quickCode like '" + quickCode + "%') ORDER BY quickCode {is null},accountId asc");
			}
			params = quickCodeAccountParams;
		} else {
			quickCodeContactFirstResult = 0;
			quickCodeContactParams.put("firstResult", String.valueOf(quickCodeContactFirstResult));
			quickCodeContactParams.put("maxResults", String.valueOf(quickCodeContactMaxResults));
			quickCodeContactParams.put("entityName", entityName);
			quickCodeContactParams.put("fieldNames", contactFieldNames);
			if ("#".equals(quickCode)) {
				quickCodeContactParams.put("criteria", "quickCode {is null} ORDER BY contactId asc");
			} else {
				quickCodeContactParams.put("criteria", "(quickCode like '" + quickCode + "%') ORDER BY quickCode {is null},contactId asc");
			}
			params = quickCodeContactParams;
		}
		HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						if (JsonUtil.hasError(response)) {
							// 数据接收失败
							ToastUtils.showToast(
									activity,
									R.string.backend_data_request_fail);
						} else {
							LogUtils.logDebug("contactListDataFromQuickCode", response);
							if (entityName.equals("Contact")) {
								DynamicListViewJsonEntity entity = JsonUtil
										.parseListViewEntity(response);
								List<Map<String, String>> tempList = new ArrayList<Map<String, String>>();
								tempList = entity.getData();
								StringUtils.sortEntityData(entity, "contactName");
								contactData = tempList;
								if (contactData.size() < contactMaxResults) {
									contactList.showNoMoreData();
								}
								// Rows go into the existing adapters, so the quick search assumes
								// the first load has built them.
								contactAdapter.setNewData(contactData);
							} else {
								DynamicAccountExpandableListViewJsonEntity entity = parseAccountList(response);
								List<Map<String, String>> tempList = new ArrayList<Map<String, String>>();
								tempList = entity.getData();
								StringUtils.sortEntityData(entity, "accountName");
								Map<String, List<Map<String, String>>> contactsMapTemp = new HashMap<String, List<Map<String, String>>>();
								contactsMapTemp = entity.getContacts();
								accountData = tempList;
								accountContactsMap = contactsMapTemp;
								if (accountData.size() < accountMaxResults) {
									accountExpandableList.showNoMoreData();
								}
								accountAdapter.setNewData(accountData,
										accountContactsMap);
							}
						}
					}
				});
	}

	/**
	 * 联系人筛选结果的分页
	 * 
	 * @param isAppending
	 */
	private void pageContacts(boolean isAppending) {
		// Pages the applyCriteria result for contacts. Appending advances the filter offset by 20,
		// and refreshing resets it to 0; results are re-sorted by name in both cases.
		if (isAppending) {
			contactFilterFirstResult += contactFilterMaxResults;
			contactFilterParams.remove("firstResult");
			contactFilterParams.put("firstResult",
					String.valueOf(contactFilterFirstResult));
			loadContactPage(contactFilterParams, true, true);
		} else {
			contactFilterParams.remove("firstResult");
			contactFilterFirstResult = 0;
			contactFilterParams.put("firstResult",
					String.valueOf(contactFilterFirstResult));
			loadContactPage(contactFilterParams, true, false);
		}
	}

	/**
	 * 客户筛选结果的分页
	 * 
	 * @param isAppending
	 */
	private void pageAccounts(boolean isAppending) {
		// Account counterpart of pageContacts, paging accountFilterParams.
		if (isAppending) {
			accountFilterFirstResult += accountFilterMaxResults;
			accountFilterParams.remove("firstResult");
			accountFilterParams.put("firstResult",
					String.valueOf(accountFilterFirstResult));
			loadAccountPage(accountFilterParams, true, true);
		} else {
			accountFilterParams.remove("firstResult");
			accountFilterFirstResult = 0;
			accountFilterParams.put("firstResult",
					String.valueOf(accountFilterFirstResult));
			loadAccountPage(accountFilterParams, true, false);
		}
	}

	/**
	 * 设置图标
	 */
	private void setIconDrawable(ImageView view, com.c.a.a.b.a_2 icon) {
		// Creates a new icon object on each call, keeps only the last one in iconDrawable, and
		// sets it as the view's background.
		iconDrawable = new com.c.a.a.a_2(activity, icon);
		iconDrawable.c(R.color.dark_gray_noalpha).a(32).setAlpha(200);
		view.setBackgroundDrawable(iconDrawable);
	}

	/**
	 * 根据筛选项组装查询条件并执行筛选
	 */
	private void applyFilter() {
		// Builds one condition per filled input. A picked field gives an OR group such as
		// "((status =1) or (status =2))" once the trailing " or " (4 chars) is cut. Text gives
		// "(name like '%Li%')" with quotes doubled. Dates give > start and <= end, lookups compare
		// ids, and numbers must pass isNumber.
		StringBuffer buffer = new StringBuffer();
		List<String> conditions = new ArrayList<String>();
		// 选项
		for (String field : selectedPickValues.keySet()) {
			// A field whose selections were all unchecked keeps an empty set and is skipped.
			if (selectedPickValues.get(field).size() > 0) {
				buffer.delete(0, buffer.length());
				buffer.append("(");
				for (String value : selectedPickValues.get(field)) {
					buffer.append(value).append(" or ");
				}
				buffer.delete(buffer.length() - 4, buffer.length());
				buffer.append(")");
				conditions.add(buffer.toString());
			}
		}
		// 文字
		for (String field : textFilterFields.keySet()) {
			String value = textFilterFields.get(field).getText().toString();
			if (value != null && !"".equals(value)) {
				buffer.delete(0, buffer.length());
				buffer.append("(");
				buffer.append(field + " like '%" + value.replace("'", "''") + "%'");
				buffer.append(")");
				conditions.add(buffer.toString());
			}
		}
		// 开始日期
		for (String field : startDateFields.keySet()) {
			String value = startDateFields.get(field).getText().toString();
			if (value != null && !"".equals(value)) {
				buffer.delete(0, buffer.length());
				buffer.append("(" + field + " > '" + value.replace("'", "''") + "')");
				conditions.add(buffer.toString());
			}
		}
		// 结束日期
		for (String field : endDateFields.keySet()) {
			String value = endDateFields.get(field).getText().toString();
			if (value != null && !"".equals(value)) {
				buffer.delete(0, buffer.length());
				buffer.append("(" + field + " <= '" + value.replace("'", "''") + "')");
				conditions.add(buffer.toString());
			}
		}
		// 关联字段
		for (String field : lookupIdValues.keySet()) {
			String value = lookupIdValues.get(field);
			if (value != null && !"".equals(value)) {
				buffer.delete(0, buffer.length());
				buffer.append("(" + field + " = '" + value.replace("'", "''") + "')");
				conditions.add(buffer.toString());
			}
		}
		// 数字下限
		for (String field : numStartFields.keySet()) {
			String value = numStartFields.get(field).getText().toString();
			if (value != null && !"".equals(value) && isNumber(value)) {
				buffer.delete(0, buffer.length());
				buffer.append("(" + field + " > " + value.trim() + ")");
				conditions.add(buffer.toString());
			}
		}
		// 数字上限
		for (String field : numEndFields.keySet()) {
			String value = numEndFields.get(field).getText().toString();
			if (value != null && !"".equals(value) && isNumber(value)) {
				buffer.delete(0, buffer.length());
				buffer.append("(" + field + " <= " + value.trim() + ")");
				conditions.add(buffer.toString());
			}
		}
		// Joins the conditions with " and " and cuts the last five characters, so "(a) and (b) and
		// " becomes "(a) and (b)". With nothing filled, a toast asks for criteria instead.
		buffer.delete(0, buffer.length());
		Iterator<String> iterator = conditions.iterator();
		while (iterator.hasNext()) {
			buffer.append(iterator.next() + " and ");
		}
		if (buffer.length() != 0) {
			buffer.delete(buffer.length() - 5, buffer.length());
			filterText.setTextColor(getResources().getColor(R.color.baby_blue));
			LogUtils.logDebug("12345", buffer.toString());
			pagerInitialized = true;
			filterActive = true;
			this.userCriteria = buffer.toString();
			String criteria = this.userCriteria;
			// A saved filter's baseCriteria wraps the form criteria as "((base) and (form))".
			if (baseCriteria != null && !"".equals(baseCriteria)) {
				criteria = "((" + baseCriteria + ") and (" + this.userCriteria + "))";
			}
			// Only the current page gets the filtered query with its order clause; the other list
			// reloads with its default criteria. pagerInitialized was set earlier, so loadAccounts
			// does not rebuild the pager.
			if (currentPageIndex == accountPageIndex) {
				String accountCriteria = appendOrderBy(criteria, false);
				accountFirstResult = 0;
				contactFirstResult = 0;
				loadAccounts(accountCriteria);
				loadContacts(contactDefaultCriteria, true);
				accountFilterName = "客户筛选条件";
				setFilterCriteria(criteria);
			} else {
				String contactCriteria = appendOrderBy(criteria, true);
				contactFirstResult = 0;
				accountFirstResult = 0;
				loadContacts(contactCriteria, true);
				loadAccounts(accountDefaultCriteria);
				contactFilterName = "联系人筛选条件";
				setFilterCriteria(criteria);
			}
			filterPopup.dismiss();
		} else {
			ToastUtils.showToast(getActivity(), R.string.no_account_filter_criteria);
		}
	}

	// 判断输入是否为数字
	private static boolean isNumber(String value) {
		// After trimming, BigDecimal accepts forms like "-2.5" and "1e3" and rejects "" or "abc".
		// applyFilter inserts the trimmed text unquoted.
		try {
			new BigDecimal(value.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * 按当前排序方式追加排序条件
	 * 
	 * @param criteria
	 * @param isContact
	 */
	private String appendOrderBy(String criteria, boolean isContact) {
		// Contacts get only the order clause, while accounts also get the high-sea exclusion.
		// Under name sort, "(x)" becomes "(x) and owningHighSea { is null } order by accountName
		// asc". An unknown sortOrder adds nothing.
		String orderBy = "";
		if ("sortByName".equals(sortOrder)) {
			orderBy = isContact ? " order by contactName asc" : " and owningHighSea { is null } order by accountName asc";
		} else if ("sortByCreatedOn".equals(sortOrder)) {
			orderBy = isContact ? " order by createdOn desc" : " and owningHighSea { is null } order by createdOn desc";
		} else if ("sortByLastTime".equals(sortOrder)) {
			orderBy = isContact ? " order by modifiedOn desc" : " and owningHighSea { is null } order by modifiedOn desc";
		}
		return criteria + orderBy;
	}

	/**
	 * 清空已选的筛选项
	 */
	private void clearFilters() {
		// Rebuilds unchecked states for every PickList field in searchFields, which needs that
		// field's entries in pickListEntries. It then resets each check icon, empties every input,
		// and drops lookup ids and pick selections.
		pickCheckStates.clear();
		for (CustomizableLayoutField field : searchFields) {
			if (field.getFieldType().equals("PickList")) {
				Map<Integer, Boolean> mapBuilder = new HashMap<Integer, Boolean>();
				for (int i = 0; i < pickListEntries.get(field.getFieldName()).size(); i++) {
					mapBuilder.put(i, false);
				}
				pickCheckStates.put(field.getFieldName(), mapBuilder);
			}
		}
		for (String field : pickLayouts.keySet()) {
			for (int i = 0; i < pickLayouts.get(field).getChildCount(); i++) {
				setIconDrawable((ImageView) pickLayouts.get(field).getChildAt(i)
						.findViewById(R.id.account_filter_item_btn),
						com.c.a.a.b.a_2.fa_square_o);
			}
		}
		selectedPickValues.clear();
		for (String field : textFilterFields.keySet()) {
			String value = textFilterFields.get(field).getText().toString();
			if (value != null && !"".equals(value)) {
				textFilterFields.get(field).setText("");
			}
		}
		for (String field : startDateFields.keySet()) {
			String value = startDateFields.get(field).getText().toString();
			if (value != null && !"".equals(value)) {
				startDateFields.get(field).setText("");
			}
		}
		for (String field : endDateFields.keySet()) {
			String value = endDateFields.get(field).getText().toString();
			if (value != null && !"".equals(value)) {
				endDateFields.get(field).setText("");
			}
		}
		for (String field : numStartFields.keySet()) {
			String value = numStartFields.get(field).getText().toString();
			if (value != null && !"".equals(value)) {
				numStartFields.get(field).setText("");
			}
		}
		for (String field : numEndFields.keySet()) {
			String value = numEndFields.get(field).getText().toString();
			if (value != null && !"".equals(value)) {
				numEndFields.get(field).setText("");
			}
		}
		for (String field : lookupFields.keySet()) {
			String value = lookupFields.get(field).getText().toString();
			if (value != null && !"".equals(value)) {
				lookupFields.get(field).setText("");
			}
		}
		lookupIdValues.clear();
	}

	// 隐藏软键盘
	private void hideKeyboard(View view) {
		((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	// 显示软键盘
	public static void showKeyboard(Context context, View view) {
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
	}

	/**
	 * Null until applyCriteria, applyFilter or the "all" choice sets it. The sorted loaders treat
	 * null and "" alike.
	 */
	private String getFilterCriteria() {
		return filterCriteria;
	}

	private void setFilterCriteria(String filterCriteria) {
		this.filterCriteria = filterCriteria;
	}

	// 读取保存的排序方式
	private String loadSavedOrder() {
		// One sort order per user id, shared by both entities and defaulting to "sortByName".
		return searchFieldsPrefs.getString(WiseApplication.getCurrentUserId() + "accountOrderBy", "sortByName");
	}

	// 保存排序方式
	private void saveOrder(String order) {
		searchFieldsEditor.putString(WiseApplication.getCurrentUserId() + "accountOrderBy", order.toString());
		searchFieldsEditor.commit();
	}
}
