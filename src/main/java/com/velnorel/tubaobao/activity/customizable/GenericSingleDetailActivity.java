/*
 * Shows one read-only detail record of a customizable entity inside a scroll view and lets the
 * user open its editor. The entity names and ids arrive as intent extras. loadDetail asks
 * FieldActionHelper to build the layout, and its listener swaps the built view into the scroll
 * view. The edit button forwards the same extras to GenericSingleDetailEidtActivity. When that
 * activity returns result 7003, the detail is rebuilt and the update flag is handed back to this
 * activity's caller under result code 3103.
 */
package com.velnorel.tubaobao.activity.customizable;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.CustomizableLayoutActivity;
import com.velnorel.tubaobao.activity.OnPopMenuShowListener;
import com.velnorel.tubaobao.model.CustomizableLayoutJsonEntity;
import com.velnorel.tubaobao.utils.ToastUtils;

public class GenericSingleDetailActivity extends CustomizableLayoutActivity {
	
	private ImageView backButton;
	private Button editButton;
	private RelativeLayout headerLayout;
	private TextView titleView;
	
	private String detailIdValue;
	private String mainIdValue;
	
	private String detailEntityName;
	private String mainEntityName;
	
	private ScrollView detailScrollView;
	private View loadedView;
	
	/**
	 * Set only from the editor's reply and reported to the caller as the isUpdate extra, so it
	 * stays false unless an edit came back with result 7003.
	 */
	private boolean updated;


	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_single_detail_edit_activity);
		loadDetail();
		initViews();
		// This must run after initViews, which assigns the buttons registered here.
		bindClickListeners();
	}
	
	private void bindClickListeners(){
		backButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
	}
	
	private void initViews() {

		backButton = (ImageView) findViewById(R.id.generic_single_detail_edit_act_back_btn);
		editButton = (Button) findViewById(R.id.generic_single_detail_edit_act_edit_and_save_btn);
		headerLayout = (RelativeLayout) findViewById(R.id.generic_single_detail_edit_act_header_layout);
		detailScrollView = (ScrollView) findViewById(R.id.generic_single_detail_edit_act_scroll_view);
		titleView = (TextView) findViewById(R.id.generic_single_detail_edit_act_title_tv);
		titleView.setText("查看明细");
		editButton.setText("编辑");

	}
	
	/**
	 * Reads the entity names and ids from the launching intent and asks FieldActionHelper to build
	 * the detail layout. It runs from onCreate and again after a successful edit, so a view may
	 * already be on screen when it is called.
	 */
	private void loadDetail() {

		detailEntityName = getIntent().getStringExtra("detailEntityName");
		detailIdValue = getIntent().getStringExtra("detailIdValue");

		mainEntityName = getIntent().getStringExtra("mainEntityName");
		mainIdValue = getIntent().getStringExtra("mainIdValue");
		

		// 加载明细布局,替换之前显示的视图
		FieldActionHelper.launchCustomizableLayout(this, detailEntityName,
				detailIdValue, new OnPopMenuShowListener() {

					@Override
					public void onAnchorClick(View anchorLayout) {

						// A ScrollView holds at most one direct child, so the previous layout is
						// removed before the rebuilt one is added. On the first load loadedView is
						// null and nothing is removed.
						if (loadedView != null) {
							detailScrollView.removeView(loadedView);
						}
						detailScrollView.addView(anchorLayout);
						loadedView = anchorLayout;

					}
				},
				new CustomizableLayoutActivity.LayoutLoadListener() {
					@Override
					public void onLayoutLoaded(CustomizableLayoutJsonEntity result) {

					}
				}, new ErrorMessageCallback() {
					
					@Override
					public void onError(String message) {
						ToastUtils.showToast(GenericSingleDetailActivity.this, message);
					}
				});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		// Back returns result code 3103 with the isUpdate flag, so the caller can tell whether the
		// record was changed from this screen.
		case R.id.generic_single_detail_edit_act_back_btn:
			Intent intent = new Intent();
			intent.putExtra("isUpdate", updated);
			setResult(3103, intent);
			finish();
			break;
		case R.id.generic_single_detail_edit_act_edit_and_save_btn:
			//点击编辑按钮
			Intent intentDetail = new Intent(this, GenericSingleDetailEidtActivity.class);
			intentDetail.putExtra("detailEntityName", detailEntityName);
			intentDetail.putExtra("detailIdValue", detailIdValue);
			intentDetail.putExtra("mainEntityName", mainEntityName);
			intentDetail.putExtra("mainIdValue", mainIdValue);
			// mainIdFieldName is not kept in a field, so it is read straight from this activity's
			// intent and passed on; the editor uses it as the key of the main record in its save
			// request.
			intentDetail.putExtra("mainIdFieldName", getIntent().getStringExtra("mainIdFieldName"));
			// Request code 7002 is what onActivityResult matches below.
			startActivityForResult(intentDetail, 7002);
			break;
		default:
			break;
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 编辑页保存成功后返回 7003,需要重新加载明细
		if(requestCode == 7002 
				&& resultCode == 7003){
			updated = data.getBooleanExtra("isUpdate", false);
			// The result is set here as well as in the back handler, so the caller still gets the
			// isUpdate flag if this activity ends some other way.
			setResult(3103, new Intent().putExtra("isUpdate", updated));
			if(updated){
				loadDetail();
			}
		}
	}
	
}
