/*
 * Drives an Account record screen built on a customizable layout: intent extras choose a new, edit
 * or read-only mode, and the chosen mode decides which save listener is attached. Saving validates
 * required fields and collects the form, then either posts it to a server-side check first
 * (checkAndSave) or goes straight to saveEntity, which creates or updates and closes the screen on
 * success. Lookup fields stay in sync through cascade requests: a filled lookup sets filters on
 * the lookups that depend on it, and picking a new value clears those dependents. The workflow
 * fields read from the intent are shared state that both save paths use to build their requests.
 */
package com.velnorel.tubaobao.activity.crm.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.popup.menu.listener.OperItemClickListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.CustomizableLayoutActivity;
import com.velnorel.tubaobao.activity.OnPopMenuShowListener;
import com.velnorel.tubaobao.layout.components.customizable.LookupComponent;
import com.velnorel.tubaobao.layout.components.customizable.LookupMultipleComponent;
import com.velnorel.tubaobao.layout.components.customizable.MobileBaseLayoutComponent;
import com.velnorel.tubaobao.model.crm.lookup.CascadeItem;
import com.velnorel.tubaobao.model.crm.lookup.CascadeResultItem;
import com.velnorel.tubaobao.model.crm.lookup.LookupCascade;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.StringUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.widget.popup.PopupMenuHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relies on the base class for the form state it reads: entityName, components,
 * lookupComponentList and lookupMultipleList.
 */
public class AccountDetailActivity extends CustomizableLayoutActivity {

	/**
	 * Read once from the intent; when true, updates inside a workflow step offer a two-item menu
	 * instead of saving directly.
	 */
	private boolean returnFrontStep = false;
	/**
	 * Set only from the save menu, where every choice sets or clears it for that save.
	 */
	private boolean saveAndRollBack = false;// 如果当前点击了保存并回退上一步骤
	/**
	 * A non-empty step id marks a save inside a workflow step: new records skip the server check,
	 * and saveEntity adds the workflow parameters.
	 */
	private String flowStepId;
	// 流程实例的实例ID
	private String workFlowRelativeId;
	/**
	 * Only NEWPAGE, EDITPAGE and READONLYPAGE open a record; any other value, or null, leaves the
	 * screen with nothing loaded.
	 */
	private String pageStatus;
	private String layoutType;
	private String historyId;
	/**
	 * Sent only with backFillField requests; it stays "create" unless the page opens in EDITPAGE
	 * mode.
	 */
	private String actionType = "create";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initPageFromIntent();
		// The cascade runs only when exactly one of the two components is non-null; if both or
		// neither are given, nothing is requested.
		setLayoutListener(new LookupBackfillListener() {

			@Override
			public void onLayoutLoaded() {
				refreshLookups();
			}

			@Override
			public void onLookupBackfilled(LookupComponent component, LookupMultipleComponent multipleComponent) {
				if (component != null && multipleComponent == null) {
					loadCascade(component.getIdValue(), component.getValue(), component.getFieldName(), true);

				} else if (multipleComponent != null && component == null) {
					loadCascade(multipleComponent.getIdValue(), multipleComponent.getValue(), multipleComponent.getFieldName(), true);

				}

			}
		});
	}

	/**
	 * 判断从哪个窗口跳转到此窗口
	 */
	protected void initPageFromIntent() {
		// Not passed when opening a new record, so it is only used by the edit and read-only
		// modes.
		String accountId = getIntent().getStringExtra("accountId");
		pageStatus = getIntent().getStringExtra("pageStatus");
		// 流程步骤Id
		flowStepId = getIntent().getStringExtra("flowStepId");
		// 流程实例的实例ID
		workFlowRelativeId = getIntent().getStringExtra("workFlowRelativeId");
		// 是否返回前一步
		returnFrontStep = getIntent().getBooleanExtra("returnFrontStep", false);
		// 历史记录页面History Id
		historyId = getIntent().getStringExtra("historyId");
		//布局类型
		layoutType = getIntent().getStringExtra("layoutType");
		// Set before a record is opened, so the base class knows the mode while it builds the
		// layout.
		setPageStatus(pageStatus);

		if ("NEWPAGE".equals(pageStatus)) {
			actionType = "create";
			// A new record saves through createSaveListener, which always creates.
			openNewRecordWithDraft(this, "Account", null, createSaveListener(),
					new OnPopMenuShowListener() {
						@Override
						public void onAnchorClick(View anchorView) {
							hideEditButton();
							// In the editable modes the back button closes the screen without
							// saving.
							setBackClickListener(closeListener());
						}
					});
		} else if ("EDITPAGE".equals(pageStatus)) {
			actionType = "update";
			// createUpdateListener is the save action here, and it always saves as
			// an update.
			openEditRecordWithHistory(this, "Account", accountId, historyId, layoutType, flowStepId, createUpdateListener(),
					new OnPopMenuShowListener() {
						@Override
						public void onAnchorClick(View anchorView) {
							hideEditButton();
							setBackClickListener(closeListener());
						}
					});
		} else if ("READONLYPAGE".equals(pageStatus)) {
			// No save listener is passed, and the popup hides the edit button, save button and
			// footer.
			openReadOnlyRecord(this, "Account", accountId, null,
					new OnPopMenuShowListener() {
						@Override
						public void onAnchorClick(View anchorView) {
							hideEditButton();
							hideSaveButton();
							hideFooter();
						}
					});
		}

	}

	protected View.OnClickListener createSaveListener() {

		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// If validation fails, nothing is sent to the server.
				if (validateRequired()) {
					HashMap<String, String> data = collectFormData(false, false, false);
					// A new record inside a workflow step goes straight to saveEntity, with no
					// server-side check.
					if (flowStepId != null && !"".equals(flowStepId)) {
						saveEntity(data, false);
					} else {
						checkAndSave(data, false);
					}
				}
			}
		};
	}

	protected View.OnClickListener createUpdateListener() {

		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (validateRequired()) {
					if (!StringUtils.isEmpty(flowStepId)) {
						// The menu is shown only when the record is in a workflow step and the
						// intent allowed a return to the previous step.
						if (returnFrontStep) {
							// 存在上一步流程按纽，保存或者保存并退回上一步
							ArrayList<String> data = new ArrayList<String>();
							data.add("保存");
							data.add("保存并退回上一步");
							PopupMenuHelper.show(AccountDetailActivity.this, null, data, null, new OperItemClickListener() {

								@Override
								public void onOperItemClick(AdapterView<?> dat, View arg1, int opt, long id) {
									// Item index 0 saves normally; index 1 sets the flag that
									// makes saveEntity add saveAndRollBackWorkFlowStep.
									saveAndRollBack = opt == 1;
									HashMap<String, String> cData = collectFormData(false, false, false);
									// The menu path skips checkAndSave and always saves as an
									// update.
									saveEntity(cData, true);
								}
							});

						} else {
							HashMap<String, String> data = collectFormData(false, false, false);
							checkAndSave(data, true);
						}
					} else {
						HashMap<String, String> data = collectFormData(false, false, false);
						checkAndSave(data, true);
					}
				}
			}

		};
	}

	/**
	 * Asks the server to check the collected data and saves only when the reply map contains
	 * "success". The keys are tested in order (success, reqError, error), so a reply that has both
	 * success and error still saves. A reply that is not recognised shows the raw body, and a
	 * reply that fails to parse as a map shows a failure toast.
	 */
	private void checkAndSave(final HashMap<String, String> data, final boolean isUpdate) {
		RequestParams finalMap = new RequestParams();
		finalMap.put("entityData", JsonUtil.toJson(data));
		finalMap.put("entityName", entityName);

		HttpUtils.post("mobileCheckReq/checkReq", finalMap, new JsonResponseHandler() {
			@Override
			public void onSuccess(String content) {

				Map<String, String> result = (Map<String, String>) com.velnorel.tubaobao.utils.JsonUtil.fromJson(content, new TypeToken<Map<String, String>>() {
				});

				if (result != null) {
					if (result.containsKey("success")) {
						saveEntity(data, isUpdate);
					} else if (result.containsKey("reqError")) {

						String reqError = result.get("reqError");
						// The reqError value is itself a JSON string. Parsing it gives the message
						// to show and the field to focus.
						Map<String, String> error = (Map<String, String>) com.velnorel.tubaobao.utils.JsonUtil.fromJson(reqError, new TypeToken<Map<String, String>>() {
						});

						String errorField = error.get("errorMsg");
						ToastUtils.showToast(AccountDetailActivity.this, errorField);

						String fieldName = error.get("fieldName");
						focusField(fieldName);

					} else if (result.containsKey("error")) {
						ToastUtils.show(AccountDetailActivity.this, result.get("error"));
					} else {

						ToastUtils.show(AccountDetailActivity.this, content);
					}
				} else {
					ToastUtils.show(AccountDetailActivity.this, "必填检查失败");
				}

			}
		});

	}

	/**
	 * Chooses the create or update endpoint. For an update, the record id is put into the caller's
	 * map under the entity's id field before it is serialized, so the map passed in is changed.
	 */
	private void saveEntity(HashMap<String, String> data, boolean isUpdate) {

		String url = "mobileApp/create";

		if (isUpdate) {
			url = "mobileApp/update";
			data.put(getIdFieldName(), getEntityId());
		}

		RequestParams finalMap = new RequestParams();
		finalMap.put("entityName", entityName);
		finalMap.put("entityData", JsonUtil.toJson(data));
		// Workflow parameters are added only when there is a step id. Updates also carry recordId
		// and, after the roll-back menu choice, the roll-back flag; creates carry only the step
		// and instance ids.
		if (flowStepId != null && !"".equals(flowStepId)) {
			if (isUpdate) {
				finalMap.put("recordId", getEntityId());
				finalMap.put("flowStepId", flowStepId);
				finalMap.put("workFlowRelativeId", workFlowRelativeId);
				if (saveAndRollBack) {
					finalMap.put("saveAndRollBackWorkFlowStep", true);
				}
			} else {
				finalMap.put("flowStepId", flowStepId);
				finalMap.put("workFlowRelativeId", workFlowRelativeId);
			}
		}
		HttpUtils.post(url, finalMap, new JsonResponseHandler() {

			@Override
			public void onSuccess(String content) {

				// The screen closes only on success. An invalid body or a body that reports an
				// error leaves the form open so the user can try again.
				if (!com.velnorel.tubaobao.utils.JsonUtil.isValidJson(content)) {
					ToastUtils.showToast(AccountDetailActivity.this, R.string.save_data_fail);
					return;
				} else if (com.velnorel.tubaobao.utils.JsonUtil.hasError(content)) {
					ToastUtils.show(AccountDetailActivity.this, JsonUtil.getErrorMessage(content));
				} else {
					ToastUtils.showToast(AccountDetailActivity.this, R.string.save_data_success);
					finish();
					ActivityTransitionUtils.applyExitTransition(AccountDetailActivity.this);
				}

			}
		});
	}

	protected View.OnClickListener closeListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeActivity();
			}
		};
	}

	/**
	 * Back is consumed and closes the screen without saving. Other keys return false without
	 * reaching the superclass handler.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeActivity();
			return true;
		}
		return false;
	}

	private void closeActivity() {
		finish();
		ActivityTransitionUtils.applyExitTransition(AccountDetailActivity.this);
	}

	/**
	 * Lookups with an empty id are skipped, so only the lookups already filled get their backfill
	 * and dependent filters refreshed.
	 */
	private void refreshLookups() {
		for (LookupComponent component : lookupComponentList) {

			if (!TextUtils.isEmpty(component.getIdValue())) {
				loadAssociateCascade(component.getIdValue(), component.getFieldName(), component.getValue());
			}

		}

		for (LookupMultipleComponent component : lookupMultipleList) {

			if (!TextUtils.isEmpty(component.getIdValue())) {
				loadAssociateCascade(component.getIdValue(), component.getFieldName(), component.getValue());
			}

		}

	}

	/**
	 * Handles a newly picked lookup value. For each cascade item where this field is the main one,
	 * every component named by associateField has its filter, value and id cleared. The call then
	 * repeats for that component with its old id and associate set to false, so clearing spreads
	 * down the chain. For example, if A drives B and B drives C, picking A clears B, and the call
	 * for B then clears C. Finally, when associate is true, the new selection's own filters and
	 * backfill are applied.
	 */
	private void loadCascade(final String id, String value, final String fieldName, final boolean associate) {
		RequestParams params = new RequestParams();
		params.put("id", id);
		params.put("fieldName", fieldName);
		params.put("entity", "Account");

		HttpUtils.post("mobileApp/getCascade", params, new JsonResponseHandler() {

			@Override
			public void onSuccess(String content) {

				if (!JsonUtil.isValidJson(content)) {
					ToastUtils.show(AccountDetailActivity.this, "网络数据出错");
					return;
				} else if (JsonUtil.hasError(content)) {
					ToastUtils.show(AccountDetailActivity.this, "引用数据获取失败");
				} else {
					Gson gson = new Gson();
					LookupCascade cascadeData = gson.fromJson(content, new TypeToken<LookupCascade>() {
					}.getType());
					List<CascadeItem> cascade = cascadeData.getCascade();

					if (cascade != null) {

						for (CascadeItem item : cascade) {
							if (item.isMain()) {

								for (MobileBaseLayoutComponent component : components) {
									if (item.getAssociateField().equals(component.getFieldName())) {

										if (component instanceof LookupComponent) {
											final LookupComponent lookupComponent = (LookupComponent) component;

											// These locals shadow the method's parameters and hold
											// the dependent component's values from before they
											// are cleared. The call at the end still uses the
											// parameters.
											String id = lookupComponent.getIdValue();
											String value = lookupComponent.getValue();

											lookupComponent.setRelationField("");
											lookupComponent.setValue("");
											lookupComponent.setIdValue("");

											loadCascade(id, value, lookupComponent.getFieldName(), false);

										} else if (component instanceof LookupMultipleComponent) {
											final LookupMultipleComponent lookupComponent = (LookupMultipleComponent) component;

											String id = lookupComponent.getIdValue();
											String value = lookupComponent.getValue();

											lookupComponent.setRelationField("");
											lookupComponent.setValue("");
											lookupComponent.setIdValue("");

											loadCascade(id, value, lookupComponent.getFieldName(), false);
										}
									}

								}
							}
						}

					}

					// Runs only after the cascade reply has been handled, so dependents are
					// cleared before the new filters are set.
					if (associate) {
						loadAssociateCascade(id, fieldName, value);
					}
				}
			}
		});
	}

	/**
	 * Starts the field-mapping backfill for this selection, then fetches the cascade rules. For an
	 * associate item, the component named by mainField takes the first result's name and id, and
	 * the walk repeats upward for it. For a main item, the component named by associateField gets
	 * a filter; with relation field "parentId", id "42" and value "North", the filter is
	 * parentId='42' and the shown filter is parentId='North'.
	 */
	private void loadAssociateCascade(final String id, final String fieldName, final String value) {

		RequestParams params = new RequestParams();
		params.put("id", id);
		params.put("fieldName", fieldName);
		params.put("entity", "Account");

		backFillField(id, fieldName);

		HttpUtils.post("mobileApp/getCascade", params, new JsonResponseHandler() {

			@Override
			public void onSuccess(String content) {

				if (!JsonUtil.isValidJson(content)) {
					ToastUtils.show(AccountDetailActivity.this, "网络数据出错");
					return;
				} else if (JsonUtil.hasError(content)) {
					ToastUtils.show(AccountDetailActivity.this, "引用数据获取失败");
				} else {
					Gson gson = new Gson();
					LookupCascade cascadeData = gson.fromJson(content, new TypeToken<LookupCascade>() {
					}.getType());
					List<CascadeItem> cascade = cascadeData.getCascade();

					if (cascade != null) {

						for (CascadeItem item : cascade) {

							if (item.isAssociate()) {

								for (MobileBaseLayoutComponent component : components) {

									if (item.getMainField().equals(component.getFieldName())) {

										if (component instanceof LookupComponent) {
											LookupComponent lookupComponent = (LookupComponent) component;

											List<CascadeResultItem> result = item.getResult();
											// With an empty result, the component's value is left
											// unchanged.
											if (!result.isEmpty()) {
												final String name = result.get(0).getName();
												final String id = result.get(0).getId();

												lookupComponent.setValue(name);

												// The value is already set at this point. The id is
												// kept, and the upward walk stops, when the id is
												// unchanged or missing and the component already has
												// a filter; this ends the chain instead of repeating
												// requests.
												if ((id.equals(lookupComponent.getIdValue()) || lookupComponent.getIdValue() == null) && !TextUtils.isEmpty(lookupComponent.getRelationField())) {
													break;
												}

												lookupComponent.setIdValue(id);

												loadAssociateCascade(lookupComponent.getIdValue(), lookupComponent.getFieldName(), lookupComponent.getValue());
											}
											break;
										} else if (component instanceof LookupMultipleComponent) {
											LookupMultipleComponent lookupComponent = (LookupMultipleComponent) component;

											List<CascadeResultItem> result = item.getResult();
											if (!result.isEmpty()) {
												final String name = result.get(0).getName();
												final String id = result.get(0).getId();

												lookupComponent.setValue(name);

												if ((id.equals(lookupComponent.getIdValue()) || lookupComponent.getIdValue() == null) && !TextUtils.isEmpty(lookupComponent.getRelationField())) {
													break;
												}

												lookupComponent.setIdValue(id);

												loadAssociateCascade(lookupComponent.getIdValue(), lookupComponent.getFieldName(), lookupComponent.getValue());
											}
											break;
										}
										// Only the first component whose name matches is updated
										// for each cascade item.
										break;

									}

								}

							} else if (item.isMain()) {
								for (MobileBaseLayoutComponent component : components) {
									if (item.getAssociateField().equals(component.getFieldName())) {

										if (component instanceof LookupComponent) {
											LookupComponent lookupComponent = (LookupComponent) component;

											Log.i("TAG", item.getAssociateField() + "====" + item.getRelationField() + "='" + id + "'");
											lookupComponent.setRelationField(item.getRelationField() + "='" + id + "'");
											lookupComponent.setRelationFieldShow(item.getRelationField() + "='" + value + "'");
											break;
										} else if (component instanceof LookupMultipleComponent) {
											LookupMultipleComponent lookupComponent = (LookupMultipleComponent) component;

											Log.i("TAG", item.getAssociateField() + "====" + item.getRelationField() + "='" + id + "'");
											lookupComponent.setRelationField(item.getRelationField() + "='" + id + "'");
											lookupComponent.setRelationFieldShow(item.getRelationField() + "='" + value + "'");
											break;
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
	 * Asks the server which form fields to fill from the chosen record. Each mapping sets every
	 * component whose name equals destName, using destLabel when present and destValue otherwise.
	 * A mapping without destName matches no component.
	 */
	private void backFillField(String id, String field) {

		RequestParams params = new RequestParams();
		params.put("action", "backFillField");
		params.put("id", id);
		params.put("entity", "Account");
		params.put("field", field);
		params.put("actionType", actionType);
		
		HttpUtils.post("customizedSystemCtrl/fieldMappingManager", params, new JsonResponseHandler() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(String content) {

				// The body is checked with isValidJson first. Any valid reply without an error
				// message is parsed as a mapping list.
				if (!JsonUtil.isValidJson(content) || JsonUtil.hasError(content)) {
					ToastUtils.show(AccountDetailActivity.this, "引用数据获取失败");
				} else {
					Gson gson = new Gson();
					List<Map<String, String>> mappings = gson.fromJson(content, new TypeToken<List<Map<String, String>>>() {
					}.getType());
					if (mappings != null && !mappings.isEmpty()) {
						for (Map<String, String> mapping : mappings) {
							for (MobileBaseLayoutComponent component : components) {
								if (component.getFieldName().equals(mapping.get("destName"))) {
									String destLabel = mapping.get("destLabel");
									if (destLabel == null) {
										component.setValue(mapping.get("destValue"));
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
}
