/*
 * Edits a single detail record of a customizable entity and saves it through its main record.
 * initViews reads the entity names and ids from the intent, switches the inherited layout type to
 * edit mode and calls loadDetailLayout. The listener passed to that call adds one section view and
 * copies the loaded detail values into its components, picking per component type which keys to
 * read. A change to a section sends its values to the server to evaluate compute fields, and the
 * answers are written back into that section. Saving posts the main id plus the section data; on
 * success it finishes with result 7003 and isUpdate true, which GenericSingleDetailActivity checks
 * before reloading.
 */
package com.velnorel.tubaobao.activity.customizable;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.CustomizableEditListActivity;
import com.velnorel.tubaobao.activity.CustomizableLayoutActivity;
import com.velnorel.tubaobao.activity.OnPopMenuShowListener;
import com.velnorel.tubaobao.adapter.DataChangedListener;
import com.velnorel.tubaobao.layout.components.customizable.AttachmentComponent;
import com.velnorel.tubaobao.layout.components.customizable.BooleanComponent;
import com.velnorel.tubaobao.layout.components.customizable.LocationComponent;
import com.velnorel.tubaobao.layout.components.customizable.LookupComponent;
import com.velnorel.tubaobao.layout.components.customizable.MobileBaseLayoutComponent;
import com.velnorel.tubaobao.layout.components.customizable.PickListComponent;
import com.velnorel.tubaobao.layout.components.customizable.PictureComponent;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.loader.FileDownloader;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenericSingleDetailEidtActivity extends CustomizableEditListActivity{

	private ScrollView scrollView;
	
	private Button saveButton;
	private ImageView backButton;

	private String detailIdValue;
	
	private String detailEntityName;
	private String mainEntityName;
	
	private String mainIdValue;
	
	/**
	 * The component last highlighted by focusComponent, kept so its red label can be reset when
	 * another component takes focus.
	 */
	private MobileBaseLayoutComponent focusedComponent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_single_detail_edit_activity);
		initViews();
		bindClickListeners();
	}

	private void bindClickListeners() {
		backButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
	}

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.generic_single_detail_edit_act_back_btn);
		saveButton = (Button) findViewById(R.id.generic_single_detail_edit_act_edit_and_save_btn);
		scrollView = (ScrollView) findViewById(R.id.generic_single_detail_edit_act_scroll_view);
		
		detailEntityName = getIntent().getStringExtra("detailEntityName");
		detailIdValue = getIntent().getStringExtra("detailIdValue");
		
		mainEntityName = getIntent().getStringExtra("mainEntityName");
		mainIdValue = getIntent().getStringExtra("mainIdValue");
	
		// Set before loadDetailLayout is called below, so the layout type is already in place when
		// the inherited loader runs.
		setLayoutType("EDITPAGE");
		
		// 布局加载完成后,用明细数据填充各个组件
		OnPopMenuShowListener o = new OnPopMenuShowListener() {

			@Override
			public void onAnchorClick(View anchorLayout) {
				// The section comes from the inherited createSectionView; its remove button is
				// hidden so the single row shown here cannot be removed.
				View view = GenericSingleDetailEidtActivity.this.createSectionView();
				view.findViewById(R.id.customizable_edit_list_section_remove_btn).setVisibility(View.INVISIBLE);
				scrollView.addView(view);
				
				// Only the first loaded detail row is used, so the inherited loader must have
				// filled the list before calling back; an empty list makes get(0) throw.
				Map<String, String> detailMap = getDetailDataList().get(0);
				
				// Components are looked up by the section view's id in the inherited components
				// map.
				List<MobileBaseLayoutComponent> listOfCom = components.get(view.getId());
				for (MobileBaseLayoutComponent com : listOfCom) {
					
					// Lookup components take their display text from the plain field key and their
					// id from the same key with a "-value" suffix; for a field "owner" that means
					// "owner" for the label and "owner-value" for the id.
					if (com instanceof LookupComponent) {
						((LookupComponent) com).setValue(detailMap.get(com
								.getFieldName()));
						 ((LookupComponent) com).setIdValue(detailMap.get(com
	                                 .getFieldName() + "-value"));
	                         com.setValueForDisplay(detailMap.get(com
	                                 .getFieldName()));
	                 } else if (com instanceof PickListComponent
	                                 || com instanceof BooleanComponent) {
	                         // Pick lists and booleans store the "-value" entry and show the plain
	                         // entry, so the stored code and the shown text can differ.
	                         com.setValue(detailMap.get(com.getFieldName() + "-value"));
	                         com.setValueForDisplay(detailMap.get(com
	                                 .getFieldName()));
	                 } else if (com instanceof PictureComponent) {
	                         String str = detailMap.get(com.getFieldName());
	                         if (str != null && !"".equals(str)) {
	                                 ((PictureComponent) com).setValue(str);
	                                 // A picture field holds several ids joined by the
	                                 // downloader's separator, and each one is passed to
	                                 // setIdValue in turn; a null or empty field leaves the
	                                 // component untouched.
	                                 String[] atts = str.split(FileDownloader.SEPARATOR_REGEX);
	                                 for (int i = 0; i < atts.length; i++) {
	                                         ((PictureComponent) com).setIdValue(atts[i]);
	                                 }
	                         }
	                 } else if (com instanceof LocationComponent) {
	                         if (detailMap.get(com.getFieldName()) != null) {
	                                 // The location string is split by the location separator; the
	                                 // first piece becomes the input text and the whole string is
	                                 // kept as the value.
	                                 String[] strs = detailMap.get(com.getFieldName()).split(
	                                                 FileDownloader.LOCATION_SPLIT_REGEX);
	                                 ((LocationComponent) com).setInputValue(strs[0]);
	                                 ((LocationComponent) com).setValue(detailMap.get(com
	                                                 .getFieldName()));
	                         }
	                 } else if (com instanceof AttachmentComponent) {

	                         String str = detailMap.get(com.getFieldName());
	                         // Attachments are tied to the record, so the component gets the
	                         // record id stored under getIdFieldName instead of ids taken from the
	                         // field value.
	                         String currentId = detailMap.get(getIdFieldName());
	                         if (str != null && !"".equals(str)) {

	                                 ((AttachmentComponent) com).setValue(str);
	                                 ((AttachmentComponent) com).setIdValue( currentId,
	                                                 false);
	                         }
	                 } else {
	                         // Any other component takes the plain field value as it is; a missing
	                         // key gives null.
	                         com.setValue(detailMap.get(com.getFieldName()));
	                 }
				}
			}
		};
		
		// Starts the layout load; the section is only added and filled when listener o is called
		// back.
		loadDetailLayout(detailEntityName, detailIdValue, createComputeFieldListener(), o);
		
		setOnComponentFocusListener(componentSelectListener);
	}
	
	/**
	 * Returns a listener that, when the data of section position changes, sends that section's
	 * values and its compute field ids to the server and writes the returned values back into the
	 * same section. Nothing is sent when the section has no compute fields.
	 */
	private DataChangedListener createComputeFieldListener() {
		return new DataChangedListener() {

			@Override
			public void onDataChanged(final int position) {
				
				final List<String> computeFieldIds = getComputeFieldIds(position);
				if (computeFieldIds.size() > 0) { 
					final Map<String,String> detailInfo = getSectionData(position, computeFieldIds);

					RequestParams params = new RequestParams();

					// The entity name here comes from the inherited getEntityName, not from the
					// detailEntityName extra.
					params.put("entityName", getEntityName());
					params.put("entityData", JsonUtil.toJson(detailInfo));
					params.put("computeFields",JsonUtil.toJson(computeFieldIds));


					com.velnorel.tubaobao.utils.HttpUtils.sendRequest(
							"mobileApp/evalComputeField",
							params, new JsonResponseHandler() {

								@Override
								public void onSuccess(String resp_body) {
									LogUtils.logError("computeFields", resp_body);
									// Replies that are not JSON or that carry an error are dropped
									// without notice; only an error-free map reaches
									// setComputedValues.
									if (JsonUtil.isJson(resp_body)) {
										if (!JsonUtil.hasError(resp_body)) {
											Map<String, String> newValues = JsonUtil
													.parseToMap(resp_body);

											setComputedValues(position, newValues);
										}
									}

								}

							});
				}
			}
		};
	}
	
	/**
	 * Registered at the end of initViews, so every focus event from the inherited layout is routed
	 * to focusComponent.
	 */
	private CustomizableLayoutActivity.OnComponentFocusListener componentSelectListener = new CustomizableLayoutActivity.OnComponentFocusListener() {
		
		@Override
		public void onComponentFocus(MobileBaseLayoutComponent com) {
			focusComponent(com);
		}
	};
	
	@Override
	public void onClick(View v) {
			
		super.onClick(v);
		
		switch (v.getId()) {
		case R.id.generic_single_detail_edit_act_back_btn:
			this.finish();
			break;
		case R.id.generic_single_detail_edit_act_edit_and_save_btn:
			save();
			break;
		
		default:
			break;
		}
	}
	
	/**
	 * Does nothing unless validateFields passes. The request names the main entity with only its
	 * id field, keyed by the caller's mainIdFieldName extra, and sends the section data under
	 * detailData with the first row's "id" set to detailIdValue, so the row carries the detail
	 * record's id.
	 */
	private void save(){
		if(validateFields()){
			RequestParams params = new RequestParams();
			params.put("entityName", mainEntityName);
			
			Map<String, String> mainData = new HashMap<String, String>();
			mainData.put(getIntent().getStringExtra("mainIdFieldName"), mainIdValue);
			params.put("entityData", JsonUtil.toJson(mainData));
			
			List<Map<String, String>> dataList = getSectionDataList(true);
			dataList.get(0).put("id", detailIdValue);
			params.put("detailData", JsonUtil.toJson(dataList));
			
			HttpUtils.sendRequest("mobileApp/updateWithDetail", params, new JsonResponseHandler(){
				@Override
				public void onSuccess(String result) {
					// A reply that is not JSON shows the generic failure text, a JSON error shows
					// the server's message, and anything else counts as success.
					if(!JsonUtil.isJson(result)){
						ToastUtils.showToast(GenericSingleDetailEidtActivity.this, R.string.save_data_fail);
					}else if(JsonUtil.hasError(result)){
						ToastUtils.showToast(GenericSingleDetailEidtActivity.this, JsonUtil.getErrorMessage(result));
					}else{
						ToastUtils.showToast(GenericSingleDetailEidtActivity.this, R.string.save_data_success);
						Intent moveIntent = new Intent();
						moveIntent.putExtra("isUpdate", true);
						// Result 7003 with isUpdate true is the combination
						// GenericSingleDetailActivity checks before it reloads the detail.
						GenericSingleDetailEidtActivity.this.setResult(7003, moveIntent);
						GenericSingleDetailEidtActivity.this.finish();
					}
				}
			});
		}
	}
	
	/**
	 * Highlights com in red and scrolls it into view. The work is posted to the scroll view, so it
	 * runs on the UI thread after the current event has been handled.
	 */
	private void focusComponent(final MobileBaseLayoutComponent com) {
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				// Only a previous, different component has its label colour reset; focusing the
				// same component again keeps it red.
				if (focusedComponent != null && focusedComponent != com) {
					focusedComponent.setLabelTextColor(getResources().getColor(
							R.color.customizable_layout_label_color));
				}

				focusedComponent = com;

				com.setLabelTextColor(Color.RED);

				com.requestFocus();

				int[] scrolledComponentLocation = new int[2];
				int[] scrollViewLocation = new int[2];
				com.getView().getLocationInWindow(scrolledComponentLocation);
				scrollView.getLocationInWindow(scrollViewLocation);

				// Scrolls by the vertical gap between the component's top and the scroll view's
				// top in window coordinates; a component at y=900 in a scroll view starting at
				// y=200 scrolls by 700, which brings its top to the view's top edge.
				scrollView.smoothScrollBy(0, scrolledComponentLocation[1]
						- scrollViewLocation[1]);
			}
		});
	}
	
	
	
	
}
