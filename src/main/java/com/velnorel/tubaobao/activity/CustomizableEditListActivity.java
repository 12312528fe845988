/*
 * Loads one record's editable layout from the server, lets CustomizableEditListAdapter build the
 * editing section, and then exposes that section's controls by layout ID for subclasses to read,
 * compute and write back. Call loadDetailLayout first: adapter, layoutEntity and sectionContainer
 * stay null until its response arrives, and createSectionView, getComputeFieldIds and
 * getSectionDataList dereference them. Change events from components that already carry a change
 * listener are sent on to the caller's DataChangedListener with the section's layout ID. A
 * subclass can then read getSectionData, compute results and push them back through
 * setComputedValues.
 */
package com.velnorel.tubaobao.activity;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.adapter.CustomizableEditListAdapter;
import com.velnorel.tubaobao.adapter.DataChangedListener;
import com.velnorel.tubaobao.layout.components.customizable.LookupComponent;
import com.velnorel.tubaobao.layout.components.customizable.MobileBaseLayoutComponent;
import com.velnorel.tubaobao.model.CustomizableLayoutField;
import com.velnorel.tubaobao.model.CustomizableLayoutJsonEntity;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 单条明细记录的编辑页基类。按明细实体的布局（mobileApp/queryCustomizableLayout）为记录建一个编辑块，
 * 控件的建立、回填、必填校验和取值由CustomizableEditListAdapter完成；块内控件按块的布局ID存于components，
 * 计算字段的取值与回填也以块ID为准。
 */
public class CustomizableEditListActivity extends BaseActivity {

	/** 块的布局ID -> 块内控件 */
	protected Map<Integer, List<MobileBaseLayoutComponent>> components = new HashMap<Integer, List<MobileBaseLayoutComponent>>();

	/**
	 * Set by loadDetailLayout before the request goes out.
	 */
	private String entityName;
	/** 页面模式（EDITPAGE等），交给适配器 */
	private String layoutType;
	/**
	 * The parsed layout response; null until the first successful load.
	 */
	private CustomizableLayoutJsonEntity layoutEntity;
	/**
	 * Holds the record as the server returned it, without the blank values added for the adapter.
	 */
	private List<Map<String, String>> detailDataList = new ArrayList<Map<String, String>>();
	private CustomizableEditListAdapter adapter;
	/** 适配器把编辑块建在这里，由createSectionView取出 */
	private LinearLayout sectionContainer;
	private CustomizableLayoutActivity.OnComponentFocusListener componentFocusListener;

	/**
	 * layoutType and the focus listener are read only when the adapter is built in
	 * loadDetailLayout's response, so set them before that; later changes do not reach the built
	 * section.
	 */
	public void setLayoutType(String layoutType) {
		this.layoutType = layoutType;
	}

	public void setOnComponentFocusListener(CustomizableLayoutActivity.OnComponentFocusListener listener) {
		this.componentFocusListener = listener;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getIdFieldName() {
		// Null before the layout loads.
		return layoutEntity == null ? null : layoutEntity.getIdFieldName();
	}

	/** 记录的数据（一行），布局加载后可用 */
	public List<Map<String, String>> getDetailDataList() {
		return detailDataList;
	}

	/**
	 * 加载实体entityName中记录entityId的编辑布局，建好编辑块后回调loadedListener；
	 * 数值类控件改变时回调dataChangedListener（参数为块的布局ID）
	 */
	protected void loadDetailLayout(final String entityName, String entityId,
			final DataChangedListener dataChangedListener, final OnPopMenuShowListener loadedListener) {
		// Stored before the request, so getEntityName works while the layout is still loading.
		this.entityName = entityName;
		RequestParams params = new RequestParams();
		params.put("entityName", entityName);
		params.put("entityId", entityId);
		HttpUtils.request("mobileApp/queryCustomizableLayout", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// Invalid JSON and server errors both show a toast and stop; loadedListener is
				// then never called.
				if (!JsonUtil.isValidJson(response)) {
					ToastUtils.showToast(CustomizableEditListActivity.this, R.string.backend_data_request_fail);
					return;
				}
				if (JsonUtil.hasError(response)) {
					ToastUtils.showToast(CustomizableEditListActivity.this, JsonUtil.getErrorMessage(response));
					return;
				}
				layoutEntity = JsonUtil.fromJson(response, new TypeToken<CustomizableLayoutJsonEntity>() {
				});
				// A response with no data map starts from an empty one.
				Map<String, String> data = layoutEntity.getData() == null ? new HashMap<String, String>()
						: layoutEntity.getData();
				detailDataList = new ArrayList<Map<String, String>>();
				detailDataList.add(data);
				// 适配器按行回填时要求字段有值（位置字段会被拆分），缺的字段先补空串
				Map<String, String> row = new HashMap<String, String>(data);
				// If fields is null, row stays a plain copy of data. Example: data {a=1} with
				// fields a and b gives row {a=1, b=""}, while detailDataList still holds {a=1}.
				if (layoutEntity.getFields() != null) {
					for (CustomizableLayoutField field : layoutEntity.getFields()) {
						if (row.get(field.getFieldName()) == null) {
							row.put(field.getFieldName(), "");
						}
					}
				}
				List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
				rows.add(row);
				// A new vertical container on each load; the adapter adds its section views to it.
				sectionContainer = new LinearLayout(CustomizableEditListActivity.this);
				sectionContainer.setOrientation(LinearLayout.VERTICAL);
				adapter = new CustomizableEditListAdapter(CustomizableEditListActivity.this, layoutType, entityName,
						rows, layoutEntity, sectionContainer, componentFocusListener);
				// Replaces components with the adapter's map as a whole, so entries from an
				// earlier load are dropped.
				components = adapter.getSectionComponents();
				for (Integer layoutId : components.keySet()) {
					for (MobileBaseLayoutComponent component : components.get(layoutId)) {
						// Only components that already have a listener are rewired to the caller's
						// listener, tagged with their section's layout ID.
						if (component.getDataChangedListener() != null) {
							component.setDataChangedListener(layoutId, dataChangedListener);
						}
					}
				}
				// The listener gets the container, not the section itself; createSectionView
				// detaches the section.
				loadedListener.onAnchorClick(sectionContainer);
			}
		});
	}

	/** 取出建好的编辑块（没有时新建一块），视图ID即其在components中的键 */
	protected View createSectionView() {
		// If the adapter built no section, addRow creates one.
		if (sectionContainer.getChildCount() == 0) {
			adapter.addRow();
		}
		// Takes the last child and detaches it, since a view can have only one parent. After that
		// the container is empty, so the next call adds a new row.
		View section = sectionContainer.getChildAt(sectionContainer.getChildCount() - 1);
		sectionContainer.removeView(section);
		return section;
	}

	/** 块内的计算字段 */
	protected List<String> getComputeFieldIds(int layoutId) {
		List<String> computeFields = new ArrayList<String>();
		// Keeps the section's component order; a component is listed when its field name matches a
		// layout field flagged as compute.
		for (MobileBaseLayoutComponent component : components.get(layoutId)) {
			for (CustomizableLayoutField field : layoutEntity.getFields()) {
				if (field.getFieldName().equals(component.getFieldName()) && field.isCompute()) {
					computeFields.add(component.getFieldName());
				}
			}
		}
		return computeFields;
	}

	/** 块内除exceptFields外各字段的值，关联字段取其ID */
	protected Map<String, String> getSectionData(int layoutId, List<String> exceptFields) {
		Map<String, String> values = new HashMap<String, String>();
		for (MobileBaseLayoutComponent component : components.get(layoutId)) {
			// exceptFields must not be null; pass an empty list to take every field.
			if (!exceptFields.contains(component.getFieldName())) {
				// Lookup components report their stored record ID rather than the displayed text.
				if (component instanceof LookupComponent) {
					values.put(component.getFieldName(), ((LookupComponent) component).getIdValue());
				} else {
					values.put(component.getFieldName(), component.getValue());
				}
			}
		}
		return values;
	}

	/** 把计算结果写回块内同名字段 */
	protected void setComputedValues(int layoutId, Map<String, String> values) {
		for (MobileBaseLayoutComponent component : components.get(layoutId)) {
			// Keys with no matching component are ignored; a key mapped to null still writes null.
			if (values.containsKey(component.getFieldName())) {
				component.setValue(values.get(component.getFieldName()));
			}
		}
	}

	/** 必填校验，不通过时提示并回调控件获得焦点 */
	protected boolean validateFields() {
		// Returns false before the layout has loaded.
		return adapter != null && adapter.validateRequired();
	}

	/** 编辑块的数据（每块一行，含id） */
	protected List<Map<String, String>> getSectionDataList(boolean includeValueForDisplay) {
		// Delegates to the adapter; the second argument is always false here.
		return adapter.collectFormData(includeValueForDisplay, false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 关联、图片、附件等选择页的结果交给适配器回填
		if (adapter != null) {
			// The null check covers results that arrive before the layout response has built the
			// adapter.
			adapter.onActivityResult(requestCode, resultCode, data);
		}
	}
}
