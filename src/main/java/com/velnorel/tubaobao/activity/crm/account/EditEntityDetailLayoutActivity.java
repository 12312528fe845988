/*
 * Lets the user pick and save the editable field layout for the entity named in the launching
 * intent, and finishes at once if that name is missing or empty. The save and cancel listeners are
 * installed only once the layout menu's anchor is clicked. Save writes the inherited layoutFields
 * as JSON to "<entityName>EditableLayout.json" under "layout", then returns result code 2003 with
 * pageStatus, plus entityId when it is non-empty. Cancel just finishes without setting a result.
 */
package com.velnorel.tubaobao.activity.crm.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.OnPopMenuShowListener;
import com.velnorel.tubaobao.activity.SelectableFieldLayoutActivity;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.SdCardHelper;
import com.velnorel.tubaobao.utils.ToastUtils;

public class EditEntityDetailLayoutActivity extends SelectableFieldLayoutActivity {
	private String entityName;
	private String entityId;
	private String pageStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		entityName = intent.getStringExtra("entityName");
		if (entityName == null || entityName.equals("")) {
			ToastUtils.showToast(this,
					R.string.app_error_can_not_load_page);
			finish();
			// The return stops onCreate so that no layout load starts for an activity that is
			// already finishing.
			return;
		}
		entityId = intent.getStringExtra("entityId");
		pageStatus = intent.getStringExtra("pageStatus");
		loadFieldLayout(EditEntityDetailLayoutActivity.this, entityName,
				new OnPopMenuShowListener() {
					@Override
					public void onAnchorClick(View anchorView) {
						setOnSaveClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								SdCardHelper.saveTextFile(
										"layout",
										String.format("%sEditableLayout.json",
												entityName),
										JsonUtil.toJson(layoutFields));
								ToastUtils.showToast(
										EditEntityDetailLayoutActivity.this,
										R.string.save_data_success);
								Intent intent = new Intent();
								// entityId is optional: it is left out of the result when it is
								// null or empty, while pageStatus is always passed back, even if
								// null.
								if (entityId != null && !entityId.equals("")) {
									intent.putExtra("entityId", entityId);
								}
								intent.putExtra("pageStatus", pageStatus);
								setResult(2003, intent);
								finish();
							}
						});
						setOnCancelClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								finish();
							}
						});
					}
				});
	}
}
