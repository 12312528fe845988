/*
 * Lets the user pick which fields of an entity appear on a form. loadFieldLayout fetches the
 * entity's layout, and showFields fills a multiple-choice list with each field's label,
 * pre-checking the names found in the saved layout file on the SD card, or every row when that
 * file gives no names. Pressing save rebuilds layoutFields from the checked positions in layout
 * order, then calls the save listener; cancel calls its listener or finishes the activity. The
 * layout file is only read here.
 */
package com.velnorel.tubaobao.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.model.CustomizableLayoutField;
import com.velnorel.tubaobao.model.CustomizableLayoutJsonEntity;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.SdCardHelper;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 选择实体的哪些字段显示在表单上：列出实体布局中的全部字段，勾选的字段即 layoutFields（点"保存"时更新，
 * 之后调用子类设置的保存处理）。已保存过的 layout/&lt;实体&gt;EditableLayout.json 中的字段初始为勾选，
 * 没有时全部勾选
 */
public class SelectableFieldLayoutActivity extends BaseActivity {

	/** 勾选的字段，按布局中的顺序 */
	protected List<CustomizableLayoutField> layoutFields = new ArrayList<CustomizableLayoutField>();

	/**
	 * Every field in layout order; list row i shows allFields.get(i), so positions map straight
	 * back to fields.
	 */
	private List<CustomizableLayoutField> allFields = new ArrayList<CustomizableLayoutField>();
	private ListView fieldListView;
	private View.OnClickListener saveClickListener;
	private View.OnClickListener cancelClickListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectable_field_layout_activity);
		fieldListView = (ListView) findViewById(R.id.selectable_field_layout_activity_listview);
		fieldListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Both buttons go to onClick below.
		findViewById(R.id.selectable_field_layout_activity_save_tv).setOnClickListener(this);
		findViewById(R.id.selectable_field_layout_activity_cancel_tv).setOnClickListener(this);
	}

	/**
	 * 加载实体的布局字段；列出后以字段列表视图回调listener
	 */
	protected void loadFieldLayout(final Activity activity, final String entityName,
			final OnPopMenuShowListener listener) {
		RequestParams params = new RequestParams();
		params.put("entityName", entityName);
		HttpUtils.post("mobileApp/queryCustomizableLayout", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// Invalid or error responses show a toast and leave the list as it was; the
				// listener is not called.
				if (!JsonUtil.isValidJson(response) || JsonUtil.hasError(response)) {
					ToastUtils.showToast(activity, R.string.app_error_can_not_load_page);
					return;
				}
				CustomizableLayoutJsonEntity layout = JsonUtil.parseLayoutEntity(response);
				// The list is filled before the listener is told, so the view it receives already
				// has its rows and checks.
				showFields(entityName, layout.getFields());
				if (listener != null) {
					listener.onAnchorClick(fieldListView);
				}
			}
		});
	}

	private void showFields(String entityName, List<CustomizableLayoutField> fields) {
		// Cleared and refilled on each call, so row positions match the current layout.
		allFields.clear();
		if (fields != null) {
			allFields.addAll(fields);
		}
		Set<String> savedNames = new HashSet<String>();
		// Names from the saved file decide which rows start checked.
		if (SdCardHelper.fileExists("layout", entityName + "EditableLayout.json")) {
			List<CustomizableLayoutField> saved = JsonUtil.fromJson(
					SdCardHelper.loadTextFile("layout", entityName + "EditableLayout.json"),
					new TypeToken<List<CustomizableLayoutField>>() {
					});
			if (saved != null) {
				for (CustomizableLayoutField field : saved) {
					savedNames.add(field.getFieldName());
				}
			}
		}
		List<String> labels = new ArrayList<String>();
		for (CustomizableLayoutField field : allFields) {
			labels.add(field.getDisplayLabel());
		}
		fieldListView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice, labels));
		for (int i = 0; i < allFields.size(); i++) {
			// Example: saved names {a, c} over fields a, b, c check rows 0 and 2; no saved file,
			// or one with no entries, checks all three.
			fieldListView.setItemChecked(i, savedNames.isEmpty()
					|| savedNames.contains(allFields.get(i).getFieldName()));
		}
	}

	protected void setOnSaveClickListener(View.OnClickListener listener) {
		this.saveClickListener = listener;
	}

	protected void setOnCancelClickListener(View.OnClickListener listener) {
		this.cancelClickListener = listener;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.selectable_field_layout_activity_save_tv) {
			// A new list on each save, so a reference taken earlier is not changed.
			layoutFields = new ArrayList<CustomizableLayoutField>();
			// checked.get(i) returns false for positions never touched.
			SparseBooleanArray checked = fieldListView.getCheckedItemPositions();
			for (int i = 0; i < allFields.size(); i++) {
				if (checked.get(i)) {
					layoutFields.add(allFields.get(i));
				}
			}
			if (saveClickListener != null) {
				saveClickListener.onClick(v);
			}
		} else if (v.getId() == R.id.selectable_field_layout_activity_cancel_tv) {
			if (cancelClickListener != null) {
				cancelClickListener.onClick(v);
			} else {
				// Without a cancel listener the page simply closes.
				finish();
			}
		}
	}
}
