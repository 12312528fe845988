/*
 * Shows one contact's detail screen: a ViewPager whose slot 0 is the contact's own field layout
 * and whose slots 1–4 hold pages for the contact's related menus. On creation it reads the ids
 * from the intent and fires the custom-menu request and three privilege requests, whose responses
 * arrive in no fixed order. The menu response filters the menu list and starts layout loading, and
 * the layout page callback starts a chain that builds slot pages one after another before the
 * pager is set up once. After that, tab clicks, the overflow popup, returning child screens and
 * EventBus count events replace single slot pages and refresh tab labels and counts. The "new" and
 * "more" popups launch event, approval, generic-entity, edit, assign, share, comment and delete
 * flows, gated by privilege flags that stay false until their responses arrive.
 */
package com.velnorel.tubaobao.activity.crm.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.CustomizableLayoutActivity;
import com.velnorel.tubaobao.activity.OnPopMenuShowListener;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.crm.approval.NewApprovalActivity;
import com.velnorel.tubaobao.activity.crm.event.EventActivity;
import com.velnorel.tubaobao.activity.crm.event.EventEditActivity;
import com.velnorel.tubaobao.activity.crm.listview.XListView;
import com.velnorel.tubaobao.activity.customizable.GenericActivity;
import com.velnorel.tubaobao.activity.customizable.GenericAuditFlowListActivity;
import com.velnorel.tubaobao.activity.customizable.GenericCommentActivity;
import com.velnorel.tubaobao.activity.pushchat.widget.dialog.MessageDialogHelper;
import com.velnorel.tubaobao.model.CustomizableHomeNumber;
import com.velnorel.tubaobao.model.CustomizableLayoutJsonEntity;
import com.velnorel.tubaobao.model.DynamicListViewJsonEntity;
import com.velnorel.tubaobao.model.Menu;
import com.velnorel.tubaobao.model.RecordCustomMenuEntity;
import com.velnorel.tubaobao.model.RecordMenu;
import com.velnorel.tubaobao.model.SerializableMap;
import com.velnorel.tubaobao.model.privilege.Privileges;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.DensityUtils;
import com.velnorel.tubaobao.utils.DialogUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.widget.GoogleIconTextView;
import com.velnorel.tubaobao.widget.MarqueeView;
import com.velnorel.tubaobao.widget.popup.PopupMenuHelper;

import com.popup.menu.listener.OperItemClickListener;
import com.chat.emoji.EmojiManager;
import com.ypy.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactHomePageActivity extends BaseActivity implements
		XListView.PullListener {

	/**
	 * Entity names sent as request parameters and passed to child screens; showEntityPage and
	 * switchMenuPage compare menu names against the same literals.
	 */
	private static String accountEntityName = "Account";
	private static String contactEntityName = "Contact";
	private static String activityEntityName = "Activity";
	/**
	 * Index of the pager page in view: 0 is the contact layout, 1–4 are tab slots. switchMenuPage
	 * writes into whatever slot this names, so it must be 1–4 when that method runs.
	 */
	private int currentPageIndex;

	private ViewPager pageViewPager;
	private String contactId;
	private String contactName;
	private String accountId;
	private String accountName;
	private DynamicListViewJsonEntity listEntity;
	/**
	 * Set from the intent and by clicks on tabs 1 and 3 to "eventList" or "fileList"; onRefresh
	 * and onLoadMore branch on it.
	 */
	private String refreshType;
	private JSONObject contactLayoutJson;
	private JSONObject accountLayoutJson;
	/**
	 * Page shown in slot 1; accountPageView, threePageView and fourPageView hold slots 2, 3 and 4.
	 * They are filled by the build chain in setPageView and replaced by loadPageContent and
	 * switchMenuPage.
	 */
	private View onePageView;
	private ImageView backImageView;
	private RelativeLayout newButtonLayout;
	private RelativeLayout moreButtonLayout;
	/**
	 * Privilege flags start false and are set only when each privilege response arrives, so a menu
	 * action used before then is refused with the no-privileges toast.
	 */
	private boolean canCreateContact;
	private boolean canReadContact;
	private boolean canWriteContact;
	private boolean canDeleteContact;
	private boolean canShareContact;
	private boolean canAssignContact;
	private boolean canCreateAccount;
	private boolean canReadAccount;
	private boolean canWriteAccount;
	private boolean canDeleteAccount;
	private boolean canShareAccount;
	private boolean canAssignAccount;
	private boolean canImportAccount;
	private boolean canCreateActivity;
	private boolean canReadActivity;
	private boolean canWriteActivity;
	private boolean canDeleteActivity;
	private boolean canShareActivity;
	private boolean canCreateTask;
	private boolean canCreateApproval;
	private boolean canReadApproval;
	private boolean canWriteApproval;
	private boolean canDeleteApproval;
	private boolean canShareApproval;
	private boolean canAssignApproval;
	private LinearLayout menusLayout;
	private RelativeLayout oneMenuLayout;
	private RelativeLayout twoMenuLayout;
	private RelativeLayout threeMenuLayout;
	private RelativeLayout fourMenuLayout;
	/**
	 * Maps a menu name to the slot field that shows it ("onePageView" to "fourPageView"). Count
	 * updates read it to find the count TextView, so every slot change also rewrites the entry for
	 * its menu.
	 */
	private Map<String, String> pageViewTypes;
	/**
	 * True once slot 4 shows a chosen menu instead of the "更多" overflow entry. With more than four
	 * menus, slot 4's count is written only while this is true.
	 */
	private boolean fourPageExpanded = false;
	/**
	 * Set in onResume and cleared in onPause; count events are ignored while it is false.
	 */
	private boolean isResumed;
	/**
	 * Menu name of the tab page last chosen; onResume rebuilds that page so it shows fresh data
	 * after a child screen closes.
	 */
	private String lastMenuName;
	/**
	 * Raised after a successful assign so layout errors during the reload are not toasted; cleared
	 * again when a layout page callback arrives.
	 */
	private boolean suppressErrorToast;
	private boolean useComment = false;
	/**
	 * Kept as a field because the popup click listener resolves the clicked position against the
	 * same list that was shown; countMenuItems serves the overflow popup the same way.
	 */
	private ArrayList<String> moreMenuItems;
	private ArrayList<String> countMenuItems;
	private boolean useAuditFlow = false;
	private boolean showPreviousStep;
	/**
	 * Raw audit-history response, kept so onAuditFlowClick can decide between choosing a flow and
	 * opening the history list without a new request.
	 */
	private String auditFlowResponse;
	private ArrayList<String> auditFlowNames;
	/**
	 * Audit flow id to flow name, from the last getAutitFlows response; auditFlowNames holds its
	 * values in the order shown in the popup.
	 */
	private HashMap<String, String> auditFlowMap;
	private LinearLayout auditResultLayout;
	private RelativeLayout auditFlowLayout;
	private MarqueeView auditFlowMarquee;
	private List<RecordMenu> relateMenus;
	private View contactPageView;
	private View accountPageView;
	private View threePageView;
	private View fourPageView;
	private LinearLayout tabTitleLayout;
	private TextView contactsLabel;
	private TextView activitiesLabel;
	private TextView fileLabel;
	private TextView moreLabel;
	private TextView contactsCount;
	private TextView activitiesCount;
	private TextView fileCount;
	private TextView moreCount;
	private GoogleIconTextView moreIconView;
	private TextView contactsNameView;
	private RelativeLayout contactsButton;
	private RelativeLayout activitiesButton;
	private RelativeLayout accountHomeButton;
	private RelativeLayout fileButton;
	private RelativeLayout moreButton;

	private AccountAttachmentFragment attachmentPage;
	private AccountContactEventFragment activityPage;
	private AccountEventTab approvalPage;

	/**
	 * Menu label to menu id, the fallback source for generic entity creation when the response
	 * carries no record menus.
	 */
	private Map<String, String> relateItemsMap;
	private List<RecordMenu> recordMenus;
	private List<Menu> showMenus;
	/**
	 * Menu name to a criteria template; loadMenuPage and createMenuPage format contactId into it
	 * before loading the list.
	 */
	private Map<String, String> showMenuCriteria;
	private List<Menu> visibleMenus;
	/**
	 * Names of the menus placed on tabs 1–3, in tab order, so indexOf plus one gives the slot.
	 * Slot 4 is never added, which makes every other visible menu an overflow candidate.
	 */
	private List<String> tabMenuNames;
	/**
	 * Menu id to the field names in that entity that reference the contact;
	 * accountReferenceFieldNameMap does the same for the parent account. openGenericEntity uses
	 * both to prefill a new record.
	 */
	private Map<String, List<String>> referenceFieldNameMap;
	private Map<String, List<String>> accountReferenceFieldNameMap;

	/**
	 * The list the pager adapter reads: index 0 is the contact page and indexes 1–4 the tab slots.
	 * Adapters are built over this same list, so replacing an entry and setting a new adapter is
	 * how a page is swapped.
	 */
	private List<View> pageViews = new ArrayList<View>();
	private int pageSize = 20;
	/**
	 * Latest menu name to record count from queryRecordCounts. It starts empty, so overflow items
	 * show bare labels until the first count response.
	 */
	private Map<String, Integer> recordCounts = new HashMap<String, Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_home_page_activity_layout_view);
		// The loading dialog stays up until setupViewPager dismisses it at the end of the page
		// build chain.
		DialogUtils.showLoadingWithTimeout(this).show();// 转圈圈
		// Registration lets onEventMainThread receive CustomizableHomeNumber count events;
		// onDestroy unregisters.
		EventBus.getDefault().register(this); // eventBus注册
		// Views must be found before bindListeners attaches handlers to them.
		findViews();
		bindListeners();
		// 初始化联系人ID、所属客户的ID
		contactId = getIntent().getStringExtra("contactId");
		accountId = getIntent().getStringExtra("accountId");
		accountName = getIntent().getStringExtra("accountName");
		refreshType = getIntent().getStringExtra("refreshType");

		// These four requests run in parallel. Only the menu response drives page building; the
		// privilege responses just set flags, so pages may be shown before the flags are known.
		loadCustomMenu();
		checkContactPrivileges();
		checkActivityPrivileges();
		checkApprovalPrivileges();
	}

	/**
	 * Fetches the contact's menu configuration. A record flagged as deleted closes the screen;
	 * otherwise the response fills the menu, criteria and reference maps, the title name and the
	 * visible menu list, then starts layout loading.
	 */
	private void loadCustomMenu() {
		RequestParams params = new RequestParams();
		params.put("entityName", contactEntityName);
		params.put("entityId", contactId);
		HttpUtils.post("mobileApp/getCustomMenu", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						LogUtils.logError("AsyncHttpClient", content);
						if (JsonUtil.isErrorResponse(content)) {
							Toast.makeText(ContactHomePageActivity.this,
									getString(R.string.request_data_wrong),
									Toast.LENGTH_SHORT).show();
						} else {
							RecordCustomMenuEntity relateMap = JsonUtil.fromJson(
									content,
									new TypeToken<RecordCustomMenuEntity>() {
									});
							// The screen cannot show a deleted record, so it reports that and
							// finishes without building any page.
							if (relateMap.isDeleted()) {
								Toast.makeText(
										ContactHomePageActivity.this,
										getResources()
												.getString(
														R.string.current_record_is_delete),
										Toast.LENGTH_LONG).show();
								finish();
							} else {
								relateItemsMap = relateMap.getRelateItemsMap();
								recordMenus = relateMap.getRecordMenu();
								showMenus = relateMap.getShowMenu();
								showMenuCriteria = relateMap
										.getShowMenuCriteria();
								referenceFieldNameMap = relateMap
										.getReferenceFieldNameMap();
								accountReferenceFieldNameMap = relateMap
										.getAccountReferenceFieldNameMap();
								contactName = relateMap.getShowLabel();
								contactsNameView.setText(contactName);

								// The lists are created anew on each call, so reloadData after an
								// assign rebuilds tabs from scratch instead of appending to old
								// entries.
								visibleMenus = new ArrayList<Menu>();
								tabMenuNames = new ArrayList<String>();
								pageViewTypes = new HashMap<String, String>();
								// Drops the contact's own "资料" menu, since the contact layout
								// already fills slot 0. Example: showMenus [Contact/"资料",
								// Activity, Task] gives visibleMenus [Activity, Task].
								for (Menu menu : showMenus) {
									if (contactEntityName
											.equals(menu.getMenuName())
											&& "资料".equals(menu.getMenuLabel())) {
										continue;
									} else {
										visibleMenus.add(menu);
									}
								}
								// Layout loading comes last because its page callback starts the
								// slot chain, which reads visibleMenus and pageViewTypes set
								// above.
								loadLayouts();
							}
						}
					}
				});
	}

	private void findViews() {
		backImageView = (ImageView) findViewById(R.id.contact_home_page_back_img);
		tabTitleLayout = (LinearLayout) findViewById(R.id.contact_home_page_activity_viewpager_title);
		accountHomeButton = (RelativeLayout) findViewById(R.id.contact_home_page_activity_account_home_btn);
		contactsNameView = (TextView) findViewById(R.id.contact_home_page_activity_account_contacts_name);
		contactsButton = (RelativeLayout) findViewById(R.id.contact_home_page_activity_account_contacts_btn);
		activitiesButton = (RelativeLayout) findViewById(R.id.contact_home_page_activity_account_activities_btn);
		fileButton = (RelativeLayout) findViewById(R.id.contact_home_page_activity_account_file_btn);
		moreButton = (RelativeLayout) findViewById(R.id.contact_home_page_activity_account_more_btn);
		contactsLabel = (TextView) findViewById(R.id.contact_home_page_activity_account_contacts_label);
		activitiesLabel = (TextView) findViewById(R.id.contact_home_page_activity_account_activities_label);
		fileLabel = (TextView) findViewById(R.id.contact_home_page_activity_file_label);
		moreLabel = (TextView) findViewById(R.id.contact_home_page_activity_more_label);
		contactsCount = (TextView) findViewById(R.id.contact_home_page_activity_account_contacts_number);
		activitiesCount = (TextView) findViewById(R.id.contact_home_page_activity_account_activities_number);
		fileCount = (TextView) findViewById(R.id.contact_home_page_activity_file_number);
		moreCount = (TextView) findViewById(R.id.contact_home_page_activity_more_number);
		moreIconView = (GoogleIconTextView) findViewById(R.id.contact_home_page_activity_more_number_gtv);
		newButtonLayout = (RelativeLayout) findViewById(R.id.contact_home_page_activity_new_btn);
		moreButtonLayout = (RelativeLayout) findViewById(R.id.contact_home_page_activity_more_btn);
		menusLayout = (LinearLayout) findViewById(R.id.contact_home_page_activity_menus_lay);
		oneMenuLayout = (RelativeLayout) findViewById(R.id.contact_home_page_activity_one_menu_lay);
		twoMenuLayout = (RelativeLayout) findViewById(R.id.contact_home_page_activity_two_menu_lay);
		threeMenuLayout = (RelativeLayout) findViewById(R.id.contact_home_page_activity_third_menu_lay);
		fourMenuLayout = (RelativeLayout) findViewById(R.id.contact_home_page_activity_four_menu_lay);
		auditFlowLayout = (RelativeLayout) findViewById(R.id.contact_home_page_activity_audit_flow_layout);
		auditFlowMarquee = (MarqueeView) findViewById(R.id.contact_home_page_activity_audit_flow_marquee_view);
	}

	/**
	 * One ButtonClickListener dispatches the header buttons and the audit banner by view id; the
	 * five tab buttons each get a TabClickListener that compares the clicked view instead.
	 */
	private void bindListeners() {
		ButtonClickListener buttonClick = new ButtonClickListener();
		newButtonLayout.setOnClickListener(buttonClick);
		moreButtonLayout.setOnClickListener(buttonClick);
		backImageView.setOnClickListener(buttonClick);
		moreButton.setOnClickListener(new TabClickListener());
		accountHomeButton.setOnClickListener(new TabClickListener());
		contactsButton.setOnClickListener(new TabClickListener());
		activitiesButton.setOnClickListener(new TabClickListener());
		fileButton.setOnClickListener(new TabClickListener());
		auditFlowLayout.setOnClickListener(buttonClick);
		// A press on the scrolling audit marquee acts like a click on the banner. Returning false
		// leaves the event unconsumed, so the marquee still handles the touch itself.
		auditFlowMarquee.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					onAuditFlowClick(v);
				}
				return false;
			}
		});
	}

	/**
	 * Sends the six activity and task privilege codes as a JSON list and reads the answer as a map
	 * from code to Boolean, one flag per code sent.
	 */
	private void checkActivityPrivileges() {
		List<Integer> pCodeList = new ArrayList<Integer>();
		pCodeList.add(Privileges.CREATE_ACTIVITY.getCode());
		pCodeList.add(Privileges.READ_ACTIVITY.getCode());
		pCodeList.add(Privileges.WRITE_ACTIVITY.getCode());
		pCodeList.add(Privileges.DELETE_ACTIVITY.getCode());
		pCodeList.add(Privileges.SHARE_ACTIVITY.getCode());
		pCodeList.add(Privileges.CREATE_TASK.getCode());

		RequestParams params = new RequestParams();

		params.put("pCodeList", JsonUtil.toJson(pCodeList));
		HttpUtils.post("mobileApp/checkPrivileges", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String data) {
						LogUtils.logError("AsyncHttpClient", data);
						if (JsonUtil.isErrorResponse(data)) {
							Toast.makeText(ContactHomePageActivity.this,
									getString(R.string.request_data_wrong),
									Toast.LENGTH_SHORT).show();
						} else {
							listEntity = JsonUtil.parseListViewEntity(data);
							Map<Integer, Boolean> privilegesJson = JsonUtil
									.fromJson(data,
											new TypeToken<Map<Integer, Boolean>>() {
											});
							// Keys are the same Privileges codes that were sent, so each flag
							// reads the answer for its own code.
							canCreateActivity = privilegesJson.get(Privileges.CREATE_ACTIVITY.getCode());
							canReadActivity = privilegesJson.get(Privileges.READ_ACTIVITY.getCode());
							canWriteActivity = privilegesJson.get(Privileges.WRITE_ACTIVITY.getCode());
							canDeleteActivity = privilegesJson.get(Privileges.DELETE_ACTIVITY.getCode());
							canShareActivity = privilegesJson.get(Privileges.SHARE_ACTIVITY.getCode());
							canCreateTask = privilegesJson.get(Privileges.CREATE_TASK.getCode());
						}
					}
				});
	}

	/**
	 * Same pattern as the activity check, for the six approval privilege codes.
	 */
	private void checkApprovalPrivileges() {
		List<Integer> pCodeList = new ArrayList<Integer>();
		pCodeList.add(Privileges.CREATE_APPROVAL.getCode());
		pCodeList.add(Privileges.READ_APPROVAL.getCode());
		pCodeList.add(Privileges.WRITE_APPROVAL.getCode());
		pCodeList.add(Privileges.DELETE_APPROVAL.getCode());
		pCodeList.add(Privileges.SHARE_APPROVAL.getCode());
		pCodeList.add(Privileges.ASSIGN_APPROVAL.getCode());

		RequestParams params = new RequestParams();

		params.put("pCodeList", JsonUtil.toJson(pCodeList));
		HttpUtils.post("mobileApp/checkPrivileges", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String data) {
						LogUtils.logError("AsyncHttpClient", data);
						if (JsonUtil.isErrorResponse(data)) {
							Toast.makeText(ContactHomePageActivity.this,
									getString(R.string.request_data_wrong),
									Toast.LENGTH_SHORT).show();
						} else {
							listEntity = JsonUtil.parseListViewEntity(data);
							Map<Integer, Boolean> privilegesJson = JsonUtil
									.fromJson(data,
											new TypeToken<Map<Integer, Boolean>>() {
											});
							canCreateApproval = privilegesJson.get(Privileges.CREATE_APPROVAL.getCode());
							canReadApproval = privilegesJson.get(Privileges.READ_APPROVAL.getCode());
							canWriteApproval = privilegesJson.get(Privileges.WRITE_APPROVAL.getCode());
							canDeleteApproval = privilegesJson.get(Privileges.DELETE_APPROVAL.getCode());
							canShareApproval = privilegesJson.get(Privileges.SHARE_APPROVAL.getCode());
							canAssignApproval = privilegesJson.get(Privileges.ASSIGN_APPROVAL.getCode());
						}
					}
				});
	}

	/**
	 * Unlike the other two checks this one also sends the contact id as objectId, so contact and
	 * account rights are asked for this record, not only in general.
	 */
	private void checkContactPrivileges() {
		List<Integer> pCodeList = new ArrayList<Integer>();
		pCodeList.add(Privileges.CREATE_CONTACT.getCode());
		pCodeList.add(Privileges.READ_CONTACT.getCode());
		pCodeList.add(Privileges.WRITE_CONTACT.getCode());
		pCodeList.add(Privileges.DELETE_CONTACT.getCode());
		pCodeList.add(Privileges.SHARE_CONTACT.getCode());
		pCodeList.add(Privileges.ASSIGN_CONTACT.getCode());
		pCodeList.add(Privileges.CREATE_ACCOUNT.getCode());
		pCodeList.add(Privileges.READ_ACCOUNT.getCode());
		pCodeList.add(Privileges.WRITE_ACCOUNT.getCode());
		pCodeList.add(Privileges.DELETE_ACCOUNT.getCode());
		pCodeList.add(Privileges.SHARE_ACCOUNT.getCode());
		pCodeList.add(Privileges.ASSIGN_ACCOUNT.getCode());
		pCodeList.add(Privileges.IMPORT_ACCOUNT.getCode());

		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtil.toJson(pCodeList));
		params.put("objectId", contactId);

		HttpUtils.post("mobileApp/checkPrivileges", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String data) {
						LogUtils.logError("AsyncHttpClient", data);
						if (JsonUtil.isErrorResponse(data)) {
							Toast.makeText(ContactHomePageActivity.this,
									getString(R.string.request_data_wrong),
									Toast.LENGTH_SHORT).show();
						} else {
							Map<Integer, Boolean> privilegesJson = JsonUtil
									.fromJson(data,
											new TypeToken<Map<Integer, Boolean>>() {
											});
							canCreateContact = privilegesJson.get(Privileges.CREATE_CONTACT.getCode());
							canReadContact = privilegesJson.get(Privileges.READ_CONTACT.getCode());
							canWriteContact = privilegesJson.get(Privileges.WRITE_CONTACT.getCode());
							canDeleteContact = privilegesJson.get(Privileges.DELETE_CONTACT.getCode());
							canShareContact = privilegesJson.get(Privileges.SHARE_CONTACT.getCode());
							canAssignContact = privilegesJson.get(Privileges.ASSIGN_CONTACT.getCode());
							canCreateAccount = privilegesJson.get(Privileges.CREATE_ACCOUNT.getCode());
							canReadAccount = privilegesJson.get(Privileges.READ_ACCOUNT.getCode());
							canWriteAccount = privilegesJson.get(Privileges.WRITE_ACCOUNT.getCode());
							canDeleteAccount = privilegesJson.get(Privileges.DELETE_ACCOUNT.getCode());
							canShareAccount = privilegesJson.get(Privileges.SHARE_ACCOUNT.getCode());
							canAssignAccount = privilegesJson.get(Privileges.ASSIGN_ACCOUNT.getCode());
							canImportAccount = privilegesJson.get(Privileges.IMPORT_ACCOUNT.getCode());
						}
					}
				});
	}

	/**
	 * 加载自定义布局
	 */
	private void loadLayouts() {
		// Loads the contact's field layout with three callbacks: the page callback puts the built
		// page into slot 0 and starts the slot chain, the layout callback reads the comment and
		// audit switches and keeps the layout data, and the error callback toasts unless
		// suppressed.
		AccountFieldHelper
				.initFieldViews(
						this,
						contactEntityName,
						contactId,
						new OnPopMenuShowListener() {
							@Override
							public void onAnchorClick(View page) {
								// A page has arrived, so later layout errors are shown again after
								// a reload.
								suppressErrorToast = false;
								contactPageView = page;
								loadMenuPages();
							}
						}, new CustomizableLayoutActivity.LayoutLoadListener() {
							@Override
							public void onLayoutLoaded(
									CustomizableLayoutJsonEntity customizableLayoutJsonEntity) {
								try {
									// These switches decide whether the more menu offers a comment
									// entry and whether the audit banner is loaded.
									useComment = customizableLayoutJsonEntity
											.getUseComment();
									useAuditFlow = customizableLayoutJsonEntity
											.getUseAuditFlow();
									if (useAuditFlow) {
										loadAuditFlow();
									}
									Map<String, String> customMap = customizableLayoutJsonEntity
											.getData();
									// The layout data map is serialised to a JSON string and
									// parsed back into a JSONObject kept in contactLayoutJson.
									String layoutContent = JsonUtil
											.toJson(customMap);
									contactLayoutJson = new JSONObject(
											layoutContent);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}, new CustomizableLayoutActivity.ErrorMessageCallback() {
							@Override
							public void onError(String message) {
								if (!suppressErrorToast) {
									ToastUtils.showText(ContactHomePageActivity.this,
											message);
								}
							}
						});
	}

	/**
	 * Starts filling slots 1–4 when there are visible menus; with none the pager is set up at once
	 * with only the contact page.
	 */
	protected void loadMenuPages() {
		if (visibleMenus.size() > 0) {
			menusLayout.setVisibility(View.VISIBLE);
			showOnePage();
		} else {
			setupViewPager();
		}
	}

	/**
	 * Each showXPage builds the slot whose number is one more than the menu's index in
	 * visibleMenus; the chain ends at slot 4, so menus past the fourth appear only through the
	 * overflow popup.
	 */
	private void showOnePage() {
		Menu menu = visibleMenus.get(0);
		showMenuPage(menu, "onePageView", 1);
	}

	protected void showTwoPage() {
		Menu menu = visibleMenus.get(1);
		showMenuPage(menu, "twoPageView", 2);
	}

	protected void showThreePage() {
		Menu menu = visibleMenus.get(2);
		showMenuPage(menu, "threePageView", 3);
	}

	protected void showFourPage() {
		Menu menu = visibleMenus.get(3);
		showMenuPage(menu, "fourPageView", 4);
	}

	/**
	 * The slot name is recorded before the page is built so count events can find it. Menu names
	 * starting "e__" always load as generic lists; other names may match a built-in page type in
	 * showEntityPage.
	 */
	private void showMenuPage(Menu menu, String pageView, int index) {
		pageViewTypes.put(menu.getMenuName(), pageView);
		if (menu.getMenuName().startsWith("e__")) {
			loadMenuPage(menu.getMenuName(), index);
		} else {
			showEntityPage(menu.getMenuName(), index);
		}
	}

	/**
	 * Builds a list page from the menu's criteria template with contactId formatted in. The list
	 * loads asynchronously, and its callback hands the finished view to setPageView, which moves
	 * the chain to the next slot.
	 */
	private void loadMenuPage(String menuName, final int index) {
		String criteria = String.format(showMenuCriteria.get(menuName),
				contactId);
		AccountContactListView listView = new AccountContactListView(this,
				criteria, menuName, null);
		listView.loadContactList(new OnPopMenuShowListener() {
			@Override
			public void onAnchorClick(View paramView) {
				setPageView(index, paramView);
			}
		});
	}

	/**
	 * Activity, Task, Approval and Attachment pages are created synchronously and advance the
	 * chain immediately; Account waits for its layout callback; any other name goes through the
	 * asynchronous list path.
	 */
	private void showEntityPage(String menuName, final int index) {
		if ("Activity".equals(menuName)) {
			setPageView(index, createActivityPage(menuName));
		} else if ("Task".equals(menuName)) {
			setPageView(index, createTaskPage(menuName));
		} else if ("Approval".equals(menuName)) {
			setPageView(index, createApprovalPage(menuName));
		} else if ("Attachment".equals(menuName)) {
			setPageView(index, createAttachmentPage(menuName));
		} else if ("Account".equals(menuName)) {
			createAccountTabPage(index);
		} else {
			loadMenuPage(menuName, index);
		}
	}

	/**
	 * Stores the finished page in the field for its slot, then builds the next slot if another
	 * visible menu exists, else sets up the pager. Example with two visible menus: slot 1 stored,
	 * showTwoPage; slot 2 stored, size 2 is not above 2, setupViewPager. Because each step waits
	 * for the previous page, setupViewPager runs once per chain.
	 */
	private void setPageView(int index, View paramView) {
		if (index == 1) {
			onePageView = paramView;
			if (visibleMenus.size() > 1) {
				showTwoPage();
			} else {
				setupViewPager();
			}
		} else if (index == 2) {
			accountPageView = paramView;
			if (visibleMenus.size() > 2) {
				showThreePage();
			} else {
				setupViewPager();
			}
		} else if (index == 3) {
			threePageView = paramView;
			if (visibleMenus.size() > 3) {
				showFourPage();
			} else {
				setupViewPager();
			}
		} else if (index == 4) {
			fourPageView = paramView;
			setupViewPager();
		}
	}

	/**
	 * Like the account tab, but without advancing the page chain. Without an account it returns the
	 * "no data" page; with one it returns an empty container that the callback fills later.
	 */
	private View createContactPage() {
		final LinearLayout pageContainer = new LinearLayout(this);
		// A contact without a parent account gets a static "no data" page instead of a layout
		// request.
		if (accountId == null || accountId.equals("")) {
			accountPageView = getLayoutInflater().inflate(
					R.layout.page_no_data_tips, null);
			TextView mTextView = (TextView) accountPageView.findViewById(
					R.id.page_no_data_remind);
			mTextView.setText(R.string.account_no_data_remind);
			accountPageView
					.setBackgroundResource(R.drawable.common_content_layout_bg);
		} else {
			AccountFieldHelper
					.initFieldViews(
							this,
							accountEntityName,
							accountId,
							new OnPopMenuShowListener() {
								@Override
								public void onAnchorClick(View page) {
									suppressErrorToast = false;
									// The container is emptied first so a repeated page callback
									// replaces the layout instead of stacking a second copy.
									pageContainer.removeAllViews();
									pageContainer.addView(page, new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.MATCH_PARENT,
											LinearLayout.LayoutParams.MATCH_PARENT));
									Log.i("TAG", "handleLayout---" + page);
								}
							}, new CustomizableLayoutActivity.LayoutLoadListener() {
								@Override
								public void onLayoutLoaded(
										CustomizableLayoutJsonEntity customizableLayoutJsonEntity) {
									try {
										Map<String, String> customMap = customizableLayoutJsonEntity
												.getData();
										String layoutContent = JsonUtil
												.toJson(customMap);
										// Keeps the parent account's layout data in
										// accountLayoutJson.
										accountLayoutJson = new JSONObject(
												layoutContent);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}, new CustomizableLayoutActivity.ErrorMessageCallback() {
								@Override
								public void onError(String message) {
									if (!suppressErrorToast) {
										ToastUtils.showText(
												ContactHomePageActivity.this,
												message);
									}
								}
							});
			return pageContainer;
		}
		return accountPageView;
	}

	/**
	 * Chain step for an "Account" menu. Without an account id the no-data page advances the chain
	 * at once; with one, the chain advances only from the layout page callback. showEntityPage
	 * ignores the returned view.
	 */
	private View createAccountTabPage(final int index) {
		if (accountId == null || accountId.equals("")) {
			accountPageView = getLayoutInflater().inflate(
					R.layout.page_no_data_tips, null);
			TextView mTextView = (TextView) accountPageView.findViewById(
					R.id.page_no_data_remind);
			mTextView.setText(R.string.account_no_data_remind);
			accountPageView
					.setBackgroundResource(R.drawable.common_content_layout_bg);
			setPageView(index, accountPageView);
		} else {
			AccountFieldHelper
					.initFieldViews(
							this,
							accountEntityName,
							accountId,
							new OnPopMenuShowListener() {
								@Override
								public void onAnchorClick(
										View accountPageView) {
									suppressErrorToast = false;
									// The callback parameter shadows the field, so the field is
									// assigned through the outer instance.
									ContactHomePageActivity.this.accountPageView = accountPageView;
									Log.i("TAG", "handleLayout---"
											+ accountPageView);
									setPageView(index, accountPageView);
								}
							}, new CustomizableLayoutActivity.LayoutLoadListener() {
								@Override
								public void onLayoutLoaded(
										CustomizableLayoutJsonEntity customizableLayoutJsonEntity) {
									try {
										Map<String, String> customMap = customizableLayoutJsonEntity
												.getData();
										String layoutContent = JsonUtil
												.toJson(customMap);
										accountLayoutJson = new JSONObject(
												layoutContent);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}, new CustomizableLayoutActivity.ErrorMessageCallback() {
								@Override
								public void onError(String message) {
									if (!suppressErrorToast) {
										ToastUtils.showText(
												ContactHomePageActivity.this,
												message);
									}
								}
							});
		}
		return accountPageView;
	}

	/**
	 * Synchronous counterpart of loadMenuPage: it returns the list view directly and does not
	 * touch the slot chain, for replacing one page after the pager exists.
	 */
	private View createMenuPage(String menuName) {
		String criteria = String.format(showMenuCriteria.get(menuName),
				contactId);
		AccountContactListView listView = new AccountContactListView(this,
				criteria, menuName, null);
		return listView.createContactListView();
	}

	private View createAttachmentPage(String menuName) {
		// The attachment criteria combine two exists clauses, one over activities and one over
		// approvals, with contactId substituted into both.
		String criteria = String.format(
				" (exists Activity[activityId=^.objectId and contactId='%s'])  "
						+ " or (exists Approval[approvalId=^.objectId and contactId='%s'])",
				contactId, contactId);
		attachmentPage = new AccountAttachmentFragment(this, criteria, menuName);
		return attachmentPage.createView();
	}

	private View createApprovalPage(String menuName) {
		// Approvals whose contactId is this contact, newest first.
		String criteria = String.format(
				" contactId='%s' order by createdOn desc ", contactId);
		approvalPage = new AccountEventTab(this, criteria, menuName);
		return approvalPage.createView();
	}

	private View createActivityPage(String menuName) {
		// The %1$s index puts contactId into both the contactId and relateId comparisons and
		// excludes systemTypeCode values 3 to 6; the fragment is kept in activityPage so onRefresh
		// and onLoadMore can reach it.
		String criteria = String
				.format("(1=1) and (contactId='%1$s' or relateId='%1$s') and "
						+ " {(systemTypeCode not in (3,4,5,6) )}  order by createdOn desc ",
						contactId);
		activityPage = new AccountContactEventFragment(this, criteria, menuName);
		return activityPage.createView();
	}

	private View createTaskPage(String menuName) {
		// Same contact match as the activity page but limited to systemTypeCode 4, newest first.
		String criteria = String.format(
				"(1=1) and (contactId='%1$s' or relateId='%1$s') and "
						+ "systemTypeCode=4  order by createdOn desc ",
				contactId);
		AccountEventListFragment taskTab = new AccountEventListFragment(this,
				criteria, menuName);
		return taskTab.createView();
	}

	/**
	 * Rebuilds pageViews from the slot fields and binds the tabs. For each visible menu up to four
	 * it shows a tab, and for tabs 1–3 it sets label, tag and tabMenuNames. Example with six
	 * menus: pageViews gets five pages, tabMenuNames three names, and menus five and six are
	 * reached only through the overflow popup.
	 */
	private void setupViewPager() {
		pageViews.clear();
		pageViews.add(contactPageView);

		if (visibleMenus.size() > 0) {
			menusLayout.setVisibility(View.VISIBLE);
			for (int i = 1; i <= visibleMenus.size(); i++) {
				switch (i) {
				case 1:
					oneMenuLayout.setVisibility(View.VISIBLE);
					activitiesLabel.setText(visibleMenus.get(0).getMenuLabel());
					activitiesButton.setTag(visibleMenus.get(0).getMenuName());
					// tabMenuNames is recreated in loadCustomMenu, so after each menu load these
					// appends start from an empty list.
					tabMenuNames.add(visibleMenus.get(0).getMenuName());
					pageViews.add(onePageView);
					break;
				case 2:
					twoMenuLayout.setVisibility(View.VISIBLE);
					contactsLabel.setText(visibleMenus.get(1).getMenuLabel());
					contactsButton.setTag(visibleMenus.get(1).getMenuName());
					tabMenuNames.add(visibleMenus.get(1).getMenuName());
					pageViews.add(accountPageView);
					break;
				case 3:
					threeMenuLayout.setVisibility(View.VISIBLE);
					fileLabel.setText(visibleMenus.get(2).getMenuLabel());
					fileButton.setTag(visibleMenus.get(2).getMenuName());
					tabMenuNames.add(visibleMenus.get(2).getMenuName());
					pageViews.add(threePageView);
					break;
				case 4:
					fourMenuLayout.setVisibility(View.VISIBLE);
					// Slot 4 shows the fourth menu's own label only when exactly four menus exist;
					// with more it keeps the layout's label, which switchTab and onPageSelected
					// treat as the overflow entry "更多".
					if (visibleMenus.size() == 4) {
						moreLabel.setText(visibleMenus.get(3).getMenuLabel());
					}
					pageViews.add(fourPageView);
					break;
				default:
					break;
				}
			}
		}
		pageViewPager = (ViewPager) findViewById(R.id.contact_home_page_activity_viewPager);
		pageViewPager.setAdapter(new CustomPagerAdapter(pageViews));
		pageViewPager.setOnPageChangeListener(new PageChangeListener());
		// A restart through handleMenuSelect can pass "currentViewPagerIndex" to reopen a given
		// page; otherwise the contact page is shown.
		if (getIntent().hasExtra("currentViewPagerIndex")) {
			pageViewPager.setCurrentItem(getIntent().getIntExtra(
					"currentViewPagerIndex", 0));
		} else {
			pageViewPager.setCurrentItem(0);
		}
		// The last step of the build chain, so the loading dialog shown in onCreate ends here.
		DialogUtils.dismissLoadingDialog();
	}

	/**
	 * Resets every tab label, count and the more icon to the plain grey, non-bold style, then
	 * colours and bolds tab1 and tab2 if given; passing null for both, as slot 0 does, leaves
	 * every tab plain.
	 */
	private void highlightTab(TextView tab1, TextView tab2, ImageView tab5,
			Integer id) {
		tabTitleLayout.setBackgroundResource(R.color.dark_gray_bg);
		contactsLabel.setTextColor(Color.parseColor("#717F95"));
		contactsLabel.getPaint().setFakeBoldText(false);
		contactsCount.setTextColor(Color.parseColor("#717F95"));
		contactsCount.getPaint().setFakeBoldText(false);
		activitiesLabel.setTextColor(Color.parseColor("#717F95"));
		activitiesLabel.getPaint().setFakeBoldText(false);
		activitiesCount.setTextColor(Color.parseColor("#717F95"));
		activitiesCount.getPaint().setFakeBoldText(false);
		fileLabel.setTextColor(Color.parseColor("#717F95"));
		fileLabel.getPaint().setFakeBoldText(false);
		fileCount.setTextColor(Color.parseColor("#717F95"));
		fileCount.getPaint().setFakeBoldText(false);
		moreLabel.setTextColor(Color.parseColor("#717F95"));
		moreLabel.getPaint().setFakeBoldText(false);
		moreCount.setTextColor(Color.parseColor("#717F95"));
		moreCount.getPaint().setFakeBoldText(false);
		moreIconView.setTextColor(Color.parseColor("#717F95"));
		moreIconView.getPaint().setFakeBoldText(false);

		if (tab1 != null) {
			tab1.setTextColor(Color.parseColor("#4FC1E9"));
			tab1.getPaint().setFakeBoldText(true);
		}
		if (tab2 != null) {
			tab2.setTextColor(Color.parseColor("#4FC1E9"));
			tab2.getPaint().setFakeBoldText(true);
		}
	}

	/**
	 * The fourth tab acts like any tab while there are at most four menus. With more, a click
	 * opens the overflow popup instead of switching, and the page changes only after an item is
	 * chosen.
	 */
	private void switchTab(View view, boolean isFour, int index) {
		if (isFour) {
			if (visibleMenus.size() <= 4) {
				fourPageExpanded = false;
				if (currentPageIndex != index) {
					currentPageIndex = index;
					pageViewPager.setCurrentItem(currentPageIndex);
				}
			} else {
				showOverflowMenu(view);
			}
		} else {
			fourPageExpanded = false;
			// The page changes only when a different slot is chosen; the page listener then
			// records the same index again.
			if (currentPageIndex != index) {
				currentPageIndex = index;
				pageViewPager.setCurrentItem(currentPageIndex);
				// Leaving slot 4 for tabs 0–3 with overflow menus resets the fourth tab to the
				// "更多" label with its icon, and fourPageExpanded is now false so slot 4 counts
				// stay hidden.
				if (visibleMenus.size() > 4) {
					moreIconView.setVisibility(View.VISIBLE);
					moreCount.setVisibility(View.GONE);
					moreLabel.setText("更多");
				}
			}
		}
	}

	/**
	 * Shows the record's "new" menu built from recordMenus. A click first asks the server whether
	 * the relation may be created; a server error message appears in a dialog, an empty one gives
	 * the generic toast, and success passes the clicked view to onRelateMenuSelected.
	 */
	private void showRelateMenu(View anchor) {
		relateMenus = new ArrayList<RecordMenu>();
		if (recordMenus.size() > 0) {
			relateMenus.addAll(recordMenus);
		}
		PopupMenuHelper.showRecordMenu(anchor.getContext(), anchor, relateMenus,
				new OnClickListener() {
					@Override
					public void onClick(final View v) {
						// The item's tag holds its label, which is also what onRelateMenuSelected
						// compares.
						String menuId = findMenuId(relateMenus, v.getTag());
						RequestParams params = new RequestParams();
						params.put("id", contactId);
						params.put("relateEntity", menuId);
						HttpUtils.post("mobileCheck/createRelate", params,
								new JsonResponseHandler() {
									@Override
									public void onSuccess(String data) {
										LogUtils.logError("createRelate", data);
										if (!JsonUtil.isValidJson(data)) {
											Toast.makeText(
													ContactHomePageActivity.this,
													getString(R.string.request_data_wrong),
													Toast.LENGTH_SHORT).show();
										} else {
											if (JsonUtil.isErrorResponse(data)) {
												if (!"".equals(JsonUtil
														.getErrorMessage(data))) {
													Dialog warmDialog = MessageDialogHelper
															.createMessageDialog(ContactHomePageActivity.this,
																	JsonUtil.getErrorMessage(data),
																	"知道了", 20, false,
																	null);
													warmDialog.show();
												} else {
													Toast.makeText(
															ContactHomePageActivity.this,
															getString(R.string.request_data_wrong),
															Toast.LENGTH_SHORT)
															.show();
												}

											} else {
												onRelateMenuSelected(v);
											}
										}
									}
								});
					}
				});
	}

	/**
	 * Maps the clicked label to an action: fixed event labels open the event page with
	 * systemTypeCode 1, 2, 4, 7, 8 or 9, fixed approval labels open approval types 1, 5, 6 or 7,
	 * and other labels are matched against the record menus.
	 */
	private void onRelateMenuSelected(View v) {
		if (v.getTag().equals(getString(R.string.phone_text))) {
			openEventPage(1,
					getString(R.string.phone_text), "", false);
		} else if (v.getTag().equals(getString(R.string.visit_text))) {
			openEventPage(2,
					getString(R.string.visit_text), "", false);
		} else if (v.getTag().equals(getString(R.string.task))) {
			// The task entry passes true so openEventPage checks canCreateTask instead of
			// canCreateActivity.
			openEventPage(4,
					getString(R.string.task), "", true);
		} else if (v.getTag().equals(getString(R.string.other_text))) {
			openEventPage(7,
					getString(R.string.other_text), "", false);
		} else if (v.getTag().equals(getString(R.string.online))) {
			openEventPage(8,
					getString(R.string.online), "", false);
		} else if (v.getTag().equals(getString(R.string.email))) {
			openEventPage(9,
					getString(R.string.email), "", false);
		} else if (v.getTag().equals(
				getString(R.string.home_page_normal_approval))) {
			openApprovalPage(1);
		} else if (v.getTag().equals(
				getString(R.string.home_page_expense_approval))) {
			openApprovalPage(5);
		} else if (v.getTag().equals(
				getString(R.string.home_page_quote_approval))) {
			openApprovalPage(6);
		} else if (v.getTag().equals(
				getString(R.string.home_page_offer_approval))) {
			openApprovalPage(7);
		} else {
			// Custom child menus under the parent id "fresh" open the event page with the menu's
			// own event type code.
			for (RecordMenu recordMenu : recordMenus) {
				if (!recordMenu.isParent()
						&& v.getTag().equals(recordMenu.getMenuLabel())
						&& "fresh".equals(recordMenu.getParentId())) {
					openEventPage(recordMenu.getEventTypeCode(),
							recordMenu.getMenuLabel(), "", true);
				}
			}
		}
		// This second pass runs for every tag after the chain above. Child menus under "korrelat",
		// other than the contact label, open a new generic record; with no record menus the
		// label-to-id map is searched instead.
		if (recordMenus.size() > 0) {
			for (RecordMenu recordMenu : recordMenus) {
				if (!recordMenu.isParent()
						&& "korrelat".equals(recordMenu.getParentId())
						&& !recordMenu.getMenuLabel().equals(
								getString(R.string.contact_text))
						&& v.getTag().equals(recordMenu.getMenuLabel())) {
					openGenericEntity(recordMenu.getMenuId());
				}
			}
		} else {
			for (String menuName : relateItemsMap.keySet()) {
				if (!menuName.equals(getString(R.string.contact_text))
						&& v.getTag().equals(menuName)) {
					String menuId = relateItemsMap.get(menuName);
					openGenericEntity(menuId);
				}
			}
		}
	}

	/**
	 * Prefills a new record of the chosen entity. Each referencing field gets two entries,
	 * "name-value" with the id and "name" with the display name; for an account field "accountId"
	 * that gives {"accountId-value": accountId, "accountId": accountName}. Account fields come
	 * first, so a field listed in both maps ends up with the contact values.
	 */
	private void openGenericEntity(String menuId) {
		Map<String, String> requestMap = new HashMap<String, String>();
		if (!"".equals(accountId) && accountId != null
				&& accountReferenceFieldNameMap.containsKey(menuId)) {
			for (String accountReference : accountReferenceFieldNameMap
					.get(menuId)) {
				requestMap.put(accountReference + "-value", accountId);
				requestMap.put(accountReference, accountName);
			}
		}
		if (!"".equals(contactId) && contactId != null
				&& referenceFieldNameMap.containsKey(menuId)) {
			for (String contactReference : referenceFieldNameMap.get(menuId)) {
				requestMap.put(contactReference + "-value", contactId);
				requestMap.put(contactReference, contactName);
			}
		}
		// The map travels in a SerializableMap so it can go into the Bundle under "entityData".
		SerializableMap serializableMap = new SerializableMap();
		serializableMap.setMap(requestMap);

		Intent intent = new Intent(this, GenericActivity.class);
		intent.putExtra("entityName", menuId);
		intent.putExtra("relativeId", contactId);
		Bundle bundle = new Bundle();
		bundle.putSerializable("entityData", serializableMap);
		intent.putExtras(bundle);
		intent.putExtra("pageStatus", "NEWPAGE");
		startActivityForResult(intent, 9999);
	}

	/**
	 * Because && binds tighter than ||, the gate reads (canCreateActivity and not a task) or (a
	 * task and canCreateTask). When allowed, it asks the server for an open to-do for this contact
	 * before opening the event form.
	 */
	private void openEventPage(final int systemTypeCode,
			final String menuLabel, final String address,
			boolean currentlyNoTodo) {
		if (canCreateActivity && !currentlyNoTodo || currentlyNoTodo && canCreateTask) {
			RequestParams params = new RequestParams();
			// The server's "accountId" parameter carries the contact id in this request.
			params.put("accountId", contactId);
			params.put("userId", WiseApplication.getCurrentUserId());
			HttpUtils.post("mobileApp/queryToDoEvent", params,
					new JsonResponseHandler() {
						@Override
						public void onSuccess(String dataStr) {
							Log.i("TAG", dataStr);
							if (JsonUtil.isErrorResponse(dataStr)) {
								Toast.makeText(ContactHomePageActivity.this,
										getString(R.string.request_data_wrong),
										Toast.LENGTH_SHORT).show();
							} else {
								// The response is read as a flat string map; only its "activityId"
								// entry is used.
								Gson gson = new Gson();
								Map<String, String> dataMap = gson
										.fromJson(
												dataStr,
												new TypeToken<Map<String, String>>() {
												}.getType());
								final String activityId = dataMap
										.get("activityId");
								// An open to-do offers to finish it first, except when the new
								// event is itself a task (type 4). Confirming opens the to-do in
								// the editor with "finished" set to "0"; cancelling goes on to the
								// new event form.
								if (!TextUtils.isEmpty(activityId)
										&& systemTypeCode != 4) {
									AlertDialog.Builder builder = new AlertDialog.Builder(
											ContactHomePageActivity.this);
									builder.setTitle("提示");
									builder.setMessage("检测到您在该客户下有待办记录，是否结束该条待办记录？");
									builder.setPositiveButton(
											"确定",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													Intent intent = new Intent(
															ContactHomePageActivity.this,
															EventEditActivity.class);
													intent.putExtra(
															"activityId",
															activityId);
													intent.putExtra("finished",
															"0");
													intent.putExtra(
															"isHomePager", true);
													startActivity(intent);
												}
											});
									builder.setNeutralButton(
											"取消",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													Intent intent = new Intent(
															ContactHomePageActivity.this,
															EventActivity.class);
													intent.putExtra(
															"systemTypeCode",
															systemTypeCode);
													intent.putExtra(
															"pageTransParam",
															"homePage");
													intent.putExtra("accountId",
															accountId);
													intent.putExtra("contactId",
															contactId);
													intent.putExtra(
															"accountName",
															accountName);
													intent.putExtra(
															"contactName",
															contactName);
													intent.putExtra(
															"menuLabel",
															menuLabel);
													if (address != "") {
														intent.putExtra(
																"address",
																address);
													}
													// The type code doubles as the request code;
													// onActivityResult reads the type back from the
													// result data instead.
													startActivityForResult(
															intent,
															systemTypeCode);
													ActivityTransitionUtils
															.applyEnterTransition(ContactHomePageActivity.this);
												}
											});
									AlertDialog dialog = builder.create();
									dialog.show();
								} else {
									// No open to-do, or a task: the new event form opens directly
									// with the same extras as the cancel path.
									Intent intent = new Intent(
											ContactHomePageActivity.this,
											EventActivity.class);
									intent.putExtra("systemTypeCode",
											systemTypeCode);
									intent.putExtra("pageTransParam",
											"homePage");
									intent.putExtra("accountId", accountId);
									intent.putExtra("contactId", contactId);
									intent.putExtra("accountName", accountName);
									intent.putExtra("contactName", contactName);
									intent.putExtra("menuLabel", menuLabel);
									if (address != "") {
										intent.putExtra("address", address);
									}
									startActivityForResult(intent,
											systemTypeCode);
									ActivityTransitionUtils
											.applyEnterTransition(ContactHomePageActivity.this);
								}
							}
						}
					});
		} else {
			ToastUtils.showToast(this, R.string.no_privileges);
		}
	}

	/**
	 * Opens a new approval of the given type, which is also the request code, carrying both the
	 * account and contact so the form can link them.
	 */
	private void openApprovalPage(int approvalType) {
		if (canCreateApproval) {
			Intent intent = new Intent(this, NewApprovalActivity.class);
			intent.putExtra("approvalType", approvalType);
			intent.putExtra("pageTransParam", "homePage");
			intent.putExtra("accountId", accountId);
			intent.putExtra("contactId", contactId);
			intent.putExtra("accountName", accountName);
			intent.putExtra("contactName", contactName);
			startActivityForResult(intent, approvalType);
			ActivityTransitionUtils.applyEnterTransition(this);
		} else {
			ToastUtils.showToast(this, R.string.no_privileges);
		}
	}

	/**
	 * Builds the more popup: comment with its separator when comments are enabled, edit and
	 * delete, a separator, then assign and share only when allowed. Each click is identified by
	 * comparing the item text with the same string resources.
	 */
	private void showMoreMenu(View anchor) {
		moreMenuItems = new ArrayList<String>();
		if (useComment) {
			moreMenuItems.add(getString(R.string.comment));
			moreMenuItems.add("------");
		}
		moreMenuItems.add(getString(R.string.edit_record));
		moreMenuItems
				.add(getString(R.string.event_view_graph_activity_edit_delete));
		// Both items were just added, so this separator is always appended.
		if (moreMenuItems.contains(getString(R.string.edit_record))
				|| moreMenuItems
						.contains(getString(R.string.event_view_graph_activity_edit_delete))) {
			moreMenuItems.add("------");
		}
		if (canAssignContact) {
			moreMenuItems.add(getString(R.string.home_page_distribution));
		}
		if (canShareContact) {
			moreMenuItems.add(getString(R.string.home_page_share_to_other));
		}
		PopupMenuHelper.show(anchor.getContext(), anchor, moreMenuItems,
				null,
				new OperItemClickListener() {
					@Override
					public void onOperItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						String moreMenu = moreMenuItems.get(position);
						if (moreMenu
								.equals(getString(R.string.contact_page_goto_account))) {
							if (accountId == null || "".equals(accountId)) {
								ToastUtils.showText(ContactHomePageActivity.this,
										"没有所属公司");
							} else {
								Intent intent = new Intent(
										ContactHomePageActivity.this,
										AccountHomePageActivity.class);
								intent.putExtra("accountId", accountId);
								intent.putExtra("accountName", accountName);
								intent.putExtra("pageStatus", "READONLYPAGE");
								startActivity(intent);
							}
						}
						// Editing uses request code 2070, whose result makes onActivityResult
						// restart this screen with fresh data.
						if (moreMenu.equals(getString(R.string.edit_record))) {
							if (canWriteContact) {
								Intent intent = new Intent(
										ContactHomePageActivity.this,
										ContactDetailActivity.class);
								intent.putExtra("pageStatus", "EDITPAGE");
								intent.putExtra("contactId", contactId);
								intent.putExtra("pageEdit", "contactPageEdit");
								startActivityForResult(
										intent,
										2070);
							} else {
								ToastUtils.showToast(ContactHomePageActivity.this,
										R.string.no_privileges);
							}
						}
						if (moreMenu
								.equals(getString(R.string.event_view_graph_activity_edit_delete))) {
							if (canDeleteContact) {
								showDeleteConfirm();
							} else {
								ToastUtils.showToast(ContactHomePageActivity.this,
										R.string.no_privileges);
							}

						}
						// Assign opens the user picker with isAssignRelated under request code
						// 2030; share opens it without that flag under 2220. onActivityResult
						// sends the chosen users on.
						if (moreMenu
								.equals(getString(R.string.home_page_distribution))) {
							if (canAssignContact) {
								Intent intent = new Intent(
										ContactHomePageActivity.this,
										AssignAndShareInitDataActivity.class);
								intent.putExtra("entityName",
										contactEntityName);
								intent.putExtra("entityId", contactId);
								intent.putExtra("isAssignRelated", true);
								startActivityForResult(
										intent,
										2030);
							} else {
								ToastUtils.showToast(ContactHomePageActivity.this,
										R.string.no_privileges);
							}
						} else if (moreMenu
								.equals(getString(R.string.home_page_share_to_other))) {
							if (canShareContact) {
								Intent intent = new Intent(
										ContactHomePageActivity.this,
										AssignAndShareInitDataActivity.class);
								intent.putExtra("entityName",
										contactEntityName);
								intent.putExtra("entityId", contactId);
								startActivityForResult(
										intent,
										2220);
							} else {
								ToastUtils.showToast(ContactHomePageActivity.this,
										R.string.no_privileges);
							}
						} else if (moreMenu
								.equals(getString(R.string.comment))) {
							// The comment screen gets the share right as shareFlag and no request
							// code, so its return triggers nothing here.
							Intent intent = new Intent(
									ContactHomePageActivity.this,
									GenericCommentActivity.class);
							intent.putExtra("objectId", contactId);
							intent.putExtra("entityName", contactEntityName);
							intent.putExtra("replyId", "");
							intent.putExtra("noComment", "no");
							intent.putExtra("shareFlag", canShareContact);
							startActivity(intent);
							ActivityTransitionUtils
									.applyEnterTransition(ContactHomePageActivity.this);
						}
					}
				});
	}

	/**
	 * Result code 1010 is checked before any request code and carries the event type: types 1, 2,
	 * 7, 8 and 9 refresh the Activity slot, 4 refreshes Task, and anything else restarts the
	 * screen. Later branches handle assign, share, edit, slot refreshes by result code and the
	 * audit flow.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 1010) {
			int systemTypeCode = data.getIntExtra("systemTypeCode", -1);
			if (systemTypeCode != -1
					&& (systemTypeCode == 1
							|| systemTypeCode == 2
							|| systemTypeCode == 7
							|| systemTypeCode == 8 || systemTypeCode == 9)) {
				handleMenuSelect("eventList", "Activity");
			} else if (systemTypeCode != -1
					&& systemTypeCode == 4) {
				handleMenuSelect("", "Task");
			} else {
				handleMenuSelect("", "info");
			}
		} else if (requestCode == 2030 && resultCode == Activity.RESULT_OK) { // 分配
			String owningUser = data.getStringExtra("ids");
			boolean hasSendMessage = data.getBooleanExtra("hasSendMessage",
					false);
			String relationShareEntities = data.getStringExtra("relationShareEntities");
			String relationAssignEntities = data.getStringExtra("relationAssignEntities");
			// The picker returns user ids as one string; an empty string sends nothing.
			if (owningUser.length() > 0) {
				assignRecords(owningUser, hasSendMessage, relationShareEntities, relationAssignEntities);
			}
		} else if (requestCode == 2220 && resultCode == Activity.RESULT_OK) { // 共享
			String owningUser = data.getStringExtra("ids");
			boolean hasSendMessage = data.getBooleanExtra("hasSendMessage",
					false);
			String relationShareEntities = data
					.getStringExtra("relationShareEntities");
			if (owningUser.length() > 0) {
				shareRecords(owningUser, hasSendMessage, relationShareEntities);
			}
		} else if (requestCode == 2070) {
			handleMenuSelect("", "info");
		} else if (resultCode == 4010) {
			handleMenuSelect("", "Approval");
		} else if (resultCode == 3107) {
			// The returning screen names the entity whose slot should be rebuilt.
			String entityName = data.getStringExtra("entityName");
			handleMenuSelect("", entityName);
		} else if (resultCode == 4020) {
			handleMenuSelect("", "Account");
		} else if (requestCode == 3110 && resultCode == Activity.RESULT_OK) { // 审核流程选择之后的跳转处理
			// The old banner content is removed before loadAuditFlow adds a new view, so the
			// marquee does not keep stale steps.
			auditResultLayout.removeAllViews();
			loadAuditFlow(); // 重新加载审核流程
		}

	}

	/**
	 * "info" replaces this screen with a fresh instance for the same contact. Any other name is
	 * mapped to its slot: a tab 1–3 menu to its position plus one, any other visible menu to slot
	 * 4, and a menu that is not visible to nothing. Example: tabMenuNames [Activity, Task,
	 * Approval] and "Task" give slot 2; a fifth visible menu gives slot 4.
	 */
	private void handleMenuSelect(String refreshType, String menuName) {
		if (!"info".equals(menuName)) {
			int tabIndex = -1;
			List<String> visibleMenuNames = new ArrayList<String>();
			Map<String, String> menuLabelMap = new HashMap<String, String>();
			for (Menu menu : visibleMenus) {
				menuLabelMap.put(menu.getMenuName(), menu.getMenuLabel());
				if (!tabMenuNames.contains(menu.getMenuName())) {
					visibleMenuNames.add(menu.getMenuName());
				}
			}
			if (tabMenuNames.contains(menuName)) {
				tabIndex = tabMenuNames.indexOf(menuName) + 1;
			} else if (visibleMenuNames.contains(menuName)) {
				tabIndex = 4;
			}
			if (tabIndex != -1) {
				loadPageContent(menuName, menuLabelMap, tabIndex);
			}
		} else {
			Intent intent = new Intent(ContactHomePageActivity.this, ContactHomePageActivity.class);
			intent.putExtra("accountId", accountId);
			intent.putExtra("accountName", accountName);
			intent.putExtra("contactId", contactId);
			intent.putExtra("contactName", contactName);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Rebuilds the named menu's page into its slot field with the matching builder, then swaps it
	 * into pageViews and sets a new adapter. Slot 4 arises only when a visible menu lies outside
	 * tabMenuNames, which needs four or more menus, so pageViews then has an entry at index 4.
	 */
	private void loadPageContent(String menuName,
			Map<String, String> menuLabelMap, int tabIndex) {
		if ("Activity".equals(menuName)) {
			if (tabIndex == 4) {
				fourPageView = createActivityPage(menuName);
			} else if (tabIndex == 3) {
				threePageView = createActivityPage(menuName);
			} else if (tabIndex == 2) {
				accountPageView = createActivityPage(menuName);
			} else if (tabIndex == 1) {
				onePageView = createActivityPage(menuName);
			}
		} else if ("Task".equals(menuName)) {
			if (tabIndex == 4) {
				fourPageView = createTaskPage(menuName);
			} else if (tabIndex == 3) {
				threePageView = createTaskPage(menuName);
			} else if (tabIndex == 2) {
				accountPageView = createTaskPage(menuName);
			} else if (tabIndex == 1) {
				onePageView = createTaskPage(menuName);
			}
		} else if ("Approval".equals(menuName)) {
			if (tabIndex == 4) {
				fourPageView = createApprovalPage(menuName);
			} else if (tabIndex == 3) {
				threePageView = createApprovalPage(menuName);
			} else if (tabIndex == 2) {
				accountPageView = createApprovalPage(menuName);
			} else if (tabIndex == 1) {
				onePageView = createApprovalPage(menuName);
			}
		} else if ("Attachment".equals(menuName)) {
			if (tabIndex == 4) {
				fourPageView = createAttachmentPage(menuName);
			} else if (tabIndex == 3) {
				threePageView = createAttachmentPage(menuName);
			} else if (tabIndex == 2) {
				accountPageView = createAttachmentPage(menuName);
			} else if (tabIndex == 1) {
				onePageView = createAttachmentPage(menuName);
			}
		} else if ("Account".equals(menuName)) {
			if (tabIndex == 4) {
				fourPageView = createContactPage();
			} else if (tabIndex == 3) {
				threePageView = createContactPage();
			} else if (tabIndex == 2) {
				accountPageView = createContactPage();
			} else if (tabIndex == 1) {
				onePageView = createContactPage();
			}
		} else {
			if (tabIndex == 4) {
				fourPageView = createMenuPage(menuName);
			} else if (tabIndex == 3) {
				threePageView = createMenuPage(menuName);
			} else if (tabIndex == 2) {
				accountPageView = createMenuPage(menuName);
			} else if (tabIndex == 1) {
				onePageView = createMenuPage(menuName);
			}
		}

		// Removing by index and inserting at the same index keeps every other slot where it was.
		pageViews.remove(tabIndex);
		if (tabIndex == 4) {
			// Slot 4 now shows a named menu, so its count may be shown and its label becomes the
			// menu label instead of "更多".
			fourPageExpanded = true;
			pageViewTypes.put(menuName, "fourPageView");

			pageViews.add(tabIndex, fourPageView);

			pageViewPager.setAdapter(new CustomPagerAdapter(pageViews));
			moreLabel.setText(menuLabelMap.get(menuName));
		} else if (tabIndex == 3) {
			pageViewTypes.put(menuName, "threePageView");
			pageViews.add(tabIndex, threePageView);
			pageViewPager.setAdapter(new CustomPagerAdapter(pageViews));
			fileLabel.setText(menuLabelMap.get(menuName));
		} else if (tabIndex == 2) {
			pageViewTypes.put(menuName, "twoPageView");
			pageViews.add(tabIndex, accountPageView);
			pageViewPager.setAdapter(new CustomPagerAdapter(pageViews));
			contactsLabel.setText(menuLabelMap.get(menuName));
		} else if (tabIndex == 1) {
			pageViewTypes.put(menuName, "onePageView");
			pageViews.add(tabIndex, onePageView);
			pageViewPager.setAdapter(new CustomPagerAdapter(pageViews));
			activitiesLabel.setText(menuLabelMap.get(menuName));
		}
		// Showing the rebuilt slot also fires onPageSelected, which highlights its tab.
		pageViewPager.setCurrentItem(tabIndex);
	}

	class ButtonClickListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			// Dispatch by view id: back, audit banner, "new" popup and more popup.
			switch (view.getId()) {
			case R.id.contact_home_page_back_img:
				finish();
				ActivityTransitionUtils.applyExitTransition(ContactHomePageActivity.this);
				break;
			case R.id.contact_home_page_activity_audit_flow_layout:
				onAuditFlowClick(view);
				break;
			case R.id.contact_home_page_activity_new_btn:
				showRelateMenu(view);
				break;
			case R.id.contact_home_page_activity_more_btn:
				showMoreMenu(view);
				break;
			}
		}
	}

	class PageChangeListener implements OnPageChangeListener {
		public void onPageScrollStateChanged(int state) {
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * Tab 4 highlights its icon while it is labelled "更多" and its count otherwise.
		 * lastMenuName follows the tag of tabs 1–3. Tab 4 has no tag, so for tab 4 it is the fourth
		 * menu when there are exactly four, and otherwise is set by the overflow popup.
		 */
		public void onPageSelected(int position) {
			// Slot 0 passes nulls, so every tab turns plain while the contact page is shown.
			switch (position) {
			case 0:
				highlightTab(
						null,
						null,
						null,
						R.drawable.account_home_page_activity_contact_wb);
				break;
			case 1:
				highlightTab(
						activitiesLabel,
						activitiesCount,
						null,
						R.drawable.account_home_page_activity_contact_active_wb);
				lastMenuName = (String) activitiesButton.getTag();
				break;
			case 2:
				highlightTab(
						contactsLabel,
						contactsCount,
						null,
						R.drawable.account_home_page_activity_account_wb);
				lastMenuName = (String) contactsButton.getTag();
				break;
			case 3:
				highlightTab(
						fileLabel,
						fileCount,
						null,
						R.drawable.account_home_page_activity_contact_file_wb);
				lastMenuName = (String) fileButton.getTag();
				break;
			case 4:
				if (visibleMenus.size() == 4) {
					lastMenuName = visibleMenus.get(3).getMenuName();
				}
				if ("更多".equals(moreLabel.getText())) {
					highlightTab(
							moreLabel,
							moreIconView,
							null,
							R.drawable.account_home_page_activity_contact_share_wb);
				} else {
					highlightTab(
							moreLabel,
							moreCount,
							null,
							R.drawable.account_home_page_activity_contact_share_wb);
				}
				break;
			}
			// Recorded for every page, including 0, so onResume and switchTab know the current
			// slot.
			currentPageIndex = position;
		}
	}

	class TabClickListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			// Only tabs 1 and 3 change refreshType, and tabs 1–3 record their tag as lastMenuName
			// after switching; tab 4 leaves it for the overflow popup or onPageSelected.
			if (view.equals(accountHomeButton)) {
				switchTab(view, false, 0);
			} else if (view.equals(activitiesButton)) {
				refreshType = "eventList";
				switchTab(view, false, 1);
				lastMenuName = (String) view.getTag();
			} else if (view.equals(contactsButton)) {
				switchTab(view, false, 2);
				lastMenuName = (String) view.getTag();
			} else if (view.equals(fileButton)) {
				refreshType = "fileList";
				switchTab(view, false, 3);
				lastMenuName = (String) view.getTag();
			} else if (view.equals(moreButton)) {
				switchTab(view, true, 4);
			}
		}
	}

	class CustomPagerAdapter extends PagerAdapter {
		List<View> pageViews = null;

		/**
		 * Holds the caller's list itself, not a copy, so entries replaced in pageViews are what
		 * the adapter shows after it is set again.
		 */
		public CustomPagerAdapter(List<View> aPageViews) {
			if (aPageViews == null || aPageViews.size() == 0) {
				LogUtils.logError("CustomizedPageAdapter",
						"Init error, no views!");
			} else {
				pageViews = aPageViews;
			}
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself, so identity is enough to match a page
			// to its key.
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A slot whose page is still null is shown as an empty TextView.
			container.addView(pageViews.get(position) == null ? new TextView(
					ContactHomePageActivity.this) : pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pageViews.get(position));
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE tells the pager to drop and recreate every page whenever the data set
			// changes.
			return POSITION_NONE;
		}
	}

	public void back(View button) {
		finish();
	}

	@Override
	protected void onDestroy() {
		// Unregistering after super.onDestroy still comes before the object is released, so no
		// count event reaches a destroyed screen.
		EmojiManager.getInstance().release(this);
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Count events are ignored while paused. When the event's entity sits in slot 4 its name goes
	 * along, so slot 4 shows that entity's count even if it is not the fourth menu; otherwise null
	 * leaves slot 4 on the fourth menu's count.
	 */
	public void onEventMainThread(CustomizableHomeNumber event) {
		if (isResumed) {
			String entityName = event.getEntityName();
			if (pageViewTypes.get(entityName).equals("fourPageView")) {
				queryRecordCounts(visibleMenus, entityName, event);
			} else {
				queryRecordCounts(visibleMenus, null, event);
			}
		}
	}

	/**
	 * Fallback when the count request fails: writes the count carried by the event into the slot
	 * that shows its entity. Slot 4 is written with at most four menus, or once a menu has been
	 * chosen from the overflow.
	 */
	private void updateCountView(CustomizableHomeNumber event) {
		String entityName = event.getEntityName();
		if (pageViewTypes.get(entityName).equals("onePageView")) {
			setCountText(activitiesCount, event.getDataNum());
		} else if (pageViewTypes.get(entityName).equals("twoPageView")) {
			setCountText(contactsCount, event.getDataNum());
		} else if (pageViewTypes.get(entityName).equals("threePageView")) {
			setCountText(fileCount, event.getDataNum());
		} else if (pageViewTypes.get(entityName).equals("fourPageView")) {
			if (visibleMenus.size() <= 4) {
				moreIconView.setVisibility(View.GONE);
				moreCount.setVisibility(View.VISIBLE);
				moreCount.setText(event.getDataNum() + "");
			} else {
				if (fourPageExpanded) {
					moreIconView.setVisibility(View.GONE);
					moreCount.setVisibility(View.VISIBLE);
					moreCount.setText(event.getDataNum() + "");
				}
			}
		}
	}

	/**
	 * Asks the server for counts of all visible menus in one request, stores them for the overflow
	 * labels, and writes each count into the tab of the menu at the same position.
	 */
	private void queryRecordCounts(final List<Menu> menus, final String objName,
			final CustomizableHomeNumber number) {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		// Names are joined with commas and no trailing comma: [Activity, Task] gives
		// "Activity,Task".
		for (Menu menu : menus) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(menu.getMenuName());
			i++;
		}
		RequestParams params = new RequestParams();
		params.put("id", contactId);
		params.put("recordCounts", sb.toString());
		HttpUtils.post("mobileApp/queryRecordCount", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String data) {
						LogUtils.logError("queryRecordCount", data);
						if (JsonUtil.isErrorResponse(data)) {
							Toast.makeText(ContactHomePageActivity.this,
									getString(R.string.request_data_wrong),
									Toast.LENGTH_SHORT).show();
						} else {
							recordCounts = JsonUtil.fromJson(
									data,
									new TypeToken<Map<String, Integer>>() {
									});
							// Each returned key is matched against the first four menus by
							// position; keys for menus past the fourth only update recordCounts.
							for (String tmp : recordCounts.keySet()) {
								if (visibleMenus.size() >= 1
										&& tmp.equals(menus.get(0)
												.getMenuName())) {
									setCountText(activitiesCount,
											recordCounts.get(tmp));
								} else if (visibleMenus.size() >= 2
										&& tmp.equals(menus.get(1)
												.getMenuName())) {
									setCountText(contactsCount,
											recordCounts.get(tmp));
								} else if (visibleMenus.size() >= 3
										&& tmp.equals(menus.get(2)
												.getMenuName())) {
									setCountText(fileCount,
											recordCounts.get(tmp));
								} else if (visibleMenus.size() >= 4
										&& tmp.equals(menus.get(3)
												.getMenuName())) {
									// Slot 4 may show an overflow menu, so a given objName
									// replaces the fourth menu's count. Example with six menus and
									// the fifth shown in slot 4: objName is the fifth menu's name
									// and its count is shown.
									int count = recordCounts.get(tmp);
									if (objName != null && !"".equals(objName)) {
										count = recordCounts.get(objName);
									}
									if (visibleMenus.size() == 4) {
										moreIconView.setVisibility(View.GONE);
										moreCount.setVisibility(View.VISIBLE);
										moreCount.setText(count + "");
									} else {
										if (fourPageExpanded) {
											moreIconView
													.setVisibility(View.GONE);
											moreCount
													.setVisibility(View.VISIBLE);
											moreCount.setText(count + "");
										}
									}
								}
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// On a failed request the count carried by the event itself is shown
						// instead.
						updateCountView(number);
					}
				});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared so count events arriving while another screen is in front are dropped.
		isResumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isResumed = true;
		// Rebuilds the current tab page for lastMenuName so it shows data changed in a child
		// screen. The currentPageIndex check keeps the first resume, which runs before
		// visibleMenus exists, from reaching the loop.
		if (currentPageIndex > 0 && !TextUtils.isEmpty(lastMenuName)) {
			for (Menu menu : visibleMenus) {
				if (lastMenuName.equals(menu.getMenuName())) {
					switchMenuPage(menu, lastMenuName);
					break;
				}
			}
		}
	}

	/**
	 * The int is turned into text by concatenation; setText(int) would treat it as a resource id.
	 */
	private void setCountText(TextView textView, int count) {
		textView.setText(count + "");
	}

	/**
	 * 编辑联系人
	 * 
	 * @param view
	 */
	public void edit(View view) {
		// Opens the contact editor without a request code, so unlike the more-menu edit (2070) its
		// return does not restart this screen.
		Intent intent = new Intent(this, ContactDetailActivity.class);
		intent.putExtra("pageStatus", "EDITPAGE");
		intent.putExtra("contactId", contactId);
		startActivity(intent);
	}

	private void showDeleteConfirm() {
		// Deletion starts only from the dialog's confirm callback.
		Dialog dialog = DialogUtils.showConfirmDialog(this, "确定要删除当前联系人？",
				null, new OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteContact();
					}
				});
		dialog.show();
	}

	/**
	 * Posts the new owner for this contact together with the related entities to assign and share.
	 * On success it raises suppressErrorToast and reloads menus and privileges, which rebuilds
	 * every page.
	 */
	private void assignRecords(String owningUser,
			boolean hasSendMessage, String relationShareEntities, String relationAssignEntities) {
		RequestParams params = new RequestParams();
		params.put("ids", contactId);
		params.put("entity", contactEntityName);
		params.put("owningUser", owningUser);
		params.put("sendMessage", Boolean.valueOf(hasSendMessage));
		params.put("relationAssignEntities", relationAssignEntities);
		params.put("relationShareEntities", relationShareEntities);
		HttpUtils.post("mobileApp/assign", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String data) {
						LogUtils.logDebug("AsyncHttpClient", data);
						if (JsonUtil.isErrorResponse(data)) {
							Toast.makeText(ContactHomePageActivity.this,
									getString(R.string.no_assign_permissions),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(ContactHomePageActivity.this,
									getString(R.string.current_contact_assign_success),
									Toast.LENGTH_SHORT).show();
							// Raised before reloadData so layout errors during the reload stay
							// silent until the next layout page arrives and clears it.
							suppressErrorToast = true;
							reloadData();
						}
					}
				});
	}
	
	
	/**
	 * Like assignRecords but without related assign entities and without a reload; only a toast
	 * reports the outcome.
	 */
	private void shareRecords(String owningUser,
			boolean hasSendMessage, String relationShareEntities) {
		RequestParams params = new RequestParams();
		params.put("ids", contactId);
		params.put("entity", contactEntityName);
		params.put("owningUser", owningUser);
		params.put("sendMessage", Boolean.valueOf(hasSendMessage));
		params.put("relationShareEntities", relationShareEntities);
		HttpUtils.post("mobileApp/shareRecord", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String data) {
						LogUtils.logDebug("AsyncHttpClient", data);
						if (JsonUtil.isErrorResponse(data)) {
							Toast.makeText(ContactHomePageActivity.this,
									getString(R.string.request_data_wrong),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(ContactHomePageActivity.this,
									"共享记录成功",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/**
	 * On success the screen returns result code 2013 to its caller and leaves through
	 * onBackPressed with the exit transition.
	 */
	private void deleteContact() {
		RequestParams params = new RequestParams();
		params.put("entityId", contactId);
		HttpUtils.post("mobileApp/delete", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String data) {
				LogUtils.logDebug("AsyncHttpClient", data);
				if (JsonUtil.isErrorResponse(data)) {
					Toast.makeText(ContactHomePageActivity.this,
							getString(R.string.request_data_wrong),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ContactHomePageActivity.this,
							getString(R.string.current_contact_delete_success),
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					setResult(2013,
							intent);
					onBackPressed();
					ActivityTransitionUtils.applyExitTransition(ContactHomePageActivity.this);
				}
			}
		});
	}

	/**
	 * Both refresh types forward to the activity page fragment that createActivityPage stored
	 * last.
	 */
	@Override
	public void onRefresh() {
		if (refreshType.equals("fileList")) {
			activityPage.onRefresh();
		} else if (refreshType.equals("eventList")) {
			activityPage.onRefresh();
		}

	}

	@Override
	public void onLoadMore() {
		if (refreshType.equals("fileList")) {
			activityPage.onLoadMore();
		} else if (refreshType.equals("eventList")) {
			activityPage.onLoadMore();
		}
	}

	/**
	 * Items read "label count", e.g. "拜访 12", or the label alone while no count is known. A
	 * click is matched back to its menu by rebuilding
	 * the same string, so label and count must be formed identically in both places. Only menus
	 * not placed on tabs 1–3 are listed, and the picked page goes to slot 4.
	 */
	private void showOverflowMenu(View anchor) {
		// Rebuilds the item list on each open from the current recordCounts, so counts match the
		// latest response.
		countMenuItems = new ArrayList<String>();
		for (final Menu menu : visibleMenus) {
			if (!tabMenuNames.contains(menu.getMenuName())) {
				countMenuItems.add(overflowItemText(menu));
			}
		}
		PopupMenuHelper.show(anchor.getContext(), anchor, countMenuItems,
				null,
				new OperItemClickListener() {
					@Override
					public void onOperItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						String overflowMenuLabel = countMenuItems
								.get(position);
						// Set before switchMenuPage so the chosen page goes into slot 4;
						// lastMenuName lets onResume rebuild it later.
						currentPageIndex = 4;
						for (final Menu menu : visibleMenus) {
							// The first menu whose rebuilt text equals the clicked item wins, so
							// two menus with the same label and count resolve to the earlier one.
							if (overflowMenuLabel.equals(overflowItemText(menu))) {
								lastMenuName = menu.getMenuName();
								switchMenuPage(menu, lastMenuName);
								break;
							}
						}
					}
				});
	}

	/**
	 * A missing count gives the bare label, while zero is still a count: a menu labelled "Task"
	 * with count 0 gives "Task 0".
	 */
	private String overflowItemText(Menu menu) {
		Integer count = recordCounts.get(menu.getMenuName());
		return count == null ? menu.getMenuLabel() : menu.getMenuLabel() + " " + count;
	}

	/**
	 * Builds a fresh page for the chosen menu and puts it into the current slot, not only slot 4.
	 * It also registers the slot name under the menu so count events find it. lastMenuName selects
	 * the builder, and "Account" shows the parent account's layout. In slot 4 fourPageExpanded
	 * becomes true, so the tab 4 count may now show a number.
	 */
	private void switchMenuPage(Menu menu, String lastMenuName) {
		// Every builder result goes into fourPageView whatever the slot, since the page is only
		// placed by index below.
		if ("Account".equals(lastMenuName)) {
			fourPageView = createContactPage();
		} else if ("Activity".equals(lastMenuName)) {
			fourPageView = createActivityPage(menu.getMenuName());
		} else if ("Task".equals(lastMenuName)) {
			fourPageView = createTaskPage(menu.getMenuName());
		} else if ("Approval".equals(lastMenuName)) {
			fourPageView = createApprovalPage(menu.getMenuName());
		} else if ("Attachment".equals(lastMenuName)) {
			fourPageView = createAttachmentPage(menu.getMenuName());
		} else {
			fourPageView = createMenuPage(menu.getMenuName());
		}

		switch (currentPageIndex) {
		case 1:
			pageViewTypes.put(menu.getMenuName(), "onePageView");
			break;
		case 2:
			pageViewTypes.put(menu.getMenuName(), "twoPageView");
			break;
		case 3:
			pageViewTypes.put(menu.getMenuName(), "threePageView");
			break;
		case 4:
			pageViewTypes.put(menu.getMenuName(), "fourPageView");
			break;
		default:
			break;
		}
		// Only slot 4 flips the expanded flag and relabels the fourth tab; tabs 1–3 keep their
		// labels.
		if (currentPageIndex == 4)
			fourPageExpanded = true;
		// currentPageIndex must be 1–4 here; onResume checks it is above 0 and the overflow popup
		// sets it to 4, so the contact page at index 0 is never replaced.
		pageViews.remove(currentPageIndex);

		pageViews.add(currentPageIndex, fourPageView);

		pageViewPager.setAdapter(new CustomPagerAdapter(pageViews));
		if (currentPageIndex == 4)
			moreLabel.setText(menu.getMenuLabel());
		pageViewPager.setCurrentItem(currentPageIndex);
	}

	/**
	 * Repeats the four onCreate requests, so menus, pages and privilege flags are all rebuilt.
	 */
	private void reloadData() {
		loadCustomMenu();
		checkContactPrivileges();
		checkActivityPrivileges();
		checkApprovalPrivileges();
	}

	/**
	 * Fetches this record's audit histories, keeps the raw response for clicks, and adds a banner
	 * built from the last history entry to the marquee; with no history a "待提交" banner is built.
	 * The banner layout becomes visible only when a view was built.
	 */
	private void loadAuditFlow() {
		RequestParams params = new RequestParams();
		params.put("id", contactId);
		HttpUtils.post("mobileAudit/getAuditHistories", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String data) {
						if (JsonUtil.isErrorResponse(data)) {
							ToastUtils.showText(ContactHomePageActivity.this,
									JsonUtil.getErrorMessage(data));
						} else {
							try {
								auditFlowResponse = data;
								JSONObject dataJson = new JSONObject(data);
								List<JSONObject> histories = JsonUtil
										.toJsonObjectList(dataJson.getJSONArray("histories"));
								// Only the last entry of the histories array feeds the banner.
								if (histories != null && histories.size() > 0) {
									JSONObject history = histories
											.get(histories.size() - 1);
									View auditFlowView = buildAuditFlowView(
											history, dataJson);
									if (auditFlowView != null) {
										auditFlowLayout
												.setVisibility(View.VISIBLE);
										auditFlowMarquee.setViewMargin(1);
										auditFlowMarquee
												.addMarqueeView(auditFlowView);
									}
								} else { // 对于无任何历史记录的那些
									View auditFlowView = buildAuditFlowView(
											null, null);
									if (auditFlowView != null) {
										auditFlowLayout
												.setVisibility(View.VISIBLE);
										auditFlowMarquee.setViewMargin(1);
										auditFlowMarquee
												.addMarqueeView(auditFlowView);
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
	 * Derives the banner from recordCurrState and the history entry; a null history means there is
	 * none, and the state is taken as 4. Any failure while reading the history returns null, so
	 * the caller shows no banner.
	 */
	private View buildAuditFlowView(JSONObject history, JSONObject dataJson) {
		View layout = null;
		RelativeLayout.LayoutParams params = null;
		int recordCurrState = -1;
		String previousAuditerName = "";
		String nextAuditerName = "";
		if (history != null && dataJson != null) { // null:对于无任何历史记录的那些
			try {
				recordCurrState = dataJson.getInt("recordCurrState");
				if (!history.isNull("auditer")) {
					previousAuditerName = history.getJSONObject("auditer")
							.getString("userName");
				}
				if (!history.isNull("nextAuditers")) {
					List<JSONObject> nextAuditers = JsonUtil
							.toJsonObjectList(history
									.getJSONArray("nextAuditers"));
					// Auditor names are joined with commas and the trailing comma removed: users A
					// and B give "A,B," then "A,B".
					for (JSONObject nextAuditer : nextAuditers) {
						nextAuditerName += nextAuditer.get("userName") + ",";
					}
					if (nextAuditerName.length() > 0) {
						nextAuditerName = nextAuditerName.substring(0, nextAuditerName.length() - 1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return layout;
			}
		} else {
			recordCurrState = 4;
		}
		try {
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layout = LayoutInflater.from(ContactHomePageActivity.this).inflate(
					R.layout.custom_audit_flow_result_layout, null);
			// Kept as a field so submitAuditFlow and the 3110 result can empty the banner before
			// reloading it.
			auditResultLayout = (LinearLayout) layout
					.findViewById(R.id.custom_audit_flow_result_layout);
			LinearLayout previousStepLayout = (LinearLayout) layout
					.findViewById(R.id.custom_audit_flow_previous_step_layout);
			TextView previousStepText = (TextView) layout
					.findViewById(R.id.custom_audit_flow_result_layout_previous_step_text);
			TextView previousStepAuditersName = (TextView) layout
					.findViewById(R.id.custom_audit_flow_result_layout_previous_step_auditers_name);
			TextView previousStepState = (TextView) layout
					.findViewById(R.id.custom_audit_flow_result_layout_previous_step_state);
			TextView nextStepName = (TextView) layout
					.findViewById(R.id.custom_audit_flow_result_layout_flow_step_name);
			TextView nextStepAuditersName = (TextView) layout
					.findViewById(R.id.custom_audit_flow_result_layout_auditers_name);
			TextView nextStepState = (TextView) layout
					.findViewById(R.id.custom_audit_flow_result_layout_next_audit_state);
			TextView oneText = (TextView) layout
					.findViewById(R.id.custom_audit_flow_result_layout_one_text);
			TextView twoText = (TextView) layout
					.findViewById(R.id.custom_audit_flow_result_layout_two_text);
			// Caps the step name and auditor name widths at 60 and 70 dp converted to pixels.
			nextStepName.setMaxWidth(DensityUtils.dip2px(this, 60));
			nextStepAuditersName.setMaxWidth(DensityUtils.dip2px(this, 70));
			// States 0, 1, -2 and 3 with at least one next auditor show two steps: the previous
			// auditor with that step's state and the next step with its auditors as "待审核". Every
			// other case shows a single step.
			if ((recordCurrState == 0 || recordCurrState == 1
					|| recordCurrState == -2 || recordCurrState == 3)
					&& nextAuditerName != null && !"".equals(nextAuditerName)) { // 如果是正在审核
				showPreviousStep = true;
				previousStepLayout.setVisibility(View.VISIBLE);
				previousStepAuditersName.setText(previousAuditerName);
				setAuditStateBackground(history.getInt("auditState"),
						previousStepState);
				previousStepState.setText(history.getString("auditStateLabel"));
				nextStepName.setText(history.getString("nextStepName"));
				nextStepAuditersName.setText(nextAuditerName);
				nextStepState.setText("待审核");
			} else {
				showPreviousStep = false;
				previousStepLayout.setVisibility(View.GONE);
				nextStepName.setVisibility(View.GONE);
				oneText.setVisibility(View.GONE);
				twoText.setText(" 由 ");
				// State 4, including the no-history case, names "所属用户" as the actor with the
				// pending-submit style; other states show the last auditor and that history's own
				// state label.
				if (recordCurrState == 4) { // 待提交
					nextStepAuditersName.setText("所属用户");
					nextStepState
							.setBackgroundResource(R.drawable.approval_fragment_item_approval_waiting_to_submit_bg);
					nextStepState.setText("待提交");
				} else {
					nextStepAuditersName.setText(previousAuditerName);
					setAuditStateBackground(history.getInt("auditState"),
							nextStepState);
					nextStepState
							.setText(history.getString("auditStateLabel"));
				}
			}
			layout.setLayoutParams(params);
			return layout;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return layout;
	}

	/**
	 * Picks the badge background for an audit state; states without a case keep the background the
	 * view already had. The 2 dp padding is applied in every case.
	 */
	private void setAuditStateBackground(int auditState, TextView textView) {
		switch (auditState) {
		// auditState==-2待定=-1审核拒绝=0待审核=1审核通过=2作废=5停止
		case -2:
			textView.setBackgroundResource(R.drawable.approval_fragment_item_approval_pending_bg);
			break;
		case -1:
			textView.setBackgroundResource(R.drawable.approval_fragment_item_approval_refuse_bg);
			break;
		case 0:
			textView.setBackgroundResource(R.drawable.approval_fragment_item_approval_submitted_bg);
			break;
		case 1:
			textView.setBackgroundResource(R.drawable.approval_fragment_item_approval_agree_bg);
			break;
		case 2:
			textView.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg); // 作废==停止
			break;
		case 3:
			textView.setBackgroundResource(R.drawable.approval_fragment_item_approval_reconsider_bg);
			break;
		case 4: // 待提交
			textView.setBackgroundResource(R.drawable.approval_fragment_item_approval_waiting_to_submit_bg);
			break;
		case 5:
			textView.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg); // 作废==停止
			break;
		}
		int vertical = DensityUtils.dip2px(this, 2);
		int horizontal = DensityUtils.dip2px(this, 2);
		textView.setPadding(horizontal, vertical, horizontal, vertical);
	}

	/**
	 * With no current state, no current step and no first history entry, the record has never
	 * entered a flow, so the user picks one to submit. Otherwise the history list opens with the
	 * raw response under request code 3110. JSONArray.isNull(0) is also true for an empty array,
	 * since index 0 then has no value.
	 */
	private void onAuditFlowClick(View anchor) {
		try {
			JSONObject responseJson = new JSONObject(auditFlowResponse);
			JSONArray historiesJson = responseJson.getJSONArray("histories");
			if (responseJson.isNull("recordCurrState")
					&& responseJson.isNull("recordCurrStep")
					&& (historiesJson.isNull(0) || historiesJson.length() < 0)) {
				showAuditFlowChoices(anchor);
			} else {
				Intent intent = new Intent(ContactHomePageActivity.this,
						GenericAuditFlowListActivity.class);
				intent.putExtra("recordId", contactId);
				intent.putExtra("entityName", ContactHomePageActivity.contactEntityName);
				intent.putExtra("auditFlowResponse", auditFlowResponse);
				startActivityForResult(intent,
						3110);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the server for the flows available to this contact and shows their names in a popup.
	 * The chosen name is mapped back to its flow id and submitted; an empty or missing answer
	 * gives a toast instead.
	 */
	private void showAuditFlowChoices(final View anchor) {
		RequestParams params = new RequestParams();
		params.put("entity", contactEntityName);
		params.put("recordId", contactId);
		HttpUtils.post("mobileAudit/getAutitFlows", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String data) {
						if (JsonUtil.isErrorResponse(data)) {
							ToastUtils.showText(ContactHomePageActivity.this,
									JsonUtil.getErrorMessage(data));
						} else {
							auditFlowMap = JsonUtil
									.fromJson(data,
											new TypeToken<HashMap<String, String>>() {
											});
							if (auditFlowMap != null
									&& auditFlowMap.size() > 0) {
								auditFlowNames = new ArrayList<String>();
								for (String key : auditFlowMap.keySet()) {
									auditFlowNames.add(auditFlowMap.get(key));
								}
								PopupMenuHelper.show(
										anchor.getContext(), anchor,
										auditFlowNames, "请选择审核流程",
										new OperItemClickListener() {
											@Override
											public void onOperItemClick(
													AdapterView<?> parent,
													View view, int position,
													long id) {
												String selectedAuditFlowName = auditFlowNames
														.get(position);
												RequestParams params = new RequestParams();
												params.put("recordId",
														contactId);
												// The id is found by comparing names, so if two
												// flows share a name, the last key visited in the
												// map's iteration is the one submitted.
												for (String key : auditFlowMap
														.keySet()) {
													if (selectedAuditFlowName
															.equals(auditFlowMap
																	.get(key))) {
														params.put("flowId",
																key);
													}
												}
												submitAuditFlow(params);
											}
										});
							} else {
								ToastUtils.showText(
										ContactHomePageActivity.this,
										"未获取到可使用的审核流程");
							}

						}
					}
				});
	}

	/**
	 * On success the banner is cleared and reloaded so it shows the new flow's first step.
	 */
	private void submitAuditFlow(RequestParams params) {
		HttpUtils.post("mobileAudit/submit", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String data) {
						if (JsonUtil.isErrorResponse(data)) {
							ToastUtils.showText(ContactHomePageActivity.this,
									JsonUtil.getErrorMessage(data));
						} else {
							ToastUtils.showText(ContactHomePageActivity.this,
									"审核流程提交成功");
							auditResultLayout.removeAllViews();
							loadAuditFlow(); // 重新加载审核流程
						}
					}
				});
	}

}
