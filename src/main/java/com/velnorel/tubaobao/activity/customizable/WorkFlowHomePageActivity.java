/*
 * Shows read-only layouts for one or more history ids of an entity, stacked in one container.
 * initViews reads the "historyId", "layoutType", "entityName" and "entityId" extras. onCreate then
 * calls loadLayout once per comma-separated history id, or once with the whole value when it has
 * no comma. Each loadLayout passes the work to CustomizableLayoutActivity.loadReadOnlyLayout, and
 * every anchor view it hands back is appended to container.
 */
package com.velnorel.tubaobao.activity.customizable;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.CustomizableLayoutActivity;
import com.velnorel.tubaobao.activity.OnPopMenuShowListener;
import com.velnorel.tubaobao.model.CustomizableLayoutField;
import com.velnorel.tubaobao.model.CustomizableLayoutJsonEntity;
import com.velnorel.tubaobao.utils.ToastUtils;

import java.util.Map;

public class WorkFlowHomePageActivity extends BaseActivity {

	private ImageView backImage;
	private LinearLayout container;
	//历史ID，多个以逗号分隔
    private String historyId;
    //实体名称
    private String entityName;
    //实体ID
    private String entityId;
    private String layoutType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.work_flow_home_page_activity);
		initViews();
		bindListeners();
        // "12,15" leads to loadLayout("12") and then loadLayout("15"). A null value or one without
        // a comma goes to a single call as it is, null included.
        if (historyId != null && historyId.contains(",")) {
            String[] historyIds = historyId.split(",");
            for (String item : historyIds) {
                loadLayout(item);
            }
        } else {
            loadLayout(historyId);
        }
	}

	private void initViews() {
		backImage = (ImageView) findViewById(R.id.work_flow_home_page_activity_back_img);
		container = (LinearLayout) findViewById(R.id.work_flow_home_page_activity_layout);
        // The extras are read here, so historyId is already set when onCreate's loop reads it
        // right after initViews.
        historyId = getIntent().getStringExtra("historyId");
        layoutType = getIntent().getStringExtra("layoutType");
        entityName = getIntent().getStringExtra("entityName");
        entityId = getIntent().getStringExtra("entityId");
	}

	private void bindListeners() {
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

    /**
     * The parameter shadows the historyId field, so each call loads only the id passed in, while
     * entityName, entityId and layoutType are shared by all calls.
     */
    private void loadLayout(final String historyId) {
        CustomizableLayoutActivity.loadReadOnlyLayout(
                WorkFlowHomePageActivity.this,
                entityName,
                entityId,
                historyId,
                layoutType,
                new OnPopMenuShowListener() {
                    @Override
                    public void onAnchorClick(View anchor) {
                        // Each anchor view from the loader is added to the container in the order
                        // the callbacks arrive.
                        container.addView(anchor);
                    }
                },
                new CustomizableLayoutActivity.LayoutLoadListener() {
                    @Override
                    public void onLayoutLoaded(CustomizableLayoutJsonEntity json) {
                        if (json.getData() != null) {
                        }
                    }
                },
                new CustomizableLayoutActivity.FieldViewBinder() {
                    @Override
                    public void bindFieldView(Context context, LinearLayout vertical, CustomizableLayoutField field, Map<String, String> afterLoadExpLayout) {
                        String fieldName = field.getFieldName();
                        String fieldType = field.getFieldType();
                        String lookupEntity = field.getLookupEntity();
                    }
                },
                new CustomizableLayoutActivity.ErrorMessageCallback() {
                    @Override
                    public void onError(String errorMsg) {
                        // A load error only shows a toast; the screen stays open with any layouts
                        // that did load.
                        ToastUtils.show(WorkFlowHomePageActivity.this, errorMsg);
                    }
                }
        );
    }

}
