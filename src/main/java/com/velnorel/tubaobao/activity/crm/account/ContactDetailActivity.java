/*
 * Shows a contact form in one of three modes chosen by the "pageStatus" intent extra: new, edit or
 * read-only. It loads the form through the superclass helpers. Saving goes through several server
 * requests: a required-field check, then a create that also checks for duplicates. When duplicates
 * are found, RepeatAccountActivity is opened and its answer comes back through onActivityResult,
 * which either creates again or overwrites the duplicates. Edits are posted to an update request
 * instead. Lookup fields are kept in step by cascade requests that clear dependent lookups, fill
 * associated ones, set relation filters and backfill mapped fields. Shared fields set once from
 * the intent (flowStepId, returnFrontStep, actionType, draft data) steer every one of these paths.
 */
package com.velnorel.tubaobao.activity.crm.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.CustomizableLayoutActivity;
import com.velnorel.tubaobao.activity.OnPopMenuShowListener;
import com.velnorel.tubaobao.activity.pushchat.widget.dialog.DialogFactory;
import com.velnorel.tubaobao.layout.components.customizable.LookupComponent;
import com.velnorel.tubaobao.layout.components.customizable.LookupMultipleComponent;
import com.velnorel.tubaobao.layout.components.customizable.MobileBaseLayoutComponent;
import com.velnorel.tubaobao.model.SerializableMap;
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
import com.velnorel.tubaobao.widget.dialog.ConfirmDialog;
import com.velnorel.tubaobao.widget.popup.PopupMenuHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 联系人详情(新建/编辑/只读)
 */
public class ContactDetailActivity extends CustomizableLayoutActivity {
    /**
     * Sent with flowStepId on create and update, and only when flowStepId is non-empty.
     */
    private String workFlowRelativeId;
    /**
     * A non-empty value adds the workflow parameters to create and update requests. Together with
     * returnFrontStep it also makes both save buttons show a two-item menu first. It is also
     * passed to the layout loaders.
     */
    private String flowStepId;
	/**
	 * Taken from draftRecord. saveDraft sends it to overwrite that draft, and removeDraft deletes
	 * the draft after a successful create or cover. Both need draftRecord to be non-null as well.
	 */
	private String draftId;
	/**
	 * historyId and layoutType are read from the intent and only passed through to the
	 * new-with-account and edit layout loaders.
	 */
	private String historyId;
	private String layoutType;
	/**
	 * Null unless the page was opened with a "draftRecordData" extra. It is handed to
	 * openNewRecordWithDraft for a plain new record.
	 */
	private DraftRecordEntity draftRecord;

	/**
	 * Recreated on every back action in scan-code mode and dismissed in onDestroy.
	 */
	private ConfirmDialog draftDialog = null;
    private ConfirmDialog secondaryDialog = null;

    /**
     * Both start false and are set only when the checkPrivileges response arrives in its callback.
     * They are forwarded unchanged to RepeatAccountActivity.
     */
    private boolean createPrivilege, repeatPrivilege;
	/**
	 * When true, a successful create or cover hands the server response back to the caller with
	 * result code 2033. In that case no draft is removed.
	 */
	private boolean fromLookup;

    /**
     * Only has an effect together with a non-empty flowStepId: it makes the save and update
     * buttons show the "save / save and go back one step" menu.
     */
    private boolean returnFrontStep = false;
    /**
     * Reset on every menu pick and set only for the second item. Without the menu it is never set,
     * so it stays false. createRecord and updateRecord read it to add
     * "saveAndRollBackWorkFlowStep".
     */
    private boolean saveRollBackStep = false;

    /**
     * Switched to "update" only for EDITPAGE; read-only pages keep "create". Its only use is the
     * "actionType" parameter of backFillFields.
     */
    private String actionType = "create";

    /**
     * checkPrivileges runs first, but its result arrives in a callback, so the privilege flags may
     * still be false while the page builds. The lookup listener then ties layout loading and
     * lookup picks to the cascade methods further down.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 获取权限
        checkPrivileges();
        // 根据页面状态初始化页面
        initPageFromIntent();
        // onLayoutLoaded handles lookups that already hold a value. onLookupBackfilled handles a
        // lookup the user has just picked, passing isAssociate true so that associate data is
        // loaded after dependents are cleared.
        super.setLayoutListener(new LookupBackfillListener() {
            @Override
            public void onLayoutLoaded() {
                applyLookupCascades();
            }
            @Override
			public void onLookupBackfilled(LookupComponent lookupComponent,
			                             LookupMultipleComponent lookupMultipleComponent) {
				// Exactly one of the two components must be non-null. If both or neither are set,
				// nothing is loaded.
				if (lookupComponent != null && lookupMultipleComponent == null) {
					loadCascadeItems(lookupComponent.getIdValue(),
							lookupComponent.getValue(),
							lookupComponent.getFieldName(), true);
				} else if (lookupMultipleComponent != null
						&& lookupComponent == null) {
					loadCascadeItems(lookupMultipleComponent.getIdValue(),
							lookupMultipleComponent.getValue(),
							lookupMultipleComponent.getFieldName(), true);
				}
			}
        });
    }

    /**
     * Reads every page setting from the intent and opens the record with the matching loader. A
     * pageStatus other than the three known values is still passed to setPageStatus, but no record
     * is opened and no save listener is attached.
     */
    protected void initPageFromIntent() {
        // 获取联系人id和页面状态
        String contactId = getIntent().getStringExtra("contactId");
        String pageStatus=getIntent().getStringExtra("pageStatus");
		fromLookup = getIntent().getBooleanExtra("isLookupCreate", false);

        String accountId = getIntent().getStringExtra("accountId");
        String accountName = getIntent().getStringExtra("accountName");

        flowStepId = getIntent().getStringExtra("flowStepId");
        workFlowRelativeId = getIntent().getStringExtra("workFlowRelativeId");

        returnFrontStep = getIntent().getBooleanExtra("returnFrontStep", false);

        historyId = getIntent().getStringExtra("historyId");
        layoutType = getIntent().getStringExtra("layoutType");

		// 初始化相关数据
        Map<String, String> initDataMap = new HashMap<String, String>();
        SerializableMap tmpMap = (SerializableMap) getIntent().getExtras().get("initData");
        if (tmpMap != null) {
            initDataMap = tmpMap.getMap();
        }
        // Resuming from a draft fills both draftRecord and draftId. Otherwise both stay null, and
        // the draft-related requests skip their draftId.
        draftRecord = (DraftRecordEntity) getIntent().getSerializableExtra("draftRecordData");

        if (draftRecord != null) {
            draftId=draftRecord.getDraftId();
        }

        // Set before branching, so the raw pageStatus reaches the superclass even when no branch
        // matches.
        setPageStatus(pageStatus);
		// A new contact started with a company (non-empty accountId) loads the layout with the
		// history and flow-step context, and the account lookup is preset when the menu callback
		// runs.
		if("NEWPAGE".equals(pageStatus)){
			actionType = "create";
			//判断是否带有公司信息
			if (accountId != null && !"".equals(accountId)){
				openRecordWithLayout(this, ("Contact"), accountId, historyId, layoutType, flowStepId, "", null,
						createSaveListener(),
						new OnPopMenuShowListener() {
							@Override
							public void onAnchorClick(View anchor) {
								//隐藏掉保存按钮
								hideEditButton();
								//设置返回键为退回到列表的功能
								setBackClickListener(createBackListener());
								//自动选中公司
								setAccountLookup(accountId, accountName);
							}
						});
			}else {
				//普通新建，可从草稿恢复
				openNewRecordWithDraft(this, ("Contact"), draftRecord, createSaveListener(), new OnPopMenuShowListener() {
					@Override
					public void onAnchorClick(View anchor) {
						//隐藏掉保存按钮
						hideEditButton();
						//设置返回键为退回到列表的功能
						setBackClickListener(createBackListener());
						//自动选中公司
						setAccountLookup(accountId, accountName);
					}
				});
			}
		}else if("EDITPAGE".equals(pageStatus)){
			// Edit mode attaches the update listener instead of the save listener. actionType
			// becomes "update" for later backfill requests.
			actionType = "update";
			openEditRecordWithHistory(this,("Contact"),contactId,historyId, layoutType, flowStepId, createUpdateListener(),new OnPopMenuShowListener() {
				@Override
				public void onAnchorClick(View anchor) {
					//隐藏掉保存按钮
					hideEditButton();
					//设置返回键为退回到列表的功能
					setBackClickListener(createBackListener());
				}
			});
		}else if("READONLYPAGE".equals(pageStatus)){
			// Read-only mode passes no save listener and hides the edit button, the save button
			// and the footer. The back key is still handled by onKeyDown.
			openReadOnlyRecord(this,("Contact"),contactId,null, new OnPopMenuShowListener() {
				@Override
				public void onAnchorClick(View anchor) {
					//隐藏掉保存按钮
					hideEditButton();
					//隐藏掉保存按钮
					hideSaveButton();
					//隐藏掉推进按钮
					hideFooter();
				}
			});
		}
    }
    /**
     * Presets the "accountId" lookup of the Contact form with both the id and its display name.
     * Example: accountId "A1" with an empty accountName changes nothing, because all four checks
     * must pass.
     */
    private void setAccountLookup(String accountId, String accountName) {
        LookupComponent accountComp = (LookupComponent) findComponent("Contact", "accountId");
        if (accountComp != null && accountId != null && !accountId.equals("")
                && accountName != null && !accountName.equals("")) {
            accountComp.setIdValue(accountId);
            accountComp.setValue(accountName);
        }
    }

    /**
     * Only request code 4060, used when starting RepeatAccountActivity in createRecord, is
     * handled. Result 4040 retries the create with repeatType "new". Result 4050 overwrites the
     * records whose ids come back in the "ids" extra. Any other result leaves the form as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4060) {
            if (4040 == resultCode) {
                createRecord("new");
            }else if (4050 == resultCode) {
                String coverIds = data.getStringExtra("ids");
                coverRecords(coverIds);
            }
        }
    }

    /**
     * Sends the collected form to the server's required-field check and branches on the keys of
     * the reply, in this order: "success", "reqError", "error", and otherwise the raw reply is
     * shown. The "reqError" value is itself a JSON object string. Its "errorMsg" is shown and its
     * "fieldName" is focused.
     */
    private void checkAndSubmit(final HashMap<String, String> map, final boolean isUpdate){
        final RequestParams params = new RequestParams();
        params.put("entityData", JsonUtil.toJson(map));
        params.put("entityName", entityName);
        HttpUtils.post("mobileCheckReq/checkReq", params, new JsonResponseHandler(){
            @Override
            public void onSuccess(String contactsJson) {
                Map<String, String> responseMap = JsonUtil.fromJson(contactsJson, new TypeToken<Map<String, String>>(){ });

                if(responseMap==null){
                    ToastUtils.showToast(ContactDetailActivity.this, "必填检查失败");
                }else {
                    if(responseMap.containsKey("success")){
                        // An update reuses the map that was checked, so updateRecord posts exactly
                        // the data that passed.
                        if(isUpdate){
                            updateRecord(map);
                        }else {
                            // A new record is not created here. A create that passes the
                            // required-field check goes through createRecord, which checks
                            // for duplicates and creates in one request.
                            createRecord("check");
                        }
                    }else if(responseMap.containsKey("reqError")){
                        String error = responseMap.get("reqError");

                        Map<String, String> errorMap = JsonUtil.fromJson(error, new TypeToken<Map<String, String>>(){});
                        ToastUtils.showToast(ContactDetailActivity.this, errorMap.get("errorMsg"));
                        String fieldName = errorMap.get("fieldName");
                        focusField(fieldName);
                    }else if(responseMap.containsKey("error")){
                        ToastUtils.showToast(ContactDetailActivity.this, responseMap.get("error"));
                    }else {
                        ToastUtils.showToast(ContactDetailActivity.this, contactsJson);
                    }
                }
            }
        });
    }

    // 保存按钮
    protected View.OnClickListener createSaveListener() {
        // The menu appears only for a workflow step that allows stepping back. Every other save
        // goes straight to checkAndSubmit, which calls createRecord("check") when the check
        // passes.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!StringUtils.isEmpty(flowStepId)
                        && returnFrontStep){
                    ArrayList<String> stringsList = new ArrayList<>();
                    stringsList.add("保存");
                    stringsList.add("保存并退回上一步");
                    // Item 0 is a plain save and item 1 also rolls the workflow back one step. The
                    // listener runs only after the user picks an item.
                    PopupMenuHelper.show(ContactDetailActivity.this, null, stringsList, null, new com.popup.menu.listener.OperItemClickListener() {
                        @Override
                        public void onOperItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            saveRollBackStep = false;
                            if(i==1){
                                // Index 1 is "保存并退回上一步". Any other choice leaves the flag
                                // false, so a later plain save does not roll back the flow step.
                                saveRollBackStep = true;
                            }

                            // Within the menu branch flowStepId has already passed the emptiness
                            // test, so a flow-step save goes to createRecord. That skips the
                            // server required check and relies on the local validateRequired.
                            if(flowStepId != null&& !"".equals(flowStepId)) {
                                createRecord("check");
                            }else {
                                HashMap<String, String> map = collectFormData(false, false, false);
                                checkAndSubmit(map, false);
                            }
                        }
                    });
                }else {
                    HashMap<String, String> map = collectFormData(false, false, false);
                    checkAndSubmit(map, false);
                }
            }
        };
        return clickListener;
    }

    /**
     * 查看是否重复
     */
    private void createRecord(String repeatType) {
        //判断当前页面是否保存了
        if (!validateRequired())
            return;

        // Stops early when the local required-field validation fails. Otherwise it collects the
        // form again, so the data reflects the fields as they are now. The repeatType is sent as
        // given: "check" from the save paths, or "new" after the duplicate screen returns 4040.
        final RequestParams params = new RequestParams();
        HashMap<String, String> map = collectFormData(false, false, false);
        params.put("entityName", entityName);
        params.put("entityData", JsonUtil.toJson(map));
        params.put("repeatType", repeatType);

        if(flowStepId != null&& !"".equals(flowStepId)) {
            params.put("flowStepId", flowStepId);
            params.put("workFlowRelativeId", workFlowRelativeId);

            if(saveRollBackStep){
                params.put("saveAndRollBackWorkFlowStep", true);
            }
        }

        // 请求后台创建
        HttpUtils.post("mobileApp/newCreate", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(String response) {
                LogUtils.logDebug("newCreateContact", response);
                // Replies are handled in this order: invalid JSON, a server error, a "repeat" key,
                // and otherwise success. Only the "repeat" case keeps the page open and hands the
                // whole reply to the duplicate screen.
                if (!JsonUtil.isValidJson(response)){
                    ToastUtils.showToast(ContactDetailActivity.this, R.string.save_data_fail);
                }else if (JsonUtil.hasError(response)){
                    ToastUtils.showToast(ContactDetailActivity.this, JsonUtil.getErrorMessage(response));
                }else if (JsonUtil.hasKey(response, "repeat")) {
					// The privilege flags decide what the duplicate screen offers. Its answer
					// returns through onActivityResult with request code 4060.
					Intent intent = new Intent(ContactDetailActivity.this, RepeatAccountActivity.class);
					intent.putExtra("repeatAccount", response);
					intent.putExtra("idFieldName", "contactId");
					intent.putExtra("createPrivilege", createPrivilege);
					intent.putExtra("repeatPrivilege", repeatPrivilege);
					startActivityForResult(intent, 4060);
				}else {
                    ToastUtils.showToast(ContactDetailActivity.this, R.string.save_data_success);
                    //判断是否需要从look跳出
                    if(!fromLookup){
                        // 判断创建成功是否从草稿箱中开启，若是则要删除草稿
                        removeDraft();
                        finish();
                        ActivityTransitionUtils.applyExitTransition(ContactDetailActivity.this);
                    }else {
                        Intent intent = new Intent();
                        intent.putExtra("createContactResponse", response);
                        setResult(2033, intent);
                        finish();
                    }
                }
            }
        });
    }

    /**
     * 覆盖重复的记录
     */
	private void coverRecords(final String coverIds) {
		// 判断当前页面是否保存了
		if (!validateRequired())
			return;
		// Runs after the duplicate screen returns 4050 and sends the current form together with
		// the chosen coverIds. Unlike createRecord, it sends the literal "Contact" as entity name
		// and adds no workflow parameters. On success it behaves like a create, and a lookup
		// caller also receives the coverIds.
		final RequestParams params = new RequestParams();

		HashMap<String, String> map = collectFormData(false, false, false);
		params.put("entityName", "Contact");
		params.put("entityData", JsonUtil.toJson(map));
		params.put("coverIds", coverIds);
		// 请求后台覆盖
		HttpUtils.post("mobileApp/coverRecord", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				LogUtils.logDebug("coverRecordContact", response);
				if (!JsonUtil.isValidJson(response)) {
					ToastUtils.showToast(ContactDetailActivity.this, R.string.save_data_fail);
				} else if (JsonUtil.hasError(response)) {
					ToastUtils.showToast(ContactDetailActivity.this, JsonUtil.getErrorMessage(response));
				} else {
					ToastUtils.showToast(ContactDetailActivity.this, "覆盖成功");
					if(!fromLookup){
						// 判断创建成功删除是否从草稿箱点击开启
						removeDraft();
						finish();
						ActivityTransitionUtils.applyExitTransition(ContactDetailActivity.this);
					}else {
						Intent intent = new Intent();
						intent.putExtra("createContactResponse", response);
						intent.putExtra("coverIds", coverIds);
						setResult(2033, intent);
						finish();
					}
				}
			}
		});
	}

    // 编辑页保存按钮
    protected View.OnClickListener createUpdateListener() {
        // Unlike the save listener, this one runs validateRequired before any menu is shown. A
        // flow-step edit that allows stepping back goes straight to updateRecord and skips the
        // server required check. All other edits pass through checkAndSubmit with isUpdate true.
        View.OnClickListener updateClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 判断当前页面是否保存了
                if (!validateRequired())
                    return;

                if(!StringUtils.isEmpty(flowStepId)
                        && returnFrontStep){
                    ArrayList<String> stringsList = new ArrayList<>();
                    stringsList.add("保存");
                    stringsList.add("保存并退回上一步");
                    PopupMenuHelper.show(ContactDetailActivity.this, null, stringsList, null, new com.popup.menu.listener.OperItemClickListener() {
                        @Override
                        public void onOperItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            saveRollBackStep = false;
                            if(i==1){
                                saveRollBackStep = true;
                            }

                            // The form is collected only when a menu item is picked, so it
                            // reflects any edits made while the menu was open.
                            HashMap<String, String> map = collectFormData(false, false, false);
                            if(flowStepId != null&& !"".equals(flowStepId)) {
                                updateRecord(map);
                            }else {
                                checkAndSubmit(map, true);
                            }
                        }
                    });
                }else {
                    HashMap<String, String> map = collectFormData(false, false, false);
                    checkAndSubmit(map, true);
                }
            }
        };
        return updateClick;
    }

    // 更新记录
    private void updateRecord(HashMap<String, String> map) {
        // Puts the record id into the caller's map under the superclass's id field name before
        // serializing it, so the server knows which record to update. There is no duplicate check
        // here. Success closes the page and returns no result, even when the page was opened from
        // a lookup.
        final RequestParams params = new RequestParams();
        map.put(getIdFieldName(), getEntityId());

        params.put("entityName", entityName);
        params.put("entityData", JsonUtil.toJson(map));

        if(flowStepId != null&& !"".equals(flowStepId)) {
            params.put("flowStepId", flowStepId);
            params.put("workFlowRelativeId", workFlowRelativeId);

            if(saveRollBackStep){
                params.put("saveAndRollBackWorkFlowStep", true);
            }
        }

        // 调用后台更新的方法
        HttpUtils.post("mobileApp/update", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (!JsonUtil.isValidJson(response)){
                    ToastUtils.showToast(ContactDetailActivity.this, R.string.save_data_fail);
                }else if (JsonUtil.hasError(response)){
                    ToastUtils.showToast(ContactDetailActivity.this, JsonUtil.getErrorMessage(response));
                }else {
                    ToastUtils.showToast(ContactDetailActivity.this, R.string.save_data_success);

                    finish();
                    ActivityTransitionUtils.applyExitTransition(ContactDetailActivity.this);
                }
            }
        });
    }
    // 返回列表方法
    protected View.OnClickListener createBackListener() {
        // Outside scan-code mode the back button closes the page at once. In scan-code mode it
        // asks whether to save a draft. "存为草稿" runs saveDraft, which closes the page only after
        // the draft is stored. "不保存" closes the page directly.
        View.OnClickListener clientListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //判断是否是扫一扫模式，如果是的话需要询问是否存为草稿
                if(!isScanCodeMode()){
                    exitPage();
                }else {
                    draftDialog = DialogFactory.create(ContactDetailActivity.this, "是否需要保存为草稿？", 20,
                            "存为草稿", "不保存", new com.dialog.common.listener.ConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                    // 存到草稿箱中去
                                    saveDraft();
                                }
                            }, new com.dialog.common.listener.ConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                    // 直接退出
                                    exitPage();
                                }
                            });
                    // The dialog is not shown once the activity is finishing, because showing a
                    // dialog on a finishing activity cannot work.
                    if (!isFinishing()) {
                        draftDialog.show();
                    }
                }
            }
        };
        return clientListener;
    }

    /**
     * Does the same as createBackListener for the hardware back key. Returning true consumes the
     * key, so the default back behaviour never runs. Other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //判断是否是扫一扫模式，如果是的话需要询问是否存为草稿
            if(!isScanCodeMode()){
                exitPage();
            }else {
                draftDialog = DialogFactory.create(ContactDetailActivity.this, "是否需要保存为草稿？", 20,
                        "存为草稿", "不保存", new com.dialog.common.listener.ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                // 存到草稿箱中去
                                saveDraft();
                            }
                        }, new com.dialog.common.listener.ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                // 直接退出
                                exitPage();
                            }
                        });
                if (!isFinishing()) {
                    draftDialog.show();
                }
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 保存草稿
     */
    private void saveDraft() {
        // 判断是否存在图片没有上传
        boolean uploadFail = true;
        // Any upload entry marked false blocks the draft. Example: {a: true, b: false} shows the
        // "still uploading" toast and returns, while an empty map lets the save go ahead.
        for (String key : uploadStatusMap.keySet()) {
            if (!uploadStatusMap.get(key)) {
                uploadFail = false;
            }
        }
        if (!uploadFail) {
            ToastUtils.showToast(this, "图片正在上传，请稍后保存");
            return;
        }
        // 调用后台存为草稿的方法
        // 组织参数
        RequestParams params = new RequestParams();
        // This is the only collectFormData call here that passes true as the third flag. Every
        // save path passes false.
        HashMap<String, String> map = collectFormData(false, false, true); // 获取数据
        params.put("entityName", entityName);
        params.put("DRAFT_ENTITY", entityName);
        params.put("entityData", JsonUtil.toJson(map));
        // draftId is sent only when the page came from an existing draft. A failed draft save only
        // shows a toast and leaves the page open.
        if (draftRecord != null && draftId != null && !"".equals(draftId)) {// 更新草稿
            params.put("draftId", draftId);
        }
        // 请求服务器保存草稿
        HttpUtils.post("draft/setDraft", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (!JsonUtil.isValidJson(response)) {
                    ToastUtils.showToast(ContactDetailActivity.this,
                            R.string.save_draft_data_fail);
                } else if (JsonUtil.hasError(response)) {
                    ToastUtils.showToast(ContactDetailActivity.this,
                            JsonUtil.getErrorMessage(response));
                } else {
                    ToastUtils
                            .showToast(ContactDetailActivity.this, R.string.save_draft_data_success);
                    exitPage();
                }
            }
        });
    }

    // 退出当前页面
    private void exitPage() {
        // Closes the page and then applies the exit transition. It is shared by the back handlers
        // and by a successful draft save.
        finish();
        ActivityTransitionUtils.applyExitTransition(this);
    }

    /**
     * 查询是否存在创建联系人及查询联系人是否重复的权限
     * <p/>
     * <pre>
     *  108为创建联系人的权限
     *  109联系人查重的权限
     *  </pre>
     */
    private void checkPrivileges() {
        // Asks for privilege codes 108 and 109, sent as a JSON list. The reply is read as a map
        // from code to a boolean. On a server error only a toast is shown, and both flags stay
        // false.
        List<Integer> pCodeList = new ArrayList<Integer>();
        pCodeList.add(108);
        pCodeList.add(109);
        final RequestParams params = new RequestParams();
        params.put("pCodeList", JsonUtil.toJson(pCodeList));
        HttpUtils.post("mobileApp/checkPrivileges", params,
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        if (JsonUtil.hasError(response)) {
                            ToastUtils.showToast(ContactDetailActivity.this,
                                    JsonUtil.getErrorMessage(response));
                        } else {
                            Map<Integer, Boolean> privilegesMap = JsonUtil.fromJson(
                                    response, new TypeToken<Map<Integer, Boolean>>() {
                                    });
                            createPrivilege = privilegesMap.get(108);
                            repeatPrivilege = privilegesMap.get(109);
                        }
                    }
                });
    }

	/*--------------------- 引用和级联、回填相关 ---------------------*/

	/**
	 * pull cascade data and associate data
	 */
	private void applyLookupCascades() {
		// Runs once the layout is loaded. It loads associate data and relation filters for every
		// single and multiple lookup that already holds an id, such as on an edit page or a
		// restored draft. Dependents are not cleared here, because prefilled values are taken as
		// consistent.
		for (LookupComponent lookupComp : lookupComponentList) {
			if (!TextUtils.isEmpty(lookupComp.getIdValue())) {
				loadAssociateCascade(lookupComp.getIdValue(),
						lookupComp.getFieldName(), lookupComp.getValue());
			}
		}
		for (LookupMultipleComponent multipleComp : lookupMultipleList) {
			if (!TextUtils.isEmpty(multipleComp.getIdValue())) {
				loadAssociateCascade(multipleComp.getIdValue(),
						multipleComp.getFieldName(), multipleComp.getValue());
			}
		}
	}

	/**
	 * 联动，取到cascade并清空被关联的引用字段
	 */
	private void loadCascadeItems(final String id, final String value, final String fieldName, final boolean isAssociate) {
		// Handles a changed lookup. For each cascade item marked main, the field named as its
		// associateField is emptied, and then its own cascade is fetched with isAssociate false.
		// Clearing therefore spreads down a chain: picking A clears B, and B's cascade then clears
		// C.
		final RequestParams params = new RequestParams();
		params.put("id", id);
		params.put("fieldName", fieldName);
		params.put("entity", "Contact");

		HttpUtils.post("mobileApp/getCascade", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (!JsonUtil.isValidJson(response)) {
					ToastUtils.showToast(ContactDetailActivity.this, "网络数据出错");
				} else if (JsonUtil.hasError(response)){
					ToastUtils.showToast(ContactDetailActivity.this, "引用数据获取失败");
				} else {
					LookupCascade cascade = new Gson().fromJson(response, new TypeToken<LookupCascade>() {}.getType());
					List<CascadeItem> cascadeItems = cascade.getCascade();
                    // A response without a cascade list clears no dependent fields.
                    if (cascadeItems != null) {
                        for (CascadeItem cascadeItem : cascadeItems) {
                            // if it's the main field be cloned(引用的字段), clean the
                            // associate field
							if (cascadeItem.isMain()) {
                                for (MobileBaseLayoutComponent component : components) {
									if (cascadeItem.getAssociateField().equals(component.getFieldName())) {
										if (component instanceof LookupComponent) {
                                            LookupComponent lookComp = (LookupComponent) component;
                                            String idValue = lookComp.getIdValue();
                                            String backfillValue = lookComp.getValue();
											lookComp.setRelationField("");
											lookComp.setValue("");
											lookComp.setIdValue("");
											// The old id and value are read before clearing,
											// because the recursive request needs B's previous id
											// to find what depends on B.
											loadCascadeItems(idValue, backfillValue, lookComp.getFieldName(), false);
                                        } else if (component instanceof LookupMultipleComponent) {
                                            LookupMultipleComponent multiLookComp= (LookupMultipleComponent) component;
                                            String idValue = multiLookComp.getIdValue();
                                            String backfillValue = multiLookComp.getValue();
											multiLookComp.setRelationField("");
											multiLookComp.setValue("");
											multiLookComp.setIdValue("");
											loadCascadeItems(idValue, backfillValue, multiLookComp.getFieldName(), false);
                                        }
                                    }
                                }
                            }
                        }
                    }
						// Associate data is loaded only for the field the user picked, after its
						// dependents were cleared. This also happens when the response has no
						// cascade list.
						if (isAssociate) {
							loadAssociateCascade(id, fieldName, value);
						}
                }
            }
        });
	}

    /**
     * pull associate data form cascade
     */
    private void loadAssociateCascade(String id, final String fieldName, String fieldValue) {
        // Starts the field-mapping backfill for the same id and field, then fetches the cascade.
        // Associate items fill the lookup named by mainField from the first result. Main items put
        // a relation filter on the lookup named by associateField so that its choices are limited
        // to this record.
        RequestParams params = new RequestParams();
        params.put("id", id);
        params.put("fieldName", fieldName);
        params.put("entity", "Contact");
        // 需要调用更新从表的关系
        backFillFields(id, fieldName);

        HttpUtils.post("mobileApp/getCascade", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (!JsonUtil.isValidJson(response)) {
                    ToastUtils.showToast(ContactDetailActivity.this, "网络数据出错");
                } else if (JsonUtil.hasError(response)){
                    ToastUtils.showToast(ContactDetailActivity.this, "引用数据获取失败");
                } else {
                    LookupCascade cascade = new Gson().fromJson(response, new TypeToken<LookupCascade>() {}.getType());
					List<CascadeItem> cascadeItems = cascade.getCascade();
                    if (cascadeItems != null) {
                        for (CascadeItem cascadeItem : cascadeItems) {
                            // if has a associate entity(the associate field
                            // for clone)
                            if (cascadeItem.isAssociate()) {
                                for (MobileBaseLayoutComponent component : components) {
									if (cascadeItem.getMainField().equals(component.getFieldName())) {
										// lookup 回填
										if (component instanceof LookupComponent) {
                                            LookupComponent lookComp = (LookupComponent) component;
											List<CascadeResultItem> results = cascadeItem.getResult();
											// An empty result list leaves that component
											// unchanged.
											if (!results.isEmpty()) {
												String candidateName = results.get(0).getName();
												String candidateId = results.get(0).getId();
												lookComp.setValue(candidateName);
												// Because && binds tighter than ||, the id is
												// replaced and the cascade repeated when either the
												// candidate differs from a non-null current id, or
												// the relation field is empty. Example: current "7",
												// candidate "9" updates the id to "9" and recurses.
												// Current "9" with a relation set updates only the
												// display name.
												if (!candidateId.equals(lookComp.getIdValue()) && lookComp.getIdValue() != null
														|| TextUtils.isEmpty(lookComp.getRelationField())) {
													lookComp.setIdValue(candidateId);
													loadAssociateCascade(lookComp.getIdValue(), lookComp.getFieldName(), lookComp.getValue());
                                                }
											}

                                        } else if (component instanceof LookupMultipleComponent) {
                                            LookupMultipleComponent multiLookComp = (LookupMultipleComponent) component;
											List<CascadeResultItem> results = cascadeItem.getResult();
											if (!results.isEmpty()) {
												String candidateName = results.get(0).getName();
												String candidateId = results.get(0).getId();
												multiLookComp.setValue(candidateName);
												if (!candidateId.equals(multiLookComp.getIdValue()) && multiLookComp.getIdValue() != null
														|| TextUtils.isEmpty(multiLookComp.getRelationField())) {
													multiLookComp.setIdValue(candidateId);
													loadAssociateCascade(multiLookComp.getIdValue(), multiLookComp.getFieldName(), multiLookComp.getValue());
                                                }
                                            }
										}
										// Only the first component whose field name matches is
										// filled.
										break;
									}
								}
								// 处理从表引用的问题 需要给从表引用字段赋值
							} else if (cascadeItem.isMain()) {
                                // some lookup entity use mainField as
								// associateField for over one entity related
								// with another
                                for (MobileBaseLayoutComponent component : components) {
									if (cascadeItem.getAssociateField().equals(component.getFieldName())) {
										if (component instanceof LookupComponent) {
                                            LookupComponent lookComp = (LookupComponent) component;
											Log.i("TAG", cascadeItem.getAssociateField() + "====" + cascadeItem.getRelationField() + "=" + "'" + id + "'");
											// 子id的
											lookComp.setRelationField(cascadeItem.getRelationField() + "=" + "'" + id + "'");
											lookComp.setRelationFieldShow(cascadeItem.getRelationField() + "=" + "'" + fieldValue + "'");
                                        } else if (component instanceof LookupMultipleComponent) {
                                            LookupMultipleComponent multiLookComp = (LookupMultipleComponent) component;
											Log.i("TAG", cascadeItem.getAssociateField() + "====" + cascadeItem.getRelationField() + "=" + "'" + id + "'");
											multiLookComp.setRelationField(cascadeItem.getRelationField() + "=" + "'" + id + "'");
											multiLookComp.setRelationFieldShow(cascadeItem.getRelationField() + "=" + "'" + fieldValue + "'");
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
     * 从表与主表进行查询的时候需要调用后台方法对个字段值进行回填
     */
    private void backFillFields(String id, String fieldName) {
        // Asks the server which form fields to fill from the chosen record, passing actionType so
        // that create and update mappings can differ. Each returned map names a field in
        // "destName" and its content in "destLabel" or "destValue". Unlike the other handlers,
        // there is no JSON validity check before parsing.
        RequestParams params = new RequestParams();
		params.put("action", "backFillField");
		params.put("id", id);
		params.put("entity", "Contact");
		params.put("field", fieldName);
		params.put("actionType", actionType);

        HttpUtils.post("customizedSystemCtrl/fieldMappingManager", params, new JsonResponseHandler() {

            @Override
            public void onSuccess(String response) {
                if (JsonUtil.hasError(response)) {
                    ToastUtils.showToast(ContactDetailActivity.this, "引用数据获取失败");
                } else {
					List<Map<String, String>> mapList = new Gson().fromJson(response, new TypeToken<List<Map<String, String>>>() {}.getType());

                    if (mapList != null && !mapList.isEmpty()) {
                        for (Map<String, String> fieldMap : mapList) {
                            // 设置相关的从表字段
                            for (MobileBaseLayoutComponent component : components) {
                                if (component.getFieldName().equals(fieldMap.get("destName"))) {
									String destLabel = fieldMap.get("destLabel");
									// The label wins when present. Example: {"destName": "phone",
									// "destValue": "123"} with no label sets the "phone" field to
									// "123".
									if (destLabel == null) {
										component.setValue(fieldMap.get("destValue"));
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

	/*-------------- 删除草稿相关的方法 --------------*/

	/**
	 * 删除草稿
	 */
	private void removeDraft() {
		// 判断是是否从草稿箱中进入，若是则在草稿箱中删除该记录
		if (draftRecord != null && draftId != null && !"".equals(draftId)) {
			// 请求后台删除草稿
			RequestParams params = new RequestParams();
			// Runs only when the page was opened from a draft. The page closes right after this
			// request is started. A failed delete only shows a toast and does not reopen the page.
			params.put("draftId", draftId);
			HttpUtils.post("draft/removeDraft", params, new JsonResponseHandler() {

				@Override
				public void onSuccess(String response) {
					LogUtils.logDebug("removeDraft", response);
					if (!JsonUtil.isValidJson(response)) {
						ToastUtils.showToast(ContactDetailActivity.this, R.string.save_data_fail);
					} else if (JsonUtil.hasError(response)) {
						ToastUtils.showToast(ContactDetailActivity.this,
								JsonUtil.getErrorMessage(response));
					}
				}
			});
		}
	}

    /**
     * The draft dialog is dismissed before super.onDestroy, because a dialog still showing when
     * its activity is destroyed leaks its window. Both dialog references are then cleared.
     */
    @Override
    public void onDestroy() {
        if (draftDialog != null) {
            draftDialog.dismiss();
        }
        super.onDestroy();
        draftDialog = null;
        secondaryDialog = null;
    }
}
