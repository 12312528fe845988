/*
 * Edits the detail rows of one master record as a stack of editable blocks inside a scroll view.
 * An adapter builds these blocks once the edit-list layout arrives from the server. Rows come from
 * the caller's dataList when it has any, otherwise from the layout reply, and rows built from
 * field mappings are appended after either. The adapter reports focus changes through a listener
 * so this screen can highlight the label and scroll to it. Saving validates required fields, posts
 * the master id with all detail rows, and on success returns them to the caller.
 */
package com.velnorel.tubaobao.activity.customizable;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.CustomizableLayoutActivity;
import com.velnorel.tubaobao.adapter.CustomizableEditListAdapter;
import com.velnorel.tubaobao.layout.components.customizable.MobileBaseLayoutComponent;
import com.velnorel.tubaobao.model.CustomizableLayoutJsonEntity;
import com.velnorel.tubaobao.model.MappingDataJsonEntity;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 编辑主记录（masterEntityName的masterIdValue，主键名masterIdName）的明细（明细实体entityName）：
 * 每行一个编辑块，可添加、删除行；行数据取调用者传来的dataList，否则取服务器上的明细
 * （mobileApp/queryCustomizableEditListLayout），字段映射mappingDatas带出的行追加在后面；复制报价时
 * 各行去掉ID，保存为新明细。保存（mobileApp/updateWithDetail）成功后以结果码3104带回dataList和masterIdValue
 */
public class GenericDetailEditListActivity extends BaseActivity {

	private String entityName;
	private String masterEntityName;
	private String masterIdName;
	private String masterIdValue;
	private String pageStatus;
	/**
	 * Rows passed in by the caller; when non-empty, they take the place of the server's rows.
	 */
	private List<Map<String, String>> initialRows;
	/**
	 * Each inner list becomes one appended row; see toRows.
	 */
	private ArrayList<ArrayList<MappingDataJsonEntity>> mappingDatas;
	/**
	 * When set, every row loses its id field, so the save creates new detail records instead of
	 * updating existing ones.
	 */
	private boolean isCopyQuote;

	private ScrollView scrollView;
	private LinearLayout container;
	private CustomizableEditListAdapter adapter;
	/**
	 * The component whose label is currently red; it is reset when another component gains focus.
	 */
	private MobileBaseLayoutComponent focusedComponent;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_detail_list_activity);

		Intent intent = getIntent();
		entityName = intent.getStringExtra("entityName");
		masterEntityName = intent.getStringExtra("masterEntityName");
		masterIdName = intent.getStringExtra("masterIdName");
		masterIdValue = intent.getStringExtra("masterIdValue");
		pageStatus = intent.getStringExtra("pageStatus");
		initialRows = (List<Map<String, String>>) intent.getSerializableExtra("dataList");
		mappingDatas = (ArrayList<ArrayList<MappingDataJsonEntity>>) intent.getSerializableExtra("mappingDatas");
		isCopyQuote = intent.getBooleanExtra("isCopyQuote", false);

		findViewById(R.id.generic_detail_list_back_btn).setOnClickListener(this);
		// The shared layout also contains a list view. This screen hides it, uses the scroll
		// container instead, and shows the save and add buttons.
		findViewById(R.id.generic_detail_list_listview).setVisibility(View.GONE);
		scrollView = (ScrollView) findViewById(R.id.generic_detail_list_scroll);
		scrollView.setVisibility(View.VISIBLE);
		container = (LinearLayout) findViewById(R.id.generic_detail_list_container);
		findViewById(R.id.generic_detail_list_save_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.generic_detail_list_save_btn).setOnClickListener(this);
		findViewById(R.id.generic_detail_list_add_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.generic_detail_list_add_btn).setOnClickListener(this);

		loadLayout();
	}

	private void loadLayout() {
		RequestParams params = new RequestParams();
		params.put("entityName", entityName);
		// The master id lets the server return the layout together with that record's existing
		// detail rows.
		params.put("masterDetailId", masterIdValue);
		HttpUtils.request("mobileApp/queryCustomizableEditListLayout", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// Without a layout nothing is built, so the adapter stays null and save and add do
				// nothing.
				if (!JsonUtil.isValidJson(response) || JsonUtil.hasError(response)) {
					ToastUtils.showToast(GenericDetailEditListActivity.this, R.string.backend_data_request_fail);
					return;
				}
				CustomizableLayoutJsonEntity entity = JsonUtil.parseLayoutEntity(response);
				((TextView) findViewById(R.id.generic_detail_list_title_tv)).setText(entity.getEntityLabel());

				List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
				// Caller rows win only when the list is non-empty; an empty list falls through to
				// the server's data.
				if (initialRows != null && !initialRows.isEmpty()) {
					rows.addAll(initialRows);
				} else if (entity.getDataList() != null) {
					rows.addAll(entity.getDataList());
				}
				rows.addAll(toRows(mappingDatas));
				if (isCopyQuote) {
					for (Map<String, String> row : rows) {
						// If the layout's id field is "id", a row {"id":"12","qty":"3"} becomes
						// {"qty":"3"}.
						row.remove(entity.getIdFieldName());
					}
				}
				// The adapter builds its blocks directly inside container and holds the rows list
				// and the layout from here on.
				adapter = new CustomizableEditListAdapter(GenericDetailEditListActivity.this, pageStatus, entityName,
						rows, entity, container, new CustomizableLayoutActivity.OnComponentFocusListener() {
							@Override
							public void onComponentFocus(MobileBaseLayoutComponent component) {
								focusComponent(component);
							}
						});
			}
		});
	}

	/**
	 * 字段映射的每组结果成为一行：有显示名时"字段-value"为取值、"字段"为显示名，否则两者都是取值
	 */
	private static List<Map<String, String>> toRows(ArrayList<ArrayList<MappingDataJsonEntity>> mappings) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		// Null mappings add no rows.
		if (mappings != null) {
			for (ArrayList<MappingDataJsonEntity> group : mappings) {
				Map<String, String> row = new HashMap<String, String>();
				for (MappingDataJsonEntity mapping : group) {
					// Example: a mapping to "color" with value "3" and label "Red" gives
					// {"color-value":"3","color":"Red"}. With no label, both keys hold "3".
					row.put(mapping.getDestName() + "-value", mapping.getDestValue());
					row.put(mapping.getDestName(),
							mapping.getDestLabel() != null ? mapping.getDestLabel() : mapping.getDestValue());
				}
				rows.add(row);
			}
		}
		return rows;
	}

	private void focusComponent(MobileBaseLayoutComponent component) {
		// Only the previous component's label goes back to the normal color; focusing the same
		// component again keeps it red.
		if (focusedComponent != null && focusedComponent != component) {
			focusedComponent.setLabelTextColor(getResources().getColor(R.color.customizable_layout_label_color));
		}
		focusedComponent = component;
		component.setLabelTextColor(Color.RED);
		component.requestFocus();
		// Scrolls so the component's view sits at the top of the visible area.
		scrollView.smoothScrollTo(0, component.getView().getTop());
	}

	private void save() {
		// Nothing is sent before the layout has loaded or while a required field is empty.
		if (adapter == null || !adapter.validateRequired()) {
			return;
		}
		Map<String, String> mainData = new HashMap<String, String>();
		// The master record is sent with only its id; the edited rows go in detailData.
		mainData.put(masterIdName, masterIdValue);
		RequestParams params = new RequestParams();
		params.put("entityName", masterEntityName);
		params.put("entityData", JsonUtil.toJson(mainData));
		params.put("detailData", JsonUtil.toJson(adapter.collectFormData(true, false)));
		HttpUtils.post("mobileApp/updateWithDetail", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (!JsonUtil.isValidJson(response)) {
					ToastUtils.showToast(GenericDetailEditListActivity.this, R.string.save_data_fail);
				} else if (JsonUtil.hasError(response)) {
					ToastUtils.showToast(GenericDetailEditListActivity.this, JsonUtil.getErrorMessage(response));
				} else {
					ToastUtils.showToast(GenericDetailEditListActivity.this, R.string.save_data_success);
					Intent data = new Intent();
					// The rows handed back come from a second collectFormData call whose second
					// argument is true, while the posted rows used false.
					data.putExtra("dataList", (Serializable) new ArrayList<Map<String, String>>(adapter.collectFormData(true, true)));
					data.putExtra("masterIdValue", masterIdValue);
					// Result 3104 carries the rows and the master id in data.
					setResult(3104, data);
					finish();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.generic_detail_list_back_btn) {
			finish();
		} else if (v.getId() == R.id.generic_detail_list_save_btn) {
			save();
		} else if (v.getId() == R.id.generic_detail_list_add_btn) {
			// Add does nothing until the layout has loaded.
			if (adapter != null) {
				adapter.addRow();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 明细行中的引用、图片、附件选择都以请求码7001打开
		if (requestCode == 7001 && adapter != null) {
			adapter.onActivityResult(requestCode, resultCode, data);
		}
	}
}
