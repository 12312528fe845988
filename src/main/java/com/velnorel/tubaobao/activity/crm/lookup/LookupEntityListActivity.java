/*
 * Shows a pageable, searchable list of records of a lookup entity so the user can pick one for a
 * form field, then hands the chosen record's values back to the screen that started it. Launch
 * extras set the query, and every list load (first page, search, refresh, load more, reload after
 * create) changes the one shared requestParams object before calling loadLookupList, which posts
 * to "mobileApp/lookupShowListSearch". A row tap, or a record made through a create screen and
 * fetched again by its new id, becomes idValue, fieldValue, extraData and backfillData extras with
 * result code 2001. A generation counter drops list responses that arrive after the list was
 * cleared.
 */
package com.velnorel.tubaobao.activity.crm.lookup;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.crm.account.AccountContactCompositeCreateActivity;
import com.velnorel.tubaobao.activity.crm.account.ContactDetailActivity;
import com.velnorel.tubaobao.activity.crm.listview.XListView;
import com.velnorel.tubaobao.activity.customizable.GenericActivity;
import com.velnorel.tubaobao.adapter.crm.account.DynamicAdapter;
import com.velnorel.tubaobao.model.crm.lookup.LookupListItem;
import com.velnorel.tubaobao.model.crm.lookup.LookupListItemField;
import com.velnorel.tubaobao.model.privilege.Privileges;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.StringUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.widget.ClearEditText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LookupEntityListActivity extends BaseActivity implements
		XListView.PullListener {
	private String fieldName;// 查寻字段
	/**
	 * Its entry under fieldName labels the create button; when the extra is absent the map stays
	 * null and no create button is set up.
	 */
	private HashMap<String, String> createNameMap;
	private String lookupEntity;// 查询实体
	private String lookupShowFields;// 查询实体显示字段名
	/**
	 * Sent to the server as cascadeQuery; the Contact create path also splits it on "=" to get an
	 * account id.
	 */
	private String relationField;//关联显示字段
	private String relationFieldShowValue;// 关联显示实体字段的显示值
	private HashMap<String, String> fieldMapping;// 查询后，需要回填的字段对应
	private String editLayoutId;// 编辑布局ID，传入时随结果返回
	/**
	 * Backing list handed to the adapter, so rows are added here and then shown through
	 * notifyDataSetChanged.
	 */
	private List<LookupListItem> items = new ArrayList<LookupListItem>();
	private Handler handler;
	private XListView listView;
	private ClearEditText searchBox;

	private DynamicAdapter adapter;
	/**
	 * Row index sent as firstResult.
	 */
	private int offset = 0;
	private int listGeneration = 0;// 每次清空列表时递增，用于丢弃过期的响应
	private int pageSize = 10;// 每次加载的数据条数
	/**
	 * Reused by every list request, so keys persist between calls: maxResults stays 100 after any
	 * search, and xbkId stays once put.
	 */
	private RequestParams requestParams = new RequestParams();
	private String entityName;
	private String xbkId;

	// 新建后的响应结果
	private Map<String, String> resultMap = new HashMap<String, String>();
	/**
	 * Id of a record made from this screen; sent as lookupEntityId and matched against primary
	 * keys in finishWithSelection.
	 */
	private String createdEntityId = "";
	
	/**
	 * Both flags are false until the privilege response arrives, so a click on create before then
	 * shows the no-privileges toast.
	 */
	private boolean canCreateContact;
	private boolean canCreateAccount;

	/**
	 * Formats the "last refreshed" time shown by the list.
	 */
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lookup_entity_list_activity);

		((ImageView) findViewById(R.id.lookup_entity_act_back_btn))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
						ActivityTransitionUtils.applyExitTransition(LookupEntityListActivity.this);
					}
				});

		Intent intent = getIntent();
		fieldName = intent.getStringExtra("field");
		// Null when the caller passed no map; that null decides whether the create button is set
		// up.
		createNameMap = (HashMap<String, String>) intent.getSerializableExtra("createNameMap");
		lookupEntity = intent.getStringExtra("lookupEntity");
		lookupShowFields = intent.getStringExtra("lookupShowFields");
		relationField = intent.getStringExtra("relationField");
		relationFieldShowValue = intent.getStringExtra("relationFieldShowValue");
		fieldMapping = (HashMap<String, String>) intent
				.getSerializableExtra("fieldMapping");
		editLayoutId = intent.getStringExtra("editLayoutId");
		entityName = intent.getStringExtra("EntityName");
		xbkId = intent.getStringExtra("xbkId");

		searchBox = (ClearEditText) findViewById(R.id.searchbox);
		setupSearchBox();
		loadSearchHint();

		listView = (XListView) findViewById(R.id.lookup_xlistview);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(new LookupItemClickListener());
		handler = new Handler();

		// Setting a non-empty search word fires the text watcher, which runs searchLookup, so
		// loadFirstPage is skipped here to avoid a second load.
		String searchWord = intent.getStringExtra("searchWord");

		if (!StringUtils.isEmpty(searchWord)) {
			searchBox.setText(searchWord);
		} else {
			loadFirstPage();
		}

		if (createNameMap != null) {
			setupCreateButton();
		}

	}

	/**
	 * Asks for the search box hint with the owning entity and the lookup field name as parameters.
	 */
	private void loadSearchHint() {
		// 加载搜索框提示
		RequestParams params = new RequestParams();
		params.put("entity", entityName);
		params.put("lookupField", fieldName);
		loadLookupHint(this, params, searchBox);
	}

	/**
	 * 如果传入了 新建实体名称，才限定可新建
	 */
	private void setupCreateButton() {
		// Runs asynchronously; the create listeners read the flags only when clicked.
		checkPrivileges();
		RelativeLayout newAccountRl = (RelativeLayout) findViewById(R.id.newAccount_rl);
		newAccountRl.setVisibility(View.VISIBLE);

		TextView text = (TextView) findViewById(R.id.tv_new);
		text.setText("新建" + createNameMap.get(fieldName));

		if ("Contact".equals(lookupEntity)) {
			newAccountRl.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (canCreateContact) {
						Intent intent = new Intent(LookupEntityListActivity.this,
								ContactDetailActivity.class);
						intent.putExtra("pageStatus", "NEWPAGE");
						intent.putExtra("isLookupCreate", true);
						// relationField and relationFieldShowValue look like key=value pairs; for
						// example "accountId='A1'" and "accountId='Acme'" prefill account id A1
						// and name Acme after the quotes are removed.
						if (relationField != null && relationFieldShowValue != null
								&& !"".equals(relationField) && !"".equals(relationFieldShowValue)) {
							String[] ar1 = relationField.split("=");
							String[] ar2 = relationFieldShowValue.split("=");
							if ("accountId".equals(ar1[0]) && "accountId".equals(ar2[0])) {
								intent.putExtra("accountId", ar1[1].replace("'", ""));
								intent.putExtra("accountName", ar2[1].replace("'", ""));
							}
						}
						// Request code 2032 is the one onActivityResult checks, together with
						// result code 2033, before reloading the new record.
						startActivityForResult(intent, 2032);
					} else {
						ToastUtils.showToast(LookupEntityListActivity.this,R.string.no_privileges);
					}

				}
			});
		} else if ("Account".equals(lookupEntity)) {
			newAccountRl.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (canCreateAccount) {
						Intent intent = new Intent(LookupEntityListActivity.this,
								AccountContactCompositeCreateActivity.class);
						intent.putExtra("pageStatus", "NEWPAGE");
						intent.putExtra("initFormAccountListFlag", "true");
						intent.putExtra("isLookupCreate", true);
						startActivityForResult(intent, 2032);
					} else {
						ToastUtils.showToast(LookupEntityListActivity.this,R.string.no_privileges);
					}

				}
			});

		} else {
			// Entities other than Contact and Account open the generic form, with no privilege
			// check.
			newAccountRl.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(LookupEntityListActivity.this,
							GenericActivity.class);
					intent.putExtra("entityName", lookupEntity);
					intent.putExtra("pageStatus", "NEWPAGE");
					intent.putExtra("isLookupCreate", true);
					startActivityForResult(intent, 2032);
				}
			});
		}
	}

	private void setupSearchBox() {
		// Returns false so the box still handles the touch normally after taking focus.
		searchBox.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				searchBox.setFocusable(true);
				searchBox.setFocusableInTouchMode(true);
				searchBox.requestFocus();
				return false;
			}
		});

		searchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit starts a fresh search; older responses still in flight are dropped
				// through the generation check.
				searchLookup(s.toString());
			}

		});

	}

	/**
	 * 首次加载数据
	 */
	private void loadFirstPage() {
		// On the first load offset is 0, so the first 10 rows are asked for with an empty search
		// text.
		requestParams.put("entityName", entityName);
		requestParams.put("lookupEntity", lookupEntity);
		requestParams.put("lookupShowFields", lookupShowFields);
		requestParams.put("firstResult", String.valueOf(offset));
		requestParams.put("maxResults", String.valueOf(pageSize));
		requestParams.put("cascadeQuery", relationField );
		requestParams.put("fieldName", fieldName);
		//搜索词
		requestParams.put("searchText", "");
		loadLookupList(false);
	}

	@Override
	public void onRefresh() {
		// Waits two seconds, then clears the list and loads again from row 0.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				clearItems();
				offset = 0;
				requestParams.remove("firstResult");
				requestParams.put("firstResult", String.valueOf(offset));
				loadLookupList(false);
				// Stops the pull indicator right after the request is sent, without waiting for
				// the response.
				stopListLoading();
			}
		}, 2 * 1000);

	}

	@Override
	public void onLoadMore() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Each load-more moves the window past the rows already shown, for example
				// firstResult 0, then 10, then 20 with 10-row pages.
				offset = items.size();
				// Removed before put so the key holds a single value.
				requestParams.remove("firstResult");
				requestParams.put("firstResult", String.valueOf(offset));
				loadLookupList(false);
				stopListLoading();
			}
		}, 2 * 1000);

	}

	/**
	 * Ends both pull indicators and stamps the current time as the refresh time.
	 */
	private void stopListLoading() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(dateFormat.format(new Date()));
	}

	/**
	 * 
	 * @param isCreate
	 *            为true表示新建，false表示 查询或者下拉上拉
	 */
	private void loadLookupList(final boolean isCreate) {
		//xbkId 仅用于 e__dj 实体的 c__chanpindalei 字段
		if(xbkId!= null && !"".equals(xbkId) &&"e__dj".equals(entityName) && "c__chanpindalei".equals(fieldName)){
			// xbkId is added only when it is non-empty and the entity and field match exactly.
			requestParams.put("xbkId", xbkId);
		}
		if (isCreate) {
			requestParams.put("lookupEntityId", createdEntityId);
		} else {
			// Ensures list loads after a create reload are not still filtered to the created
			// record.
			requestParams.remove("lookupEntityId");
		}

		// Snapshot of the generation; if clearItems runs before the reply arrives, the counts
		// differ and the reply is ignored.
		final int generation = listGeneration;
		HttpUtils.sendRequest("mobileApp/lookupShowListSearch",
				requestParams, new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						// Create reloads skip the check, since they close the screen instead of
						// filling the list.
						if (!isCreate && generation != listGeneration) {
							return;
						}
						Log.d("LookupRespones", response);
						if (JsonUtil.isErrorResponse(response)) {
							ToastUtils.showText(LookupEntityListActivity.this, "数据获取失败");
						} else {
							Gson g = new Gson();
							List<LookupListItem> result = g.fromJson(response,
									new TypeToken<List<LookupListItem>>() {
									}.getType());
							if (!isCreate) {// 如果是新建，就不在列表显示了
								items.addAll(result);
								// A short page means the server has no more rows; for example 7
								// rows against a pageSize of 10 shows the no-more-data footer.
								if(result.size()<pageSize){
									listView.showNoMoreData();
								}
								// The adapter is made once on the first successful response and
								// keeps the same items list afterwards.
								if (adapter == null) {
									adapter = new DynamicAdapter(
											LookupEntityListActivity.this, items);
									listView.setAdapter(adapter);
								}
								adapter.notifyDataSetChanged();
							} else {

								// A create reload returns the fetched record to the caller instead
								// of listing it.
								finishWithSelection(result);

							}
						}

					}
				});

	}

	private void searchLookup(String searchText) {
		requestParams.put("entityName", entityName);
		requestParams.put("fieldName", fieldName);
		requestParams.put("lookupEntity", lookupEntity);
		requestParams.put("lookupShowFields", lookupShowFields);
		requestParams.put("cascadeQuery", relationField);
		
		// A search always restarts at row 0 and asks for up to 100 rows.
		offset = 0;
		requestParams.remove("firstResult");
		requestParams.put("firstResult", String.valueOf(offset));
		requestParams.remove("maxResults");
		requestParams.put("maxResults", "100");
		// criteria is cleared, so only searchText filters this query.
		requestParams.remove("criteria");
		requestParams.remove("searchText");
		requestParams.put("searchText", searchText);
		// Clears rows and bumps the generation before sending, so replies to the previous search
		// are dropped.
		clearItems();
		loadLookupList(false);
	}

	private void clearItems() {
		// Incremented even when the list is already empty, so any pending response is still
		// discarded.
		listGeneration++;
		if (items != null && items.size() > 0) {
			items.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				// Indicators are stopped here only when rows were cleared and an adapter exists.
				stopListLoading();
			}
		}
	}

	/**
	 * Finishes with the same exit transition as the back image's click listener.
	 */
	public void back(View view) {
		finish();
		ActivityTransitionUtils.applyExitTransition(this);
	}

	/**
	 * 检查新建联系人和新建客户的权限
	 */
	private void checkPrivileges() {
		// Both privilege codes go to the server as one JSON list, and the reply maps each code to
		// a boolean.
		List<Integer> pCodeList = new ArrayList<Integer>();
		pCodeList.add(Privileges.CREATE_CONTACT.getCode());
		pCodeList.add(Privileges.CREATE_ACCOUNT.getCode());
		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtil.toJson(pCodeList));
		HttpUtils.sendRequest("mobileApp/checkPrivileges", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						LogUtils.logDebug("AsyncHttpClient", response);
						if (JsonUtil.isErrorResponse(response)) {
							Toast.makeText(
									LookupEntityListActivity.this,
									getString(R.string.request_data_wrong),
									Toast.LENGTH_SHORT).show();
						} else {
							Map<Integer, Boolean> result = JsonUtil
									.fromJson(response,
											new TypeToken<Map<Integer, Boolean>>() {
											});

							// The flags come from the map entries for the two codes sent.
							canCreateContact = result.get(Privileges.CREATE_CONTACT.getCode());
							canCreateAccount = result.get(Privileges.CREATE_ACCOUNT.getCode());
						}

					}
				});

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a 2033 result from one of the create screens started with request 2032 is handled.
		if (requestCode == 2032 && resultCode == 2033) {

			// When coverIds is present, its first comma-separated id is used; "A1,A2" gives
			// entityId A1.
			String covertAccountRid = data.getStringExtra("coverIds");
			if (covertAccountRid != null && !"".equals(covertAccountRid)) {
				String[] ary = covertAccountRid.split(",");
				resultMap.put("entityId", ary[0]);
			} else {
				// Otherwise the create response JSON that matches the lookup entity type is parsed
				// into the map.
				if ("Contact".equals(lookupEntity)) {
					resultMap = JsonUtil.parseToMap(data.getStringExtra("createContactResponse"));
				} else if("Account".equals(lookupEntity)){
					resultMap = JsonUtil.parseToMap(data.getStringExtra("createAccountResponse"));
				} else{
					resultMap = JsonUtil.parseToMap(data.getStringExtra("createGenericResponse"));
				}
			}

			// Without an entityId nothing is reloaded and the screen stays open.
			if (resultMap != null && resultMap.containsKey("entityId")) {
				createdEntityId = resultMap.get("entityId");
				offset = 0;
				requestParams.remove("firstResult");
				requestParams.put("firstResult", String.valueOf(offset));
				// Reloads from row 0 with lookupEntityId set; the reply goes to
				// finishWithSelection.
				loadLookupList(true);
			}

		}
	}

	/**
	 * Picks the record to return from the create reload and returns it in the same way as a row
	 * tap.
	 */
	private void finishWithSelection(List<LookupListItem> result) {
		List<LookupListItemField> items = new ArrayList<LookupListItemField>();
		// A single row is taken as is; with several rows, the one whose primary key equals
		// createdEntityId is taken, and if none matches the field list stays empty, so every
		// returned extra is blank.
		if (result != null && result.size() == 1) {
			items = result.get(0).getFields();
		} else if (result != null && result.size() > 1) {
			// 找出主键等于新建实体ID的那一项，找不到则为空
			search:
			for (LookupListItem lookupListItem : result) {
				if (lookupListItem != null && lookupListItem.getFields() != null) {
					for (LookupListItemField lookupListItemField : lookupListItem.getFields()) {
						if (lookupListItemField.getIsEntityPrimaryKey()) {
							String fieldValue = lookupListItemField
									.getFieldValue();
							if (fieldValue != null
									&& !"".equals(fieldValue)
									&& fieldValue.equals(createdEntityId)) {
								items = lookupListItem.getFields();
								break search;
							}
						}
					}
				}
			}
		}

		// If several fields are marked as show fields, the last one wins.
		String fieldValue = "";
		HashMap<String, String> extradata = new HashMap<String, String>();
		String idValue = "";
		for (LookupListItemField field : items) {
			if (field.getIsEntityPrimaryKey()) {
				idValue = field.getFieldValue();
			}

			if (field.getIsShowField()) {
				fieldValue = field.getFieldValue();
			}

			// extraData keeps every field; a reference field adds a second key, so field "owner"
			// with id 7 gives "owner" and "owner-value"=7.
			extradata.put(field.getFieldName(), field.getFieldValue());
			if (field.getIsRefField()) {
				extradata.put(field.getFieldName() + "-value",
						field.getIdValue());
			}

		}
		
		HashMap<String, String> valueMap = new HashMap<String, String>();//回填字段

		// With a mapping, only mapped fields are backfilled, under their target names, and fields
		// without a mapping are dropped.
		if (fieldMapping != null) {
			for (LookupListItemField field : items) {
				if (fieldMapping.containsKey(field.getFieldName())) {
					valueMap.put(fieldMapping.get(field.getFieldName()),
							field.getFieldValue());
					if (field.getIsRefField()) {
						valueMap.put(
								fieldMapping.get(field.getFieldName())
										+ "-value", field.getIdValue());
					}
				}
			}
		} else {

			for (LookupListItemField field : items) {
				valueMap.put(field.getFieldName(), field.getFieldValue());
				if (field.getIsRefField()) {
					valueMap.put(
							field.getFieldName() + "-value",
							field.getIdValue());
				}

			}
			// Without a mapping, every field is backfilled except the lookup field itself.
			valueMap.remove(fieldName);

		}

		// The launching intent is reused as the result, so the caller also gets back its own
		// extras.
		Intent data = getIntent();
		data.putExtra("idValue", idValue);
		data.putExtra("fieldValue", fieldValue);
		data.putExtra("field", fieldName);
		data.putExtra("extraData", extradata);
		data.putExtra("backfillData", valueMap);
		if (editLayoutId != null && !"".equals(editLayoutId.trim())) {
			data.putExtra("editLayoutId", editLayoutId);
		}
		data.putExtra("entityName", entityName);
		// Result code 2001 tells the caller a record was chosen.
		setResult(2001, data);
		finish();
		ActivityTransitionUtils.applyExitTransition(this);
	}

	/**
	 * Builds the same result extras as finishWithSelection, from the tapped row.
	 */
	class LookupItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			LookupListItem item = (LookupListItem) ((ListView) parent)
					.getItemAtPosition(position);

			List<LookupListItemField> items = new ArrayList<LookupListItemField>();
			// A null row or one with no fields gives empty values and empty maps.
			if (item != null && item.getFields() != null) {
				items = item.getFields();
			}

			String fieldValue = "";
			HashMap<String, String> extradata = new HashMap<String, String>();
			String idValue = "";
			for (LookupListItemField field : items) {
				if (field.getIsEntityPrimaryKey()) {
					idValue = field.getFieldValue();
				}

				if (field.getIsShowField()) {
					fieldValue = field.getFieldValue();
				}
				extradata.put(field.getFieldName(), field.getFieldValue());

				if (field.getIsRefField()) {
					extradata.put(field.getFieldName() + "-value",field.getIdValue());
				}

			}

			HashMap<String, String> valueMap = new HashMap<String, String>();//回填字段

			if (fieldMapping != null) {
				for (LookupListItemField field : items) {
					if (fieldMapping.containsKey(field.getFieldName())) {
						valueMap.put(fieldMapping.get(field.getFieldName()),
								field.getFieldValue());
						if (field.getIsRefField()) {
							valueMap.put(
									fieldMapping.get(field.getFieldName())
											+ "-value", field.getIdValue());
						}
					}
				}
			} else {
				for (LookupListItemField field : items) {
					valueMap.put(field.getFieldName(), field.getFieldValue());
					if (field.getIsRefField()) {
						valueMap.put(
								field.getFieldName() + "-value",
								field.getIdValue());
					}

				}
				// Without a mapping, every field except the lookup field itself is backfilled.
				valueMap.remove(fieldName);

			}

			Intent data = getIntent();
			data.putExtra("idValue", idValue);
			data.putExtra("fieldValue", fieldValue);
			data.putExtra("field", fieldName);
			data.putExtra("extraData", extradata);
			data.putExtra("backfillData", valueMap);
			if (editLayoutId != null && !"".equals(editLayoutId.trim())) {
				data.putExtra("editLayoutId", editLayoutId);
			}
			data.putExtra("entityName", entityName);
			// Returns the reused launching intent with result code 2001 and closes the list.
			setResult(2001, data);
			finish();
			ActivityTransitionUtils.applyExitTransition(LookupEntityListActivity.this);
		}

	}
	
}
