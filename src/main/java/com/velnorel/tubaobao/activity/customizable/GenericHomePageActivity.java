/*
 * Shows one record's detail screen: a detail page followed by up to four menu tabs in a ViewPager,
 * plus a workflow step bar, an audit-flow status line and pop-up menus for related records and
 * record operations. onCreate reads the record id and entity name from the intent, then starts
 * parallel requests for privileges, high seas, workflow steps and the record's custom menus. The
 * menu response triggers loadCustomizableLayout, whose detail view starts a chain (showPageOne,
 * setPageView, showPageTwo and so on) that ends in setupPages. setupPages fills pageViews, with
 * the detail view at position 0 and one view per menu after it. Screens opened from here report
 * back through onActivityResult, which rebuilds a single tab through selectMenuPage or the whole
 * screen through reloadPage, while EventBus events and queryRecordCounts refresh the tab counters.
 */
package com.velnorel.tubaobao.activity.customizable;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dialog.common.listener.ConfirmCallback;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.popup.menu.listener.OperItemClickListener;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.CustomizableLayoutActivity;
import com.velnorel.tubaobao.activity.OnPopMenuShowListener;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.common.FragmentsStorageActivity;
import com.velnorel.tubaobao.activity.common.NewH5WebViewActivity;
import com.velnorel.tubaobao.activity.crm.account.AccountAttachmentFragment;
import com.velnorel.tubaobao.activity.crm.account.AccountContactCompositeCreateActivity;
import com.velnorel.tubaobao.activity.crm.account.AccountContactEventFragment;
import com.velnorel.tubaobao.activity.crm.account.AccountContactListView;
import com.velnorel.tubaobao.activity.crm.account.AccountContactView;
import com.velnorel.tubaobao.activity.crm.account.AccountDetailActivity;
import com.velnorel.tubaobao.activity.crm.account.AccountEventListFragment;
import com.velnorel.tubaobao.activity.crm.account.AccountEventTab;
import com.velnorel.tubaobao.activity.crm.account.AssignAndShareInitDataActivity;
import com.velnorel.tubaobao.activity.crm.account.ContactDetailActivity;
import com.velnorel.tubaobao.activity.crm.account.ContactListPanel;
import com.velnorel.tubaobao.activity.crm.approval.NewApprovalActivity;
import com.velnorel.tubaobao.activity.crm.event.EventActivity;
import com.velnorel.tubaobao.widget.dialog.ConfirmDialog;
import com.velnorel.tubaobao.adapter.crm.WorkFlowHorizontalAdapter;
import com.velnorel.tubaobao.model.CustomizableHomeNumber;
import com.velnorel.tubaobao.model.CustomizableLayoutJsonEntity;
import com.velnorel.tubaobao.model.Menu;
import com.velnorel.tubaobao.model.RecordCustomMenuEntity;
import com.velnorel.tubaobao.model.RecordMenu;
import com.velnorel.tubaobao.model.SerializableMap;
import com.velnorel.tubaobao.model.crm.WorkFlow;
import com.velnorel.tubaobao.model.crm.WorkFlowBean;
import com.velnorel.tubaobao.model.crm.WorkFlowsStepsBean;
import com.velnorel.tubaobao.model.highseas.HighSeasEntity;
import com.velnorel.tubaobao.model.privilege.Privileges;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.DensityUtils;
import com.velnorel.tubaobao.utils.DialogUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ListDialogUtils;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.NoScrollGridView;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.widget.GoogleIconTextView;
import com.velnorel.tubaobao.widget.HorizontalListView;
import com.velnorel.tubaobao.widget.MarqueeView;
import com.velnorel.tubaobao.widget.popup.PopupMenuHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericHomePageActivity extends BaseActivity {
	/**
	 * Assigned in setupPages rather than bindViews, so it is only set once the first page chain
	 * has finished.
	 */
	private ViewPager viewPager;

	// 要显示的页面列表
	private List<View> pageViews = new ArrayList<View>();

	/**
	 * Detail view delivered by the customizable layout loader. The show-detail actions cast it to
	 * ScrollView to scroll to its section header.
	 */
	private View currentPageView;

	private int pageIndex = 0;

	private int pageSize = 20;

	/**
	 * True while the fifth tab shows a specific menu picked from the overflow list. When there are
	 * more than four menus, count updates write into moreNumber only while this is set.
	 */
	private boolean isMoreShown = false;

	/**
	 * Cleared in onPause and set in onResume; onEventMainThread ignores counter events while it is
	 * false.
	 */
	private boolean isActive = true;

	/**
	 * Record id from the launching intent. It is sent with most requests and substituted into
	 * every menu criteria string.
	 */
	private String entityId;
	private String entityName;
	/**
	 * A non-empty value makes showDetailButton visible. The quote-copy action also forwards it.
	 */
	private String detailEntityName;
	private String entityIdName;
	private String entityLabel;
	private String showLabel;
	private String infoMenuLabel;
	/**
	 * Menus shown by this screen: the server's showMenus without the "info" entry. List order
	 * decides the tab slot, and the first four menus fill slots 1 to 4.
	 */
	private List<Menu> menus;
	/**
	 * Names of the menus placed on tabs 1 to 3 by setupPages. Menus missing from this list are the
	 * ones offered by the overflow chooser and handled as slot 4 by selectMenuPage.
	 */
	private List<String> menuNames;
	/**
	 * Maps a related entity name to the fields in that entity that point at this record.
	 * buildInitData pre-fills those fields with entityId.
	 */
	private Map<String, List<String>> referenceFieldNames;
	/**
	 * Server-defined related-record menu. When it is empty, showRelateMenu and handleMenuClick use
	 * relateItemsMap instead.
	 */
	private List<RecordMenu> recordMenus;
	private List<Menu> showMenus;
	/**
	 * Per-menu criteria format strings. Each one is passed through String.format with entityId
	 * before a list view is built.
	 */
	private Map<String, String> showMenuCriteria;
	/**
	 * Label-to-entity-name map used for the "new related record" menu when recordMenus is empty.
	 */
	private Map<String, String> relateItemsMap;
	/**
	 * Pager position of the current tab (0 to 4). It is kept in step by the tab listeners and
	 * PageChangeListener, and onResume reads it.
	 */
	private int selectedPage;
	private JSONObject dataJson;
	private View pageOneView;
	private View pageTwoView;
	private View pageThreeView;
	private View pageFourView;
	/**
	 * Maps a menu name to its slot name ("onePageView" to "fourPageView"). Counter updates use it
	 * to find which tab label shows that menu's count.
	 */
	private Map<String, String> pageTypes;
	private Map<String, String> recordMenuShowFields;
	/**
	 * Field map of the detail record, set each time the layout loads. Operation-menu checks and
	 * buildRecordMenuShowFields read from it.
	 */
	private Map<String, String> detailData;
	/**
	 * Set when a Chance record's schedule-value is "4". Once set, the edit operation is withheld
	 * unless the deposit/scan rule adds it.
	 */
	private boolean chanceClosed = false;

	private ArrayList<String> operationItems;

	private TextView contactsLabel;
	private TextView activitiesLabel;
	private TextView contactsNumber;
	private TextView activitiesNumber;
	private TextView contactsNameText;
	private TextView fileTitle;
	private TextView moreTitle;
	private TextView fileNumber;
	private TextView moreNumber;

	private GoogleIconTextView moreNumberIcon;

	private RelativeLayout accountHomeButton;
	private RelativeLayout accountContactsButton;
	private RelativeLayout accountActivitiesButton;
	private RelativeLayout accountFileButton;
	private RelativeLayout accountMoreButton;
	private RelativeLayout newButton;
	private RelativeLayout moreButton;
	private RelativeLayout oneMenuLayout;
	private RelativeLayout twoMenuLayout;
	private RelativeLayout threeMenuLayout;
	private RelativeLayout fourMenuLayout;

	/**
	 * Set just before reloadPage after a successful assignment and cleared when the new detail
	 * view arrives. While it is set, layout load errors are not toasted.
	 */
	private boolean reloadPending;

	private LinearLayout viewPagerTitle;
	private LinearLayout bottomLayout;
	private LinearLayout menusLayout;

	private TextView titleText;

	private ArrayList<String> tabLabels;

	/**
	 * Raw audit-history response. showAuditFlow parses it again, and it is forwarded whole to the
	 * audit list screen.
	 */
	private String auditFlowResponse;

	private ArrayList<String> auditFlowNames;

	/**
	 * Audit flow id to flow name, from getAutitFlows. Names are shown to the user and mapped back
	 * to an id on selection.
	 */
	private HashMap<String, String> auditFlowMap;

	/**
	 * Both flags are set in buildAuditFlowView. isSubmitState is true only while the record waits
	 * for its first submission.
	 */
	private boolean isAuditing;
	private boolean isSubmitState = true;

	private ImageView backImage;
	private ImageView showQrCodeImage;
	private Button showDetailButton;

	private LinearLayout auditResultLayout;

	private boolean useAuditFlowFlag = false;

	/**
	 * Intent option. When the audit state is "pending submit", the flow chooser opens without a
	 * tap. It is cleared once the chooser request answers.
	 */
	private boolean needAutoSubmitAuditFlow = false;

	private boolean useComment = false;

	private ArrayList<String> paymentLabels;

	private ArrayList<Map<String, String>> paymentModes;

	private RelativeLayout auditFlowLayout;

	private List<RecordMenu> relateMenus;

	private String qrCodeNo = "";

	/**
	 * The high-sea lists are parallel to their name lists: position i of highSeaNames is
	 * highSeas.get(i), and the same holds for the own lists. The transfer dialog relies on this
	 * pairing.
	 */
	private List<HighSeasEntity> highSeas;

	private List<HighSeasEntity> ownHighSeas;

	private ArrayList<String> highSeaNames;

	private ArrayList<String> ownHighSeaNames;

	/**
	 * Intent flag forwarded to the field helper and to edit screens of e__dj and e__sk records.
	 * Together with djjsState it can also add the edit operation without edit rights.
	 */
	private boolean isScanCodeWithUnderDeposit = false;
	private boolean djjsState = true;
	/**
	 * When true, leaving by back returns result 6606 with entityName so the caller can refresh its
	 * list.
	 */
	private boolean listReloadFlag;
	/**
	 * Menu name of the last viewed tab. onResume rebuilds that menu's page from it.
	 */
	private String lastMenuName;

	private MarqueeView auditFlowMarquee;

	private RelativeLayout workFlowLayout;
	private HorizontalListView workFlowListView;
	private NoScrollGridView workFlowGridView;

	/**
	 * Replaced whole by each queryRecordCount response. The overflow chooser reads each menu's
	 * count from it to build and match labels.
	 */
	private Map<String, Integer> recordCounts = new HashMap<String, Integer>();

	/**
	 * The create-privilege flags stay false until loadPrivileges answers, so a tap before that
	 * gets the no-privilege toast.
	 */
	private boolean hasNewContactPrivilege;

	private boolean hasAccountPrivilege;

	private boolean hasActivityPrivilege;

	/**
	 * The edit, delete, assign and share flags come from loadEntityPrivileges and decide which
	 * operation-menu entries appear.
	 */
	private boolean canEdit;

	private boolean canDelete;

	private boolean canAssign;

	private boolean canShare;

	private boolean hasApprovalPrivilege;

	private boolean hasTaskPrivilege;

	private boolean hasPrivilege3317;

	private boolean canMoveToHighSea;

	/**
	 * Reads the launch extras first, because every request started below uses entityId or
	 * entityName. bindViews runs before any response can arrive, since the callbacks touch the
	 * bound views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_home_page_activity_layout_view);
		// Registers for CustomizableHomeNumber events, which are handled in onEventMainThread;
		// onDestroy unregisters.
		com.ypy.eventbus.EventBus.getDefault().register(this);
		entityId = getIntent().getStringExtra("entityId");
		entityName = getIntent().getStringExtra("entityName");
		isScanCodeWithUnderDeposit = getIntent().getBooleanExtra(
				"isScanCodeWithUnderDeposit", false);
		djjsState = getIntent().getBooleanExtra("djjsStateValue", true);
		listReloadFlag = getIntent().getBooleanExtra(
				"listFragmentReloadRefreshFlag", false);

		// Extra "needAutoShowSubmitAuditFlow": when true, buildAuditFlowView opens the audit-flow
		// chooser as soon as the state is pending submit.
		needAutoSubmitAuditFlow = getIntent()
				.getBooleanExtra("needAutoShowSubmitAuditFlow", false);

		// 加载用户在当前页面的权限
		loadPrivileges();

		loadOwnHighSeas();
		loadHighSeas();
		bindViews();
		bindClickListeners();
		loadWorkFlows();
		// Starts the page-building chain: menus, then the detail layout, then each menu page, then
		// setupPages.
		loadCustomMenus();

		loadEntityPrivileges();
	}

	/**
	 * Fetches the record's workflow steps and shows them either as a wrapping grid or as a
	 * horizontal strip. It is called again after workflow-related sub-screens return, so the step
	 * states refresh.
	 */
	private void loadWorkFlows() {
		RequestParams params = new RequestParams();
		params.put("id", entityId);
		HttpUtils.sendRequest("mobileWorkFlow/getWorkFlows", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {

						if (JsonUtil.hasError(response)) {
							ToastUtils.showMessage(GenericHomePageActivity.this,
									JsonUtil.getErrorMessage(response));
						} else {
							final WorkFlowsStepsBean jsonEntity = JsonUtil
									.fromJson(response,
											new TypeToken<WorkFlowsStepsBean>() {
											});

							// A null entity or an empty step list hides the whole workflow bar.
							if (jsonEntity == null
									|| jsonEntity.getWorkFlowSteps() == null
									|| jsonEntity.getWorkFlowSteps().size() <= 0) {
								workFlowLayout.setVisibility(View.GONE);

							} else {
								final WorkFlow workFlowEntity = jsonEntity
										.getWorkFlow();
								final List<WorkFlowBean> list = jsonEntity
										.getWorkFlowSteps();
								workFlowLayout.setVisibility(View.VISIBLE);

								// Style "wrap" selects the grid with getButtonNumMobile columns.
								// Any other value, or a missing workflow object, selects the
								// horizontal list.
								if (workFlowEntity != null
										&& "wrap"
												.equals(workFlowEntity
														.getOverflowStyleMobile())) {
									// The bar is given wrap-content height so that grids with
									// several rows are not clipped.
									LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.MATCH_PARENT,
											LinearLayout.LayoutParams.WRAP_CONTENT);
									workFlowLayout.setLayoutParams(layoutParams);
									int buttonNumMobile = workFlowEntity
											.getButtonNumMobile();

									workFlowGridView.setVisibility(View.VISIBLE);
									workFlowListView.setVisibility(View.GONE);
									workFlowGridView
											.setNumColumns(buttonNumMobile);

									final WorkFlowHorizontalAdapter adapter = new WorkFlowHorizontalAdapter(
											GenericHomePageActivity.this, list,
											workFlowEntity);
									workFlowGridView.setAdapter(adapter);

									workFlowGridView
											.setOnItemClickListener(new AdapterView.OnItemClickListener() {

												@Override
												public void onItemClick(
														AdapterView<?> parent,
														View object,
														int position, long id) {
													onWorkFlowItemClick(object,
															adapter, position,
															list);
												}
											});
								} else {
									workFlowGridView.setVisibility(View.GONE);
									workFlowListView.setVisibility(View.VISIBLE);
									final WorkFlowHorizontalAdapter adapter = new WorkFlowHorizontalAdapter(
											GenericHomePageActivity.this, list,
											workFlowEntity);
									workFlowListView.setAdapter(adapter);

									workFlowListView
											.setOnItemClickListener(new AdapterView.OnItemClickListener() {

												@Override
												public void onItemClick(
														AdapterView<?> parent,
														View object,
														int position, long id) {
													onWorkFlowItemClick(object,
															adapter, position,
															list);
												}
											});

								}
							}
						}
					}

					// Only the base handler's failure behaviour applies; the bar keeps its
					// previous visibility.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						super.onFailure(statusCode, headers, responseBody,
								error);
					}
				});
	}

	/**
	 * Decides what a tap on a workflow step does from its state and from the step before it.
	 * Example: steps [A state 0, B state 0, no skip], tapping B shows "please finish the previous
	 * step". The same tap with A in state 1 goes to checkFlowOrder.
	 */
	private void onWorkFlowItemClick(final View object,
			final WorkFlowHorizontalAdapter adapter, int position,
			final List<WorkFlowBean> list) {
		final WorkFlowBean item = adapter.getItem(position);
		int state = item.getState();

		// 如果已经完成显示有弹出窗口，没有完成就往下顺延执行
		if (item.getMobileLayout() == null) {
			ToastUtils.showMessage(GenericHomePageActivity.this, "请检查布局是否完成设置");
		} else if (state == 1) {

			ArrayList<String> items = new ArrayList<String>();
			items.add(0, item.getStepName());
			items.add(1, "查看");
			PopupMenuHelper.show(object.getContext(), object, items,
					"选择要进行的操作", new OperItemClickListener() {

						@Override
						public void onOperItemClick(AdapterView<?> parent,
								View v, int position, long id) {
							String entityName = item.getEntityName();
							String stepName = item.getStepName();

							// Redoing the Attendance "签到" step first checks that the matching "签退"
							// step is done.
							if (position == 0
									&& "Attendance".equals(entityName)
									&& stepName.equals("签到")) {
								checkSignIn(list, item);
							} else {
								handleWorkFlowAction(item, position);
							}
						}
					});

		} else if (position > 0) {
			// 不是第一个受否支持跳过前面流程
			WorkFlowBean nowItem = adapter.getItem(position - 1);
			int frontState = nowItem.getState();

			boolean jKepFrontStep = item.isSupportSkipFrontStep();

			// 如果前面流程没有完成，并且不支持跳过前面流程，进行提示
			if (frontState == 0 && jKepFrontStep == false) {
				ToastUtils.showMessage(GenericHomePageActivity.this, "请先完成上一步");
			} else {
				// 检查流程顺序
				checkFlowOrder(item);
			}
		} else {
			checkFlowOrder(item);
		}
	}

	/**
	 * Scans every step for the Attendance "签退" step; if several match, the last one's state wins.
	 * With no such step sfState stays 1, so sign-in proceeds. State 0 blocks a new sign-in.
	 */
	private void checkSignIn(List<WorkFlowBean> list, WorkFlowBean item) {

		int sfState = 1;
		for (WorkFlowBean mm : list) {

			String entityName = mm.getEntityName();
			String stepName = mm.getStepName();

			if ("Attendance".equals(entityName) && stepName.equals("签退")) {
				sfState = mm.getState();
			}

		}

		if (sfState == 0) {
			ToastUtils.showMessage(GenericHomePageActivity.this, "请先签退后,再进行新的签到");

		} else {

			checkFlowOrder(item);

		}
	}

	/**
	 * Position 0 restarts the step through the same order check as a fresh tap. Position 1 opens
	 * the read-only view of the step's history record with the mobile layout.
	 */
	private void handleWorkFlowAction(WorkFlowBean item, int position) {

		if (position == 0) {
			// 开始下一步流程
			checkFlowOrder(item);
		} else if (position == 1) {
			// 查看
			String mobileLayout = item.getMobileLayout();// 查看的时候默认使用移动端布局
			Intent intent = new Intent(GenericHomePageActivity.this,
					WorkFlowHomePageActivity.class);
			intent.putExtra("historyId", item.getWorkFlowHistoryId()); // 获取正在执行
			intent.putExtra("layoutType", mobileLayout);

			String entityName = item.getEntityName(); // 获取实体名称
			intent.putExtra("entityName", entityName);

			startActivity(intent);
		}
	}

	/**
	 * Asks the server whether the step may run now. An error message, a "canNotOperate" message or
	 * success "false" each stops with a toast; any other answer opens the step.
	 */
	private void checkFlowOrder(final WorkFlowBean item) {
		String flowStepId = item.getFlowStepId(); // 获取流程步骤ID

		RequestParams params = new RequestParams();
		params.put("relatedId", entityId);
		params.put("flowStepId", flowStepId);
		HttpUtils.sendRequest("mobileWorkFlow/checkFlowOrder", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {

						if (JsonUtil.hasError(response)) {
							ToastUtils.showMessage(GenericHomePageActivity.this,
									JsonUtil.getErrorMessage(response));
						} else if (JsonUtil.hasKey(response, "canNotOperate")) {
							ToastUtils.showMessage(GenericHomePageActivity.this,
									JsonUtil.getValue(response, "canNotOperate"));
						} else if (JsonUtil.hasKey(response, "success")
								&& "false".equals(JsonUtil.getValue(response,
										"success"))) {
							ToastUtils.showMessage(GenericHomePageActivity.this,
									"请先完成上一步");
						} else {
							// 可以操作
							openWorkFlowStep(item);
						}

					}

				});

	}

	/**
	 * Opens a workflow step: action type 0 creates a record of the step's entity, and any other
	 * type edits an existing one chosen by the server. Every target screen receives flowStepId,
	 * returnFrontStep and the layout, so it can report completion of the step.
	 */
	private void openWorkFlowStep(WorkFlowBean item) {
		int actionType = item.getActionType(); // 获取操作类型
		final String entityName = item.getEntityName(); // 获取实体名称
		item.getEntityLabel();

		String workFlowHistoryId = item.getWorkFlowHistoryId(); // 获取正在执行流程的历史流程实体ID
		// A history id holding a comma refers to several histories, so it is replaced by "" and no
		// single history is passed on.
		if (workFlowHistoryId != null && workFlowHistoryId.contains(",")) {
			workFlowHistoryId = "";
		}
		final String layoutType = item.getMobileLayout(); // 使用那种布局
		final String flowStepId = item.getFlowStepId();

		final boolean returnFrontStep = item.returnFrontStep();
		final boolean isShowDetail = item.isShowDetail();

		// New records get historyId "" because no history exists yet; buildInitData pre-links the
		// new record to this one.
		if (actionType == 0) {
			// 新建信息
			SerializableMap data = buildInitData(entityName);

			// 根据EntityName进行跳转
			if ("Account".equals(entityName)) { // 客户
				Intent intent = new Intent(this,
						AccountContactCompositeCreateActivity.class);
				intent.putExtra("pageStatus", "NEWPAGE");
				intent.putExtra("initFormWithDataFlag", "true");
				intent.putExtra("initFormLinkedAccountFlag", "true");
				intent.putExtra("relativeId", entityId);

				Bundle bundle = new Bundle();
				bundle.putSerializable("initData", data);

				intent.putExtra("flowStepId", flowStepId);
				intent.putExtra("returnFrontStep", returnFrontStep);
				intent.putExtra("workFlowRelativeId", entityId);
				intent.putExtra("historyId", "");
				intent.putExtra("layoutType", layoutType);

				intent.putExtras(bundle);
				// Request code 2017 is handled in onActivityResult by refreshing the Account tab
				// and the workflow bar.
				startActivityForResult(intent, 2017);
				ActivityTransitionUtils.applyEnterAnimation(this);

			} else if ("Contact".equals(entityName)) { // 联系人
				Intent intent = new Intent(this, ContactDetailActivity.class);
				intent.putExtra("accountId", entityId);
				intent.putExtra("pageStatus", "NEWPAGE");
				intent.putExtra("pageEdit", "contactNewEdit");

				intent.putExtra("flowStepId", flowStepId);
				intent.putExtra("returnFrontStep", returnFrontStep);
				intent.putExtra("workFlowRelativeId", entityId);
				intent.putExtra("historyId", "");
				intent.putExtra("layoutType", layoutType);

				Bundle bundle = new Bundle();
				bundle.putSerializable("initData", data);
				intent.putExtras(bundle);
				// Request code 2060 refreshes the Contact tab and the workflow bar on return.
				startActivityForResult(intent, 2060);
				ActivityTransitionUtils.applyEnterAnimation(this);

			} else if ("Attendance".equals(entityName)) { // 签到
				Intent signInIntent = new Intent(this,
						FragmentsStorageActivity.class);
				signInIntent.putExtra("flag", "2");
				signInIntent.putExtra("relativeId", entityId);

				signInIntent.putExtra("flowStepId", flowStepId);
				signInIntent.putExtra("returnFrontStep", returnFrontStep);
				// Request code 2062 is handled together with 2061 when the result is 3107.
				startActivityForResult(signInIntent, 2062);

			} else {
				Intent intent = new Intent(this, GenericActivity.class);
				intent.putExtra("entityName", entityName);
				intent.putExtra("relativeId", entityId);

				intent.putExtra("flowStepId", flowStepId);
				intent.putExtra("returnFrontStep", returnFrontStep);
				intent.putExtra("workFlowRelativeId", entityId);
				intent.putExtra("historyId", "");
				intent.putExtra("layoutType", layoutType);

				intent.putExtra("isShowDetail", isShowDetail);
				Bundle bundle = new Bundle();
				bundle.putSerializable("entityData", data);
				intent.putExtras(bundle);
				intent.putExtra("pageStatus", "NEWPAGE");
				// Request code 2061 with result 3107 refreshes the returned entity's tab in
				// onActivityResult.
				startActivityForResult(intent, 2061); // 其它实体支持直接跳转
			}

		} else {

			// 编辑实体
			RequestParams params = new RequestParams();
			params.put("entityName", entityName);
			params.put("relativeId", entityId);
			params.put("flowStepId", flowStepId);

			final String historyId = workFlowHistoryId;
			// The server decides which record to edit. "updateRelative" and "one" each name a
			// single record id, and "multi" means the user must pick one. A response with none of
			// these keys does nothing.
			HttpUtils.sendRequest("mobileWorkFlow/getUpdateRecord", params,
					new JsonResponseHandler() {

						@Override
						public void onSuccess(String result) {
							if (JsonUtil.hasError(result)) {
								ToastUtils.showMessage(GenericHomePageActivity.this,
										JsonUtil.getErrorMessage(result));
							} else if (JsonUtil.hasKey(result, "notFound")) {
								ToastUtils.showMessage(GenericHomePageActivity.this,
										JsonUtil.getValue(result, "notFound"));

							} else if (JsonUtil.hasKey(result, "updateRelative")) {
								// 更新关联对象

								String relativeEntityId = JsonUtil.getValue(result,
										"updateRelative");

								openRecordEdit(entityName, relativeEntityId,
										flowStepId, historyId, layoutType,
										isShowDetail, returnFrontStep);

							} else if (JsonUtil.hasKey(result, "one")) {
								// 直接更新

								String updateEntityId = JsonUtil.getValue(result,
										"one");
								openRecordEdit(entityName, updateEntityId,
										flowStepId, historyId, layoutType,
										isShowDetail, returnFrontStep);

							} else if (JsonUtil.hasKey(result, "multi")) {
								// 多个更新，提示选择列表
								showUpdateRecordList(flowStepId, entityName,
										historyId, layoutType, isShowDetail,
										returnFrontStep);

							}

						}
					});

		}

	}

	/**
	 * Fetches the candidate records and hands the raw response to the picker screen. Its RESULT_OK
	 * under request 9999 comes back to onActivityResult, which calls openRecordEdit with the
	 * chosen objectId.
	 */
	private void showUpdateRecordList(final String flowStepId,
			final String entityName, final String historyId,
			final String layoutType, final boolean isShowDetail,
			final boolean returnFrontStep) {
		RequestParams params = new RequestParams();
		params.put("entityName", entityName);
		params.put("relativeId", entityId);
		params.put("flowStepId", flowStepId);
		HttpUtils.sendRequest("mobileWorkFlow/showUpdateRecordList", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						if (JsonUtil.hasError(response)) {
							ToastUtils.showMessage(GenericHomePageActivity.this,
									JsonUtil.getErrorMessage(response));
						} else {
							Intent intent = new Intent(
									GenericHomePageActivity.this,
									MultiUpdateRecordListActivity.class);

							intent.putExtra("flowEntityName", entityName);
							intent.putExtra("flowStepId", flowStepId);
							intent.putExtra("responseData", response);
							intent.putExtra("historyId", historyId);
							intent.putExtra("layoutType", layoutType);

							intent.putExtra("isShowDetail", isShowDetail);
							intent.putExtra("returnFrontStep", returnFrontStep);

							startActivityForResult(intent, 9999);
						}

					}
				});
	}

	/**
	 * 从工作流进入的编辑页面
	 */
	private void openRecordEdit(String entityName, String id,
			String flowStepId, String historyId, String layoutType,
			boolean isShowDetail, boolean returnFrontStep) {
		// Request codes 9996, 9997 and 9998 all make onActivityResult reload the detail page and
		// the workflow bar. The workflow extras let the editor close the step.
		if ("Account".equals(entityName)) {

			Intent intent = new Intent(GenericHomePageActivity.this,
					AccountDetailActivity.class);
			intent.putExtra("pageStatus", "EDITPAGE");
			intent.putExtra("accountId", id);
			intent.putExtra("pageEdit", "homePageEdit");

			intent.putExtra("flowStepId", flowStepId);
			intent.putExtra("returnFrontStep", returnFrontStep);
			intent.putExtra("workFlowRelativeId", entityId);
			intent.putExtra("historyId", historyId);
			intent.putExtra("layoutType", layoutType);

			startActivityForResult(intent, 9996);

		} else if ("Contact".equals(entityName)) {
			Intent intent = new Intent(GenericHomePageActivity.this,
					ContactDetailActivity.class);
			intent.putExtra("pageStatus", "EDITPAGE");
			intent.putExtra("contactId", id);
			intent.putExtra("pageEdit", "contactPageEdit");

			intent.putExtra("flowStepId", flowStepId);
			intent.putExtra("returnFrontStep", returnFrontStep);
			intent.putExtra("workFlowRelativeId", entityId);
			intent.putExtra("historyId", historyId);
			intent.putExtra("layoutType", layoutType);

			startActivityForResult(intent, 9997);
		} else {
			Intent intent = new Intent(GenericHomePageActivity.this,
					GenericActivity.class);
			intent.putExtra("entityName", entityName);
			intent.putExtra("entityId", id);

			intent.putExtra("flowStepId", flowStepId);
			intent.putExtra("returnFrontStep", returnFrontStep);
			intent.putExtra("workFlowRelativeId", entityId);
			intent.putExtra("historyId", historyId);
			intent.putExtra("layoutType", layoutType);

			intent.putExtra("isShowDetail", isShowDetail);
			intent.putExtra("pageStatus", "EDITPAGE");
			startActivityForResult(intent, 9998);
		}

	}

	/**
	 * 初始化视图.
	 */
	private void bindViews() {
		// Looks up every fixed view of the layout. It must run before bindClickListeners and
		// before any response handler touches these fields.
		this.backImage = (ImageView) this
				.findViewById(R.id.generic_home_page_back_img);
		this.showQrCodeImage = (ImageView) this
				.findViewById(R.id.generic_home_page_show_qr_code);
		this.showDetailButton = (Button) this
				.findViewById(R.id.generic_home_page_show_detail_entity);
		this.viewPagerTitle = (LinearLayout) this
				.findViewById(R.id.generic_home_page_activity_viewpager_title);
		this.accountHomeButton = (RelativeLayout) this
				.findViewById(R.id.generic_home_page_activity_account_home_btn);
		this.titleText = (TextView) this
				.findViewById(R.id.generic_home_page_title);
		this.accountContactsButton = (RelativeLayout) this
				.findViewById(R.id.generic_home_page_activity_account_contacts_btn);
		this.accountActivitiesButton = (RelativeLayout) this
				.findViewById(R.id.generic_home_page_activity_account_activities_btn);
		this.accountFileButton = (RelativeLayout) this
				.findViewById(R.id.generic_home_page_activity_account_file_btn);
		this.accountMoreButton = (RelativeLayout) this
				.findViewById(R.id.generic_home_page_activity_account_more_btn);
		this.contactsLabel = (TextView) this
				.findViewById(R.id.generic_home_page_activity_account_contacts_label);
		this.activitiesLabel = (TextView) this
				.findViewById(R.id.generic_home_page_activity_account_activities_label);
		this.fileTitle = (TextView) this
				.findViewById(R.id.generic_home_page_activity_account_file_title);
		this.moreTitle = (TextView) this
				.findViewById(R.id.generic_home_page_activity_account_more_title);
		this.contactsNumber = (TextView) this
				.findViewById(R.id.generic_home_page_activity_account_contacts_number);
		this.activitiesNumber = (TextView) this
				.findViewById(R.id.generic_home_page_activity_account_activities_number);
		this.fileNumber = (TextView) this
				.findViewById(R.id.generic_home_page_activity_account_file_number);
		this.moreNumber = (TextView) this
				.findViewById(R.id.generic_home_page_activity_account_more_number);
		this.moreNumberIcon = (GoogleIconTextView) this
				.findViewById(R.id.generic_home_page_activity_account_more_number_gtv);
		this.newButton = (RelativeLayout) this
				.findViewById(R.id.generic_home_page_activity_new_btn);
		this.moreButton = (RelativeLayout) this
				.findViewById(R.id.generic_home_page_activity_more_btn);
		this.contactsNameText = (TextView) this
				.findViewById(R.id.generic_home_page_activity_account_contacts_name);
		this.menusLayout = (LinearLayout) this
				.findViewById(R.id.generic_home_page_activity_menus_lay);
		this.oneMenuLayout = (RelativeLayout) this
				.findViewById(R.id.generic_home_page_activity_one_menu_lay);
		this.twoMenuLayout = (RelativeLayout) this
				.findViewById(R.id.generic_home_page_activity_two_menu_lay);
		this.threeMenuLayout = (RelativeLayout) this
				.findViewById(R.id.generic_home_page_activity_third_menu_lay);
		this.fourMenuLayout = (RelativeLayout) this
				.findViewById(R.id.generic_home_page_activity_four_menu_lay);
		this.bottomLayout = (LinearLayout) this
				.findViewById(R.id.generic_home_page_activity_bottom_lay);
		this.auditFlowLayout = (RelativeLayout) this
				.findViewById(R.id.generic_home_page_activity_audit_flow_layout);

		this.auditFlowMarquee = (MarqueeView) this
				.findViewById(R.id.generic_home_page_activity_audit_flow_marquee_view);
		// 二维码按钮隐藏
		if ("e__xbk".equals(entityName)) {
			this.showQrCodeImage.setVisibility(View.GONE);
		} else {
			this.showQrCodeImage.setVisibility(View.GONE);
		}

		// 工作流布局
		this.workFlowLayout = (RelativeLayout) this
				.findViewById(R.id.generic_home_page_activity_work_flow_layout);
		this.workFlowListView = (HorizontalListView) this
				.findViewById(R.id.generic_home_page_activity_work_flow_layout_horizontal_listview);
		this.workFlowGridView = (NoScrollGridView) this
				.findViewById(R.id.generic_home_page_activity_work_flow_layout_vertical_gridview);
	}

	/**
	 * Loads the record's audit history and replaces the audit bar with a view built from its last
	 * entry. It runs only when the layout reports that the audit flow is used, and again after a
	 * submission or after the audit list screen returns OK.
	 */
	private void loadAuditHistories() {
		RequestParams params = new RequestParams();
		params.put("id", entityId);
		HttpUtils.sendRequest("mobileAudit/getAuditHistories", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						if (JsonUtil.hasError(response)) {
							ToastUtils.showMessage(GenericHomePageActivity.this,
									JsonUtil.getErrorMessage(response));
						} else {
							try {
								// Kept before parsing so showAuditFlow can reuse the raw response
								// even if parsing below fails.
								auditFlowResponse = response;

								JSONObject dataObj = new JSONObject(response);

								JSONArray histories = dataObj
										.getJSONArray("histories");

								List<JSONObject> lastHistory = JsonUtil
										.toJsonObjectList(histories);

								JSONObject lastObj = null;
								if (lastHistory != null
										&& lastHistory.size() > 0) {
									// Only the newest history entry decides what the bar shows.
									lastObj = lastHistory.get(lastHistory
											.size() - 1);

									View controlsView = buildAuditFlowView(
											lastObj, dataObj);

									if (controlsView != null) {
										auditFlowLayout
												.setVisibility(View.VISIBLE);
										auditFlowMarquee
												.setVisibility(View.GONE);
										auditFlowLayout.removeAllViews();
										auditFlowLayout.addView(controlsView);
									}
								} else {
									// With no history at all, both arguments are null and
									// buildAuditFlowView falls back to the pending-submit state 4.
									View controlsView = buildAuditFlowView(
											(JSONObject) null, (JSONObject) null);

									if (controlsView != null) {
										auditFlowLayout
												.setVisibility(View.VISIBLE);
										auditFlowMarquee
												.setVisibility(View.GONE);
										auditFlowLayout.removeAllViews();
										auditFlowLayout.addView(controlsView);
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
	 * 审核流程
	 * 
	 * @param lastObj
	 *            最后一条审核历史
	 * @param dataObj
	 *            审核流程返回数据
	 */
	private View buildAuditFlowView(JSONObject lastObj, JSONObject dataObj) {
		// Builds the one-line audit status view from the newest history entry and the record's
		// current state, and sets isAuditing and isSubmitState on the way. It returns null only
		// when reading the state or auditors from the JSON fails. With null inputs auditState
		// stays 4, shown as pending submit with the owning user.
		View controlsView = null;
		String previousAuditersLabel = "";
		String nextAuditersLabel = "";
		int auditState = 4;
		if (lastObj != null && dataObj != null) {
			try {

				// recordCurrState overrides the default 4.
				auditState = dataObj.getInt("recordCurrState");

				if (!lastObj.isNull("auditer")) {
					JSONObject object = lastObj.getJSONObject("auditer");
					previousAuditersLabel = object.getString("userName");
				}

				if (!lastObj.isNull("nextAuditers")) {

					String nextAuditers = "";
					JSONArray user = lastObj.getJSONArray("nextAuditers");

					List<JSONObject> lises = JsonUtil.toJsonObjectList(user);
					// Join example: next auditors A and B build "A,B,", and the cut below leaves
					// "A,B". An empty array leaves the text empty.
					for (JSONObject mm : lises) {
						// Join example: next auditors A and B build "A,B,", and the cut below
						// leaves "A,B". An empty array leaves the text empty.
						nextAuditers += mm.get("userName") + ",";
					}
					// 去掉最后的逗号
					if (nextAuditers.length() > 0) {
						nextAuditers = nextAuditers.substring(0,
								nextAuditers.length() - 1);
					}

					nextAuditersLabel = nextAuditers;
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				return controlsView;
			}
		}

		RelativeLayout.LayoutParams layoutParams = null;
		try {
			layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			controlsView = LayoutInflater.from(this).inflate(
					R.layout.custom_audit_flow_result_layout, null);

			auditResultLayout = (LinearLayout) controlsView
					.findViewById(R.id.custom_audit_flow_result_layout);
			LinearLayout previousStepLayout = (LinearLayout) controlsView
					.findViewById(R.id.custom_audit_flow_previous_step_layout);
			TextView previousStep = (TextView) controlsView
					.findViewById(R.id.custom_audit_flow_result_layout_previous_step_text);
			TextView previousAuditersName = (TextView) controlsView
					.findViewById(R.id.custom_audit_flow_result_layout_previous_step_auditers_name);
			TextView previousState = (TextView) controlsView
					.findViewById(R.id.custom_audit_flow_result_layout_previous_step_state);
			TextView flowStepName = (TextView) controlsView
					.findViewById(R.id.custom_audit_flow_result_layout_flow_step_name);
			TextView auditersName = (TextView) controlsView
					.findViewById(R.id.custom_audit_flow_result_layout_auditers_name);
			TextView nextAuditState = (TextView) controlsView
					.findViewById(R.id.custom_audit_flow_result_layout_next_audit_state);
			TextView theWordTo = (TextView) controlsView
					.findViewById(R.id.custom_audit_flow_result_layout_one_text);
			TextView theWordBy = (TextView) controlsView
					.findViewById(R.id.custom_audit_flow_result_layout_two_text);

			// Caps the step name at 60dp and the auditor names at 70dp so that long names stay on
			// one line.
			flowStepName.setMaxWidth(DensityUtils.dip2px(this, 60f));
			auditersName.setMaxWidth(DensityUtils.dip2px(this, 70f));

			// 判断状态确定当前流程是否开始
			if (auditState == 0
					|| auditState == 1
					|| auditState == -2
					|| auditState == 3) {
				if (nextAuditersLabel != null && !"".equals(nextAuditersLabel)) {
					// 审核流程中
					isAuditing = true;
					isSubmitState = false;

					previousStepLayout.setVisibility(View.VISIBLE);

					previousAuditersName.setText(previousAuditersLabel);
					// The history entry's own auditState colours the previous result, which can
					// differ from the record state.
					setAuditStateBackground(lastObj.getInt("auditState"),
							previousState);

					previousState.setText(lastObj.getString("auditStateLabel"));
					flowStepName.setText(lastObj.getString("nextStepName"));
					auditersName.setText(nextAuditersLabel);
					nextAuditState.setText("待审核");
				} else {
					// 没指定审核人的情况
					isAuditing = false;
					isSubmitState = false;

					previousStepLayout.setVisibility(View.GONE);
					flowStepName.setVisibility(View.GONE);

					theWordTo.setVisibility(View.GONE);
					theWordBy.setText(" 由 ");
					if (auditState == 4) {
						auditersName.setText("所属用户");
						nextAuditState
								.setBackgroundResource(R.drawable.approval_fragment_item_approval_waiting_to_submit_bg);
						nextAuditState.setText("待提交");
						isSubmitState = true;
						// The auto-open request from the intent only acts in the pending-submit
						// state.
						if (needAutoSubmitAuditFlow) {
							showAuditFlowChooser(controlsView);
						}
					} else {
						auditersName.setText(previousAuditersLabel);
						setAuditStateBackground(lastObj.getInt("auditState"),
								nextAuditState);

						nextAuditState.setText(lastObj
								.getString("auditStateLabel"));
					}
				}
			} else {
				isAuditing = false;
				isSubmitState = false;
				previousStepLayout.setVisibility(View.GONE);
				flowStepName.setVisibility(View.GONE);
				theWordTo.setVisibility(View.GONE);
				theWordBy.setText(" 由 ");
				if (auditState == 4) {
					auditersName.setText("所属用户");
					nextAuditState
							.setBackgroundResource(R.drawable.approval_fragment_item_approval_waiting_to_submit_bg);
					nextAuditState.setText("待提交");
					isSubmitState = true;
					if (needAutoSubmitAuditFlow) {
						showAuditFlowChooser(controlsView);
					}
				} else {
					auditersName.setText(previousAuditersLabel);
					setAuditStateBackground(lastObj.getInt("auditState"),
							nextAuditState);

					nextAuditState.setText(lastObj.getString("auditStateLabel"));
				}
			}

			// MATCH_PARENT width lets the view fill auditFlowLayout when it is added by the
			// caller.
			controlsView.setLayoutParams(layoutParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return controlsView;
	}

	/**
	 * 设置流程状态的背景色
	 * 
	 * @param auditState
	 *            审核状态
	 * @param auditStateLabel
	 *            显示状态的控件
	 */
	private void setAuditStateBackground(int auditState, TextView auditStateLabel) {
		// Maps an audit state code to its badge background. Codes 2 and 5 share the cancel
		// background. Any other code keeps the current background but still gets the 2dp padding
		// below.
		switch (auditState) {
		case -2:// 待审核
			auditStateLabel
					.setBackgroundResource(R.drawable.approval_fragment_item_approval_pending_bg);
			break;
		case -1:// 已拒绝
			auditStateLabel
					.setBackgroundResource(R.drawable.approval_fragment_item_approval_refuse_bg);
			break;
		case 0:// 已提交
			auditStateLabel
					.setBackgroundResource(R.drawable.approval_fragment_item_approval_submitted_bg);
			break;
		case 1:// 已同意
			auditStateLabel
					.setBackgroundResource(R.drawable.approval_fragment_item_approval_agree_bg);
			break;
		case 2:// 审核被取消
			auditStateLabel
					.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg);
			break;
		case 5:// 审核被取消
			auditStateLabel
					.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg);
			break;
		case 3:// 审核被重新提交
			auditStateLabel
					.setBackgroundResource(R.drawable.approval_fragment_item_approval_reconsider_bg);
			break;
		case 4:// 待提交
			auditStateLabel
					.setBackgroundResource(R.drawable.approval_fragment_item_approval_waiting_to_submit_bg);
			break;
		default:
			break;
		}
		int paddingV = DensityUtils.dip2px(GenericHomePageActivity.this, 2f);
		auditStateLabel.setPadding(paddingV, paddingV, paddingV, paddingV);
	}

	/**
	 * 绑定按钮点击事件.
	 */
	private void bindClickListeners() {
		// Each tab gets its own TabClickListener; the listener compares the clicked view to tell
		// the tabs apart.
		this.accountHomeButton.setOnClickListener(new TabClickListener());
		this.accountContactsButton.setOnClickListener(new TabClickListener());
		this.accountActivitiesButton.setOnClickListener(new TabClickListener());
		this.accountFileButton.setOnClickListener(new TabClickListener());
		this.accountMoreButton.setOnClickListener(new TabClickListener());

		// One shared listener serves the buttons and dispatches on the view id.
		ButtonClickListener listener = new ButtonClickListener();
		this.newButton.setOnClickListener(listener);
		this.moreButton.setOnClickListener(listener);
		this.backImage.setOnClickListener(listener);
		this.showQrCodeImage.setOnClickListener(listener);

		this.showDetailButton.setOnClickListener(listener);
		this.auditFlowLayout.setOnClickListener(listener);
		this.auditFlowMarquee.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Opens the audit flow on touch-down. Returning false leaves the event unconsumed,
				// so the marquee keeps receiving it.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					showAuditFlow(v);
				}
				return false;
			}
		});
	}

	/**
	 * 加载对应实体对应的菜单
	 */
	private void loadCustomMenus() {
		RequestParams params = new RequestParams();
		params.put("entityName", entityName);
		params.put("entityId", entityId);

		HttpUtils.sendRequest("mobileApp/getCustomMenu", params, new JsonResponseHandler() {

			@Override
			public void onSuccess(String result) {
				// The raw response is written to the error log channel on every call.
				LogUtils.logError("AsyncHttpClient", result);
				if (JsonUtil.hasError(result)) {
					ToastUtils.showMessage(GenericHomePageActivity.this,
							JsonUtil.getErrorMessage(result));
					return;
				}

				RecordCustomMenuEntity recordCustomMenuEntity = JsonUtil.fromJson(
						result, new TypeToken<RecordCustomMenuEntity>() {
						});

				// 当前记录已被删除
				if ((recordCustomMenuEntity != null && recordCustomMenuEntity
						.isDeleted())
						|| recordCustomMenuEntity == null) {
					Toast.makeText(
							GenericHomePageActivity.this,
							getResources().getString(
									R.string.current_record_is_delete),
							Toast.LENGTH_LONG).show();

					finish();
					return;
				} else {
					relateItemsMap = recordCustomMenuEntity.getRelateItemsMap();
					recordMenus = recordCustomMenuEntity.getRecordMenu();

					showMenus = recordCustomMenuEntity.getShowMenu();
					showMenuCriteria = recordCustomMenuEntity
							.getShowMenuCriteria();
					entityIdName = recordCustomMenuEntity.getEntityIdName();
					detailEntityName = recordCustomMenuEntity
							.getDetailEntityName();
					referenceFieldNames = recordCustomMenuEntity
							.getReferenceFieldNameMap();
					// menus, menuNames and pageTypes are new objects on every load, so a reload
					// starts from empty menu state.
					menus = new ArrayList<Menu>();
					menuNames = new ArrayList<String>();
					pageTypes = new HashMap<String, String>();

					recordMenuShowFields = recordCustomMenuEntity
							.getRecordMenuShowFields();

					// "info" stands for the detail page itself, which is always pager position 0.
					// Only its label is kept, and it gets no tab.
					for (Menu menu : showMenus) {
						if (!("info".equals(menu.getMenuName()))) {
							menus.add(menu);
						} else {
							infoMenuLabel = menu.getMenuLabel();
						}
					}

					entityLabel = recordCustomMenuEntity.getEntityLabel();
					showLabel = recordCustomMenuEntity.getShowLabel();
					titleText.setText(entityLabel + "详情");
					contactsNameText
							.setText(TextUtils.isEmpty(showLabel) ? "" : showLabel);

					// With neither related items nor record menus there is nothing to create, so
					// the new button is hidden, and the bottom bar too when the more button is
					// also gone.
					if (!(relateItemsMap.size() >= 1)
							&& !(recordMenus.size() >= 1)) {
						newButton.setVisibility(View.GONE);
						if (moreButton.getVisibility() == View.GONE) {
							bottomLayout.setVisibility(View.GONE);
						} else {
							newButton.setVisibility(View.GONE);
						}
					}

					if (detailEntityName != null && !"".equals(detailEntityName)) {
						showDetailButton.setVisibility(View.VISIBLE);
					}

					// A full build: when the layout arrives, loadMenuPages loads every menu
					// page.
					loadCustomizableLayout(false);
				}
			}
		});
	}

	/**
	 * Loads the detail layout. With replaceFirst false it shows a loading dialog and, once the
	 * view arrives, builds every menu page. With replaceFirst true it swaps only pager position 0,
	 * which requires setupPages to have filled pageViews already.
	 */
	private void loadCustomizableLayout(final boolean replaceFirst) {
		if (!replaceFirst) {
			// 显示加载窗口
			DialogUtils.dismissLoadingDialog();
			DialogUtils.showLoadingWithTimeout(this).show();
		}
		// Static editability flag set on the helper before each launch, from the deposit/scan
		// flag.
		FieldActionHelper.setEditable(isScanCodeWithUnderDeposit);
		FieldActionHelper.launchCustomizableLayout(this, entityName, entityId,
				new OnPopMenuShowListener() {
					@Override
					public void onAnchorClick(View anchor) {
						reloadPending = false;

						if (replaceFirst) {
							// 刷新DetailView，替换默认布局
							currentPageView = anchor;
							// Replaces only the detail page; menu pages and their positions stay
							// as they were.
							pageViews.remove(0);
							pageViews.add(0, currentPageView);

							// 重置pager
							viewPager.setAdapter(new PageAdapter(pageViews));
							viewPager.setCurrentItem(0);
						} else {
							currentPageView = anchor;
							loadMenuPages();
						}
					}
				},
				// 自定义布局加载成功后，返回的数据Map（键-值对），自定义布局页面根据需要获取数据
				new CustomizableLayoutActivity.LayoutLoadListener() {
					@Override
					public void onLayoutLoaded(CustomizableLayoutJsonEntity jsonObj) {
						// 如果加载Chance详情，检查scheduleValue
						Map<String, String> detailData = jsonObj.getData();
						if (detailData != null) {
							String scheduleValue = detailData
									.containsKey("schedule-value") ? detailData
									.get("schedule-value") : "";

							// schedule-value "4" on a Chance record marks it closed, which removes
							// the edit operation.
							if (jsonObj.getEntityName().equals("Chance")) {

								if ("4".equals(scheduleValue)) {
									chanceClosed = true;
								}
							}

							// For e__xbk records the c__kahao field, if present, becomes qrCodeNo
							// for the QR dialog.
							if ("e__xbk".equals(entityName)) {
								if (detailData.containsKey("c__kahao")) {
									qrCodeNo = detailData.get("c__kahao");
								}
							}
						}

						useAuditFlowFlag = jsonObj.getUseAuditFlow();
						useComment = jsonObj.getUseComment();
						// Audit history is only requested for entities whose layout enables the
						// audit flow.
						if (useAuditFlowFlag) {
							loadAuditHistories();
						}

						GenericHomePageActivity.this.detailData = detailData;
						try {
							// dataJson is a JSON copy of the same field map; a conversion failure
							// leaves the previous value.
							dataJson = new JSONObject(JsonUtil.toJson(detailData));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				},
				// 加载详情失败时返回的错误信息
				new CustomizableLayoutActivity.ErrorMessageCallback() {
					@Override
					public void onError(String errorMessage) {
						// Errors during the reload started after assignment are not toasted.
						if (!reloadPending) {
							ToastUtils.showMessage(GenericHomePageActivity.this,
									errorMessage);
						}
					}
				});
	}

	/**
	 * 加载各菜单页面
	 */
	protected void loadMenuPages() {
		if (menus.size() > 0) {
			menusLayout.setVisibility(View.VISIBLE);
			// 依次加载各菜单页面
			showPageOne();
		} else {
			setupPages();
		}
	}

	/**
	 * Each showPageN builds one menu view. setPageView then calls the next one or setupPages.
	 * Example with three menus: page 1, then 2, then 3, and since there is no fourth, setupPages.
	 * At most four menus are built this way.
	 */
	private void showPageOne() {
		if (menus.size() > 0) {
			showMenuPage(menus.get(0), "onePageView", 1);
		}
	}

	/**
	 * Only reached from setPageView after it has checked that menus has more than one entry; the
	 * same check guards pages three and four.
	 */
	protected void showPageTwo() {
		showMenuPage(menus.get(1), "twoPageView", 2);
	}

	protected void showPageThree() {
		showMenuPage(menus.get(2), "threePageView", 3);
	}

	protected void showPageFour() {
		showMenuPage(menus.get(3), "fourPageView", 4);
	}

	/**
	 * Records the slot name for the menu first, so count updates can find its tab.
	 */
	private void showMenuPage(Menu menu, String pageName, final int index) {
		pageTypes.put(menu.getMenuName(), pageName);

		// Names starting with "e__" always use the asynchronous entity list.
		if (menu.getMenuName().startsWith("e__")) {
			// 页面如果检测到自定义实体，显示该场景下的该实体默认列表
			showEntityListPage(menu.getMenuName(), index);
		} else {
			showMenuPageByName(menu.getMenuName(), index);
		}
	}

	/**
	 * Builds a list page filtered by the formatted criteria. Example: a criteria string "x = '%s'"
	 * becomes "x = '<entityId>'". The list loads asynchronously, and its callback passes the view
	 * to setPageView to continue the chain.
	 */
	private void showEntityListPage(String entityName, final int index) {
		String customCriteria = showMenuCriteria.get(entityName);

		customCriteria = String.format(customCriteria, entityId);

		AccountContactListView entityList = new AccountContactListView(this,
				customCriteria, entityName, null);
		entityList.loadContactList(new OnPopMenuShowListener() {
			@Override
			public void onAnchorClick(View anchor) {
				setPageView(index, anchor);
			}
		});
	}

	/**
	 * Built-in menu names create their view synchronously. Any other name uses the asynchronous
	 * entity list and returns at once, so that setPageView runs only once, from the list callback.
	 */
	private void showMenuPageByName(String name, final int index) {
		View view;
		if ("Contact".equals(name)) {
			view = buildContactView(name);
		} else if ("Activity".equals(name)) {
			view = buildActivityView(name);
		} else if ("Task".equals(name)) {
			view = buildTaskView(name);
		} else if ("Approval".equals(name)) {
			view = buildApprovalView(name);
		} else if (name.startsWith("Attachment_")) {
			view = buildAttachmentView(name);
		} else if ("Account".equals(name)) {
			view = buildAccountView(name);
		} else {
			showEntityListPage(name, index);
			return;
		}

		setPageView(index, view);
	}

	/**
	 * Stores the view for the slot and starts the next slot, or finishes with setupPages when no
	 * further menu exists. Slot 4 always finishes the chain.
	 */
	private void setPageView(final int index, View view) {
		if (index == 1) {
			pageOneView = view;

			if (menus.size() > 1) {
				showPageTwo();
			} else {
				setupPages();
			}
		} else if (index == 2) {
			pageTwoView = view;
			if (menus.size() > 2) {
				showPageThree();
			} else {
				setupPages();
			}
		} else if (index == 3) {
			pageThreeView = view;
			if (menus.size() > 3) {
				showPageFour();
			} else {
				setupPages();
			}
		} else if (index == 4) {
			pageFourView = view;
			setupPages();
		}
	}

	private View buildAccountView(String name) {
		String customCriteria = showMenuCriteria.get(name);
		customCriteria = String.format(customCriteria, entityId);

		AccountContactView accountEntityView = new AccountContactView(this,
				customCriteria, name);
		return accountEntityView.createView();
	}

	private View buildContactView(String name) {
		// fill the list view with data
		String customCriteria = showMenuCriteria.get(name);
		customCriteria = String.format(customCriteria, entityId);
		ContactListPanel entityList = new ContactListPanel(this,
				customCriteria, name);
		return entityList.createView();
	}

	/**
	 * %1$s is used twice, so entityId matches either accountId or relateId; newest records come
	 * first.
	 */
	private View buildApprovalView(String name) {
		String customCriteria = String
				.format(" (1=1) and (accountId='%1$s' or relateId='%1$s') order by createdOn desc ",
						entityId);
		AccountEventTab eventTab = new AccountEventTab(this, customCriteria,
				name);
		return eventTab.createView();
	}

	private View buildAttachmentView(String name) {
		// 获取真实的name
		String entityName = name.replace("Attachment_", "");

		String customCriteria = String
				.format(" (objectId = '%s') and (fieldName = '%s') ",
						entityId, entityName);
		AccountAttachmentFragment entityList = new AccountAttachmentFragment(
				this, customCriteria, name);
		return entityList.createView();
	}

	private View buildActivityView(String name) {
		String customCriteria = String
				.format(" (1=1) and (accountId='%1$s' or relateId='%1$s') and  {(systemTypeCode not in (3,4,5,6))}  order by createdOn desc ",
						entityId);
		AccountContactEventFragment entityList = new AccountContactEventFragment(
				this, customCriteria, name);
		return entityList.createView();
	}

	private View buildTaskView(String name) {
		String customCriteria = String
				.format(" (1=1) and (accountId='%1$s' or relateId='%1$s') and systemTypeCode=4  order by createdOn desc ",
						entityId);
		AccountEventListFragment entityList = new AccountEventListFragment(
				this, customCriteria, name);
		return entityList.createView();
	}

	/**
	 * Synchronous list builder, used where a view is needed at once (switchToMenu and
	 * selectMenuPage) instead of through a callback.
	 */
	private View buildGenericView(String customName) {
		String customCriteria = showMenuCriteria.get(customName);
		customCriteria = String.format(customCriteria, entityId);

		AccountContactListView entityList = new AccountContactListView(this,
				customCriteria, customName, null);

		return entityList.createContactListView();
	}

	/**
	 * 初始化页面并为按钮添加onClickListener
	 */
	private void setupPages() {
		// The detail view goes first, so the pager position equals the tab number: 0 is detail and
		// 1 to 4 are menus.
		// a reload (reloadPage) builds the pages again: start from none
		pageViews.clear();
		menuNames.clear();
		pageViews.add(currentPageView);

		// 初始化各个页面并为按钮添加onClickListener
		if (menus.size() > 0) {
			menusLayout.setVisibility(View.VISIBLE);
			// Tab slots are fixed: menu 1 goes to the activities tab, menu 2 to contacts, menu 3
			// to the file tab, and menu 4 to the more tab. Each tab's tag holds its menu name,
			// which the tab listeners read back.
			for (int i = 1; i <= menus.size(); i++) {
				switch (i) {
				case 1:
					oneMenuLayout.setVisibility(View.VISIBLE);
					activitiesLabel.setText(menus.get(0).getMenuLabel());
					accountActivitiesButton.setTag(menus.get(0).getMenuName());
					menuNames.add(menus.get(0).getMenuName());
					pageViews.add(pageOneView);
					break;
				case 2:
					twoMenuLayout.setVisibility(View.VISIBLE);
					contactsLabel.setText(menus.get(1).getMenuLabel());
					accountContactsButton.setTag(menus.get(1).getMenuName());
					menuNames.add(menus.get(1).getMenuName());
					pageViews.add(pageTwoView);
					break;
				case 3:
					threeMenuLayout.setVisibility(View.VISIBLE);
					fileTitle.setText(menus.get(2).getMenuLabel());
					accountFileButton.setTag(menus.get(2).getMenuName());
					menuNames.add(menus.get(2).getMenuName());
					pageViews.add(pageThreeView);
					break;
				case 4:
					fourMenuLayout.setVisibility(View.VISIBLE);
					// The more tab shows the fourth menu's label only when there are exactly four
					// menus. With more menus it keeps its overflow title, and the fourth name is
					// not added to menuNames, so it stays selectable from the overflow chooser.
					if (menus.size() == 4) {
						moreTitle.setText(menus.get(3).getMenuLabel());
					}
					pageViews.add(pageFourView);
					break;
				default:
					break;
				}
			}
		}
		// 加载ViewPager
		viewPager = (ViewPager) findViewById(R.id.generic_home_page_activity_viewPager);
		// 为ViewPager设置Adapter
		viewPager.setAdapter(new PageAdapter(pageViews));
		// 为ViewPager添加页面切换监听器
		viewPager.setOnPageChangeListener(new PageChangeListener());

		// A launcher can open the screen on a given tab through the "currentViewPagerIndex" extra.
		if (getIntent().hasExtra("currentViewPagerIndex")) {
			int index = getIntent().getIntExtra("currentViewPagerIndex", 0);
			viewPager.setCurrentItem(index);
		} else {
			viewPager.setCurrentItem(0);
		}

		// End of the page chain, so the loading dialog from loadCustomizableLayout is closed here.
		DialogUtils.dismissLoadingDialog();
	}

	/**
	 * Reparses the stored audit response. When both recordCurrState and recordCurrStep are null
	 * and histories has no first entry, the flow chooser opens. Otherwise the audit list screen
	 * opens, and its OK result (request 3110) reloads the audit bar.
	 */
	private void showAuditFlow(View anchor) {
		try {
			JSONObject dataObj = new JSONObject(auditFlowResponse);
			JSONArray histories = dataObj.getJSONArray("histories");
			if (!(!dataObj.isNull("recordCurrState") || !dataObj
					.isNull("recordCurrStep"))
					&& (histories.isNull(0) || histories.length() < 0)) {
				showAuditFlowChooser(anchor);
			} else {
				Intent auditFlowListIntent = new Intent(this,
						GenericAuditFlowListActivity.class);
				auditFlowListIntent.putExtra("recordId", entityId);
				auditFlowListIntent.putExtra("entityName", entityName);
				auditFlowListIntent.putExtra("auditFlowResponse",
						auditFlowResponse);
				startActivityForResult(auditFlowListIntent, 3110);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the audit flows usable for this record and shows their names in a pop-up; the chosen
	 * flow is submitted. An empty or null map only shows a toast.
	 */
	private void showAuditFlowChooser(final View anchor) {
		RequestParams params = new RequestParams();
		params.put("entity", entityName);
		params.put("recordId", entityId);
		HttpUtils.sendRequest("mobileAudit/getAutitFlows", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						// Cleared on every answer, so the automatic chooser from the intent opens
						// at most once.
						needAutoSubmitAuditFlow = false;
						if (JsonUtil.hasError(response)) {
							ToastUtils.showMessage(GenericHomePageActivity.this,
									JsonUtil.getErrorMessage(response));
						} else {
							auditFlowMap = JsonUtil
									.fromJson(response,
											new TypeToken<HashMap<String, String>>() {
											});
							if (auditFlowMap == null
									|| auditFlowMap.size() <= 0) {
								ToastUtils.showMessage(GenericHomePageActivity.this,
										"未获取到可使用的审核流程");
							} else {
								auditFlowNames = new ArrayList<String>();
								for (String key : auditFlowMap.keySet()) {
									auditFlowNames.add(auditFlowMap.get(key));
								}

								PopupMenuHelper.show(anchor.getContext(),
										anchor, auditFlowNames, "请选择审核流程",
										new OperItemClickListener() {

											@Override
											public void onOperItemClick(
													AdapterView<?> parent,
													View view, int position,
													long id) {

												// The selection is mapped back to an id by comparing
												// names. If two flows share a name, the key that
												// comes last in iteration overwrites flowId.
												String auditFlowName = auditFlowNames
														.get(position);
												RequestParams params = new RequestParams();
												params.put("recordId", entityId);
												for (String key : auditFlowMap
														.keySet()) {
													String value = auditFlowMap
															.get(key);
													if (auditFlowName
															.equals(value)) {
														params.put("flowId",
																key);
													}
												}

												submitAuditFlow(params);
											}
										});
							}
						}
					}
				});
	}

	/**
	 * After a successful submission the old result view is cleared and the history reloaded, so
	 * the bar shows the new state.
	 */
	private void submitAuditFlow(RequestParams params) {
		HttpUtils.sendRequest("mobileAudit/submit", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						if (JsonUtil.hasError(response)) {
							ToastUtils.showMessage(GenericHomePageActivity.this,
									JsonUtil.getErrorMessage(response));
						} else {
							ToastUtils.showMessage(GenericHomePageActivity.this,
									"审核流程提交成功");
							auditResultLayout.removeAllViews();
							loadAuditHistories();
						}
					}
				});
	}

	/**
	 * 切换页面
	 * 
	 * @param v
	 *            View是更多按钮是使用的
	 * @param isMoreButton
	 *            判断是否是更多按钮发出的
	 * @param index
	 *            页面序号
	 */
	private void switchPage(View v, final boolean isMoreButton, int index) {
		if (!isMoreButton) {
			isMoreShown = false;
			if (selectedPage != index) {// 如果当前选中页面与点击的页面不同则切换到点击的页面
				selectedPage = index;
				viewPager.setCurrentItem(selectedPage);

				if (menus.size() > 4) {
					moreNumberIcon.setVisibility(View.VISIBLE);
					moreNumber.setVisibility(View.GONE);
					moreTitle.setText("更多");
				}
			}
		} else {
			if (menus.size() <= 4) {
				isMoreShown = false;
				if (selectedPage != index) {// 如果当前选中页面与点击的页面不同则切换到点击的页面
					selectedPage = index;
					viewPager.setCurrentItem(selectedPage);
				}
			} else {
				showMenuTabChooser(v);
			}
		}
	}

	/**
	 * 加载相关item列表
	 */
	private void showRelateMenu(View v) {
		relateMenus = new ArrayList<RecordMenu>();
		if (recordMenus != null) {
			if (recordMenus.size() > 0) {
				// 加载自定义关联子菜单
				relateMenus.addAll(recordMenus);
			} else {
				// 加载对象关联子菜单
				for (String key : relateItemsMap.keySet()) {
					RecordMenu rm = new RecordMenu(relateItemsMap.get(key), key,
							"korrelat", false);
					relateMenus.add(rm);
				}
			}
		}

		PopupMenuHelper.showRecordMenu(v.getContext(), v, relateMenus,
				new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						final String relateEntity = findMenuId(relateMenus,
								v.getTag());

						RequestParams params = new RequestParams();
						params.put("id", entityId);
						params.put("relateEntity", relateEntity);
						HttpUtils.sendRequest("mobileCheck/createRelate", params,
								new JsonResponseHandler() {
									@Override
									public void onSuccess(String result) {
										LogUtils.logError("createRelate",
												result);
										if (!JsonUtil.isJson(result)) {
											Toast.makeText(
													GenericHomePageActivity.this,
													getString(R.string.request_data_wrong),
													Toast.LENGTH_SHORT).show();
										} else if (JsonUtil.hasError(result)) {
											// A blank error message falls back to the generic
											// request-error toast.
											if (!"".equals(JsonUtil
													.getErrorMessage(result))) {

												ConfirmDialog.showSingleButtonDialog(
														GenericHomePageActivity.this,
														JsonUtil.getErrorMessage(result),
														"知道了", 20, null);
											} else {
												Toast.makeText(
														GenericHomePageActivity.this,
														getString(R.string.request_data_wrong),
														Toast.LENGTH_SHORT)
														.show();
											}

										} else {
											handleMenuClick(v);
										}
									}
								});
					}
				});
	}

	/**
	 * Dispatches a related-menu choice by its tag, compared with localized labels. Fixed labels
	 * open events (types 1, 2, 4, 7, 8, 9), approvals (types 1, 5, 6, 7), or the new contact or
	 * account screens. Otherwise custom "fresh" menus with a matching label open an event of their
	 * type.
	 */
	private void handleMenuClick(View v) {
		if (v.getTag().equals(getString(R.string.phone_text))) { // 电话
			openEvent(1, getString(R.string.phone_text), "", false);
		} else if (v.getTag().equals(getString(R.string.visit_text))) { // 拜访
			openEvent(2, getString(R.string.visit_text), "", false);

		} else if (v.getTag().equals(getString(R.string.task))) { // 任务
			openEvent(4, getString(R.string.task), "", true);
		} else if (v.getTag().equals(getString(R.string.other_text))) { // 其它
			openEvent(7, getString(R.string.other_text), "", false);
		} else if (v.getTag().equals(getString(R.string.online))) { // 在线交流
			openEvent(8, getString(R.string.online), "", false);
		} else if (v.getTag().equals(getString(R.string.email))) { // 邮件
			openEvent(9, getString(R.string.email), "", false);
		} else if (v.getTag().equals(
				getString(R.string.home_page_normal_approval))) { // 普通审批
			openApproval(1);
		} else if (v.getTag().equals(
				getString(R.string.home_page_expense_approval))) { // 费用申请
			openApproval(5);
		} else if (v.getTag()
				.equals(getString(R.string.home_page_quote_approval))) {
			openApproval(6);
		} else if (v.getTag()
				.equals(getString(R.string.home_page_offer_approval))) {
			openApproval(7);
		} else if (v.getTag().equals(getString(R.string.contact_text))) { // 新建联系人
			if (hasNewContactPrivilege) {
				SerializableMap data = buildInitData("Contact");

				Intent intent = new Intent(GenericHomePageActivity.this,
						ContactDetailActivity.class);
				intent.putExtra("accountId", entityId);
				intent.putExtra("pageStatus", "NEWPAGE");
				intent.putExtra("pageEdit", "contactNewEdit");

				Bundle bundle = new Bundle();
				bundle.putSerializable("initData", data);
				intent.putExtras(bundle);
				startActivityForResult(intent, 2060);
				ActivityTransitionUtils.applyEnterAnimation(this);
			} else {
				ToastUtils.showToast(GenericHomePageActivity.this,
						R.string.no_privileges);
			}
		} else if (v.getTag().equals(getString(R.string.account_text))) { // 新建客户
			// Creating an account here needs both the account and the contact create privilege.
			if (hasAccountPrivilege && hasNewContactPrivilege) {
				SerializableMap data = buildInitData("Account");

				Intent intent = new Intent(GenericHomePageActivity.this,
						AccountContactCompositeCreateActivity.class);
				intent.putExtra("pageStatus", "NEWPAGE");
				intent.putExtra("initFormWithDataFlag", "true");
				intent.putExtra("initFormLinkedAccountFlag", "true");
				intent.putExtra("relativeId", entityId);

				Bundle bundle = new Bundle();
				bundle.putSerializable("initData", data);
				intent.putExtras(bundle);
				startActivityForResult(intent, 2017);
				ActivityTransitionUtils.applyEnterAnimation(this);
			} else {
				ToastUtils.showToast(GenericHomePageActivity.this,
						R.string.no_privileges);
			}
		} else {
			// 自定义关联子菜单
			for (RecordMenu recordMenu : recordMenus) {
				if (!recordMenu.isParent()) { // 菜单不能为父菜单
					if (v.getTag().equals(recordMenu.getMenuLabel())
							&& "fresh".equals(recordMenu
									.getParentId())) { // 事件
						boolean isTaskEvent = recordMenu.getEventTypeCode() == 4;
						openEvent(recordMenu.getEventTypeCode(),
								recordMenu.getMenuLabel(), "", isTaskEvent);
					}
				}
			}
		}

		// A second, separate pass: "korrelat" entries, or relateItemsMap keys when recordMenus is
		// empty, open a new related record. Account and contact labels are excluded because the
		// branches above already handle them.
		if (recordMenus.size() > 0) {
			for (RecordMenu recordMenu : recordMenus) {
				if (!recordMenu.isParent()) { // 菜单不能为父菜单
					if ("korrelat".equals(recordMenu
							.getParentId())
							&& !recordMenu.getMenuLabel().equals(
									getString(R.string.account_text))
							&& !recordMenu.getMenuLabel().equals(
									getString(R.string.contact_text))
							&& v.getTag().equals(recordMenu.getMenuLabel())) {
						openNewRecord(buildInitData(recordMenu.getMenuId()),
								recordMenu.getMenuId());
					}
				}
			}
		} else {
			for (String key : relateItemsMap.keySet()) {
				if (v.getTag().equals(key)
						&& !key.equals(getString(R.string.account_text))
						&& !key.equals(getString(R.string.contact_text))) {
					SerializableMap data = buildInitData(relateItemsMap
							.get(key));
					openNewRecord(data, relateItemsMap.get(key));
				}
			}
		}
	}

	/**
	 * The request code equals the approval type. onActivityResult reacts to result 4010 from any
	 * request by refreshing the Approval tab.
	 */
	protected void openApproval(int approvalType) {
		if (hasApprovalPrivilege) {
			Intent intent = new Intent(this, NewApprovalActivity.class);
			intent.putExtra("approvalType", approvalType);
			intent.putExtra("pageTransParam", "homePage");
			intent.putExtra("relateId", entityId);

			intent.putExtra("recordMenuShowFields",
					buildRecordMenuShowFields("Approval"));
			startActivityForResult(intent, approvalType);
			ActivityTransitionUtils.applyEnterAnimation(this);
		} else {
			ToastUtils.showToast(GenericHomePageActivity.this, R.string.no_privileges);
		}
	}

	/**
	 * Builds the summary passed to new approvals and events: the entity label, a dash, then the
	 * values of the configured fields that exist in detailData, joined by "|". Example: label
	 * "Order" with fields "a,b" valued X and Y gives "Order-X|Y|", cut to "Order-X|Y". With no
	 * fields, "Order-" becomes "Order".
	 */
	private String buildRecordMenuShowFields(String entityName) {

		String fields = recordMenuShowFields.get(entityName);

		StringBuffer sb = new StringBuffer();

		// 获取当前实体的label，并追加-
		sb.append(entityLabel).append("-");

		if (!TextUtils.isEmpty(fields)) {
			String[] fieldArr = fields.split(",");

			for (String field : fieldArr) {
				if (detailData.containsKey(field)) {
					sb.append(detailData.get(field)).append("|");
				}
			}
		}
		// 去掉拼接后最后一个字符
		return sb.substring(0, sb.length() - 1).toString();
	}

	/**
	 * 打开不同类型活动界面.
	 * 
	 * @param systemTypeCode
	 *            活动类型
	 * @param label
	 *            类型标签
	 */
	protected void openEvent(int systemTypeCode, String label, String address,
			boolean isTask) {
		if ((hasActivityPrivilege && !isTask)
				|| (isTask && hasTaskPrivilege)) {
			Intent intent = new Intent(this, EventActivity.class);
			intent.putExtra("systemTypeCode", systemTypeCode);
			intent.putExtra("pageTransParam", "homePage");
			// Public-pool records are passed as the account itself, with its display label; other
			// entities as a related record.
			if ("AccountPool".equals(entityName)) {
				intent.putExtra("accountId", entityId);
				intent.putExtra("accountName", showLabel);
			} else {
				intent.putExtra("relateId", entityId);
			}
			intent.putExtra("isTask", systemTypeCode == 4);
			intent.putExtra("menuLabel", label);
			if (address != "") {
				intent.putExtra("address", address);
			}

			if (systemTypeCode == 4) {
				intent.putExtra("recordMenuShowFields",
						buildRecordMenuShowFields("Task"));
			} else {
				intent.putExtra("recordMenuShowFields",
						buildRecordMenuShowFields("Activity"));
			}

			startActivityForResult(intent, systemTypeCode);
			ActivityTransitionUtils.applyEnterAnimation(this);
		} else {
			ToastUtils.showToast(GenericHomePageActivity.this, R.string.no_privileges);
		}
	}

	/**
	 * Opens a create screen for a related entity. Some entity names open a web page whose address
	 * carries the current user id, this record's id and the type. All others open GenericActivity
	 * with the pre-filled data. Every branch uses request code 9999.
	 */
	private void openNewRecord(SerializableMap data, String entityName) {
		if ("e__yshfjl".equals(entityName)
				|| "e__zsgsgj".equals(entityName)) {
			String url = HttpUtils.getAbsoluteUrl(
					"yjx/visit?userId=" + WiseApplication.getCurrentUserId()
							+ "&relativeId=" + entityId + "&type=" + entityName);
			Intent intent = new Intent(this, NewH5WebViewActivity.class);

			intent.putExtra("relativeId", entityId);
			intent.putExtra("entityName", entityName);
			intent.putExtra("h5UrlStr", url);
			intent.putExtra("titleValue", "新建" + entityLabel);
			startActivityForResult(intent, 9999);
		} else if ("e__jjctygj".equals(entityName)
				|| "e__jjcwhzgj".equals(entityName)) {
			String url = HttpUtils.getAbsoluteUrl("jjcdy/visit?userId="
					+ WiseApplication.getCurrentUserId() + "&type=" + entityName
					+ "&dyId=" + entityId);
			Intent intent = new Intent(this, NewH5WebViewActivity.class);

			intent.putExtra("relativeId", entityId);
			intent.putExtra("entityName", entityName);
			intent.putExtra("h5UrlStr", url);
			intent.putExtra("titleValue", "新建" + entityLabel);
			startActivityForResult(intent, 9999);
		} else {
			Intent intent = new Intent(this, GenericActivity.class);
			intent.putExtra("entityName", entityName);
			intent.putExtra("relativeId", entityId);
			Bundle bundle = new Bundle();
			bundle.putSerializable("entityData", data);
			intent.putExtras(bundle);
			intent.putExtra("pageStatus", "NEWPAGE");
			startActivityForResult(intent, 9999);
		}
	}

	/**
	 * 构造初始化数据
	 * 
	 * @param entityName
	 *            关联实体名称
	 */
	private SerializableMap buildInitData(String entityName) {
		Map<String, String> data = new HashMap<String, String>();
		if (!"".equals(entityId) && null != entityId
				&& referenceFieldNames.containsKey(entityName)) {
			List<String> fieldNames = referenceFieldNames.get(entityName);
			for (String fieldName : fieldNames) {
				data.put(fieldName + "-value", entityId);
				data.put(fieldName, entityId);
			}
		}

		SerializableMap sm = new SerializableMap();
		sm.setMap(data);

		return sm;
	}

	/***
	 * 显示可操作项
	 */
	private void showOperationMenu(View v) {
		operationItems = new ArrayList<String>();

		// 公海
		if ("AccountPool".equals(entityName)) {
			// applyStatus-value "1" means the pool record is claimed, so release is offered; any
			// other value offers claim.
			if ("1".equals(detailData
					.get("applyStatus-value"))) { // 是否被申请
				operationItems.add("释放");
				operationItems.add("------");
			} else {
				operationItems.add("申领");
				operationItems.add("------");
			}
		}

		if (useComment) {
			operationItems.add(getString(R.string.comment));
			operationItems.add("------");
		}

		// 必须按照1.编辑、删除2.分配、共享顺序添加功能项
		// 编辑功能
		if (canEdit && !chanceClosed) {// 当前记录是否已关闭
			operationItems.add(getString(R.string.edit_record));
		} else {
			// Without edit rights, edit is still offered for e__dj when djjsState is false or for
			// e__sk, in both cases only when the screen was opened with the deposit/scan flag.
			if (("e__dj".equals(entityName) && !djjsState || "e__sk"
					.equals(entityName)) && isScanCodeWithUnderDeposit) {
				operationItems.add(getString(R.string.edit_record));
			}
		}

		// 删除功能
		if (canDelete) {
			operationItems
					.add(getString(R.string.event_view_graph_activity_edit_delete));
		}

		if (operationItems.contains(getString(R.string.edit_record))
				|| operationItems
						.contains(getString(R.string.event_view_graph_activity_edit_delete))) {// 判断编辑删除是否有权限，有的话添加分割线
			operationItems.add("------");
		}

		// 分配功能项
		if (canAssign) {
			operationItems.add(getString(R.string.home_page_distribution));
		}

		// 共享功能项
		if (canShare) {
			operationItems.add(getString(R.string.home_page_share_to_other));
		}

		if (operationItems.contains(getString(R.string.home_page_distribution))
				|| operationItems
						.contains(getString(R.string.home_page_share_to_other))) {// 判断共享分配是否有权限，有的话添加分割线
			operationItems.add("------");
		}

		// 复制报价功能
		if ("Quote".equals(entityName)) {
			operationItems.add("复制报价");
			operationItems.add("------");
		}

		// 转客户功能
		if ("AccountPool".equals(entityName)
				|| "TbbAccountPool".equals(entityName)
				|| "TbbAccount".equals(entityName)) {
			if ("AccountPool".equals(entityName)
					|| "TbbAccountPool".equals(entityName)) {
				operationItems.add("转客户");
			}

			// By operator precedence this reads: AccountPool with at least one own high sea, or
			// else TbbAccountPool, or TbbAccount with canMoveToHighSea, in either case with at least
			// one high sea.
			if (("AccountPool".equals(entityName) && (ownHighSeaNames != null && ownHighSeaNames
					.size() > 0))
					|| ("TbbAccountPool".equals(entityName) || ("TbbAccount"
							.equals(entityName) && canMoveToHighSea))
					&& (highSeaNames != null && highSeaNames.size() > 0)) {
				operationItems.add("转公海");
			}
		}

		// 结束机会 | 重新开启（阶段4、5、6）功能
		if ("Chance".equals(entityName) && detailData != null
				&& !TextUtils.isEmpty(detailData.get("schedule-value"))) {
			int scheduleValue = Integer
					.parseInt(detailData.get("schedule-value"));

			if (scheduleValue == 4 || scheduleValue == 5 || scheduleValue == 6) {
				operationItems.add("重新开启");
			} else {
				operationItems.add("结束机会");
			}
		}

		if ("ReturnMoneyPlan".equals(entityName)) {
			operationItems.add("结束计划");
		}

		if ("e__scrws".equals(entityName)) {
			operationItems.add("工序撤回");
		}

		PopupMenuHelper.show(v.getContext(), v, operationItems, null,
				new OperItemClickListener() {

					@Override
					public void onOperItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						// The chosen entry is identified by its text, so labels must be unique in
						// this list.
						String item = operationItems.get(position);
						if (item.equals(getString(R.string.edit_record))) { // 编辑
							// These entity names are edited in a web page addressed by user id,
							// record id and type instead of the native form.
							if ("e__qdkhbf".equals(entityName)
									|| "e__zsgl".equals(entityName)
									|| "e__xzxd".equals(entityName)
									|| "e__zsgsjt".equals(entityName)
									|| "e__zsgsgj".equals(entityName)) { // 跳转到H5页面编辑
								String url = HttpUtils.getAbsoluteUrl("yjx/visit?userId="
										+ WiseApplication.getCurrentUserId() + "&id="
										+ entityId + "&type=" + entityName);
								Intent intent = new Intent(
										GenericHomePageActivity.this,
										NewH5WebViewActivity.class);
								intent.putExtra("entityId", entityId);
								intent.putExtra("h5UrlStr", url);
								intent.putExtra("titleValue", "编辑"
										+ entityLabel);
								startActivityForResult(intent, 9999);
							} else if ("e__jjcty".equals(entityName)
									|| "e__jjctygj".equals(entityName)
									|| "e__jjcwhzgj".equals(entityName)) {
								String url = HttpUtils
										.getAbsoluteUrl("jjcdy/visit?userId="
												+ WiseApplication.getCurrentUserId()
												+ "&type="
												+ GenericHomePageActivity.this.entityName
												+ "&id="
												+ GenericHomePageActivity.this.entityId);
								Intent intent = new Intent(
										GenericHomePageActivity.this,
										NewH5WebViewActivity.class);
								intent.putExtra("h5UrlStr", url);
								intent.putExtra("titleValue", "编辑"
										+ entityLabel);
								startActivityForResult(intent, 9999);
							} else {
								Intent intent = new Intent(
										GenericHomePageActivity.this,
										GenericActivity.class);
								intent.putExtra("entityName", entityName);
								intent.putExtra("entityId", entityId);
								// 到款或收款实体传递扫码标识
								if (("e__dj".equals(entityName) || "e__sk"
										.equals(entityName))
										&& isScanCodeWithUnderDeposit) {
									intent.putExtra(
											"isScanCodeWithUnderDeposit",
											isScanCodeWithUnderDeposit);
								}
								intent.putExtra("pageStatus", "EDITPAGE");
								startActivityForResult(intent, 9999);
							}
						} else if (item
								.equals(getString(R.string.event_view_graph_activity_edit_delete))) { // 删除

							// Deletion only runs after the confirm dialog's positive button.
							DialogUtils.showConfirmDialog(
									GenericHomePageActivity.this, "确定删除？", null,
									new View.OnClickListener() {

										@Override
										public void onClick(View view) {
											deleteRecord(entityId);
										}
									}).show();
						} else if (item
								.equals(getString(R.string.show_detail_list))) {
							// Scrolls the detail page so its "detailSectionHeader" view reaches
							// the top, using the window-position difference as the distance.
							final ScrollView scrollView = (ScrollView) currentPageView;
							final View detailHeader = scrollView.getChildAt(0)
									.findViewWithTag("detailSectionHeader");
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									int[] screenPos = new int[2], wp = new int[2];
									detailHeader.getLocationInWindow(screenPos);
									scrollView.getLocationInWindow(wp);
									scrollView.smoothScrollBy(0, screenPos[1]
											- wp[1]);
								}
							});
						} else if (item.equals(getString(R.string.home_page_distribution))) { // 分配
							// Request code 2040 returns the chosen owners, which onActivityResult
							// passes to assignRecord.
							if (canAssign) {
								Intent intent = new Intent(
										GenericHomePageActivity.this,
										AssignAndShareInitDataActivity.class);
								intent.putExtra("entityName", entityName);
								intent.putExtra("entityId", entityId);
								intent.putExtra("isAssignRelated", true);
								startActivityForResult(intent, 2040);
							} else {
								ToastUtils.showToast(GenericHomePageActivity.this,
										R.string.no_privileges);
							}
						} else if (item.equals(getString(R.string.home_page_share_to_other))) {// 共享
							// Request code 2220 returns the chosen users, which onActivityResult
							// passes to shareRecord.
							if (canShare) {
								Intent intent = new Intent(
										GenericHomePageActivity.this,
										AssignAndShareInitDataActivity.class);
								intent.putExtra("entityName", entityName);
								intent.putExtra("entityId", entityId);
								startActivityForResult(intent, 2220);
							} else {
								ToastUtils.showToast(GenericHomePageActivity.this,
										R.string.no_privileges);
							}
						} else if (item.equals("申领")) { // 公海申领
							String url = "mobileAccountPool/pickup";
							queryAccountPool(url, entityId);
						} else if (item.equals("释放")) { // 公海释放
							String url = "mobileAccountPool/release";
							queryAccountPool(url, entityId);
						} else if (item.equals("转客户")) { // 转客户
							if ("AccountPool".equals(entityName)) {
								String url = "mobileAccountPool/retweet";
								queryAccountPool(url, entityId);
							} else if ("TbbAccountPool".equals(entityName)) {
								String url = "mobileApp/transAccount";
								queryAccountPool(url, entityId);
							}
						} else if (item.equals("转公海")) { // 转公海
							// Tbb entities pick from all high seas, while AccountPool records pick
							// only from the user's own. itemPosition indexes the entity list that
							// parallels the names shown.
							if ("TbbAccountPool".equals(entityName)
									|| "TbbAccount".equals(entityName)) {
								ListDialogUtils.showListDialog(
										GenericHomePageActivity.this, "转公海",
										highSeaNames,
										new ListDialogUtils.ListDialogItemListener() {

											@Override
											public void onItemSelected(
													DialogInterface dialog,
													final int itemPosition,
													CharSequence itemValue) {
												DialogUtils
														.showConfirmDialog(
																GenericHomePageActivity.this,
																"确认转入"
																		+ itemValue
																		+ "公海？",
																null,
																new View.OnClickListener() {

																	@Override
																	public void onClick(
																			View view) {
																		HighSeasEntity highSeasEntity = highSeas
																				.get(itemPosition);
																		transferToHighSea(
																				highSeasEntity
																						.getHighSeaId(),
																				entityId);
																	}
																}).show();
											}
										});
							} else if ("AccountPool".equals(entityName)) {
								ListDialogUtils.showListDialog(
										GenericHomePageActivity.this, "转公海",
										ownHighSeaNames,
										new ListDialogUtils.ListDialogItemListener() {

											@Override
											public void onItemSelected(
													DialogInterface dialog,
													final int itemPosition,
													CharSequence itemValue) {
												DialogUtils
														.showConfirmDialog(
																GenericHomePageActivity.this,
																"确认转入"
																		+ itemValue
																		+ "公海？",
																null,
																new View.OnClickListener() {

																	@Override
																	public void onClick(
																			View view) {
																		HighSeasEntity highSeasEntity = ownHighSeas
																				.get(itemPosition);
																		transferToHighSea(highSeasEntity
																				.getHighSeaId(),
																				entityId);
																	}
																}).show();
											}
										});
							}
						} else if (item.equals("复制报价")) { // 复制报价

							Intent intent = new Intent(
									GenericHomePageActivity.this,
									GenericActivity.class);
							intent.putExtra("entityName", entityName);
							intent.putExtra("detailEntityName", detailEntityName);
							intent.putExtra("relativeId", entityId);
							intent.putExtra("pageStatus", "NEWPAGE");
							// isCopyQuote makes the new-record screen start from this quote.
							intent.putExtra("isCopyQuote", true);
							startActivityForResult(intent, 9999);
						} else if (item.equals("重新开启")) { // 重新开启
							Intent intent = new Intent(
									GenericHomePageActivity.this,
									GenericActivity.class);
							intent.putExtra("entityName", entityName);
							intent.putExtra("entityId", entityId);
							intent.putExtra("pageStatus", "EDITPAGE");
							// True: 重新开启页面
							intent.putExtra("isReopened", "true");
							startActivityForResult(intent, 9999);
						} else if (item.equals("结束机会")) { // 结束机会
							Intent intent = new Intent(
									GenericHomePageActivity.this,
									GenericActivity.class);
							intent.putExtra("entityName", entityName);
							intent.putExtra("entityId", entityId);
							intent.putExtra("isReopened", "false");
							intent.putExtra("pageStatus", "EDITPAGE");
							startActivityForResult(intent, 9999);
						} else if (item.equals("结束计划")) { // 结束计划
							// Ending a plan opens a new ReturnMoneyRecord without pre-filled data.
							SerializableMap data = null;
							openNewRecord(data, "ReturnMoneyRecord");
						} else if (item.equals(getString(R.string.comment))) {// 评论
							Intent intent = new Intent(
									GenericHomePageActivity.this,
									GenericCommentActivity.class);
							intent.putExtra("objectId", entityId);
							intent.putExtra("entityName", entityName);
							intent.putExtra("replyId", "");
							intent.putExtra("noComment", "no");
							intent.putExtra("shareFlag", canShare);
							startActivity(intent);
							ActivityTransitionUtils
									.applyEnterAnimation(GenericHomePageActivity.this);
						} else if (item.equals("收款")) {// 收款
							loadPaymentModes(v);
						} else if (item.equals("工序撤回")) {// 工序撤回

							Intent intent = new Intent(
									GenericHomePageActivity.this,
									RevertOperationActivity.class);
							intent.putExtra("entityId", entityId);
							startActivityForResult(intent, 1111);
							ActivityTransitionUtils
									.applyEnterAnimation(GenericHomePageActivity.this);
						}
					}

				});
	}

	/**
	 * Fetches the payment modes of field c__fukuanfangshi on e__dj, collects each mode's "label",
	 * and opens the chooser anchored on the clicked view.
	 */
	private void loadPaymentModes(final View v) {
		RequestParams params = new RequestParams();
		params.put("entityName", "e__dj");
		params.put("fieldName", "c__fukuanfangshi");
		HttpUtils.sendRequest("mobileApp/getPaymentMode", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String result) {
						LogUtils.logError("getPaymentMode", result);
						if (JsonUtil.hasError(result)) {
							if (!"".equals(JsonUtil.getErrorMessage(result))) {
								Toast.makeText(GenericHomePageActivity.this,
										JsonUtil.getErrorMessage(result), Toast.LENGTH_SHORT)
										.show();
							} else {
								Toast.makeText(
										GenericHomePageActivity.this,
										getString(R.string.request_data_wrong),
										Toast.LENGTH_SHORT).show();
							}

						}
						paymentModes = JsonUtil.fromJson(result,
								new TypeToken<ArrayList<Map<String, String>>>() {
								});
						paymentLabels = new ArrayList<String>();
						for (Map<String, String> mode : paymentModes) {
							paymentLabels.add(mode.get("label"));
						}

						showPaymentModeChooser(v);
					}
				});
	}

	/**
	 * 获取收款选择的付款方式
	 */
	private void showPaymentModeChooser(final View v) {
		PopupMenuHelper.show(v.getContext(), v, paymentLabels,
				null, new OperItemClickListener() {

					@Override
					public void onOperItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						// The label is mapped back to its "value"; if several modes share a label,
						// each match starts its own confirmation.
						String paymentModeLabel = paymentLabels.get(position);
						for (Map<String, String> mode : paymentModes) {
							String label = mode.get("label");
							if (paymentModeLabel.equals(label)) {
								String value = mode.get("value");
								collectPayment(value, label);
							}
						}
					}
				});
	}

	/**
	 * 添加一条收款
	 * 
	 * @param value
	 *            付款方式值
	 * @param label
	 *            付款方式名称
	 */
	private void collectPayment(final String value, final String label) {

		ConfirmDialog.show(
				GenericHomePageActivity.this,
				"你选择的付款方式为[" + label
						+ "]，是否要立即收款？",
				20, "立即收款", "取消",
				new ConfirmCallback() {

					@Override
					public void onConfirm() {
						RequestParams params = new RequestParams();
						params.put("action", "debitNote");
						params.put("entityName", "e__dj");
						params.put("cardId", entityId);
						params.put("paymentMode", value);

						HttpUtils.sendRequest("mobileApp/tbbGetXbk", params,
								new JsonResponseHandler() {
									@Override
									public void onSuccess(String result) {
										LogUtils.logError("AsyncHttpClient",
												result);
										if (JsonUtil.hasError(result)) {
											if (!"".equals(JsonUtil
													.getErrorMessage(result))) {
												Toast.makeText(
														GenericHomePageActivity.this,
														JsonUtil.getErrorMessage(result),
														Toast.LENGTH_SHORT)
														.show();
											} else {
												Toast.makeText(
														GenericHomePageActivity.this,
														getString(R.string.request_data_wrong),
														Toast.LENGTH_SHORT)
														.show();
											}

										} else {
											if (JsonUtil
													.hasKey(result, "info")) {
												Toast.makeText(
														GenericHomePageActivity.this,
														JsonUtil.getValue(result,
																"info"),
														Toast.LENGTH_SHORT)
														.show();
											}
										}
									}
								});
					}
				}, null);

	}

	/**
	 * 删除相关记录
	 * 
	 * @param id
	 *            记录ID
	 */
	private void deleteRecord(final String id) {
		RequestParams params = new RequestParams();
		params.put("entityId", id);

		HttpUtils.sendRequest("mobileApp/delete", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String result) {
				if (!JsonUtil.isJson(result)) {
					ToastUtils.showToast(GenericHomePageActivity.this,
							R.string.delete_data_fail);
				} else {
					if (JsonUtil.hasError(result)) {
						ToastUtils.showMessage(GenericHomePageActivity.this,
								JsonUtil.getErrorMessage(result));
					} else {
						Intent intent = new Intent();
						intent.putExtra("entityId", id);

						setResult(3106, intent);
						finish();
						ActivityTransitionUtils.applyExitTransition(GenericHomePageActivity.this);
						ToastUtils.showToast(GenericHomePageActivity.this,
								R.string.delete_data_success);
					}
				}
			}
		});
	}

	/**
	 * 更多按钮菜单
	 */
	private void showMenuTabChooser(View v) {
		tabLabels = new ArrayList<String>();

		for (Menu menu : menus) {
			if (!menuNames.contains(menu.getMenuName())) {
				// Every overflow menu needs an entry in recordCounts, filled by queryRecordCounts.
				int recordCount = recordCounts.get(menu.getMenuName());
				tabLabels.add(menu.getMenuLabel() + " " + recordCount);
			}
		}

		PopupMenuHelper.show(v.getContext(), v, tabLabels, null,
				new OperItemClickListener() {

					@Override
					public void onOperItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						String tabLabel = tabLabels.get(position);
						// 因为默认选中第4个
						selectedPage = 4;

						for (Menu menu : menus) {
							int recordCount = recordCounts.get(menu
									.getMenuName());

							if (tabLabel.equals(menu.getMenuLabel() + " "
									+ recordCount)) {
								lastMenuName = menu.getMenuName();
								switchToMenu(menu, menu.getMenuName());
								break;
							}
						}
					}
				});
	}

	/**
	 * 从更多Tab中选出具体页面
	 */
	private void switchToMenu(Menu menu, String menuName) {
		if ("Account".equals(menuName)) {
			pageFourView = buildAccountView(menu.getMenuName());
		} else if ("Contact".equals(menuName)) {
			pageFourView = buildContactView(menu.getMenuName());
		} else if ("Approval".equals(menuName)) {
			pageFourView = buildApprovalView(menu.getMenuName());
		} else if (menuName.startsWith("Attachment_")) {
			pageFourView = buildAttachmentView(menu.getMenuName());
		} else if ("Activity".equals(menuName)) {
			pageFourView = buildActivityView(menu.getMenuName());
		} else if ("Task".equals(menuName)) {
			pageFourView = buildTaskView(menu.getMenuName());
		} else {
			pageFourView = buildGenericView(menu.getMenuName());
		}

		switch (selectedPage) {
		case 1:
			pageTypes.put(menu.getMenuName(), "onePageView");
			break;
		case 2:
			pageTypes.put(menu.getMenuName(), "twoPageView");
			break;
		case 3:
			pageTypes.put(menu.getMenuName(), "threePageView");
			break;
		case 4:
			pageTypes.put(menu.getMenuName(), "fourPageView");
			break;
		default:
			break;
		}

		// Position 4 now shows a specific menu, so counts for it go to moreNumber and the tab
		// shows the menu's label.
		if (selectedPage == 4) {
			isMoreShown = true;
		}
		// Requires pageViews to hold an entry at selectedPage, that is setupPages must have run
		// with enough menus.
		pageViews.remove(selectedPage);
		pageViews.add(selectedPage, pageFourView);

		// 重置pager
		viewPager.setAdapter(new PageAdapter(pageViews));

		if (selectedPage == 4) {
			moreTitle.setText(menu.getMenuLabel());
		}

		viewPager.setCurrentItem(selectedPage);
	}

	/**
	 * Keeps the tab highlight and lastMenuName in step with swipes and programmatic page changes,
	 * and records the new position in selectedPage.
	 */
	class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {
			switch (arg0) {
			case 0:
				highlightTab(null, null, null,
						R.drawable.account_home_page_activity_account_wb);
				break;
			case 1:
				highlightTab(activitiesLabel, activitiesNumber, null,
						R.drawable.account_home_page_activity_contact_active_wb);
				lastMenuName = (String) accountActivitiesButton.getTag();
				break;
			case 2:
				highlightTab(contactsLabel, contactsNumber, null,
						R.drawable.account_home_page_activity_contact_wb);
				lastMenuName = (String) accountContactsButton.getTag();
				break;
			case 3:
				highlightTab(fileTitle, fileNumber, null,
						R.drawable.account_home_page_activity_contact_file_wb);
				lastMenuName = (String) accountFileButton.getTag();
				break;
			case 4:
				// While the more tab shows its generic title, the icon is highlighted instead of
				// the count.
				if ("更多".equals(moreTitle.getText())) {
					highlightTab(moreTitle, moreNumberIcon, null,
							R.drawable.account_home_page_activity_contact_share_wb);
				} else {
					highlightTab(moreTitle, moreNumber, null,
							R.drawable.account_home_page_activity_contact_share_wb);
				}
				// lastMenuName becomes the fourth menu when there are exactly four menus or the
				// generic title is showing; otherwise the menu picked from the overflow remains.
				if (menus.size() == 4 || "更多".equals(moreTitle.getText())) {
					lastMenuName = menus.get(3).getMenuName();
				}
				break;
			default:
				break;
			}
			selectedPage = arg0;
		}
	}

	/**
	 * 自定义Adapter.
	 */
	class PageAdapter extends PagerAdapter {
		List<View> pageViews = null;

		public PageAdapter(List<View> views) {
			if (views == null || views.size() == 0) {
				LogUtils.logError("CustomizedPageAdapter",
						"Init error, no views!");
			} else {
				pageViews = views;
			}
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object obj) {
			container.removeView(pageViews.get(position));
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager rebuild every page whenever the data set is refreshed.
			return POSITION_NONE;
		}
	}

	/**
	 * 按钮监听器.
	 */
	class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			switch (v.getId()) {
			case R.id.generic_home_page_back_img:
				// For e__wlyy and e__zsjm the back arrow first returns to the detail tab and only
				// closes the screen from there.
				if (("e__wlyy".equals(entityName) || "e__zsjm"
						.equals(entityName)) && selectedPage > 0) {
					// 跳到第一个Tab处
					switchPage(v, false, 0);
				} else {
					if (listReloadFlag) {// 需要刷新列表
						Intent intent = new Intent();
						intent.putExtra("entityName", entityName);
						setResult(6606, intent);
					}
					finish();
					ActivityTransitionUtils.applyExitTransition(GenericHomePageActivity.this);
				}
				break;
			case R.id.generic_home_page_activity_audit_flow_layout:
				showAuditFlow(v);
				break;
			case R.id.generic_home_page_activity_new_btn:
				showRelateMenu(v);
				break;
			case R.id.generic_home_page_activity_more_btn:
				showOperationMenu(v);
				break;
			case R.id.generic_home_page_show_detail_entity:
				// Scrolls to the detail section header after layout, using the window-position
				// difference: a header at y 900 in a scroll view at y 200 scrolls by 700. Then it
				// shows pager position 0.
				final ScrollView scrollView = (ScrollView) currentPageView;
				final View detailHeader = scrollView.getChildAt(0)
						.findViewWithTag("detailSectionHeader");
				scrollView.post(new Runnable() {

					@Override
					public void run() {
						int[] screenPos = new int[2], wp = new int[2];
						detailHeader.getLocationInWindow(screenPos);
						scrollView.getLocationInWindow(wp);
						scrollView
								.smoothScrollBy(0, screenPos[1] - wp[1]);
					}
				});
				viewPager.setCurrentItem(0);
				break;
			case R.id.generic_home_page_show_qr_code:
				// The dialog address embeds qrCodeNo, taken from the record's c__kahao field in
				// loadCustomizableLayout.
				String qrcode = "https://qr-service.example/qrcode/gen?t=http://app-host.example/hd/qrview?no="
						+ qrCodeNo + "&w=260";
				DialogUtils.showQrCodeDialog(GenericHomePageActivity.this,
						qrcode).show();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * TAB点击监听器.
	 */
	class TabClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.equals(accountHomeButton)) {
				switchPage(v, false, 0);
			} else if (v.equals(accountActivitiesButton)) {
				switchPage(v, false, 1);
				lastMenuName = (String) v.getTag();
			} else if (v.equals(accountContactsButton)) {
				switchPage(v, false, 2);
				lastMenuName = (String) v.getTag();
			} else if (v.equals(accountFileButton)) {
				switchPage(v, false, 3);
				lastMenuName = (String) v.getTag();
			} else if (v.equals(accountMoreButton)) {
				switchPage(v, true, 4);
			}
		}
	}

	/**
	 * Closes without setting a result, unlike the back arrow and the back key, which can return
	 * 6606.
	 */
	public void back(View v) {
		finish();
	}

	/**
	 * Resets every tab label and count to gray and not bold, then makes the given pair blue and
	 * bold. Passing nulls, as for the detail page, leaves every tab gray.
	 */
	private void highlightTab(TextView label1, TextView number1,
			ImageView image, Integer ImgId) {
		viewPagerTitle.setBackgroundResource(R.color.dark_gray_bg);

		contactsLabel.setTextColor(Color.parseColor("#717F95"));
		contactsLabel.getPaint().setFakeBoldText(false);
		contactsNumber.setTextColor(Color.parseColor("#717F95"));
		contactsNumber.getPaint().setFakeBoldText(false);

		activitiesLabel.setTextColor(Color.parseColor("#717F95"));
		activitiesLabel.getPaint().setFakeBoldText(false);
		activitiesNumber.setTextColor(Color.parseColor("#717F95"));
		activitiesNumber.getPaint().setFakeBoldText(false);

		fileTitle.setTextColor(Color.parseColor("#717F95"));
		fileTitle.getPaint().setFakeBoldText(false);
		fileNumber.setTextColor(Color.parseColor("#717F95"));
		fileNumber.getPaint().setFakeBoldText(false);

		moreTitle.setTextColor(Color.parseColor("#717F95"));
		moreTitle.getPaint().setFakeBoldText(false);
		moreNumber.setTextColor(Color.parseColor("#717F95"));
		moreNumber.getPaint().setFakeBoldText(false);

		moreNumberIcon.setTextColor(Color.parseColor("#717F95"));
		moreNumberIcon.getPaint().setFakeBoldText(false);

		if (label1 != null) {
			label1.setTextColor(Color.parseColor("#4FC1E9"));
			label1.getPaint().setFakeBoldText(true);
		}

		if (number1 != null) {
			number1.setTextColor(Color.parseColor("#4FC1E9"));
			number1.getPaint().setFakeBoldText(true);
		}
	}

	/**
	 * Routes sub-screen results to the smallest needed refresh: one tab through selectMenuPage,
	 * the detail page through selectMenuPage "info", or the workflow bar. Branches are checked in
	 * order, and results 1010 and 4010 match whatever the request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 1010) { // 新建活动返回
			int systemTypeCode = data.getIntExtra("systemTypeCode", -1);
			// Event types 1, 2, 7, 8 and 9 refresh the Activity tab and type 4 the Task tab; any
			// other value, including a missing one (-1), refreshes the detail page.
			if (systemTypeCode != -1
					&& (systemTypeCode == 1
							|| systemTypeCode == 2
							|| systemTypeCode == 7
							|| systemTypeCode == 8 || systemTypeCode == 9)) {
				selectMenuPage("eventList", "Activity");
			} else if (systemTypeCode != -1
					&& systemTypeCode == 4) {
				selectMenuPage("", "Task");
			} else {
				selectMenuPage("", "info");
			}
		} else if (resultCode == 4010) { // 新建审批requestResultCode
			selectMenuPage("", "Approval");
		} else if (requestCode == 2070
				&& resultCode == 1005) { // 新建文件requestResultCode
			selectMenuPage("fileList", "Attachment");
		} else if (requestCode == 9999
				&& resultCode == 3108) { // 自定义关联子菜单
			selectMenuPage("", "info");
			loadWorkFlows();
		} else if (requestCode == 9999
				&& resultCode == 3107) { // 自定义关联子菜单

			selectMenuPage("", data.getStringExtra("entityName"));
			loadWorkFlows();
		} else if (requestCode == 2060) { // 新建联系人RequestResultCode
			selectMenuPage("", "Contact");
			loadWorkFlows();
		} else if (requestCode == 2017) { // 新建客户RequestResultCode
			selectMenuPage("", "Account");
			loadWorkFlows();
		} else if (requestCode == 2040
				&& resultCode == RESULT_OK) { // 分配RequestResultCode + RESULT_OK条件
			String owningUser = data.getStringExtra("ids");
			boolean sendMessage = data.getBooleanExtra("hasSendMessage", false);
			String relationShareEntities = data.getStringExtra("relationShareEntities");
			String relationAssignEntities = data.getStringExtra("relationAssignEntities");
			// An empty id list is ignored, so nothing is sent when no owner was picked.
			if (owningUser.length() > 0) {
				assignRecord(owningUser, sendMessage, relationShareEntities, relationAssignEntities);
			}
		} else if (requestCode == 2220
				&& resultCode == RESULT_OK) { // 共享RequestResultCode + RESULT_OK条件
			String owningUser = data.getStringExtra("ids");
			boolean sendMessage = data.getBooleanExtra("hasSendMessage", false);
			String relationShareEntities = data.getStringExtra("relationShareEntities");
			if (owningUser.length() > 0) {
				shareRecord(owningUser, sendMessage, relationShareEntities);
			}
		} else if (requestCode == 9999
				&& resultCode == 3103) { // 编辑，更新操作，requestAndResultCode
			// An editor's 3103 result reloads the whole screen only when it reports a real update.
			boolean isUpdate = data.getBooleanExtra("isUpdate", false);
			if (isUpdate) {
				reloadPage();
			}
		} else if (requestCode == 3110
				&& resultCode == RESULT_OK) {
			auditResultLayout.removeAllViews();
			loadAuditHistories();
		} else if (requestCode == 1111
				&& resultCode == RESULT_OK) {
			selectMenuPage("", "info");
		} else if (requestCode == 9998
				|| requestCode == 9997
				|| requestCode == 9996) {
			selectMenuPage("", "info");
			loadWorkFlows();
		} else if (requestCode == 2206 && resultCode == 6606) {
			selectMenuPage("", "info");
			loadWorkFlows();
		} else if ((requestCode == 2061 || requestCode == 2062)
				&& resultCode == 3107) {

			String flowEntityName = data.getStringExtra("entityName");
			selectMenuPage("WorkFlow", flowEntityName);
			loadWorkFlows();

		} else if (requestCode == 9999 && resultCode == RESULT_OK) {
			String objectId = data.getStringExtra("objectId");

			String flowEntityName = data.getStringExtra("flowEntityName");
			String flowStepId = data.getStringExtra("flowStepId");

			String layoutType = data.getStringExtra("layoutType");
			String historyId = data.getStringExtra("historyId");
			boolean isShowDetail = data.getBooleanExtra("isShowDetail", true);
			boolean returnFrontStep = data.getBooleanExtra("returnFrontStep",
					false);
			openRecordEdit(flowEntityName, objectId, flowStepId, historyId,
					layoutType, isShowDetail, returnFrontStep);// 跳转到编辑界面。重新执行流程

		}

	}

	/**
	 * 刷新并跳转到指定实体的页面
	 * 
	 * @param eventTag
	 *            事件标识
	 * @param entityName
	 *            实体名称
	 */
	private void selectMenuPage(String eventTag, String entityName) {
		if ("info".equals(entityName)) {
			loadCustomizableLayout(true);
		} else {
			List<String> menuList = new ArrayList<String>();
			Map<String, String> menuMap = new HashMap<String, String>();
			for (Menu menu : menus) {
				menuMap.put(menu.getMenuName(), menu.getMenuLabel());

				if (!menuNames.contains(menu.getMenuName())) {
					menuList.add(menu.getMenuName());
				}
			}
			int index = -1;
			if (menuNames.contains(entityName)) {
				index = menuNames.indexOf(entityName) + 1;
			} else if (menuList.contains(entityName)) {
				index = 4;
			}

			if (index != -1) {
				// The overflow case goes through switchToMenu, which also updates pageTypes and
				// the more tab title.
				if (index == 4) {
					selectedPage = 4;
					for (Menu menu : menus) {
						if (entityName.equals(menu.getMenuName())) {
							switchToMenu(menu, menu.getMenuName());
							break;
						}
					}
				} else {
					if ("Contact".equals(entityName)) {
						if (index == 4) {
							pageFourView = buildContactView(entityName);
						} else if (index == 3) {
							pageThreeView = buildContactView(entityName);
						} else if (index == 2) {
							pageTwoView = buildContactView(entityName);
						} else if (index == 1) {
							pageOneView = buildContactView(entityName);
						}
					} else if ("Activity".equals(entityName)) {
						if (index == 4) {
							pageFourView = buildActivityView(entityName);
						} else if (index == 3) {
							pageThreeView = buildActivityView(entityName);
						} else if (index == 2) {
							pageTwoView = buildActivityView(entityName);
						} else if (index == 1) {
							pageOneView = buildActivityView(entityName);
						}
					} else if ("Task".equals(entityName)) {
						if (index == 4) {
							pageFourView = buildTaskView(entityName);
						} else if (index == 3) {
							pageThreeView = buildTaskView(entityName);
						} else if (index == 2) {
							pageTwoView = buildTaskView(entityName);
						} else if (index == 1) {
							pageOneView = buildTaskView(entityName);
						}
					} else if ("Approval".equals(entityName)) {
						if (index == 4) {
							pageFourView = buildApprovalView(entityName);
						} else if (index == 3) {
							pageThreeView = buildApprovalView(entityName);
						} else if (index == 2) {
							pageTwoView = buildApprovalView(entityName);
						} else if (index == 1) {
							pageOneView = buildApprovalView(entityName);
						}
					} else if (entityName.startsWith("Attachment_")) {
						if (index == 4) {
							pageFourView = buildAttachmentView(entityName);
						} else if (index == 3) {
							pageThreeView = buildAttachmentView(entityName);
						} else if (index == 2) {
							pageTwoView = buildAttachmentView(entityName);
						} else if (index == 1) {
							pageOneView = buildAttachmentView(entityName);
						}
					} else if ("Account".equals(entityName)) {
						if (index == 4) {
							pageFourView = buildAccountView(entityName);
						} else if (index == 3) {
							pageThreeView = buildAccountView(entityName);
						} else if (index == 2) {
							pageTwoView = buildAccountView(entityName);
						} else if (index == 1) {
							pageOneView = buildAccountView(entityName);
						}
					} else {
						if (index == 4) {
							pageFourView = buildGenericView(entityName);
						} else if (index == 3) {
							pageThreeView = buildGenericView(entityName);
						} else if (index == 2) {
							pageTwoView = buildGenericView(entityName);
						} else if (index == 1) {
							pageOneView = buildGenericView(entityName);
						}
					}
					// Replaces the pager entry at the tab's position, then reinstalls the adapter
					// so the pager drops the old view.
					pageViews.remove(index);
					if (index == 4) {
						isMoreShown = true;
						pageTypes.put(entityName, "fourPageView");
						pageViews.add(index, pageFourView);
						viewPager.setAdapter(new PageAdapter(pageViews));
						moreTitle.setText(menuMap.get(entityName));
					} else if (index == 3) {
						pageTypes.put(entityName, "threePageView");
						pageViews.add(index, pageThreeView);
						viewPager.setAdapter(new PageAdapter(pageViews));
						fileTitle.setText(menuMap.get(entityName));
					} else if (index == 2) {
						pageTypes.put(entityName, "twoPageView");
						pageViews.add(index, pageTwoView);
						viewPager.setAdapter(new PageAdapter(pageViews));
						contactsLabel.setText(menuMap.get(entityName));
					} else if (index == 1) {
						pageTypes.put(entityName, "onePageView");
						pageViews.add(index, pageOneView);
						viewPager.setAdapter(new PageAdapter(pageViews));
						activitiesLabel.setText(menuMap.get(entityName));
					}
					viewPager.setCurrentItem(index);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		com.chat.emoji.a_2.a().a(this);
		// EventBus registration is released when the activity is destroyed.
		super.onDestroy();
		com.ypy.eventbus.EventBus.getDefault().unregister(this);
	}

	/**
	 * Counter events from the menu pages. While active, a menu in the fourth slot passes its own
	 * name, so the more tab shows that menu's count instead of the fourth menu's.
	 */
	public void onEventMainThread(CustomizableHomeNumber number) {
		Log.i("TAG", "activiyIsShow----" + isActive);
		if (isActive) {
			String entityName = number.getEntityName();

			if (pageTypes.get(entityName).equals("fourPageView")) {
				queryRecordCounts(menus, entityName, number);
			} else {
				queryRecordCounts(menus, null, number);
			}
		}
	}

	/**
	 * Asks the server for the counts of all menus, sent as comma-joined names (for example
	 * "Activity,Contact,Task"). It writes each count to the tab whose position holds that menu. If
	 * the request fails, the count carried by the event is used instead.
	 */
	private void queryRecordCounts(final List<Menu> menus,
			final String entityName, final CustomizableHomeNumber number) {
		StringBuffer menuNames = new StringBuffer();
		int i = 0;
		for (Menu menu : menus) {
			if (i > 0) {
				menuNames.append(",");
			}

			menuNames.append(menu.getMenuName());

			i++;
		}

		RequestParams params = new RequestParams();
		params.put("id", entityId);
		params.put("recordCounts", menuNames.toString());
		HttpUtils.sendRequest("mobileApp/queryRecordCount", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						LogUtils.logError("queryRecordCount", response);
						if (JsonUtil.hasError(response)) {
							Toast.makeText(GenericHomePageActivity.this,
									getString(R.string.request_data_wrong),
									Toast.LENGTH_SHORT).show();
						} else {
							// The map replaces recordCounts completely, and the overflow chooser
							// reads its labels from it.
							recordCounts = JsonUtil
									.fromJson(response,
											new TypeToken<Map<String, Integer>>() {
											});

							for (String menuName : recordCounts.keySet()) {
								if (GenericHomePageActivity.this.menus.size() >= 1
										&& menuName.equals(menus.get(0)
												.getMenuName())) {
									int count = recordCounts.get(menuName);
									setCountText(activitiesNumber, count);
								} else if (GenericHomePageActivity.this.menus.size() >= 2
										&& menuName.equals(menus.get(1)
												.getMenuName())) {
									int count = recordCounts.get(menuName);
									setCountText(contactsNumber, count);
								} else if (GenericHomePageActivity.this.menus.size() >= 3
										&& menuName.equals(menus.get(2)
												.getMenuName())) {
									int count = recordCounts.get(menuName);
									setCountText(fileNumber, count);
								} else if (GenericHomePageActivity.this.menus.size() >= 4
										&& menuName.equals(menus.get(3)
												.getMenuName())) {
									int count = recordCounts.get(menuName);

									// When a specific overflow menu is shown, its own count
									// replaces the fourth menu's.
									if (entityName != null
											&& !"".equals(entityName)) {
										count = recordCounts.get(entityName);
									}

									// The count is shown on the more tab only with exactly four
									// menus or while an overflow menu is displayed; otherwise the
									// icon stays.
									if (GenericHomePageActivity.this.menus.size() == 4) {
										moreNumberIcon.setVisibility(View.GONE);
										moreNumber.setVisibility(View.VISIBLE);
										moreNumber.setText("" + count);
									}

									else if (GenericHomePageActivity.this.isMoreShown) {
										moreNumberIcon.setVisibility(View.GONE);
										moreNumber.setVisibility(View.VISIBLE);
										moreNumber.setText("" + count);
									}
								}
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						updateCount(number);
					}
				});
	}

	/**
	 * Fallback used when the count request fails: writes the event's own number to the tab whose
	 * slot pageTypes records for that menu.
	 */
	private void updateCount(CustomizableHomeNumber number) {
		String entityName = number.getEntityName();
		if (pageTypes.get(entityName).equals("onePageView")) {
			int count = number.getDataNum();
			setCountText(activitiesNumber, count);
		} else if (pageTypes.get(entityName).equals("twoPageView")) {
			int count = number.getDataNum();
			setCountText(contactsNumber, count);
		} else if (pageTypes.get(entityName).equals("threePageView")) {
			int count = number.getDataNum();
			setCountText(fileNumber, count);
		} else if (pageTypes.get(entityName).equals("fourPageView")) {
			if (menus.size() <= 4) {
				moreNumberIcon.setVisibility(View.GONE);
				moreNumber.setVisibility(View.VISIBLE);
				moreNumber.setText("" + number.getDataNum());
			} else if (isMoreShown) {
				moreNumberIcon.setVisibility(View.GONE);
				moreNumber.setVisibility(View.VISIBLE);
				moreNumber.setText("" + number.getDataNum());
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		isActive = false;
	}

	/**
	 * When returning to a menu tab, rebuilds that menu's page so changes made in other screens
	 * appear. Right after creation selectedPage is 0, so nothing is rebuilt then.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isActive = true;

		if (selectedPage > 0 && !TextUtils.isEmpty(lastMenuName)) {
			for (Menu menu : menus) {
				if (lastMenuName.equals(menu.getMenuName())) {
					switchToMenu(menu, lastMenuName);
					break;
				}
			}
		}
	}

	private void setCountText(TextView textView, int number) {
		textView.setText("" + number);
	}

	/**
	 * Reads the record-level rights as a code-to-boolean map and uses only the last digit of each
	 * code. 3 sets edit and 4 delete; 5 and 6 set assign and share, in swapped roles for "e__"
	 * entities. Example: a code ending in 5 sets canAssign for an "e__" entity and canShare
	 * otherwise. Other last digits are ignored.
	 */
	private void loadEntityPrivileges() {
		RequestParams params = new RequestParams();
		params.put("entityName", entityName);
		params.put("objectId", entityId);

		HttpUtils.sendRequest("mobileApp/checkGenericEntityPrivilegeOn", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						LogUtils.logError("AsyncHttpClient", response);
						if (!JsonUtil.isJson(response)) {
							ToastUtils
									.showMessage(GenericHomePageActivity.this,
											getString(R.string.request_data_wrong));
						} else if (JsonUtil.hasError(response)) {
							ToastUtils.showMessage(GenericHomePageActivity.this,
									JsonUtil.getErrorMessage(response));
						} else {
							Map<Integer, Boolean> rights = JsonUtil
									.fromJson(response,
											new TypeToken<Map<Integer, Boolean>>() {
											});
							Set<Integer> keys = rights.keySet();
							for (Integer key : keys) {
								switch (key % 10) {
								case 3: // 编辑权限
									canEdit = rights.get(key);
									break;
								case 4: // 删除权限
									canDelete = rights.get(key);
									break;
								case 5: // 分配/共享权限
									if (entityName.startsWith("e__")) {
										canAssign = rights.get(key);
									} else {
										canShare = rights.get(key);
									}
									break;
								case 6: // 分配/共享权限
									if (entityName.startsWith("e__")) {
										canShare = rights.get(key);
									} else {
										canAssign = rights.get(key);
									}
									break;
								default:
									break;
								}
							}
						}
					}
				});
	}

	/**
	 * Sends the codes as a JSON array string and reads fixed keys back. A null map leaves every
	 * flag false. canMoveToHighSea gates moving TbbAccount records to a high sea.
	 */
	private void loadPrivileges() {
		List<Integer> fids = new ArrayList<Integer>();

		// Asks for the five create privileges plus the two numeric codes below in one request.
		fids.add(Privileges.CREATE_CONTACT.getCode());
		fids.add(Privileges.CREATE_ACCOUNT.getCode());
		fids.add(Privileges.CREATE_ACTIVITY.getCode());
		fids.add(Privileges.CREATE_APPROVAL.getCode());
		fids.add(Privileges.CREATE_TASK.getCode());

		fids.add(3317);
		fids.add(1);

		RequestParams params = new RequestParams();

		// The codes are sent as one JSON array string.
		params.put("pCodeList", JsonUtil.toJson(fids));
		params.put("objectId", entityId);

		HttpUtils.sendRequest("mobileApp/checkPrivileges", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						LogUtils.logError("AsyncHttpClient", response);
						if (JsonUtil.hasError(response)) {
							Toast.makeText(GenericHomePageActivity.this,
									getString(R.string.request_data_wrong),
									Toast.LENGTH_SHORT).show();
						} else {
							Map<Integer, Boolean> rights = JsonUtil
									.fromJson(response,
											new TypeToken<Map<Integer, Boolean>>() {
											});

							hasNewContactPrivilege = rights != null ? rights
									.get(Privileges.CREATE_CONTACT.getCode())
									: false;

							hasAccountPrivilege = rights != null ? rights
									.get(Privileges.CREATE_ACCOUNT.getCode())
									: false;
							hasActivityPrivilege = rights != null ? rights
									.get(Privileges.CREATE_ACTIVITY.getCode())
									: false;
							hasApprovalPrivilege = rights != null ? rights
									.get(Privileges.CREATE_APPROVAL.getCode())
									: false;

							hasTaskPrivilege = rights != null ? rights
									.get(Privileges.CREATE_TASK.getCode())
									: false;
							hasPrivilege3317 = rights != null ? rights
									.get(3317)
									: false;
							canMoveToHighSea = rights != null ? rights
									.get(1)
									: false;
						}
					}
				});
	}

	/**
	 * Assigns the record to the chosen owners together with the related entities to assign and
	 * share. On success it reloads the whole screen with reloadPending set, so errors during that
	 * reload are not toasted. Any error is shown as the no-permission message.
	 */
	private void assignRecord(String owningUser, boolean sendMessage,
			String relationShareEntities, String relationAssignEntities) {
		RequestParams params = new RequestParams();
		params.put("ids", entityId);
		params.put("entity", entityName);
		params.put("owningUser", owningUser);
		params.put("sendMessage", Boolean.valueOf(sendMessage));
		params.put("relationAssignEntities", relationAssignEntities);
		params.put("relationShareEntities", relationShareEntities);

		HttpUtils.sendRequest("mobileApp/assign", params, new JsonResponseHandler() {

			@Override
			public void onSuccess(String response) {
				LogUtils.logDebug("AsyncHttpClient", response);
				if (JsonUtil.hasError(response)) {
					ToastUtils.showMessage(GenericHomePageActivity.this,
							getString(R.string.no_assign_permissions));
				} else {
					Toast.makeText(GenericHomePageActivity.this,
							"当前" + entityLabel + "已分配完成!", Toast.LENGTH_SHORT)
							.show();
					reloadPending = true;
					reloadPage();
				}
			}
		});
	}

	/**
	 * Shares the record with the chosen users; success only shows a toast, without a reload.
	 */
	private void shareRecord(String owningUser, boolean sendMessage,
			String relationShareEntities) {
		RequestParams params = new RequestParams();
		params.put("ids", entityId);
		params.put("entity", entityName);
		params.put("owningUser", owningUser);
		params.put("sendMessage", Boolean.valueOf(sendMessage));
		params.put("relationShareEntities", relationShareEntities);

		HttpUtils.sendRequest("mobileApp/shareRecord", params, new JsonResponseHandler() {

			@Override
			public void onSuccess(String response) {
				LogUtils.logDebug("AsyncHttpClient", response);
				if (JsonUtil.hasError(response)) {
					Toast.makeText(GenericHomePageActivity.this,
							getString(R.string.request_data_wrong),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(GenericHomePageActivity.this, "共享记录成功",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * 键盘监听器
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of a back press is handled here; repeated events go to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (listReloadFlag) {// 需要刷新列表
				Intent intent = new Intent();
				intent.putExtra("entityName", entityName);
				setResult(6606, intent);
			}
			finish();
			ActivityTransitionUtils.applyExitTransition(GenericHomePageActivity.this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reloads the screen after a change to the record. loadCustomMenus rebuilds all menu pages
	 * when its answer comes, loadPrivileges refreshes the create rights, and the detail page is
	 * swapped in place. The pager then returns to the detail tab.
	 */
	private void reloadPage() {
		if (pageViews == null) {
			pageViews = new ArrayList<View>();
		}
		loadCustomMenus();
		loadPrivileges();
		showPageOne();
		loadCustomizableLayout(true);
		switchPage(accountHomeButton, false, 0);
	}

	/***
	 * 获取用户所拥有的公海
	 */
	private void loadOwnHighSeas() {

		HttpUtils.sendRequest("mobileAccountPool/getOwnHighSeas", null,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						if (JsonUtil.hasError(response)) {
							ToastUtils.showMessage(GenericHomePageActivity.this,
									JsonUtil.getErrorMessage(response));
						} else {
							ownHighSeas = JsonUtil
									.fromJson(response,
											new TypeToken<List<HighSeasEntity>>() {
											});
							if (ownHighSeas != null && ownHighSeas.size() > 0) {
								ownHighSeaNames = new ArrayList<String>();
								for (HighSeasEntity highSeasEntity : ownHighSeas) {
									ownHighSeaNames.add(highSeasEntity
											.getHighSeaName());
								}
							}
						}
					}
				});
	}

	/***
	 * 获取公海列表
	 */
	private void loadHighSeas() {
		// The list sits inside the response's "success" value and is parsed from there. Names are
		// built only for a non-empty list, which controls the Tbb "转公海" option.
		HttpUtils.sendRequest("mobileApp/getHighSea", null,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						if (JsonUtil.hasError(response)) {
							ToastUtils.showMessage(GenericHomePageActivity.this,
									JsonUtil.getErrorMessage(response));
						} else if (JsonUtil.hasKey(response, "success")) {
							String result = JsonUtil.getValue(response, "success");
							highSeas = JsonUtil
									.fromJson(result,
											new TypeToken<List<HighSeasEntity>>() {
											});

							if (highSeas != null && highSeas.size() > 0) {
								highSeaNames = new ArrayList<String>();
								for (HighSeasEntity highSeasEntity : highSeas) {
									highSeaNames.add(highSeasEntity
											.getHighSeaName());
								}
							}
						}
					}
				});
	}

	/***
	 * 公海记录操作（申领、释放、转客户）
	 * 
	 * @param url
	 *            接口地址
	 * @param id
	 *            记录ID
	 */
	private void queryAccountPool(final String url, String id) {
		RequestParams params = new RequestParams();
		params.put("id", id);

		HttpUtils.sendRequest(url, params, new JsonResponseHandler() {

			@Override
			public void onSuccess(String response) {
				if (JsonUtil.hasError(response)) {
					ToastUtils.showMessage(GenericHomePageActivity.this,
							JsonUtil.getErrorMessage(response));
				} else {
					if ("mobileAccountPool/retweet".equals(url)) {
						setResult(6010);
						finish();
					} else {
						reloadPage();
					}
					ToastUtils.showMessage(GenericHomePageActivity.this,
							JsonUtil.getValue(response, "success"));
				}
			}
		});

	}

	/**
	 * 转入公海
	 * 
	 * @param highSea
	 *            公海ID
	 * @param entityId
	 *            记录ID
	 */
	private void transferToHighSea(final String highSea, String entityId) {
		String url = "";
		if ("AccountPool".equals(entityName)) {
			url = "mobileAccountPool/transAccoutPoolFromAccountPool";
		} else if ("TbbAccountPool".equals(entityName)
				|| "TbbAccount".equals(entityName)) {
			url = "mobileApp/transAccountPool";
		} else {
			return;
		}

		RequestParams params = new RequestParams();
		params.put("highSea", highSea);
		params.put("id", entityId);

		HttpUtils.sendRequest(url, params, new JsonResponseHandler() {

			@Override
			public void onSuccess(String response) {
				if (JsonUtil.hasError(response)) {
					ToastUtils.showMessage(GenericHomePageActivity.this,
							JsonUtil.getErrorMessage(response));
				} else {
					ToastUtils.showMessage(GenericHomePageActivity.this,
							JsonUtil.getValue(response, "success"));
					reloadPage();
				}
			}
		});
	}
}
