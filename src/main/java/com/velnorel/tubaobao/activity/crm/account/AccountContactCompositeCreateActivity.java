/*
 * Builds a form that creates an account and its contact in one save, checks it on the server,
 * handles duplicate names and drafts, and fills dependent lookups. initPage reads the intent
 * extras and loads the layout. Its anchor callback then wires the account name autocomplete and
 * the back handling. A save tap runs local validation and an optional workflow popup, then
 * checkRequiredOnServer and createRecord. A duplicate reply either covers the record through
 * coverRecords or opens RepeatAccountActivity, whose result comes back through onActivityResult.
 * Selecting a lookup runs fetchCascadeMain, which clears dependent lookups, and then
 * fetchCascadeAssociate and fillBackField, which fill related fields. The privilege flags are set
 * asynchronously by loadPrivileges and stay false until its reply arrives.
 */
package com.velnorel.tubaobao.activity.crm.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.dialog.common.listener.ConfirmCallback;
import com.popup.menu.listener.OperItemClickListener;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.CustomizableLayoutActivity;
import com.velnorel.tubaobao.activity.OnPopMenuShowListener;
import com.velnorel.tubaobao.activity.crm.lookup.LookupEntityListActivity;
import com.velnorel.tubaobao.activity.pushchat.widget.dialog.DialogFactory;
import com.velnorel.tubaobao.adapter.crm.account.AutoCompleteTextAdapter;
import com.velnorel.tubaobao.layout.components.customizable.LookupComponent;
import com.velnorel.tubaobao.layout.components.customizable.LookupMultipleComponent;
import com.velnorel.tubaobao.layout.components.customizable.MobileBaseLayoutComponent;
import com.velnorel.tubaobao.layout.components.customizable.TextAreaComponent;
import com.velnorel.tubaobao.layout.components.customizable.TextComponent;
import com.velnorel.tubaobao.model.ResultFieldBean;
import com.velnorel.tubaobao.model.ResultRecordBean;
import com.velnorel.tubaobao.model.SerializableMap;
import com.velnorel.tubaobao.model.crm.account.AllRepeatAccountInfoBean;
import com.velnorel.tubaobao.model.crm.account.RepeatAccountResult;
import com.velnorel.tubaobao.model.crm.lookup.CascadeItem;
import com.velnorel.tubaobao.model.crm.lookup.CascadeResultItem;
import com.velnorel.tubaobao.model.crm.lookup.LookupCascade;
import com.velnorel.tubaobao.model.generic.DraftRecordEntity;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.StringUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.widget.SearchEditText;
import com.velnorel.tubaobao.widget.dialog.ConfirmDialog;
import com.velnorel.tubaobao.widget.popup.PopupMenuHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 新建联系人、客户集合页面
 */
public class AccountContactCompositeCreateActivity extends
		CustomizableLayoutActivity {

	/**
	 * Set from the "fromLookupEntityACTFlag" extra. When true, a successful create returns
	 * backfill data with result 3202 instead of opening a record page.
	 */
	private boolean fromLookupEntity = false;
	/**
	 * When true, the "-value" entries of initDataMap are copied into Account fields on create and
	 * cover, and a successful create finishes with result 4020.
	 */
	private boolean linkedAccountInit = false;
	/**
	 * Checked only after fromLookupEntity, lookupCreate and linkedAccountInit are false; a
	 * successful create then finishes with result 2016.
	 */
	private boolean accountListInit = false;
	// 新建页面的实体名称
	private String accountEntityName = "Account";
	/**
	 * Filled only when "initFormWithDataFlag" is "true" and an "initData" map is present;
	 * otherwise null, and every reader skips it.
	 */
	private Map<String, String> initDataMap;

	/**
	 * Both dialogs are kept in fields only so onDestroy can dismiss whichever one is still
	 * showing.
	 */
	private ConfirmDialog draftPromptDialog = null;
	private ConfirmDialog keyDownDraftDialog = null;

	/**
	 * 从草稿记录进入新建页面的数据对象
	 */
	private DraftRecordEntity draftRecord;

	/**
	 * 草稿ID
	 */
	private String draftId;

	/**
	 * 是否有新建、录入重名的权限
	 */
	private boolean createPrivilege, repeatPrivilege;

	/**
	 * When true, the saved data includes the businessCard value from initDataMap. Together with
	 * repeatPrivilege, it lets a single duplicate be covered automatically.
	 */
	private boolean scanCard;
	/**
	 * When true, a successful create or cover finishes with result 2033 and passes the raw server
	 * response back to the caller.
	 */
	private boolean lookupCreate;
	private String relativeId;
	/**
	 * A non-empty value marks a workflow save. The duplicate check is then skipped, and flowStepId
	 * and workFlowRelativeId are sent with the create.
	 */
	private String flowStepId;

	/**
	 * Only matters together with a non-empty flowStepId, where it makes the save button offer the
	 * "save and roll back" choice.
	 */
	private boolean returnFrontStep = false;
	private String workFlowRelativeId;
	private String historyId;
	private String layoutType;

	/**
	 * 点击 "保存并退回上一步" 时为true，保存时将 saveAndRollBackWorkFlowStep 这个参数传到server端
	 */
	private boolean saveAndRollBack = false;

	/**
	 * loadPrivileges starts its request right after the layout request, so a save made before its
	 * reply sees both privileges as false.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initPage();
		loadPrivileges();
		setLayoutListener(new CustomizableLayoutActivity.LookupBackfillListener() {
			/**
			 * 进行了联动数据的更新
			 */
			@Override
			public void onLayoutLoaded() {
				// When the layout finishes loading, each lookup that already holds an id, such as
				// one restored from a draft, has its dependents and mapped fields resolved.
				refreshLookupBackfill();
			}

			/**
			 * 点击取消或者进行了单选、多选
			 */
			@Override
			public void onLookupBackfilled(
					LookupComponent singleComponent,
					LookupMultipleComponent multipleComponent
					) {
				// 点击了单选
				if (singleComponent != null && multipleComponent == null) {
					// Cascading runs only when exactly one of the two components is non-null. A
					// cancel, where both are null, leaves the form unchanged.
					fetchCascadeMain(singleComponent.getIdValue(),
							singleComponent.getValue(), singleComponent.getFieldName(),
							true);
				}
				// 点击了多选
				else if (multipleComponent != null
						&& singleComponent == null) {
					fetchCascadeMain(
							multipleComponent.getIdValue(),
							multipleComponent.getValue(), multipleComponent.getFieldName(), true);
				}
			}

		});
	}

	/**
	 * Reads every intent extra into fields before any layout is requested, because the layout
	 * callbacks and save paths read these fields later.
	 */
	protected void initPage() {
		draftRecord = (DraftRecordEntity) getIntent().getSerializableExtra(
				"draftRecordData");
		if (draftRecord != null) {
			// draftId comes only from a draft record. saveDraft and removeDraft therefore send it
			// only when the page was opened from a draft.
			draftId = draftRecord.getDraftId();
		}

		scanCard = getIntent().getBooleanExtra("isScanCard", false);
		lookupCreate = getIntent().getBooleanExtra("isLookupCreate", false);
		relativeId = getIntent().getStringExtra("relativeId");
		flowStepId = getIntent().getStringExtra("flowStepId");
		returnFrontStep = getIntent().getBooleanExtra("returnFrontStep", false);
		workFlowRelativeId = getIntent().getStringExtra("workFlowRelativeId");
		historyId = getIntent().getStringExtra("historyId");
		layoutType = getIntent().getStringExtra("layoutType");

		String initFormWithDataTag = getIntent().getStringExtra(
				"initFormWithDataFlag");
		// These flag extras are strings compared to "true" ignoring case, so a missing extra or
		// any other text yields false.
		linkedAccountInit = "true".equalsIgnoreCase(getIntent().getStringExtra(
				"initFormLinkedAccountFlag"));
		accountListInit = "true".equalsIgnoreCase(getIntent().getStringExtra(
				"initFormAccountListFlag"));
		String type = getIntent().getStringExtra("pageStatus");
		final String accountName = getIntent().getStringExtra("accountName");
		setPageStatus(type);
		fromLookupEntity = "true".equalsIgnoreCase(getIntent()
				.getStringExtra("fromLookupEntityACTFlag"));
		// Picks one of two layout loads: prefilled with initData, or a plain "NEWPAGE" layout that
		// may restore a draft. Any other pageStatus without the data flag loads no layout.
		if ("true".equalsIgnoreCase(initFormWithDataTag)) {
			SerializableMap tmpMap = (SerializableMap) getIntent().getExtras()
					.get("initData");
			if (tmpMap != null) {
				initDataMap = tmpMap.getMap();
			}

			// The anchor callback runs once the layout is ready. It prefills the account lookup
			// with the "accountName" extra, hides the edit button, installs the draft-prompt back
			// handler and sets the title.
			openRelatedRecordWithData(this, accountEntityName, relativeId, historyId,
					layoutType, flowStepId, initDataMap,
					bindCreateClick(), new OnPopMenuShowListener() {

						@Override
						public void onAnchorClick(View v) {
							initAccountLookup(accountName);
							hideEditButton();
							setBackClickListener(createBackListener());
							setHeaderTitle("新建客户");
						}
					});

		} else {
			if ("NEWPAGE".equals(type)) {
				openRecordWithLayout(this, accountEntityName, relativeId, historyId,
						layoutType, flowStepId, "", draftRecord,
						bindCreateClick(), new OnPopMenuShowListener() {

							@Override
							public void onAnchorClick(View v) {
								// Passing null leaves the account lookup text as the layout or the
								// restored draft set it.
								initAccountLookup(null);
								hideEditButton();
								setBackClickListener(createBackListener());
								setHeaderTitle("新建客户");
							}
						});
			}
		}
	}

	/**
	 * 初始化联系人所属客户的查找组件：填入客户名称，并绑定客户名称的自动完成
	 *
	 * @param accountName
	 */
	private void initAccountLookup(String accountName) {
		// Works only on the Contact.accountId lookup. If the layout has no such field, neither the
		// autocomplete nor the search icon is bound.
		final LookupComponent lookupView = (LookupComponent) findComponent(
				"Contact", "accountId");
		if (lookupView != null) {
			if (!StringUtils.isEmpty(accountName)) {
				lookupView.setValue(accountName);
			}
			bindLookupSearch(lookupView);
			final SearchEditText lookupBox = lookupView.getLookupBox();
			final TextView idTextView = lookupView.getLookupIdTextView();
			// Removes the lookup's own touch handling so the box acts as a plain autocomplete
			// field. Suggestions appear from the fourth typed character in a 350 pixel dropdown.
			lookupBox.setOnTouchListener(null);
			lookupBox.setAllDrawableTouchedResponse(false);
			lookupBox.setAlwaysClick(true);
			lookupBox.setThreshold(4);
			lookupBox.setDropDownHeight(350);
			lookupBox
					.setAdapter(new AutoCompleteTextAdapter(
							AccountContactCompositeCreateActivity.this));
			lookupBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Each suggestion row carries a visible name and a hidden TextView holding the
					// whole matched record as JSON. That JSON is parsed back into a
					// ResultRecordBean here.
					TextView nameTV = (TextView) view
							.findViewById(R.id.auto_complete_textview_label);
					TextView objJsonTV = (TextView) view
							.findViewById(R.id.auto_complete_textview_all_fields_data);
					String objJson = objJsonTV.getText().toString();

					ResultRecordBean rrb = JsonUtil.fromJson(objJson, new TypeToken<ResultRecordBean>() {
					});
					String accountId = "";
					// accountName is skipped because the box itself shows it, and accountId goes
					// to the hidden id view. Every other field is copied into both entities: a
					// field "phone" fills Account.phone and Contact.phone where those text fields
					// exist.
					for (ResultFieldBean rfb : rrb.getFields()) {
						String key = rfb.getFieldName();
						String value = (String) rfb.getValue();

						if (key.equals("accountName")) {
							continue;
						}
						if (key.equals("accountId")) {
							accountId = value;
							continue;
						}
						fillTextField("Account", key, value);
						fillTextField("Contact", key, value);
					}
					lookupBox.setText(nameTV.getText());
					// Records the chosen name as the display value. createRecord and coverRecords
					// compare the box text with it to detect that the user retyped after choosing.
					lookupView.setValueForDisplay(nameTV.getText().toString());
					idTextView.setText(accountId);
					lookupBox.setSelection(lookupBox.getText().length());
				}
			});
		}
	}

	/**
	 * 填充文本组件的值
	 *
	 * @param entityName
	 * @param fieldName
	 * @param value
	 */
	private void fillTextField(String entityName, String fieldName, String value) {
		// Blank or whitespace-only values return early, so a suggestion with an empty field never
		// wipes text the user already entered.
		if (value == null || "".equals(value.trim())) {
			return;
		}
		MobileBaseLayoutComponent component = findComponent(entityName,
				fieldName);
		if (component != null) {
			// Only text and text area components are written; any other component type with that
			// field name is left untouched.
			if (component instanceof TextComponent) {
				TextComponent textComponent = (TextComponent) component;
				EditText editText = textComponent.getEditText();
				editText.setText(value);
			} else if (component instanceof TextAreaComponent) {
				TextAreaComponent textAreaComponent = (TextAreaComponent) component;
				EditText editText = textAreaComponent.getEditText();
				editText.setText(value);
			}
		}
	}

	/**
	 * The search icon opens LookupEntityListActivity with request code 2000 and the current box
	 * text as the search word. This class's onActivityResult handles only 4030, so the 2000 result
	 * is left to the superclass call.
	 */
	protected void bindLookupSearch(final LookupComponent singleComponent) {
		final String fieldName = singleComponent.getFieldName();
		final String lookupEntity = singleComponent.getLookupEntity();
		final String lookupShowFields = singleComponent.getLookupShowFields();
		singleComponent.getEntityName();
		singleComponent.getSearchIcon().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						AccountContactCompositeCreateActivity.this,
						LookupEntityListActivity.class);
				// 增加回填相关的
				intent.putExtra("field", fieldName);
				intent.putExtra("lookupEntity", lookupEntity);
				intent.putExtra("lookupShowFields", lookupShowFields);
				intent.putExtra("searchWord", singleComponent.getLookupBox()
						.getText().toString());
				// This passes the inherited entityName, not accountEntityName.
				intent.putExtra("EntityName", entityName);
				startActivityForResult(intent, 2000);
			}
		});
	}

	protected View.OnClickListener bindCreateClick() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Local required-field validation runs first, so the popup and the server check
				// are never reached with an incomplete form.
				if (!validateRequired()) {
					return;
				}

				if (!StringUtils.isEmpty(flowStepId) && returnFrontStep) {
					// 显示popmenu
					ArrayList<String> itemList = new ArrayList<String>();
					itemList.add("保存");
					itemList.add("保存并退回上一步");

					PopupMenuHelper.show(
							AccountContactCompositeCreateActivity.this, null, itemList,
							null, new OperItemClickListener() {
								@Override
								public void onOperItemClick(AdapterView<?> parent, View view, int position,
										long id) {
									// The first item sets the flag to false and the second sets it
									// to true. A choice from an earlier tap therefore never
									// carries into the next save.
									saveAndRollBack = position == 1;
									checkRequiredOnServer("check");
								}
							});
				} else {
					checkRequiredOnServer("check");
				}
			}
		};
	}

	/**
	 * Sends the same data createRecord will send, so server-side required checks see exactly what
	 * would be saved. The reply is a flat JSON map whose key chooses the branch.
	 */
	private void checkRequiredOnServer(final String repeatType) {
		RequestParams params = new RequestParams();
		params.put("entityData", JsonUtil.toJson(collectEntityData()));
		params.put("entityName", accountEntityName);
		HttpUtils.post("mobileCheckReq/checkReq", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						Map<String, String> map = JsonUtil.fromJson(response,
								new TypeToken<Map<String, String>>() {
								});
						if (map != null) {
							// A "success" key proceeds to save. In a workflow the passed
							// repeatType is replaced with "new", so no duplicate-name check is
							// made.
							if (map.containsKey("success")) {
								/**
								 * 如果flowStepId不为空（说明走的工作流），则直接进行保存，不进行重名判断
								 */
								if (flowStepId != null
										&& !"".equals(flowStepId)) {
									// 直接进行保存
									createRecord("new");
								} else {
									createRecord(repeatType);
								}
							} else if (map.containsKey("reqError")) {
								// reqError holds a nested JSON map. Its errorMsg is shown, and its
								// fieldName is passed to focusField to move focus to the failing
								// field.
								Map<String, String> reqErrors = JsonUtil.fromJson(map.get("reqError"), new TypeToken<Map<String, String>>() {
								});
								ToastUtils.showToast(AccountContactCompositeCreateActivity.this, reqErrors.get("errorMsg"));
								String fieldName = reqErrors.get("fieldName");
								focusField(fieldName);
							} else if (map.containsKey("error")) {
								ToastUtils.show(
										AccountContactCompositeCreateActivity.this,
										map.get("error"));
							} else {
								ToastUtils.show(
										AccountContactCompositeCreateActivity.this,
										response);
							}
						} else {
							ToastUtils.show(
									AccountContactCompositeCreateActivity.this,
									"必填检查失败");
						}
					}
				});
	}

	/**
	 * Rebuilt from the form on each call, so the server check and the create both see the current
	 * input.
	 */
	private HashMap<String, String> collectEntityData() {
		HashMap<String, String> resultMap = collectFormData(true, false, false);
		if (linkedAccountInit && initDataMap != null && initDataMap.size() > 0) {
			for (String key : initDataMap.keySet()) {
				// accountName-value
				if (key.endsWith("-value") && !"".equals(key.replace("-value", ""))) {
					resultMap.put("Account." + key.replace("-value", ""), initDataMap.get(key));
				}
			}
		}
		// 新建名片信息的时候，将名片图片url传到服务器端保存
		if (scanCard && initDataMap != null
				&& initDataMap.containsKey("businessCard")) {
			resultMap.put("Contact.businessCard",
					initDataMap.get("businessCard"));
		}

		return resultMap;
	}

	private void createRecord(final String repeatType) {
		// Validation runs again here because onActivityResult calls this directly with "new",
		// bypassing the save button.
		if (!validateRequired())
			return;
		RequestParams params = new RequestParams();
		HashMap<String, String> dataMap = collectEntityData();
		// 如果联系人所属客户的名称选择后重新字面输入，即accountId变成了''
		if (dataMap.containsKey("Contact.accountId")
				&& !"".equals(dataMap.get("Contact.accountId").trim())) {
			LookupComponent lookupComponent = (LookupComponent) findComponent(
					"Contact", "accountId");
			if (!lookupComponent.getLookupBox().getText().toString()
					.equals(lookupComponent.getValueForDisplay())) {
				dataMap.remove("Contact.accountId");
				if (lookupComponent != null) {
					String text = lookupComponent.getLookupBox().getText()
							.toString();
					if (!"".equals(text)) {
						dataMap.put("Account.accountName", text);
					}
				}
			}
		}
		// The empty first branch keeps a non-blank id. In every other case the id key is removed,
		// and non-empty typed text becomes the new account's name.
		if (dataMap.containsKey("Contact.accountId")
				&& dataMap.get("Contact.accountId") != null
				&& !"".equals(dataMap.get("Contact.accountId").trim())) {
		} else {
			dataMap.remove("Contact.accountId");
			LookupComponent lookupComponent = (LookupComponent) findComponent(
					"Contact", "accountId");
			if (lookupComponent != null) {
				String text = lookupComponent.getLookupBox().getText()
						.toString();
				if (!"".equals(text)) {
					dataMap.put("Account.accountName", text);
				}
			}
		}
		// comName is a form key that is never sent with the entity data.
		dataMap.remove("comName");
		params.put("entityData", JsonUtil.toJson(dataMap));
		// "check" asks the server to report duplicate names, while "new" saves regardless. The
		// "new" value comes from the workflow path or from the user choosing to create anyway.
		params.put("repeatType", repeatType);
		params.put("entityName", accountEntityName);
		if (flowStepId != null && !"".equals(flowStepId)) {
			params.put("flowStepId", flowStepId);
			params.put("workFlowRelativeId", workFlowRelativeId);
			if (saveAndRollBack) {
				params.put("saveAndRollBackWorkFlowStep", true);
			}
		}
		HttpUtils.post("mobileApp/newCreateAccountAndContact",
				params, new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						LogUtils.logDebug("newCreateAccount", response);
						if (!JsonUtil.isValidJson(response)) {
							ToastUtils
									.showToast(AccountContactCompositeCreateActivity.this,
											R.string.save_data_fail);
							return;
						}
						// The reply is an error, a "repeat" duplicate report, or a success. A
						// success holds entityId and the account and contact names.
						if (JsonUtil.hasError(response)) {
							ToastUtils.show(
									AccountContactCompositeCreateActivity.this,
									JsonUtil.getErrorMessage(response));
						} else if (JsonUtil.hasKey(response, "repeat")) {
							// Auto-covering needs both scanCard and repeatPrivilege. A privilege
							// reply that has not yet arrived counts as no privilege, so the
							// RepeatAccountActivity list is shown.
							if (scanCard && repeatPrivilege) {
								Map<String, RepeatAccountResult> repeatResults = new Gson()
										.<Map<String, RepeatAccountResult>>fromJson(
												response,
												new TypeToken<Map<String, RepeatAccountResult>>() {
												}.getType());
								RepeatAccountResult repeatResult = repeatResults
										.get("repeat");
								AllRepeatAccountInfoBean repeatInfo = repeatResult.getRem();
								//有重名且重名个数仅一个
								if (repeatInfo.getData().size() == 1) {
									// With exactly one duplicate, the first field value of its
									// record is used as the id to cover. true makes coverRecords
									// open the account page afterwards.
									coverRecords((String) repeatInfo.getData().get(0).getRrb().getFields().get(0).getValue(), true);
								} else {
									Intent intent = new Intent(
											AccountContactCompositeCreateActivity.this,
											RepeatAccountActivity.class);
									intent.putExtra("repeatAccount", response);
									intent.putExtra("idFieldName", "accountId");
									// 传递新建权限和录入重名权限
									intent.putExtra("createPrivilege",
											createPrivilege);
									intent.putExtra("repeatPrivilege",
											repeatPrivilege);
									// RepeatAccountActivity receives the raw reply and both
									// privilege flags, and it reports back under request code
									// 4030.
									startActivityForResult(intent, 4030);
								}
							} else {
								Intent intent = new Intent(
										AccountContactCompositeCreateActivity.this,
										RepeatAccountActivity.class);
								intent.putExtra("repeatAccount", response);
								intent.putExtra("idFieldName", "accountId");
								// 传递新建权限和录入重名权限
								intent.putExtra("createPrivilege",
										createPrivilege);
								intent.putExtra("repeatPrivilege",
										repeatPrivilege);
								startActivityForResult(intent, 4030);
							}
						} else {
							// 新建保存成功，这里执行草稿的移除操作
							ToastUtils
									.showToast(AccountContactCompositeCreateActivity.this,
											R.string.save_data_success);
							// The draft is removed before routing, and the routes are checked in a
							// fixed order: backfill, then lookupCreate (2033), then
							// linkedAccountInit (4020), then accountListInit (2016), and finally
							// the new record's page.
							removeDraft();
							Map<String, String> responseMap = JsonUtil.parseToMap(response);
							String entityId = responseMap.get("entityId");
							if (fromLookupEntity) {
								returnBackfill(responseMap, entityId);
							} else {
								if (lookupCreate) {
									Intent data = new Intent();
									data.putExtra("createAccountResponse",
											response);
									setResult(2033, data);
									finish();
								} else {
									if (linkedAccountInit) {
										Intent data = new Intent();
										setResult(4020, data);
										finish();
									} else if (accountListInit) {
										Intent data = new Intent();
										setResult(2016, data);
										finish();
									} else {
										openRecordPage(responseMap, entityId);
									}
								}
							}
						}
					}
				});
	}

	/**
	 * Runs only for a page opened from a draft with a non-empty id. The request does not block the
	 * navigation that follows, and a failure only shows a toast.
	 */
	private void removeDraft() {
		// 如果是未保存过的数据不执行草稿移除，保存过的执行
		if (draftRecord != null) {
			if (draftId != null && !"".equals(draftId)) {
				// 执行草稿移除
				RequestParams params = new RequestParams();
				params.put("draftId", draftId);
				HttpUtils.post("draft/removeDraft", params,
						new JsonResponseHandler() {

							@Override
							public void onSuccess(String response) {
								LogUtils.logDebug("removeDraft", response);
								if (!JsonUtil.isValidJson(response)) {
									ToastUtils
											.showToast(AccountContactCompositeCreateActivity.this,
													R.string.save_data_fail);
									return;
								}
								if (JsonUtil.hasError(response)) {
									ToastUtils
											.show(AccountContactCompositeCreateActivity.this,
													JsonUtil.getErrorMessage(response));
								}
							}
						});
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 4040 saves again with "new", so the duplicate check is skipped. Result 4050
		// covers the ids returned in the "ids" extra and then closes instead of opening a page.
		// Other result codes do nothing.
		if (4030 == requestCode) {
			if (4040 == resultCode) {
				createRecord("new");
			} else if (4050 == resultCode) {
				String coverIds = data.getStringExtra("ids"); // 获取将要进行覆盖的客户集合
				coverRecords(coverIds, false);
			}
		}
	}

	/**
	 * Overwrites the records in coverIds instead of creating new ones. Unlike createRecord it
	 * reads collectFormData directly, so Contact.businessCard is never added here.
	 * Account.accountName is set from the lookup box even when that text is empty. The "-value"
	 * keys from initData are applied after the name is resolved, so an initData
	 * "accountName-value" replaces whatever name was typed.
	 */
	private void coverRecords(final String coverIds, final boolean openAccountPage) {
		// Validation runs again because this method is reached from onActivityResult and from the
		// single-duplicate shortcut, not only from the save button.
		if (!validateRequired())
			return;
		RequestParams params = new RequestParams();
		final HashMap<String, String> dataMap = collectFormData(true, false, false);
		// 如果联系人所属客户的名称选择后重新字面输入，即accountId变成了''
		if (dataMap.containsKey("Contact.accountId")
				&& !"".equals(dataMap.get("Contact.accountId").trim())) {
			LookupComponent lookupComponent = (LookupComponent) findComponent(
					"Contact", "accountId");
			if (!lookupComponent.getLookupBox().getText().toString()
					.equals(lookupComponent.getValueForDisplay())) {
				dataMap.remove("Contact.accountId");
				if (lookupComponent != null) {
					dataMap.put(
							"Account.accountName",
							lookupComponent.getLookupBox().getText()
									.toString()
					);
				}
			}
		}
		if (dataMap.containsKey("Contact.accountId")
				&& dataMap.get("Contact.accountId") != null
				&& !"".equals(dataMap.get("Contact.accountId").trim())) {
		} else {
			dataMap.remove("Contact.accountId");
			LookupComponent lookupComponent = (LookupComponent) findComponent(
					"Contact", "accountId");
			if (lookupComponent != null) {
				dataMap.put("Account.accountName", lookupComponent
						.getLookupBox().getText().toString());
			}
		}
		// Unlike collectEntityData, this loop has no guard for a key that becomes empty after
		// stripping "-value".
		if (linkedAccountInit && initDataMap != null && initDataMap.size() > 0) {
			for (String key : initDataMap.keySet()) {
				// accountName-value
				if (key.endsWith("-value")) {
					dataMap.put("Account." + key.replace("-value", ""), initDataMap.get(key));
				}
			}
		}
		dataMap.remove("comName");
		params.put("entityData", JsonUtil.toJson(dataMap));
		// coverIds is sent as one string: the "ids" extra from RepeatAccountActivity, or the
		// single duplicate's first field value.
		params.put("coverIds", coverIds);
		params.put("entityName", accountEntityName);
		HttpUtils.post("mobileApp/coverRecord",
				params, new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						LogUtils.logDebug("coverRecordAccount", response);
						if (!JsonUtil.isValidJson(response)) {
							ToastUtils
									.showToast(AccountContactCompositeCreateActivity.this,
											R.string.save_data_fail);
							return;
						}
						if (JsonUtil.hasError(response)) {
							ToastUtils
									.show(AccountContactCompositeCreateActivity.this,
											JsonUtil.getErrorMessage(response));
						} else {
							ToastUtils
									.showToast(AccountContactCompositeCreateActivity.this,
											R.string.save_data_success);
							// lookupCreate returns 2033 with the reply and the covered ids.
							// Otherwise, openAccountPage starts the account page using coverIds as
							// its id, and only the other branch removes the draft and closes.
							if (lookupCreate) {
								Intent data = new Intent();
								data.putExtra("createAccountResponse", response);
								data.putExtra("coverIds", coverIds);
								setResult(2033, data);
								finish();
							} else {
								if (openAccountPage) {
									Intent intent = new Intent(
											AccountContactCompositeCreateActivity.this,
											AccountHomePageActivity.class);
									intent.putExtra("accountId", coverIds);
									// The name comes from the data sent, so it reflects any
									// initData "accountName-value" override.
									intent.putExtra("accountName", dataMap.get("Account.accountName"));
									intent.putExtra("pageStatus", "READONLYPAGE");
									startActivity(intent);
								} else {
									//被覆盖掉的记录的草稿
									removeDraft();
									finish();
									ActivityTransitionUtils.applyExitTransition(AccountContactCompositeCreateActivity.this);
								}
							}
						}
					}
				});
	}

	/**
	 * 从客户或者联系人锁定回填，点击保存开始录入按钮后，处理结果
	 *
	 * @param responseMap
	 * @param entityId
	 */
	private void returnBackfill(Map<String, String> responseMap, String entityId) {
		// entityId's prefix decides which id comes from entityId and which from the reply. For
		// "002…", accountId is entityId and contactId comes from the reply; "003…" is the reverse.
		// Any other prefix still returns 3202 with an empty map.
		Intent data = new Intent();
		HashMap<String, String> backfillMap = new HashMap<String, String>();
		if (entityId.startsWith("002")) {
			backfillMap.put("accountName", responseMap.get("accountName"));
			backfillMap.put("accountId", entityId);
			backfillMap.put("contactName", responseMap.get("contactName"));
			backfillMap.put("contactId", responseMap.get("contactId"));
		} else if (entityId.startsWith("003")) {
			backfillMap.put("accountName", responseMap.get("accountName"));
			backfillMap.put("accountId", responseMap.get("accountId"));
			backfillMap.put("contactName", responseMap.get("contactName"));
			backfillMap.put("contactId", entityId);
		}
		data.putExtra("backfillData", backfillMap);
		setResult(3202, data);
		finish();
		ActivityTransitionUtils.applyExitTransition(this);
	}

	private void openRecordPage(Map<String, String> responseMap, String entityId) {
		// The activity finishes first and then starts the record page. An entityId starting with
		// neither "002" nor "003" therefore just closes the form.
		finish();
		ActivityTransitionUtils.applyExitTransition(this);
		if (entityId.startsWith("002")) {
			Intent intent = new Intent(this, AccountHomePageActivity.class);
			intent.putExtra("accountId",entityId);
			intent.putExtra("accountName",responseMap.get("accountName"));
			intent.putExtra("pageStatus","READONLYPAGE");
			startActivity(intent);
		} else if (entityId.startsWith("003")) {
			Intent intent = new Intent(this, ContactHomePageActivity.class);
			intent.putExtra("contactId",entityId);
			intent.putExtra("contactName",responseMap.get("contactName"));
			intent.putExtra("accountId",responseMap.get("accountId"));
			intent.putExtra("accountName",responseMap.get("accountName"));
			intent.putExtra("pageStatus","READONLYPAGE");
			startActivity(intent);

		}
	}

	/**
	 * With no changes the page closes at once. Otherwise a dialog offers to save a draft, closing
	 * only after that save succeeds, or to close without saving.
	 */
	protected View.OnClickListener createBackListener() {
		View.OnClickListener backClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 判断是否修改数据，修改了则提示保存草稿
				if (!hasChanges()) {
					closeActivity();
				} else {
					draftPromptDialog = DialogFactory
							.createConfirmDialog(AccountContactCompositeCreateActivity.this,
									"是否需要保存为草稿？", 20, "存为草稿",
									"不保存", new ConfirmCallback() {
										@Override
										public void onConfirm() {
											saveDraft();
										}
									}, new ConfirmCallback() {
										@Override
										public void onConfirm() {
											closeActivity();
										}
									}
							);
					// Showing a dialog while the activity is finishing is skipped.
					if (!isFinishing()) {
						draftPromptDialog.show();
					}
				}
			}
		};
		return backClick;
	}

	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event) {
		// The back key is always consumed by returning true, so the default finish never runs.
		// Closing happens only through closeActivity or a successful draft save.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 判断是否修改数据，修改了则提示保存草稿
			if (!hasChanges()) {
				closeActivity();
			} else {
				keyDownDraftDialog = DialogFactory
						.createConfirmDialog(AccountContactCompositeCreateActivity.this,
								"是否需要保存为草稿？", 20, "存为草稿",
								"不保存", new ConfirmCallback() {
									@Override
									public void onConfirm() {
										saveDraft();
									}
								}, new ConfirmCallback() {
									@Override
									public void onConfirm() {
										closeActivity();
									}
								}
						);
				if (!isFinishing()) {
					keyDownDraftDialog.show();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void saveDraft() {
		boolean allFinished = true;
		// uploadStatusMap marks each pending upload false. A single false entry blocks the draft
		// save and shows an "uploading" toast instead.
		for (String key : uploadStatusMap.keySet()) {
			if (!uploadStatusMap.get(key)) {
				allFinished = false;
			}
		}
		if (allFinished) {
			RequestParams params = new RequestParams();
			// The draft uses different collectFormData flags from the create and cover calls. The
			// entityName parameter is "Account", while DRAFT_ENTITY carries the inherited
			// entityName field.
			params.put("entityData", JsonUtil.toJson(collectFormData(false, false, true)));
			params.put("relativeId", relativeId);
			params.put("entityName", accountEntityName);
			params.put("DRAFT_ENTITY", entityName);
			// draftId is sent only for a page reopened from a draft. A new page's first draft is
			// sent without it.
			if (!(draftRecord == null) && !(draftId == null || "".equals(draftId))) {
				params.put("draftId", draftId);
			}
			HttpUtils.post("draft/setDraft", params,
					new JsonResponseHandler() {

						@Override
						public void onSuccess(String response) {
							if (!JsonUtil.isValidJson(response)) {
								ToastUtils
										.showToast(AccountContactCompositeCreateActivity.this,
												R.string.save_draft_data_fail);
							} else {
								if (JsonUtil.hasError(response)) {
									ToastUtils
											.show(AccountContactCompositeCreateActivity.this,
													JsonUtil.getErrorMessage(response));
								} else {
									ToastUtils
											.showToast(AccountContactCompositeCreateActivity.this,
													R.string.save_draft_data_success);
									// Only a successful draft save closes the page; an invalid or
									// failed reply leaves the user on the form.
									closeActivity();
								}
							}
						}
					}
			);
		} else {
			ToastUtils.show(this, "图片正在上传，请稍后保存");
		}
	}

	private void closeActivity() {
		finish();
		ActivityTransitionUtils.applyExitTransition(AccountContactCompositeCreateActivity.this);
	}

	private void loadPrivileges() {
		// Codes 108 and 109 are read back into createPrivilege and repeatPrivilege, in that order.
		// Both flags are only forwarded to RepeatAccountActivity or used for the auto-cover
		// choice.
		List<Integer> pCodeList = new ArrayList<Integer>();
		pCodeList.add(108);
		pCodeList.add(109);

		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtil.toJson(pCodeList));
		HttpUtils.post("mobileApp/checkPrivileges",
				params, new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						if (JsonUtil.hasError(response)) {
							ToastUtils
									.show(AccountContactCompositeCreateActivity.this,
											JsonUtil.getErrorMessage(response));
						} else {
							Map<Integer, Boolean> tmpMap = JsonUtil.fromJson(response,
									new TypeToken<Map<Integer, Boolean>>() {
									});
							createPrivilege = tmpMap.get(108);
							repeatPrivilege = tmpMap.get(109);
						}
					}
				});
	}

	private void refreshLookupBackfill() {
		// lookupComponentList and lookupMultipleList come from the superclass. Only lookups that
		// already have an id are resolved, and fetchCascadeMain is not called here, so prefilled
		// dependents are not cleared.
		for (LookupComponent component : lookupComponentList) {
			if (!TextUtils.isEmpty(component.getIdValue())) {
				fetchCascadeAssociate(component.getIdValue(),
						component.getFieldName(), component.getValue());
			}
		}
		for (LookupMultipleComponent component : lookupMultipleList) {
			if (!TextUtils.isEmpty(component.getIdValue())) {
				fetchCascadeAssociate(component.getIdValue(),
						component.getFieldName(), component.getValue());
			}
		}
	}

	/**
	 * Clears every lookup that depends on the selected field. For each "main" cascade item, the
	 * component whose field name equals its associate field loses its relation filter, value and
	 * id, and the walk repeats from that component.
	 */
	private void fetchCascadeMain(final String id, final String value,
								  final String fieldName, final boolean recursiveFlag) {
		RequestParams params = new RequestParams();
		params.put("id", id);
		params.put("fieldName", fieldName);
		params.put("entity", "Account");
		HttpUtils.post("mobileApp/getCascade", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						if (!JsonUtil.isValidJson(response)) {
							ToastUtils.show(
									AccountContactCompositeCreateActivity.this,
									"网络数据出错");
						} else {
							// 当出现错误的时候
							if (JsonUtil.hasError(response)) {
								ToastUtils.show(
										AccountContactCompositeCreateActivity.this,
										"引用数据获取失败");
							} else {
								LookupCascade lc = new Gson()
										.fromJson(response,
												new TypeToken<LookupCascade>() {
												}.getType());

								List<CascadeItem> cascadeList = lc.getCascade();
								if (cascadeList != null) {
									for (CascadeItem item : cascadeList) {
										if (item.isMain()) {
											for (MobileBaseLayoutComponent component : components) {
												if (item.getAssociateField()
														.equals(component
																.getFieldName())) {
													if (component instanceof LookupComponent) {
														LookupComponent singleBox = (LookupComponent) component;

														// The old id and value are captured before clearing,
														// because the recursive call needs the dependent's
														// former id to find its own dependents.
														String oldId = singleBox
																.getIdValue();
														String oldValue = singleBox
																.getValue();

														singleBox
																.setRelationField("");
														singleBox.setValue("");
														singleBox.setIdValue("");

														// Recursion passes false, so a chain A→B→C clears B
														// and then C without re-associating them. Only the
														// top-level call ends in fetchCascadeAssociate.
														fetchCascadeMain(
																oldId,
																oldValue,
																singleBox
																		.getFieldName(),
																false);
													} else if (component instanceof LookupMultipleComponent) {
														LookupMultipleComponent multipleBox = (LookupMultipleComponent) component;

														String oldId = multipleBox
																.getIdValue();
														String oldValue = multipleBox
																.getValue();

														multipleBox
																.setRelationField("");
														multipleBox
																.setValue("");
														multipleBox.setIdValue("");

														fetchCascadeMain(
																oldId,
																oldValue,
																multipleBox
																		.getFieldName(),
																false);
													}
												}
											}
										}
									}

									// Runs only when the reply had a cascade list. Clearing
									// therefore happens before the new filters are set, and the
									// user's selection is not wiped by the reset.
									if (recursiveFlag) {
										fetchCascadeAssociate(id, fieldName,
												value);
									}
								}
							}
						}
					}
				});
	}

	/**
	 * Fills mapped fields at once through fillBackField, then applies the cascade reply. Lookups
	 * this field depends on take the first result, and lookups depending on this field get a
	 * relation filter built from id and value.
	 */
	private void fetchCascadeAssociate(final String id, final String fieldName,
			final String value) {
		RequestParams params = new RequestParams();
		params.put("id", id);
		params.put("fieldName", fieldName);
		params.put("entity", "Account");
		fillBackField(id, fieldName);
		HttpUtils.post("mobileApp/getCascade", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						if (!JsonUtil.isValidJson(response)) {
							ToastUtils.show(
									AccountContactCompositeCreateActivity.this,
									"网络数据出错");
						} else {
							// 当出现错误的时候
							if (JsonUtil.hasError(response)) {
								ToastUtils.show(
										AccountContactCompositeCreateActivity.this,
										"引用数据获取失败");
							} else {
								LookupCascade lc = new Gson()
										.fromJson(response,
												new TypeToken<LookupCascade>() {
												}.getType());

								List<CascadeItem> cascadeList = lc.getCascade();
								if (cascadeList != null) {
									for (CascadeItem item : cascadeList) {
										if (item.isAssociate()) {
											for (MobileBaseLayoutComponent component : components) {
												if (item.getMainField()
														.equals(component
																.getFieldName())) {
													if (component instanceof LookupComponent) {
														LookupComponent singleBox = (LookupComponent) component;
														List<CascadeResultItem> resultList = item
																.getResult();
														// An empty result list leaves the parent lookup
														// unchanged. Otherwise the first result's name is
														// always shown, even when its id is not applied.
														if (!resultList
																.isEmpty()) {
															String cascadeName = resultList
																	.get(0)
																	.getName();
															String cascadeId = resultList
																	.get(0)
																	.getId();
															singleBox
																	.setValue(cascadeName);
															// The id changes and the walk continues upward when
															// the result id differs from a non-null current id,
															// or when the parent has no relation filter. A null
															// current id with a filter set changes only the
															// text.
															if ((!cascadeId
																	.equals(singleBox
																			.getIdValue()) && singleBox
																	.getIdValue() != null)
																	|| TextUtils
																			.isEmpty(singleBox
																					.getRelationField())) {
																singleBox
																		.setIdValue(cascadeId);
																fetchCascadeAssociate(
																		singleBox
																				.getIdValue(),
																		singleBox
																				.getFieldName(),
																		singleBox
																				.getValue());
																fillBackField(
																		singleBox
																				.getIdValue(),
																		singleBox
																				.getFieldName());
															}
														}
														// This break and the one below stop at the first
														// component whose field name matches, so duplicate
														// field names in the layout are not all updated.
														break;
													} else if (component instanceof LookupMultipleComponent) {
														LookupMultipleComponent multipleBox = (LookupMultipleComponent) component;
														List<CascadeResultItem> resultList = item
																.getResult();
														if (!resultList
																.isEmpty()) {
															String cascadeName = resultList
																	.get(0)
																	.getName();
															String cascadeId = resultList
																	.get(0)
																	.getId();
															multipleBox
																	.setValue(cascadeName);
															if ((!cascadeId
																	.equals(multipleBox
																			.getIdValue()) && multipleBox
																	.getIdValue() != null)
																	|| TextUtils
																			.isEmpty(multipleBox
																					.getRelationField())) {
																multipleBox
																		.setIdValue(cascadeId);
																fetchCascadeAssociate(
																		multipleBox
																				.getIdValue(),
																		multipleBox
																				.getFieldName(),
																		multipleBox
																				.getValue());
																fillBackField(
																		multipleBox
																				.getIdValue(),
																		multipleBox
																				.getFieldName());
															}
														}
													}
													break;
												}
											}

										} else if (item.isMain()) {
											for (MobileBaseLayoutComponent component : components) {
												if (item.getAssociateField()
														.equals(component
																.getFieldName())) {
													if (component instanceof LookupComponent) {
														LookupComponent singleBox = (LookupComponent) component;
														Log.i("TAG",
																item.getAssociateField()
																		+ "===="
																		+ item.getRelationField()
																		+ "='"
																		+ id
																		+ "'");
														// The filter takes the form relationField='id',
														// while the display version uses the shown value.
														// For example, relationField "parentId", id "a1" and
														// value "North" give "parentId='a1'" and
														// "parentId='North'".
														singleBox
																.setRelationField(item
																		.getRelationField()
																		+ "='"
																		+ id
																		+ "'");
														singleBox
																.setRelationFieldShow(item
																		.getRelationField()
																		+ "='"
																		+ value
																		+ "'");
													} else if (component instanceof LookupMultipleComponent) {
														LookupMultipleComponent multipleBox = (LookupMultipleComponent) component;
														Log.i("TAG",
																item.getAssociateField()
																		+ "===="
																		+ item.getRelationField()
																		+ "='"
																		+ id
																		+ "'");
														multipleBox
																.setRelationField(item
																		.getRelationField()
																		+ "='"
																		+ id
																		+ "'");
														multipleBox
																.setRelationFieldShow(item
																		.getRelationField()
																		+ "='"
																		+ value
																		+ "'");
													}
													break;
												}
											}
										}
									}
								}
							}
						}
					}
				});
	}

	// 通过选定的查找字段的fieldName和lookupId,与服务器交互，完成填充查找字段其他字段的功能
	private void fillBackField(String lookupId, String lookupFieldName) {
		RequestParams params = new RequestParams();
		params.put("action", "backFillField");
		params.put("id", lookupId);
		params.put("entity", accountEntityName);
		params.put("field", lookupFieldName);
		params.put("actionType", "create");

		HttpUtils.post("customizedSystemCtrl/fieldMappingManager",
				params, new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						if (JsonUtil.hasError(response)) {
							ToastUtils.show(
									AccountContactCompositeCreateActivity.this,
									"引用数据获取失败");
						} else {
							List<Map<String, String>> fieldFill = new Gson()
									.fromJson(
											response,
											new TypeToken<List<Map<String, String>>>() {
											}.getType());
							if (fieldFill != null && !fieldFill.isEmpty()) {
								for (Map<String, String> item : fieldFill) {

									// Every component whose field name equals destName is set, not
									// only the first. destLabel wins when present, so
									// {"destName":"industry","destValue":"x1","destLabel":"Retail"}
									// shows "Retail".
									for (MobileBaseLayoutComponent component : components) {
										if (component
												.getFieldName()
												.equals(item.get("destName"))) {
											String destLabel = item
													.get("destLabel");
											if (destLabel == null) {
												component.setValue(item
														.get("destValue"));
											} else {
												component.setValue(destLabel);
											}
										}
									}

								}
							}
						}
					}
				});
	}

	/**
	 * Dismisses whichever draft dialog is still showing before dropping both references.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Any showing dialog is dismissed, then the references are dropped.
		if (draftPromptDialog != null && draftPromptDialog.isShowing()) {
			draftPromptDialog.dismiss();
		}
		if (keyDownDraftDialog != null && keyDownDraftDialog.isShowing()) {
			keyDownDraftDialog.dismiss();
		}
		draftPromptDialog = null;
		keyDownDraftDialog = null;
	}
}
