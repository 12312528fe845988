/*
 * Runs a form screen that creates, edits or shows one record of a configurable entity on top of
 * CustomizableLayoutActivity. loadIntentData reads the intent extras and opens the layout in new,
 * edit or read-only mode, and wires the save, back, delete and add-row buttons. A save click
 * checks the fields and pending uploads locally, then calls checkReq, then checkRepeat (or the
 * workflow save menu), then the create or update request. Each later step reuses the request
 * parameters built by the click in saveParams or updateParams. Lookup fields cascade through
 * loadMainCascade, loadAssociateCascade and backFillField, which together clear, filter and refill
 * dependent fields.
 */
package com.velnorel.tubaobao.activity.customizable;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ScrollView;

import com.dialog.common.listener.ConfirmCallback;
import com.popup.menu.listener.OperItemClickListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.CustomizableLayoutActivity;
import com.velnorel.tubaobao.activity.OnPopMenuShowListener;
import com.velnorel.tubaobao.activity.pushchat.widget.dialog.MessageDialogHelper;
import com.velnorel.tubaobao.layout.components.customizable.LookupComponent;
import com.velnorel.tubaobao.layout.components.customizable.LookupMultipleComponent;
import com.velnorel.tubaobao.layout.components.customizable.MobileBaseLayoutComponent;
import com.velnorel.tubaobao.model.CustomizableLayoutJsonEntity;
import com.velnorel.tubaobao.model.MappingDataJsonEntity;
import com.velnorel.tubaobao.model.crm.lookup.CascadeItem;
import com.velnorel.tubaobao.model.crm.lookup.CascadeResultItem;
import com.velnorel.tubaobao.model.crm.lookup.LookupCascade;
import com.velnorel.tubaobao.model.generic.DraftRecordEntity;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.DialogUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.StringUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.utils.click.DebouncedClickListener;
import com.velnorel.tubaobao.widget.dialog.ConfirmDialog;
import com.velnorel.tubaobao.widget.popup.PopupMenuHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * 通用新增、编辑页面，基类为CustomizableLayoutActivity
 */
public class GenericActivity extends CustomizableLayoutActivity {
	/**
	 * Sent as "relativeId" by the create, draft and duplicate-check requests, and used as the
	 * master id when a copied quote's detail rows are loaded.
	 */
	private String relativeId;
	/**
	 * Stays "create" unless pageStatus is EDITPAGE, where it becomes "update"; backFillField sends
	 * it as actionType.
	 */
	private String operationType = "create";

	// 是否为新建页面
	private boolean isNewPage = false;

	/**
	 * Both confirm dialogs are kept in fields so onDestroy can dismiss whichever one is still
	 * showing.
	 */
	private ConfirmDialog exitDialog = null;
	private ConfirmDialog draftDialog = null;
	/**
	 * Read from the intent; when true, onLayoutLoaded skips the cascade refresh and loadIntentData
	 * reloads the detail rows from relativeId.
	 */
	private boolean isCopyQuote;
	private String reopenedValue;
	/**
	 * When true, a successful create hands the raw server response back with result 2033 and
	 * finishes, instead of removing the draft and opening the home page.
	 */
	private boolean isLookupCreate;
	private boolean isScanUnderDeposit;
	private boolean isScanCodeWithUnderDeposit;
	/**
	 * Holds the same object that the save click builds. checkRepeatBeforeCreate, createRecord,
	 * saveRecord and confirmLowLossRatio add or remove keys on it, so a later createRecord call
	 * (from onActivityResult or the loss ratio dialog) resends everything gathered so far.
	 */
	private RequestParams saveParams = new RequestParams();
	private RequestParams updateParams = new RequestParams();
	/**
	 * Non-null only when the screen was opened from a saved draft; it supplies draftId for
	 * overwriting or removing that draft.
	 */
	private DraftRecordEntity draftRecord;
	/**
	 * The update click fills this; it goes back to the caller only with result 3108 after an
	 * update or a cover that updates.
	 */
	private HashMap<String, String> updatedEntityData = new HashMap<String, String>();
	/**
	 * Set to true only by a save click on an e__sclzd form with all three quantity and plan fields
	 * filled; it makes create and update look for a lossRatio key in the reply.
	 */
	private boolean isLossRatioCheck = false;
	private boolean isShowDetail = true;
	private boolean isShowAndCopyOrNew = false;
	/**
	 * Only takes effect with a non-empty flowStepId, where saveRecord then offers the extra
	 * save-and-roll-back choice.
	 */
	private boolean returnFrontStep = false;//退回上一步标识
	private String pageEntityName;
	private String draftId;
	/**
	 * A non-empty value skips the duplicate check, sends flowStepId and workFlowRelativeId with
	 * the save, and on success finishes with 3107.
	 */
	private String flowStepId;
	private String workFlowRelativeId;
	private String historyId;
	private String layoutType;
	/**
	 * Used only for e__lzd batch creation, both when the new layout is opened and as the
	 * relativeId of the createWithDetail2 request.
	 */
	private String batchRelativeId = "";
	private boolean isBatchCreation = false;
	private boolean isSubmitting = false;
	private int selectedPosition = -1;

	/**
	 * super.onCreate runs first. loadIntentData then starts opening the record, and the listener
	 * set afterwards reacts when the layout has loaded and when a lookup receives a value.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loadIntentData();
		setLayoutListener(new LookupBackfillListener() {

			// For each single or multiple lookup that already has an id, loadAssociateCascade sets
			// the filters on its dependent lookups and fills their values. Copy-quote mode skips
			// this pass.
			@Override
			public void onLayoutLoaded() {
				// 遍历LookupComponent和LookupMultipleComponent，刷新回填级联字段值
				if (!isCopyQuoteEnabled()) {
					for (LookupComponent lookupComponent : lookupComponentList) {
						if (!TextUtils.isEmpty(lookupComponent.getIdValue())) {
							loadAssociateCascade(lookupComponent.getIdValue(),
									lookupComponent.getFieldName(),
									lookupComponent.getValue());
						}
					}
					for (LookupMultipleComponent lookupMultipleComponent : lookupMultipleList) {
						if (!TextUtils
								.isEmpty(lookupMultipleComponent.getIdValue())) {
							loadAssociateCascade(
									lookupMultipleComponent.getIdValue(),
									lookupMultipleComponent.getFieldName(),
									lookupMultipleComponent.getValue());
						}
					}
				}
			}

			// Exactly one of the two arguments must be non-null. If both are set or both are null,
			// nothing happens. needBackFill true makes loadMainCascade clear the dependent lookups
			// first and then fill them again for the new value.
			@Override
			public void onLookupBackfilled(LookupComponent lookupComponent,
					LookupMultipleComponent lookupMultipleComponent) {
				if (lookupComponent != null && lookupMultipleComponent == null) {
					loadMainCascade(lookupComponent.getIdValue(),
							lookupComponent.getValue(),
							lookupComponent.getFieldName(), true);
				} else if (lookupMultipleComponent != null
						&& lookupComponent == null) {
					loadMainCascade(lookupMultipleComponent.getIdValue(),
							lookupMultipleComponent.getValue(),
							lookupMultipleComponent.getFieldName(), true);
				}
			}
		});
	}

	@Override
	protected boolean isCopyQuoteEnabled() {
		return isCopyQuote;
	}

	@Override
	protected String getCopyQuoteFlag() {
		return reopenedValue;
	}

	/**
	 * Missing string extras come back as null and missing boolean extras use the defaults shown. A
	 * pageStatus other than the three handled values still sets the status and flags but opens no
	 * record.
	 */
	protected void loadIntentData() {
		pageEntityName = getIntent().getStringExtra("entityName");
		String entityId = getIntent().getStringExtra("entityId");
		String pageStatus = getIntent().getStringExtra("pageStatus");
		relativeId = getIntent().getStringExtra("relativeId");
		batchRelativeId = getIntent().getStringExtra("batchRelativeId");

		reopenedValue = getIntent().getStringExtra("isReopened");
		isBatchCreation = getIntent().getBooleanExtra("isBatchCreation", false);
		isCopyQuote = getIntent().getBooleanExtra("isCopyQuote", false);
		isLookupCreate = getIntent().getBooleanExtra("isLookupCreate", false);
		isScanUnderDeposit = getIntent().getBooleanExtra(
				"isScanUnderDeposit", false);
		isScanCodeWithUnderDeposit = getIntent().getBooleanExtra(
				"isScanCodeWithUnderDeposit", false);
		draftRecord = (DraftRecordEntity) getIntent().getSerializableExtra(
				"draftRecordData");
		flowStepId = getIntent().getStringExtra("flowStepId");
		returnFrontStep = getIntent().getBooleanExtra("returnFrontStep", false);
		workFlowRelativeId = getIntent().getStringExtra("workFlowRelativeId");
		historyId = getIntent().getStringExtra("historyId");
		layoutType = getIntent().getStringExtra("layoutType");
		isShowAndCopyOrNew = getIntent().getBooleanExtra("isShowAndCopyOrNew", false);
		isShowDetail = getIntent().getBooleanExtra("isShowDetail",true);
		
		// draftId is taken only from a draft record. Without one it stays null, so saveDraft
		// creates a new draft and removeDraft does nothing.
		if (draftRecord != null) {
			draftId = draftRecord.getDraftId();
		}

		// Copy-quote mode starts loading the detail rows at once, using relativeId as the master
		// id; loadCustomizableEditList removes the row ids so the rows are saved as new ones.
		if (isCopyQuote == true) {
			// copy报价单，重新加载detailListView
			String detailEntityName = getIntent().getStringExtra(
					"detailEntityName");
			loadCustomizableEditList(detailEntityName, relativeId);
		}

		// Set before any record is opened; backFillField later reads it to decide whether mapped
		// detail rows are appended (NEWPAGE only).
		setPageStatus(pageStatus);

		setDetailFlags(isScanUnderDeposit, isScanCodeWithUnderDeposit);

		if ("NEWPAGE".equals(pageStatus)) {
			isNewPage = true;
			String batchRelativeId1 = "";
			// The batch relative id is passed to the layout only for e__lzd with isBatchCreation;
			// every other new page gets an empty string.
			if ("e__lzd".equals(pageEntityName) && isBatchCreation) {
				batchRelativeId1 = batchRelativeId;
			}
			// A new page saves through createSaveListener. Each tap on the menu anchor hides the
			// edit button and sets the back, delete and add-row handlers again.
			openRecordWithLayout(this, pageEntityName, relativeId, historyId,
					layoutType, flowStepId, batchRelativeId1, draftRecord,
					createSaveListener(), new OnPopMenuShowListener() {

						@Override
						public void onAnchorClick(View v) {
							hideEditButton();
							setBackClickListener(createBackListener());
							setDeleteClickListener(createDeleteListener());
							setAddDetailClickListener(createScrollToBottomListener());
						}
					});
		} else if ("EDITPAGE".equals(pageStatus)) {
			// An edit page saves through createUpdateListener and gets back and add-row handlers,
			// but no delete handler.
			operationType = "update";
			openEditRecordWithHistory(this, pageEntityName, entityId, historyId,
					layoutType, flowStepId, createUpdateListener(),
					new OnPopMenuShowListener() {

						@Override
						public void onAnchorClick(View v) {
							hideEditButton();
							setBackClickListener(createBackListener());
							setAddDetailClickListener(createScrollToBottomListener());
						}
					});
		} else if ("READONLYPAGE".equals(pageStatus)) {
			// A read-only page also receives the update listener, but the anchor handler hides the
			// save button and wires back and delete.
			openReadOnlyRecord(this, pageEntityName, entityId,
					createUpdateListener(), new OnPopMenuShowListener() {

						@Override
						public void onAnchorClick(View v) {
							hideSaveButton();
							setBackClickListener(createBackListener());
							setDeleteClickListener(createDeleteListener());
						}
					});
		}
	}

	/**
	 * Adds an empty detail row, then scrolls to the bottom. The scroll is posted to uiHandler
	 * rather than run inside the click, so it executes on a later pass of the message queue, after
	 * the new row has been added to the list.
	 */
	private OnClickListener createScrollToBottomListener() {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				detailListAdapter.addRow();
				uiHandler.post(new Runnable() {

					@Override
					public void run() {
						scrollView.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
			}
		};
	}

	/**
	 * Asks for confirmation first; deleteRecord reads getEntityId only when the confirm button is
	 * pressed.
	 */
	private OnClickListener createDeleteListener() {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogUtils.showConfirmDialog(GenericActivity.this, "确定删除？",
						null, new OnClickListener() {

							@Override
							public void onClick(View v) {
								deleteRecord(getEntityId());
							}
						}).show();
			}

		};
	}

	/**
	 * On success it returns result 3106 carrying the deleted id, finishes with the exit transition
	 * and shows the success toast. An invalid reply or an error reply only shows a toast, and the
	 * page stays open.
	 */
	private void deleteRecord(final String entityId) {
		RequestParams params = new RequestParams();
		params.put("entityId", entityId);
		HttpUtils.post("mobileApp/delete", params, new JsonResponseHandler() {

			@Override
			public void onSuccess(String response) {
				if (!JsonUtil.isValidJson(response)) {
					ToastUtils.showToast(GenericActivity.this,
							R.string.delete_data_fail);
				} else if (JsonUtil.hasError(response)) {
					ToastUtils.showToast(GenericActivity.this,
							JsonUtil.getErrorMessage(response));
				} else {
					Intent data = new Intent();
					data.putExtra("entityId", entityId);
					setResult(3106, data);
					finish();
					ActivityTransitionUtils.applyExitTransition(GenericActivity.this);
					ToastUtils.showToast(GenericActivity.this,
							R.string.delete_data_success);
				}
			}

		});
	}

	/**
	 * The click passes through DebouncedClickListener and lands in onDebouncedClick. Any failed
	 * local check returns before a request is built, and the server checks run only after every
	 * upload has finished.
	 */
	protected OnClickListener createSaveListener() {

		return new DebouncedClickListener() {

			@Override
			public void onDebouncedClick(View v) {
				if (!validateRequired()) {
					return;
				}
				// Becomes false as soon as any entry in uploadStatusMap is false, and stays true
				// for an empty map. Example: {a:true, b:false} gives false, so the save waits and
				// shows the upload toast.
				boolean allUploadSuccess = true;
				for (String filePathName : uploadStatusMap.keySet()) {
					allUploadSuccess = uploadStatusMap.get(filePathName) ? allUploadSuccess
							: false;
				}
				if (allUploadSuccess == false) {
					ToastUtils.showToast(GenericActivity.this, "图片正在上传，请稍后保存");
				} else {
					RequestParams params = new RequestParams();
					// 主表数据
					HashMap<String, String> mainformData = collectFormData(false, false, false);

					params.put("entityName", entityName);

					params.put("relativeId", relativeId);

					params.put("entityData", JsonUtil.toJson(mainformData)); // 主表

					// Detail rows are sent only when a detail adapter exists. If row validation
					// fails, the click stops without any request.
					if (detailListAdapter != null) {
						if (detailListAdapter.validateRequired()) {
							List<Map<String, String>> detailListData_addNew = detailListAdapter
									.collectFormData(true, false);
							params.put("detailData",
									JsonUtil.toJson(detailListData_addNew));
						} else {
							return;
						}
					}
					// saveParams and params are the same object, so an isCheck flag added below is
					// also sent to checkReq, and to every later step that reuses saveParams.
					saveParams = params;

					// The loss ratio check is asked for only on e__sclzd when all three keys are
					// present with non-empty values. If any one is missing or empty, isCheck is
					// not sent.
					if ("e__sclzd".equals(entityName) && mainformData != null) {
						if (mainformData.containsKey("c__chanchushuliang")
								&& mainformData.containsKey("c__tourushuliang")
								&& mainformData
										.containsKey("c__xiangguanpaidanjihua")) {
							String chanchushuliangString = mainformData
									.get("c__chanchushuliang");
							String tourushuliangString = mainformData
									.get("c__tourushuliang");
							String xiangguanpaidanjihuaString = mainformData
									.get("c__xiangguanpaidanjihua");
							if (chanchushuliangString != null
									&& !"".equals(chanchushuliangString)
									&& tourushuliangString != null
									&& !"".equals(tourushuliangString)
									&& xiangguanpaidanjihuaString != null
									&& !"".equals(xiangguanpaidanjihuaString)) {
								isLossRatioCheck = true;
								saveParams.put("isCheck", isLossRatioCheck);// 是否检测损耗比标识
							}
						}
					}

					// The reply is read as a flat string map. A "success" key moves on to the
					// duplicate check. A "reqError" key holds nested JSON whose errorMsg is shown
					// in a long toast and whose fieldName gets focus. Any other map is shown raw,
					// and an unparsable reply gives the generic check-failed toast.
					HttpUtils.post("mobileCheckReq/checkReq", params,
							new JsonResponseHandler() {

								@Override
								public void onSuccess(String response) {
									Map<String, String> rsp = JsonUtil.fromJson(response, new TypeToken<Map<String, String>>() {
									});
									if (rsp != null) {
										if (rsp.containsKey("success")) {
											checkRepeatBeforeCreate();
										} else if (rsp.containsKey("reqError")) {
											Map<String, String> req = JsonUtil.fromJson(rsp.get("reqError"), new TypeToken<Map<String, String>>() {
											});
											ToastUtils.showLongToast(GenericActivity.this, req.get("errorMsg"));
											String fieldName = req.get("fieldName");
											focusField(fieldName);
										} else {
											ToastUtils.showToast(GenericActivity.this, response);
										}
									} else {
										ToastUtils.showToast(GenericActivity.this, "必填检查失败");
									}
								}

							});

				}
			}
		};
	}

	/**
	 * Without a workflow step, the server checks for duplicates: a "result" key means none were
	 * found and the record is created, while any other valid reply opens
	 * RepeatCustomEntitiesActivity with request code 4070, and onActivityResult continues from
	 * there. With a workflow step, the duplicate check is skipped and saveRecord(false) runs.
	 */
	private void checkRepeatBeforeCreate() {
		if (flowStepId == null || "".equals(flowStepId)) {
			saveParams.put("relativeId", relativeId);

			HttpUtils.post("mobileRepeat/checkRepeat", saveParams,
					new JsonResponseHandler() {

						@Override
						public void onSuccess(String response) {
							if (!JsonUtil.isValidJson(response)) {
								ToastUtils.showToast(GenericActivity.this,
										"重复检查失败");
							} else if (JsonUtil.hasError(response)) {
								ToastUtils.showToast(GenericActivity.this,
										JsonUtil.getErrorMessage(response));
							} else if (JsonUtil.hasKey(response, "result")) {
								createRecord();
							} else {
								Intent intent = new Intent(GenericActivity.this,
										RepeatCustomEntitiesActivity.class);
								intent.putExtra("entityName", entityName);
								intent.putExtra("checkRepeatResponse", response);
								startActivityForResult(intent, 4070);
							}
						}
					});
		} else {
			saveRecord(false);
		}
	}

	/**
	 * The URL depends on the entity: e__sk uses createSalesCard, e__lzd batch creation uses
	 * createWithDetail2, and everything else uses createWithDetail. Batch creation also swaps
	 * relativeId for batchRelativeId and sets the HttpUtils timeout to 60 * 1000 = 60000 ms.
	 */
	private void createRecord() {
		String url = "mobileApp/createWithDetail";
		if ("e__sk".equals(entityName)) {
			url = "mobileApp/createSalesCard";
		} else if ("e__lzd".equals(entityName)) {
			if (isBatchCreation) {
				url = "mobileApp/createWithDetail2";
				saveParams.put("relativeId", batchRelativeId);
				HttpUtils.setTimeout(60* 1000);
			}
		}
		
		// Workflow ids are added only when flowStepId is non-empty; with an empty one, the request
		// carries neither key.
		if (flowStepId != null && !"".equals(flowStepId)) {
			saveParams.put("flowStepId", flowStepId);
			saveParams.put("workFlowRelativeId", workFlowRelativeId);
		}
		
		// The loading dialog is dismissed in both onSuccess and onFailure, so it closes whether or
		// not a reply arrives.
		DialogUtils.showLoadingWithTimeout(GenericActivity.this).show();
		
		HttpUtils.post(url, saveParams, new JsonResponseHandler() {
			
			@Override
			public void onSuccess(String response) {
				LogUtils.logDebug("newCreateGeneric", response);
				DialogUtils.dismissLoadingDialog();
				
				if (!JsonUtil.isValidJson(response)) {
					ToastUtils.showToast(GenericActivity.this,
							R.string.save_data_fail);
				} else if (JsonUtil.hasError(response)) {
					// e__sk 创建失败时以弹窗提示返回的错误原因
					if ("e__sk".equals(entityName)) {
						MessageDialogHelper.showMessage(
								GenericActivity.this,
								JsonUtil.getErrorMessage(response), "确定", 20,
								null);
					} else {
						ToastUtils.showToast(GenericActivity.this,
								JsonUtil.getErrorMessage(response));
					}
				} else {
					// Batch creation and workflow saves finish with 3107 at once. Other creates
					// first check for a low loss ratio, then either open the new record's home
					// page (using the entityId from the reply) or, for a lookup create, hand the
					// raw reply back with 2033.
					if ("e__lzd".equals(entityName) && isBatchCreation) {
						Intent data = new Intent();
						data.putExtra("entityName", pageEntityName);
						data.putExtra("isBatchCreation", isBatchCreation);
						setResult(3107, data);
						finish();

					} else if (flowStepId != null && !"".equals(flowStepId)) {
						Intent data = new Intent();
						data.putExtra("entityName", pageEntityName);
						setResult(3107, data);
						finish();
					} else {
						// Both conditions are needed: the check must have been asked for and the
						// server must have returned lossRatio. The user's answer in
						// confirmLowLossRatio then decides whether the create is resent without
						// isCheck.
						if (isLossRatioCheck
								&& JsonUtil.hasKey(response, "lossRatio")) {
							confirmLowLossRatio(false, response);
						} else {
							ToastUtils.showToast(GenericActivity.this,
									R.string.save_data_success);
							if (!isLookupCreate) {
								removeDraft();
								setDetailSaved(true);
								Map<String, String> mapData = JsonUtil
										.parseToMap(response);
								String mainEntityId = mapData.get("entityId");
								openHomePageWithAudit(mainEntityId, true);
								finishWithResult();
							} else {
								Intent data = new Intent();
								data.putExtra("createGenericResponse", response);
								setResult(2033, data);
								finish();
							}
						}

					}
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// A failed request only closes the loading dialog; the form stays as it was, so
				// the user can save again.
				DialogUtils.dismissLoadingDialog();
			}
			
			

		});

	}

	/**
	 * Save handler for existing records. It follows the same steps as createSaveListener with the
	 * entity's id field added, and ends in an update.
	 */
	protected OnClickListener createUpdateListener() {

		// Unlike the create path, no relativeId is sent, and the checkReq reply may also carry an
		// "error" key, whose text is shown as a toast.
		return new DebouncedClickListener() {

			@Override
			public void onDebouncedClick(View v) {
				if (!validateRequired()) {
					return;
				}
				boolean allUploadSuccess = true;
				for (String filePathName : uploadStatusMap.keySet()) {
					allUploadSuccess = uploadStatusMap.get(filePathName) ? allUploadSuccess
							: false;
				}
				if (allUploadSuccess == false) {
					ToastUtils.showToast(GenericActivity.this, "图片正在上传，请稍后保存");
				} else {
					RequestParams params = new RequestParams();
					// 主表数据
					HashMap<String, String> mainformData = collectFormData(false, false, false);
					// A second collection with collectFormData's second flag set is kept apart;
					// the caller receives it only with result 3108.
					updatedEntityData = collectFormData(false, true, false);
					// The record's id field is added only to the map sent to the server, under the
					// name returned by getIdFieldName.
					mainformData.put(getIdFieldName(), getEntityId()); // id字段及其值
					params.put("entityName", entityName);
					params.put("entityData", JsonUtil.toJson(mainformData)); // 主表

					if (detailListAdapter != null) {
						if (detailListAdapter.validateRequired()) {
							List<Map<String, String>> detailListData_addNew = detailListAdapter
									.collectFormData(true, false);
							params.put("detailData",
									JsonUtil.toJson(detailListData_addNew));
						} else {
							return;
						}
					}
					// updateParams is the same object as params, so the isCheck flag below is also
					// sent to checkReq.
					updateParams = params;
					if ("e__sclzd".equals(entityName) && mainformData != null) {
						if (mainformData.containsKey("c__chanchushuliang")
								&& mainformData.containsKey("c__tourushuliang")
								&& mainformData
										.containsKey("c__xiangguanpaidanjihua")) {
							String chanchushuliangString = mainformData
									.get("c__chanchushuliang");
							String tourushuliangString = mainformData
									.get("c__tourushuliang");
							String xiangguanpaidanjihuaString = mainformData
									.get("c__xiangguanpaidanjihua");
							if (chanchushuliangString != null
									&& !"".equals(chanchushuliangString)
									&& tourushuliangString != null
									&& !"".equals(tourushuliangString)
									&& xiangguanpaidanjihuaString != null
									&& !"".equals(xiangguanpaidanjihuaString)) {
								isLossRatioCheck = true;
								updateParams.put("isCheck", isLossRatioCheck);// 是否检测损耗比标识
							}
						}
					}

					HttpUtils.post("mobileCheckReq/checkReq", params,
							new JsonResponseHandler() {

								@Override
								public void onSuccess(String response) {
									Map<String, String> rsp = JsonUtil.fromJson(response, new TypeToken<Map<String, String>>() {
									});
									if (rsp != null) {
										if (rsp.containsKey("success")) {
											checkRepeatBeforeUpdate();
										} else if (rsp.containsKey("reqError")) {
											Map<String, String> req = JsonUtil.fromJson(rsp.get("reqError"), new TypeToken<Map<String, String>>() {
											});
											ToastUtils.showLongToast(GenericActivity.this, req.get("errorMsg"));
											String fieldName = req.get("fieldName");
											focusField(fieldName);
										} else if (rsp.containsKey("error")) {
											ToastUtils.showToast(GenericActivity.this, rsp.get("error"));
										} else {
											ToastUtils.showToast(GenericActivity.this, response);
										}
									} else {
										ToastUtils.showToast(GenericActivity.this, "必填检查失败");
									}
								}

							});

				}
			}
		};
	}

	/**
	 * Adds recordId and actionType "update" to the duplicate check. A duplicate reply opens the
	 * duplicate screen with request code 4073, and a workflow step skips the check through
	 * saveRecord(true).
	 */
	private void checkRepeatBeforeUpdate() {
		if (flowStepId == null || "".equals(flowStepId)) {
			updateParams.put("recordId", entityId);
			updateParams.put("actionType", "update");
			HttpUtils.post("mobileRepeat/checkRepeat", updateParams,
					new JsonResponseHandler() {

						@Override
						public void onSuccess(String response) {
							if (!JsonUtil.isValidJson(response)) {
								ToastUtils.showToast(GenericActivity.this,
										"重复检查失败");
							} else if (JsonUtil.hasError(response)) {
								ToastUtils.showToast(GenericActivity.this,
										JsonUtil.getErrorMessage(response));
							} else if (JsonUtil.hasKey(response, "result")) {
								updateRecord();
							} else {
								Intent intent = new Intent(GenericActivity.this,
										RepeatCustomEntitiesActivity.class);
								intent.putExtra("entityName", entityName);
								intent.putExtra("checkRepeatResponse", response);
								startActivityForResult(intent, 4073);
							}
						}
					});
		} else {
			saveRecord(true);
		}
	}

	/**
	 * Success returns 3107 with no extras once details are marked saved; otherwise it returns 3108
	 * with the id and updatedEntityData. Unlike createRecord, no loading dialog is shown.
	 */
	private void updateRecord() {
		if (flowStepId != null && !"".equals(flowStepId)) {
			updateParams.put("flowStepId", flowStepId);
			updateParams.put("workFlowRelativeId", workFlowRelativeId);
		}
		HttpUtils.post("mobileApp/updateWithDetail", updateParams,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						if (!JsonUtil.isValidJson(response)) {
							ToastUtils.showToast(GenericActivity.this,
									R.string.save_data_fail);
						} else if (JsonUtil.hasError(response)) {
							ToastUtils.showToast(GenericActivity.this,
									JsonUtil.getErrorMessage(response));
						} else {
							if (isLossRatioCheck
									&& JsonUtil.hasKey(response, "lossRatio")) {
								confirmLowLossRatio(true, response);
							} else {
								ToastUtils.showToast(GenericActivity.this,
										R.string.save_data_success);

								if (isDetailSaved()) {
									Intent data = new Intent();
									setResult(3107, data);
								} else {
									Intent data = new Intent();
									data.putExtra("entityId", getEntityId());
									data.putExtra("entityData", updatedEntityData);
									setResult(3108, data);
								}

								finish();
								ActivityTransitionUtils
										.applyExitTransition(GenericActivity.this);
							}
						}
					}
				});
	}

	/**
	 * 
	 * @param isUpdate
	 *            是否为更新操作
	 */
	private void saveRecord(final boolean isUpdate) {
		// With a workflow step and returnFrontStep, a two-item menu is shown: position 0 saves
		// normally, and position 1 first adds saveAndRollBackWorkFlowStep=true to the matching
		// params. In all other cases the create or update runs directly.
		if (!StringUtils.isEmpty(flowStepId) && returnFrontStep) {
			ArrayList<String> menus = new ArrayList<String>();
			menus.add("保存");
			menus.add("保存并退回上一步");
			PopupMenuHelper.show(this, null, menus, null, new OperItemClickListener() {
				
				@Override
				public void onOperItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (position == 1) {
						if (isUpdate) {
							updateParams.put("saveAndRollBackWorkFlowStep", true);
						} else {
							saveParams.put("saveAndRollBackWorkFlowStep", true);
						}
					}
					if (isUpdate) {
						updateRecord();
					} else {
						createRecord();
					}
				}
			});
		} else {
			if (isUpdate) {
				updateRecord();
			} else {
				createRecord();
			}
		}
	}
	
	/**
	 * The reply's lossRatio value is parsed as a map with currentLossRatio and targetLossRatio.
	 * For example, 0.8 and 0.9 are shown as "当前损耗比0.8，低于最低损耗比0.9". Confirming removes isCheck and
	 * resends the same params; cancel has no callback, so the page stays open.
	 */
	private void confirmLowLossRatio(final boolean isUpdate, String response) {
		Map<String, String> lossRatioMap = JsonUtil.parseToMap(JsonUtil
				.getValue(response, "lossRatio"));
		MessageDialogHelper.showConfirm(GenericActivity.this,
				"当前损耗比" + lossRatioMap.get("currentLossRatio") + "，低于最低损耗比"
						+ lossRatioMap.get("targetLossRatio"), 20, "继续保存", "取消",
				new ConfirmCallback() {

					@Override
					public void onConfirm() {
						if (isUpdate) {
							updateParams.remove("isCheck");
							updateRecord();
						} else {
							saveParams.remove("isCheck");
							createRecord();
						}
					}

				}, null).show();
	}

	protected OnClickListener createBackListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				// New pages offer to save a draft before leaving. When hasChanges
				// returns false, the page closes at once with no result set. Other pages finish
				// with 3107.
				if (isNewPage) {
					// 新建页面，退出前提示保存草稿
					if (!hasChanges()) {
						finish();
					} else {
						// The first button saves a draft, and the page closes only when the draft
						// request succeeds. The second button closes the page with result 3107 and
						// saves nothing.
						exitDialog = MessageDialogHelper.showConfirm(
								GenericActivity.this, "是否需要保存为草稿？", 20, "存为草稿",
								"不保存", new ConfirmCallback() {

									@Override
									public void onConfirm() {
										// 保存为草稿
										saveDraft();
									}
								}, new ConfirmCallback() {

									@Override
									public void onConfirm() {
										finishWithResult();
									}
								});
						// The dialog is shown only while the activity is not finishing.
						if (!isFinishing()) {
							exitDialog.show();
						}
					}
				} else {
					finishWithResult();

				}
			}
		};
	}

	/**
	 * The hardware back key follows the same rules as the toolbar back button and is always
	 * consumed. Every other key goes to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isNewPage) {
				// 新建页面，退出前提示保存草稿
				if (!hasChanges()) {
					finish();
				} else {
					draftDialog = MessageDialogHelper.showConfirm(
							GenericActivity.this, "是否需要保存为草稿？", 20, "存为草稿",
							"不保存", new ConfirmCallback() {

								@Override
								public void onConfirm() {
									// 保存为草稿
									saveDraft();
								}
							}, new ConfirmCallback() {

								@Override
								public void onConfirm() {
									finishWithResult();
								}
							});
					if (!isFinishing()) {
						draftDialog.show();
					}
				}
			} else {
				finishWithResult();
			}
			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}

	/**
	 * Uses the same upload wait as saving, but collects the form with its third flag set. It sends
	 * the form under both entity keys and both detail keys. Detail rows that fail validation stop
	 * the draft without a request.
	 */
	private void saveDraft() {
		boolean allUploadSuccess = true;
		for (String filePathName : uploadStatusMap.keySet()) {
			allUploadSuccess = uploadStatusMap.get(filePathName) ? allUploadSuccess : false;
		}
		if (allUploadSuccess == false) {
			ToastUtils.showToast(GenericActivity.this, "图片正在上传，请稍后保存");
		} else {
			RequestParams params = new RequestParams();
			HashMap<String, String> mainformData = collectFormData(false,
					false, true);

			params.put("entityName", entityName);
			params.put("DRAFT_ENTITY", entityName);
			params.put("relativeId", relativeId);
			params.put("entityData", JsonUtil.toJson(mainformData)); // 主表

			if (detailListAdapter != null) {
				if (detailListAdapter.validateRequired()) {
					List<Map<String, String>> detailListData = detailListAdapter
							.collectFormData(true, true);
					params.put("detailData", JsonUtil.toJson(detailListData));
					params.put("DRAFT_DETAIL_DATA", JsonUtil.toJson(detailListData));
				} else {
					return;
				}
			}

			// When the screen came from a draft that has an id, that id is sent so the draft is
			// overwritten rather than added as a new one.
			if (draftRecord != null) {
				// 草稿箱中的数据存为草稿，传入原有草稿id
				if (draftId != null && !"".equals(draftId)) {
					params.put("draftId", draftId);
				}
			}

			HttpUtils.post("draft/setDraft", params, new JsonResponseHandler() {

				@Override
				public void onSuccess(String response) {
					if (!JsonUtil.isValidJson(response)) {
						ToastUtils.showToast(GenericActivity.this,
								R.string.save_draft_data_fail);
					} else if (JsonUtil.hasError(response)) {
						ToastUtils.showToast(GenericActivity.this,
								JsonUtil.getErrorMessage(response));
					} else {
						ToastUtils.showToast(GenericActivity.this,
								R.string.save_draft_data_success);
						finishWithResult();
					}
				}

			});
		}
	}

	/**
	 * Always returns 3107 with the page's entity name; the isBatchCreation extra is added only for
	 * e__lzd batch creation.
	 */
	private void finishWithResult() {
		Intent data = new Intent();
		data.putExtra("entityName", pageEntityName);
		if ("e__lzd".equals(entityName)) {
			if (isBatchCreation) {
				data.putExtra("isBatchCreation", isBatchCreation);
			}

		}
		setResult(3107, data);
		finish();
	}

	/**
	 * Result 3103 is handled for any request code. Codes 4070 and 4073 come from the duplicate
	 * screen: 4071 saves anyway, and 4072 overwrites the records whose ids come back in "ids". Any
	 * other pair, such as a cancel, leaves the form open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 3103) {
			ArrayList<Map<String, String>> detailData = (ArrayList<Map<String, String>>) data
					.getSerializableExtra("dataList");
			setDetailData(detailData);
			openHome(data.getStringExtra("masterIdValue"));
		} else if (requestCode == 2101 && resultCode == 3104) {
			ArrayList<Map<String, String>> detailData = (ArrayList<Map<String, String>>) data
					.getSerializableExtra("dataList");
			setDetailData(detailData);
			openHome(data.getStringExtra("masterIdValue"));
		} else if (requestCode == 2206 && resultCode == 6606) {
			finishWithResult();
		} else if (4070 == requestCode) {
			if (4071 == resultCode) {
				createRecord();
			} else if (4072 == resultCode) {
				String coverIds = data.getStringExtra("ids");
				coverExistingRecord(coverIds, false);
			}
		} else if (4073 == requestCode) {
			if (4071 == resultCode) {
				updateRecord();
			} else if (4072 == resultCode) {
				String coverIds = data.getStringExtra("ids");
				coverExistingRecord(coverIds, true);
			}
		}
	}

	/**
	 * Overwrites the chosen duplicate records with this form. With withRecordId, it also sends the
	 * current record id and ends like updateRecord; otherwise it ends like a create, but without
	 * opening the home page.
	 */
	private void coverExistingRecord(final String coverIds,
			final boolean withRecordId) {
		RequestParams params = new RequestParams();
		HashMap<String, String> mainformData = collectFormData(false, false, false);
		HashMap<String, String> filteredMap = new HashMap<String, String>();
		
		// The four owner keys are copied only when non-empty, and every other key is copied as is.
		// Example: {owningUser:"", name:"A"} becomes {name:"A"}, so no empty owner is sent.
		for (String key : mainformData.keySet()) {
			if ("owningUser".equals(key) || "owningUser-value".equals(key)
					|| "owingUserBiznit".equals(key)
					|| "owingUserBiznit-value".equals(key)) {
				if (mainformData.get(key) != null
						&& !"".equals(mainformData.get(key))) {
					filteredMap.put(key, mainformData.get(key));
				}
			} else {
				filteredMap.put(key, mainformData.get(key));
			}
		}

		params.put("entityName", entityName);
		params.put("coverIds", coverIds);
		params.put("entityData", JsonUtil.toJson(filteredMap));
		
		if (detailListAdapter != null) {
			if (detailListAdapter.validateRequired()) {
				List<Map<String, String>> detailListData_addNew = detailListAdapter
						.collectFormData(true, false);
				params.put("detailData", JsonUtil.toJson(detailListData_addNew));
			} else {
				return;
			}
		}
		if (withRecordId) {
			params.put("recordId", getEntityId());
		}
		
		HttpUtils.post("mobileRepeat/coverRecord", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {

						LogUtils.logDebug("newCreateGeneric", response);
						if (!JsonUtil.isValidJson(response)) {
							ToastUtils.showToast(GenericActivity.this,
									R.string.save_data_fail);
						} else if (JsonUtil.hasError(response)) {
							ToastUtils.showToast(GenericActivity.this,
									JsonUtil.getErrorMessage(response));
						} else if (withRecordId) {
							ToastUtils.showToast(GenericActivity.this,
									R.string.save_data_success);
							if (isDetailSaved()) {
								Intent data = new Intent();
								setResult(3107, data);
							} else {
								Intent data = new Intent();
								data.putExtra("entityId", getEntityId());
								data.putExtra("entityData", updatedEntityData);
								setResult(3108, data);
							}

							finish();
							ActivityTransitionUtils
									.applyExitTransition(GenericActivity.this);
						} else {
							ToastUtils.showToast(GenericActivity.this,
									R.string.save_data_success);
							// Outside lookup creation, a successful cover removes the draft and
							// finishes with no result set. A lookup creation returns the reply and
							// the covered ids with 2033.
							if (!isLookupCreate) {
								removeDraft();
								setDetailSaved(true);
								finish();
							} else {
								Intent data = new Intent();
								data.putExtra("createGenericResponse", response);
								data.putExtra("coverIds", coverIds);
								setResult(2033, data);
								finish();
							}
						}
					}

				});
	}

	/**
	 * Runs only for a screen opened from a draft that has an id. The reply is not waited on;
	 * errors show a toast and nothing else.
	 */
	private void removeDraft() {
		if (draftRecord != null) {
			if (draftId != null && !"".equals(draftId)) {

				RequestParams params = new RequestParams();
				params.put("draftId", draftId);

				HttpUtils.post("draft/removeDraft", params,
						new JsonResponseHandler() {

							@Override
							public void onSuccess(String response) {
								LogUtils.logDebug("removeDraft", response);
								if (!JsonUtil.isValidJson(response)) {
									ToastUtils.showToast(GenericActivity.this,
											R.string.save_data_fail);
								} else if (JsonUtil.hasError(response)) {
									ToastUtils.showToast(GenericActivity.this,
											JsonUtil.getErrorMessage(response));
								}
							}

						});
			}
		}
	}
	
	/**
	 * Dismissing the dialogs before super.onDestroy means none is still attached to the window
	 * when the activity goes away.
	 */
	@Override
	public void onDestroy() {
		if (exitDialog != null) {
			exitDialog.dismiss();
		}
		if (draftDialog != null) {
			draftDialog.dismiss();
		}
		super.onDestroy();
		exitDialog = null;
		draftDialog = null;
	}

	/**
	 * For each cascade item marked as main, every component whose field name matches the item's
	 * associate field loses its filter, value and id. The method then calls itself with that
	 * component's old id and value and needBackFill false, so the whole chain below is cleared
	 * without refilling. Example: with A→B→C, filling A clears B, the call for B clears C, and
	 * then loadAssociateCascade runs for A.
	 */
	private void loadMainCascade(String mainFieldId, final String mainFieldValue,
			final String mainFieldName, final boolean needBackFill) {
		RequestParams params = new RequestParams();
		params.put("id", mainFieldId);
		params.put("fieldName", mainFieldName);
		params.put("entity", pageEntityName);

		HttpUtils.post("mobileApp/getCascade", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						if (!JsonUtil.isValidJson(response)) {
							ToastUtils.showToast(GenericActivity.this, "网络数据出错");
						} else if (JsonUtil.hasError(response)) {
							ToastUtils.showToast(GenericActivity.this, "引用数据获取失败");
						} else {
							Gson gson = new Gson();
							LookupCascade lookupCascade = gson.fromJson(response,
									new TypeToken<LookupCascade>() {
									}.getType());
							// A null cascade list skips the clearing, but the backfill below still
							// runs when it was asked for.
							List<CascadeItem> cascade = lookupCascade.getCascade();
							if (cascade != null) {
								for (CascadeItem cascadeItem : cascade) {
									if (cascadeItem.isMain()) {
										for (MobileBaseLayoutComponent component : components) {
											if (cascadeItem.getAssociateField()
													.equals(component
															.getFieldName())) {
												if (component instanceof LookupComponent) {
													LookupComponent lookupComponent = (LookupComponent) component;
													String _idValue = lookupComponent
															.getIdValue();
													String _value = lookupComponent
															.getValue();
													lookupComponent
															.setRelationField("");
													lookupComponent.setValue("");
													lookupComponent.setIdValue("");
													loadMainCascade(_idValue,
															_value, lookupComponent
																	.getFieldName(),
															false);
												} else if (component instanceof LookupMultipleComponent) {
													LookupMultipleComponent lookupMultipleComponent = (LookupMultipleComponent) component;
													String _idValue = lookupMultipleComponent
															.getIdValue();
													String _value = lookupMultipleComponent
															.getValue();
													lookupMultipleComponent
															.setRelationField("");
													lookupMultipleComponent
															.setValue("");
													lookupMultipleComponent
															.setIdValue("");
													loadMainCascade(_idValue,
															_value,
															lookupMultipleComponent
																	.getFieldName(),
															false);
												}
											}
										}
									}
								}
							}
							if (needBackFill) {
								loadAssociateCascade(mainFieldId,
										mainFieldName, mainFieldValue);
							}
						}
					}
				});
	}

	/**
	 * backFillField is called first, for the mapped values, and then the cascade is fetched.
	 * Associate items fill the lookup named by their main field; main items set a filter on the
	 * lookup named by their associate field. Each item affects only the first matching component,
	 * because of the break.
	 */
	private void loadAssociateCascade(String mainFieldId, String mainFieldName,
			String mainFieldValue) {
		RequestParams params = new RequestParams();
		params.put("id", mainFieldId);
		params.put("fieldName", mainFieldName);
		params.put("entity", pageEntityName);
		backFillField(mainFieldId, mainFieldName);
		HttpUtils.post("mobileApp/getCascade", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						if (!JsonUtil.isValidJson(response)) {
							ToastUtils.showToast(GenericActivity.this, "网络数据出错");
						} else if (JsonUtil.hasError(response)) {
							ToastUtils.showToast(GenericActivity.this, "引用数据获取失败");
						} else {
							Gson gson = new Gson();
							LookupCascade lookupCascade = gson.fromJson(response,
									new TypeToken<LookupCascade>() {
									}.getType());
							List<CascadeItem> cascade = lookupCascade.getCascade();
							if (cascade != null) {
								for (CascadeItem cascadeItem : cascade) {
									if (cascadeItem.isAssociate()) {
										for (MobileBaseLayoutComponent component : components) {
											if (cascadeItem.getMainField()
													.equals(component
															.getFieldName())) {
												if (component instanceof LookupComponent) {
													LookupComponent lookupComponent = (LookupComponent) component;
													List<CascadeResultItem> result = cascadeItem
															.getResult();
													if (!result.isEmpty()) {
														String resultName = result
																.get(0).getName();
														String resultId = result
																.get(0).getId();
														lookupComponent
																.setValue(resultName);
														// This evaluates as (result id differs from a
														// non-null current id) OR (no filter is set). If the
														// id is unchanged and a filter already exists, only
														// the shown name changes and the recursion stops.
														// This is what ends the chain of calls.
														if (!(resultId
																.equals(lookupComponent
																		.getIdValue()))
																&& lookupComponent
																		.getIdValue() != null
																|| TextUtils
																		.isEmpty(lookupComponent
																				.getRelationField())) {
															lookupComponent
																	.setIdValue(resultId);
															loadAssociateCascade(
																	lookupComponent
																			.getIdValue(),
																	lookupComponent
																			.getFieldName(),
																	lookupComponent
																			.getValue());
														}
													}
												} else if (component instanceof LookupMultipleComponent) {
													LookupMultipleComponent lookupMultipleComponent = (LookupMultipleComponent) component;
													List<CascadeResultItem> result = cascadeItem
															.getResult();
													if (!result.isEmpty()) {
														String resultName = result
																.get(0).getName();
														String resultId = result
																.get(0).getId();
														lookupMultipleComponent
																.setValue(resultName);
														if (!(resultId
																.equals(lookupMultipleComponent
																		.getIdValue()))
																&& lookupMultipleComponent
																		.getIdValue() != null
																|| TextUtils
																		.isEmpty(lookupMultipleComponent
																				.getRelationField())) {
															lookupMultipleComponent
																	.setIdValue(resultId);
															loadAssociateCascade(
																	lookupMultipleComponent
																			.getIdValue(),
																	lookupMultipleComponent
																			.getFieldName(),
																	lookupMultipleComponent
																			.getValue());
														}
													}
												}
												break;
											}
										}
									} else if (cascadeItem.isMain()) {
										for (MobileBaseLayoutComponent component : components) {
											if (cascadeItem.getAssociateField()
													.equals(component
															.getFieldName())) {
												if (component instanceof LookupComponent) {
													LookupComponent lookupComponent = (LookupComponent) component;
													// The filter uses the id and the display version
													// uses the shown value. Example: relation field
													// "c__x", id "123", value "Foo" gives "c__x='123'"
													// and "c__x='Foo'".
													lookupComponent
															.setRelationField(cascadeItem
																	.getRelationField()
																	+ "='"
																	+ mainFieldId + "'");
													lookupComponent
															.setRelationFieldShow(cascadeItem
																	.getRelationField()
																	+ "='"
																	+ mainFieldValue
																	+ "'");
												} else if (component instanceof LookupMultipleComponent) {
													LookupMultipleComponent lookupMultipleComponent = (LookupMultipleComponent) component;
													lookupMultipleComponent
															.setRelationField(cascadeItem
																	.getRelationField()
																	+ "='"
																	+ mainFieldId + "'");
													lookupMultipleComponent
															.setRelationFieldShow(cascadeItem
																	.getRelationField()
																	+ "='"
																	+ mainFieldValue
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
				});
	}

	/**
	 * Asks the field mapping service for values mapped from the chosen lookup record, passing
	 * operationType as actionType. Each entry updates the main form. Its detail rows are appended
	 * only on a NEWPAGE screen that has a detail adapter.
	 */
	private void backFillField(String lookupId, String lookupField) {
		RequestParams params = new RequestParams();
		params.put("action", "backFillField");
		params.put("id", lookupId);
		params.put("entity", entityName);
		params.put("field", lookupField);
		params.put("actionType", operationType);

		HttpUtils.post("customizedSystemCtrl/fieldMappingManager", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						if (JsonUtil.hasError(response)) {
							ToastUtils.showToast(GenericActivity.this, "引用数据获取失败");
						} else {
							Gson gson = new Gson();
							List<MappingDataJsonEntity> mappingDataJsonEntityList = gson
									.fromJson(
											response,
											new TypeToken<List<MappingDataJsonEntity>>() {
											}.getType());
							if (mappingDataJsonEntityList != null
									&& !mappingDataJsonEntityList.isEmpty()) {
								for (MappingDataJsonEntity mappingData : mappingDataJsonEntityList) {
									applyMappingData(mappingData);
									if (mappingData.getDetails() != null
											&& detailListAdapter != null
											&& "NEWPAGE".equals(getPageStatus())) {
										detailListAdapter.appendDetailData(toMapList(mappingData
												.getDetails()));

									}
								}
							}
						}
					}
				});
	}

	// 映射数据转换成ArrayList<Map<String, String>>，用于回填明细数据
	private ArrayList<Map<String, String>> toMapList(
			ArrayList<ArrayList<MappingDataJsonEntity>> details) {
		// Each inner list becomes one row; null details give an empty list. Example: destName
		// "c__k", value "7", label "Box" gives {"c__k-value":"7", "c__k":"Box"}, and without a
		// label both keys get "7".
		ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		if (details != null) {
			for (ArrayList<MappingDataJsonEntity> al : details) {
				Map<String, String> row = new HashMap<String, String>();
				for (MappingDataJsonEntity mappingData : al) {
					if (mappingData.getDestLabel() != null) {
						// -value 存入取值，显示字段存入标签
						row.put(mappingData.getDestName() + "-value",
								mappingData.getDestValue());
						row.put(mappingData.getDestName(),
								mappingData.getDestLabel());
					} else {
						row.put(mappingData.getDestName() + "-value",
								mappingData.getDestValue());
						row.put(mappingData.getDestName(),
								mappingData.getDestValue());
					}
				}
				rows.add(row);
			}
		}

		return rows;
	}

	/**
	 * Every component with the matching field name is updated, not just the first one. An empty
	 * label sets the raw value. A label equal to the fixed message text tested here clears the
	 * field. Any other label is shown, and for a lookup the value becomes its id and its cascade
	 * is refreshed.
	 */
	private void applyMappingData(MappingDataJsonEntity mappingData) {
		for (MobileBaseLayoutComponent component : components) {
			if (component.getFieldName().equals(mappingData.getDestName())) {
				String destLabel = mappingData.getDestLabel();
				if (TextUtils.isEmpty(destLabel)) {
					component.setValue(mappingData.getDestValue());
				} else if (!"该记录不存在或已被删除".equals(destLabel)) {
					component.setValue(destLabel);
					if (component instanceof LookupComponent) {
						LookupComponent lookupComponent = (LookupComponent) component;
						lookupComponent.setIdValue(mappingData.getDestValue());
						loadAssociateCascade(lookupComponent.getIdValue(),
								lookupComponent.getFieldName(),
								lookupComponent.getValue());
					} else if (component instanceof LookupMultipleComponent) {
						LookupMultipleComponent lookupMultipleComponent = (LookupMultipleComponent) component;
						lookupMultipleComponent.setIdValue(mappingData
								.getDestValue());
						loadAssociateCascade(
								lookupMultipleComponent.getIdValue(),
								lookupMultipleComponent.getFieldName(),
								lookupMultipleComponent.getValue());
					}
				} else {
					component.setValue("");
				}
			}
		}
	}

	/**
	 * 获取明细列表数据
	 */
	private void loadCustomizableEditList(String editListEntityName,
			String masterTableId) {
		// Sets the inherited entityName from pageEntityName before the detail layout request is
		// sent.
		this.entityName = pageEntityName;

		RequestParams params = new RequestParams();

		params.put("entityName", editListEntityName);
		params.put("masterDetailId", masterTableId);
		HttpUtils.post("mobileApp/queryCustomizableEditListLayout", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						Log.d("response:", response);
						if (!JsonUtil.isValidJson(response)) {
							ToastUtils.showToast(GenericActivity.this,
									R.string.backend_data_request_fail);
						} else if (JsonUtil.hasError(response)) {
							ToastUtils.showToast(GenericActivity.this,
									R.string.backend_data_request_fail);
						} else {
							CustomizableLayoutJsonEntity detailJsonEntity = JsonUtil
									.fromJson(response, new TypeToken<CustomizableLayoutJsonEntity>() {});

							ArrayList<Map<String, String>> filteredDataList = (ArrayList<Map<String, String>>) detailJsonEntity
									.getDataList();
							if (filteredDataList != null
									&& filteredDataList.size() > 0) {
								// Each row's id field is removed, so the copied rows carry no id
								// from the source record.
								for (Map<String, String> map : filteredDataList) {
									map.remove(detailJsonEntity.getIdFieldName());
								}
							}
							// The rows are stored even when the list is null or empty. The adapter
							// is updated only if it already exists.
							setDetailData(filteredDataList);

							if (detailListAdapter != null) {
								detailListAdapter.setDataList(filteredDataList);
								detailListAdapter.refreshData(filteredDataList);
							}
						}
					}
				});

	}
}
