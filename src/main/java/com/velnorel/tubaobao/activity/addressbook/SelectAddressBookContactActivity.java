/*
 * Lets the user pick one or several users from a server-side user list and sends the picks back to
 * the caller. The list loads in pages of 50, and the search box filters it. loadContacts picks one
 * of two request paths from the intent's selectParam. Each response either replaces or extends
 * dataList, and showContacts turns that list into ContactBean rows. The first non-empty result
 * builds the adapter in setupListView, and later results only refresh it. The firstResult offset
 * and the searchText field are shared by every request and callback. Picks live in
 * selectedContacts and survive reloads. The done button returns them as a JSON extra.
 */
package com.velnorel.tubaobao.activity.addressbook;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.crm.account.QuickAlphabeticBar;
import com.velnorel.tubaobao.activity.crm.listview.XListView;
import com.velnorel.tubaobao.adapter.crm.account.SelectContactsToSendAdapter;
import com.velnorel.tubaobao.model.DynamicListViewJsonEntity;
import com.velnorel.tubaobao.model.MaterialIcon;
import com.velnorel.tubaobao.model.crm.account.ContactBean;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.DateFormatUtil;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.PinyinUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.widget.ClearEditText;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SelectAddressBookContactActivity extends BaseActivity implements
		XListView.PullListener {
	private SelectContactsToSendAdapter contactAdapter;
	private XListView listView;
	private QuickAlphabeticBar alphabeticBar;
	private List<Map<String, String>> dataList;
	private ClearEditText filterEdit; // 模糊查询

	private TextView titleText;
	private ImageView doneImage;
	private ImageView backImage;
	private Button selectAllButton;
	private Button deselectAllButton;
	/**
	 * Picks made so far, kept across searches and page loads. showContacts puts these same objects
	 * back into each reloaded list, so a selection still shows after the list is rebuilt.
	 */
	private List<ContactBean> selectedContacts = new ArrayList<ContactBean>();
	private TextView emptyText;

	private String selectParam; // 参数(选择单个还是多个）
	private TextView fastPositionText;

	private String fromType;

	private String noticeRange; // 公告范围
	/**
	 * Offset of the page being requested. A new search or a refresh sets it to 0, onLoadMore adds
	 * 50, and a failed load-more subtracts 50 again.
	 */
	private int firstResult;
	private String fromEntityId;
	private String fromEntity;
	private String entityName;
	private String unitId;
	/**
	 * The latest text typed in the filter box. Each callback compares its own captured text with
	 * this field to tell whether its response is stale.
	 */
	private String searchText = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_contacts_to_send_activity);
		// findView
		listView = (XListView) this
				.findViewById(R.id.select_contacts_tosend_activity_listview);
		titleText = (TextView) this.findViewById(R.id.topbar_title);
		listView.setEmptyView(findViewById(R.id.emptyText));
		fastPositionText = (TextView) this
				.findViewById(R.id.select_contacts_tosend_activity_fast_position);
		alphabeticBar = (QuickAlphabeticBar) findViewById(R.id.select_contacts_tosend_activity_fast_scroller);
		doneImage = (ImageView) this.findViewById(R.id.btn_done);
		backImage = (ImageView) this.findViewById(R.id.select_contacts_btn_return);
		selectAllButton = (Button) this
				.findViewById(R.id.select_contacts_tosend_activity_select_all);
		deselectAllButton = (Button) this
				.findViewById(R.id.select_contacts_tosend_activity_deselect_all);
		emptyText = (TextView) this.findViewById(R.id.empty_text);

		selectAllButton.setVisibility(View.GONE);
		deselectAllButton.setVisibility(View.GONE);
		emptyText.setVisibility(View.GONE);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		// Pull-down calls onRefresh and pull-up calls onLoadMore on this activity.
		listView.setXListViewListener(this);

		// The activity itself is the click listener, so tapping back reaches onClick below and
		// closes the screen.
		backImage.setOnClickListener(this);
		// get values from intent
		selectParam = getIntent().getStringExtra("selectParam");
		fromType = getIntent().getStringExtra("fromType");
		noticeRange = getIntent().getStringExtra("noticeRange");
		fromEntityId = getIntent().getStringExtra("fromEntityId");
		fromEntity = getIntent().getStringExtra("fromEntity");
		entityName = getIntent().getStringExtra("entityName");
		unitId = getIntent().getStringExtra("unitId");

		filterEdit = (ClearEditText) findViewById(R.id.select_contacts_tosend_activity_filter_edit_bydepartment);
		filterEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// A new search term restarts paging at the first page. Every keystroke fires a
				// silent request with no toast.
				firstResult = 0;
				searchText = s.toString();
				loadContacts(false, true, searchText);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// First load with empty search text. It is silent, so no "already latest" toast appears on
		// open.
		loadContacts(false, true, searchText);
		doneImage.setImageDrawable(MaterialIcon.getDrawable(this, "ic_done",
				Color.parseColor("#ffffff"), 64));
		// The title depends on the selection mode. Any other selectParam value leaves the title
		// from the layout.
		if (selectParam.equals("MultiSelect")) {
			titleText.setText("选择人员");
		} else if (selectParam.equals("SingleSelection")) {
			titleText.setText("选择负责人");
		} else if (selectParam.equals("IsAssignSelect")) {
			titleText.setText("选择人员");
		}

		// The done button is only wired when the caller named itself in selectfromActivity. Only
		// EventActivity and FreshActivity get a result, as a Gson JSON array of the selected
		// ContactBeans under the extra "list".
		if (null != getIntent().getStringExtra("selectfromActivity")) {
			doneImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if ("EventActivity".equals(getIntent().getStringExtra(
							"selectfromActivity"))
							|| "FreshActivity".equals(getIntent()
									.getStringExtra("selectfromActivity"))) {
						// 新建活动跳转---选择人员返回
						Gson gson = new Gson();
						String selectedcontactsjson = gson
								.toJson(selectedContacts);
						Intent intent = new Intent();
						intent.putExtra("list", selectedcontactsjson);
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			});
		}
	}

	/**
	 * Closes the screen with the exit transition. In the shown code only the back image is routed
	 * here.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		this.finish();
		ActivityTransitionUtils.applyExitTransition(this);
	}

	/**
	 * isLoadMore appends the response to dataList instead of replacing it. silent suppresses the
	 * "already latest" toast on a refresh. searchText is captured so a late response for older
	 * text can be dropped. In IsAssignSelect mode the work goes to loadAssignableUsers.
	 */
	private void loadContacts(final boolean isLoadMore, final boolean silent,
			final String searchText) {

		if ("IsAssignSelect".equals(selectParam)) {
			loadAssignableUsers(isLoadMore, silent, searchText);
		} else {
			String postUrl = "mobileApp/queryListView";
			RequestParams params = new RequestParams();
			// escape single quotes so the search text stays inside the criteria literal
			String criteriaText = searchText == null ? null : searchText
					.replace("'", "''");
			// For these two entities the assign-list endpoint is used, and it also gets the source
			// entity id and type. Its criteria has no order-by clause, while the general query
			// sorts by userName.
			if ("e__wlyy".equals(fromEntity) || "e__tqdj".equals(fromEntity)) {
				postUrl = "mobileTBB/getAssignList";
				params.put("firstResult", firstResult);
				params.put("maxResults", 50);
				params.put("entityName", "User");
				params.put("entityId", fromEntityId);
				params.put("fromEntity", fromEntity);
				// The requested columns are joined with "@@@". showContacts reads these same keys
				// from each returned row.
				params.put("fieldNames",
						"userName@@@mobilePhone@@@userId@@@myAvatar");
				params.put("criteria", "( userName like '%" + criteriaText
						+ "%' or mobilePhone like '%" + criteriaText
						+ "%' ) AND isDisabled<>1 ");
			} else {// 其他的查询
				params.put("firstResult", firstResult);
				params.put("maxResults", 50);
				params.put("entityName", "User");
				params.put("fieldNames",
						"userName@@@mobilePhone@@@userId@@@myAvatar");
				params.put("criteria", "( userName like '%" + criteriaText
						+ "%' or mobilePhone like '%" + criteriaText
						+ "%' ) AND isDisabled<>1 order by userName ");
			}
			HttpUtils.post(postUrl, params,
					new JsonResponseHandler() {

						@Override
						public void onSuccess(String json) {
							LogUtils.logError("AsyncHttpClient", json);
							// Drops responses for text that is no longer in the box. For example,
							// typing "ab" sends requests for "a" and "ab". If the "a" reply comes
							// back last, it is ignored, so it cannot overwrite the "ab" list.
							if (!searchText.equals(SelectAddressBookContactActivity.this.searchText)) {
								return;
							}
							stopListLoading();
							if (!JsonUtil.isJson(json)) {
								if (isLoadMore) {
									// Undoes the +50 from onLoadMore so the next pull asks for the
									// same page again. For example, 50 becomes 100 on load-more,
									// and a failure puts it back to 50.
									firstResult -= 50;
								}
								Toast.makeText(SelectAddressBookContactActivity.this,
										"请求数据发生错误", Toast.LENGTH_SHORT).show();
							} else {
								// A noData reply only shows its message. The list stays as it was,
								// and firstResult is not rolled back.
								if (JsonUtil.hasKey(json, "noData")) {
									Toast.makeText(
											SelectAddressBookContactActivity.this,
											JsonUtil.getValue(json, "noData"),
											Toast.LENGTH_SHORT).show();
								} else if (JsonUtil.hasError(json)) {
									if (isLoadMore) {
										firstResult -= 50;
									}
									Toast.makeText(SelectAddressBookContactActivity.this,
											JsonUtil.getErrorMessage(json), Toast.LENGTH_SHORT)
											.show();
								} else { // show list view
									// parse json
									DynamicListViewJsonEntity loadedDataEntity = JsonUtil
											.parseListViewEntity(json);
									// show refresh info
									if (isLoadMore) {
										// An empty page on load-more means the end of the list, so
										// the footer switches to "no more data".
										if (loadedDataEntity.getData().size() < 1) {
											ToastUtils
													.showRes(SelectAddressBookContactActivity.this,
															R.string.event_list_inform_more_data);
											listView.showNoMoreData();
										} else {
											listView.resetLoadMore();
										}
										if (dataList == null) {
											dataList = new ArrayList<Map<String, String>>();
										}
										dataList.addAll(loadedDataEntity
												.getData());
									} else {
										if (!silent) {
											ToastUtils
													.showRes(SelectAddressBookContactActivity.this,
															R.string.is_new_already);
										}
										// A full page of 50 means more rows may follow. Fewer
										// means this was the last page. If there are exactly 50
										// matches in total, the footer stays enabled, and the next
										// load-more returns empty and then shows "no more data".
										if (loadedDataEntity.getData().size() == 50) {
											listView.resetLoadMore();
										} else {
											listView.showNoMoreData();
										}
										// when refresh, reset the data list.
										dataList = loadedDataEntity.getData();
									}
									// The general query has no department or role fields, so
									// isAssign is false.
									showContacts(dataList, false);
								}
							}

						}

					});
		}

	}

	/**
	 * 请求可指派的User的数据
	 */
	private void loadAssignableUsers(final boolean isLoadMore,
			final boolean silent, final String searchText) {

		// The raw search text goes in its own parameter, not in a criteria string. The id list is
		// sent only for the two entity names checked below.
		RequestParams params = new RequestParams();
		params.put("entityName", entityName);
		params.put("unitId", unitId);
		params.put("firstResult", firstResult);
		params.put("maxResults", 50);
		params.put("searchText", searchText);
		// 指派的数据Id
		if ("e__wlyy".equals(entityName) || "e__tqdj".equals(entityName)) {
			params.put("ids", fromEntityId);
		}

		HttpUtils.post("mobileApp/tbbAssignUser",
				params, new JsonResponseHandler() {

					@Override
					public void onSuccess(String json) {
						if (!searchText.equals(SelectAddressBookContactActivity.this.searchText)) {
							return;
						}
						stopListLoading();
						if (!JsonUtil.isJson(json)) {
							if (isLoadMore) {
								firstResult -= 50;
							}
							Toast.makeText(SelectAddressBookContactActivity.this,
									"请求数据发生错误", Toast.LENGTH_SHORT).show();
						} else {
							if (JsonUtil.hasError(json)) {
								if (isLoadMore) {
									firstResult -= 50;
								}
								Toast.makeText(SelectAddressBookContactActivity.this,
										JsonUtil.getErrorMessage(json), Toast.LENGTH_SHORT)
										.show();
							} else { // show list view
								// parse json
								List<Map<String, String>> tempList = JsonUtil.fromJson(
										JsonUtil.getValue(
												json, "data"),
										new TypeToken<ArrayList<Map<String, String>>>() {
										});
								// show refresh info
								if (isLoadMore) {
									if (tempList.size() < 1) {
										ToastUtils
												.showRes(SelectAddressBookContactActivity.this,
														R.string.event_list_inform_more_data);
										listView.showNoMoreData();
									} else {
										listView.resetLoadMore();
									}
									if (dataList == null) {
										dataList = new ArrayList<Map<String, String>>();
									}
									dataList.addAll(tempList);
								} else {
									if (!silent) {
										ToastUtils
												.showRes(SelectAddressBookContactActivity.this,
														R.string.is_new_already);
									}
									if (tempList.size() == 50) {
										listView.resetLoadMore();
									} else {
										listView.showNoMoreData();
									}
									// when refresh, reset the data list.
									dataList = tempList;
								}
								// true makes showContacts copy businessUnitId and roleId onto each
								// contact.
								showContacts(dataList, true);

							}
						}

					}

				});
	}

	/**
	 * Builds one ContactBean per user map. A user that matches a selected contact by userId reuses
	 * that object, marked selected. Any other user gets a new bean, and its sort key is the
	 * upper-cased pinyin of userName for the alphabetic bar. The adapter is created only once some
	 * rows exist. After that, every result is pushed to it, even an empty one, so the list can be
	 * cleared.
	 */
	private void showContacts(
			List<Map<String, String>> loadedDataEntityfinal, boolean isAssign) {
		ArrayList<ContactBean> contacts = new ArrayList<ContactBean>();
		boolean isSelected;
		for (Map<String, String> user : loadedDataEntityfinal) {
			isSelected = false;
			for (ContactBean selected : selectedContacts) { // 如果全局有选择的，直接默认选中
				if (selected.getUserId().equals(user.get("userId"))) {
					selected.setSelected(1);
					contacts.add(selected);
					isSelected = true;
					break;
				}
			}
			if (!isSelected) { // 全局中没有选择
				ContactBean contact = new ContactBean();
				if (user.containsKey("myAvatar")) {
					contact.setHeadImg(user.get("myAvatar"));
				}
				if (user.containsKey("mobilePhone")) {
					contact.setPhoneNum(user.get("mobilePhone"));
				}
				contact.setDisplayName(user.get("userName"));
				contact.setUserId(user.get("userId"));
				if (isAssign) {
					if (user.containsKey("businessUnitId")) {
						// The raw businessUnitId and roleId values are stored as the department
						// and role names.
						contact.setDepartmentName(user.get("businessUnitId"));
					}
					if (user.containsKey("roleId")) {
						contact.setRoleName(user.get("roleId"));
					}
				}
				// Every contact gets photo id 0.
				contact.setPhotoId(new Long(0));
				contact.setSortKey(PinyinUtils.toPinyin(user.get("userName"))
						.toUpperCase());
				contacts.add(contact);
			}
		}
		if (contacts.size() > 0 || contactAdapter != null) {
			if (contactAdapter == null) {
				setupListView(contacts, isAssign);
			} else {
				contactAdapter.notifyDataChanged(contacts);
			}
		}
	}

	// 多选，
	private void updateContactSelection(boolean isSelectedPar,
			ContactBean contact, int position) {
		if (isSelectedPar) {
			// 从选择状态改成未选择状态
			SelectContactsToSendAdapter.isSelected.put(position, false);
			selectedContacts.remove(contact);
		} else {
			// 从原来的状态改成选择状态
			SelectContactsToSendAdapter.isSelected.put(position, true);
			selectedContacts.add(contact);

		}
	}

	// 单选逻辑
	private void updateSingleSelection(boolean isSelectedPar,
			ContactBean contact, int position) {
		if (isSelectedPar) {
			// 从选择状态改成未选择状态
			SelectContactsToSendAdapter.isSelected.put(position, false);
			selectedContacts.remove(contact);
		} else {
			// 当有选择状态：清空所有以前的选择，
			if (selectedContacts.size() > 0) {
				ContactBean temp = null;
				int size = contactAdapter.getCount();
				for (int i = 0; i < size; i++) {
					if (SelectContactsToSendAdapter.isSelected.get(i)) {
						SelectContactsToSendAdapter.isSelected.put(i, false);
						temp = (ContactBean) contactAdapter.getItem(i);
						selectedContacts.remove(temp);
					}
				}
				selectedContacts.clear();
			}
			SelectContactsToSendAdapter.isSelected.put(position, true);
			selectedContacts.add(contact);
		}
	}

	/**
	 * Called once, for the first non-empty result. It creates the adapter, hooks the alphabetic
	 * bar to the list and installs the click handler that runs the selection rules.
	 */
	private void setupListView(final List<ContactBean> allContactCpy,
			final boolean isAssign) {
		contactAdapter = new SelectContactsToSendAdapter(
				SelectAddressBookContactActivity.this, allContactCpy,
				alphabeticBar, isAssign);
		listView.setAdapter(contactAdapter);
		alphabeticBar.init(this);
		alphabeticBar.setListView(listView);
		alphabeticBar.setHight(alphabeticBar.getHeight());
		alphabeticBar.setVisibility(View.VISIBLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list's click positions are one higher than adapter indexes, so position - 1
				// is the adapter row and the isSelected key.
				ContactBean item = (ContactBean) contactAdapter
						.getItem(position - 1);
				boolean isSelected = (Boolean) SelectContactsToSendAdapter.isSelected
						.get(position - 1);
				// Single-select and assign modes both use the one-pick logic.
				if ("SingleSelection".equals(selectParam)
						|| "IsAssignSelect".equals(selectParam)) {
					updateSingleSelection(isSelected, item, position - 1);
				} else if ("FreshActivity".equals(getIntent().getStringExtra(
						"selectfromActivity"))
						&& "MultiSelect".equals(selectParam)) {
					// A notice-range pick must have its userId inside the noticeRange string,
					// checked as a substring. For example, with noticeRange "u1,u2", the user "u3"
					// is refused. An empty range allows anyone.
					if ("noticeReturnRange".equals(fromType)
							&& !TextUtils.isEmpty(noticeRange)
							&& noticeRange.indexOf(item.getUserId()) < 0) {
						ToastUtils.showText(SelectAddressBookContactActivity.this,
								"无法选择公告范围之外的用户");
						return;
					}
					updateContactSelection(isSelected, item, position - 1);
				} else {
					// Multi-select from other callers refuses the current user. Any other
					// selectParam value ignores the click.
					if ("MultiSelect".equals(selectParam)) { // 非活动创建，进行多选
						if (item.getUserId().equals(
								WiseApplication.getCurrentUserId())) {
							ToastUtils.showText(SelectAddressBookContactActivity.this,
									"不能选择自己");
							return;
						}
						updateContactSelection(isSelected, item, position - 1);
					}
				}
				// Redraws the rows so each checkbox shows the updated isSelected map.
				contactAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onRefresh() {
		// A manual refresh starts again from the first page and, not being silent, shows the
		// "already latest" toast.
		firstResult = 0;
		loadContacts(false, false, searchText);
	}

	@Override
	public void onLoadMore() {
		// Moves to the next page of 50. loadContacts moves it back if the request fails.
		firstResult += 50;
		loadContacts(true, false, searchText);
	}

	/**
	 * Ends both the header and footer loading states and stamps the current time as the last
	 * refresh.
	 */
	private void stopListLoading() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(DateFormatUtil.formatDateTime(new Date()));
	}
}
