package com.velnorel.tubaobao.activity.customizable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chat.emoji.EmojiManager;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.popup.menu.listener.OperItemClickListener;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.common.LocalFilesActivity;
import com.velnorel.tubaobao.activity.crm.event.EventBigImgsActivity;
import com.velnorel.tubaobao.activity.crm.event.EventImgFileListActivity;
import com.velnorel.tubaobao.activity.crm.event.EventShareActivity;
import com.velnorel.tubaobao.adapter.crm.AuditFlowHistoryAdapter;
import com.velnorel.tubaobao.model.crm.account.ContactBean;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.DialogUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.ImageUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.NoScrollListView;
import com.velnorel.tubaobao.utils.StringUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.utils.loader.DownloadFailureListener;
import com.velnorel.tubaobao.utils.loader.DownloadProgressListener;
import com.velnorel.tubaobao.utils.loader.FileDownloader;
import com.velnorel.tubaobao.utils.loader.TransferSuccessListener;
import com.velnorel.tubaobao.widget.GoogleIconTextView;
import com.velnorel.tubaobao.widget.multimedia.AttachView;
import com.velnorel.tubaobao.widget.multimedia.PhotoView;
import com.velnorel.tubaobao.widget.popup.PopupMenuHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericAuditFlowListActivity extends BaseActivity {

	private String recordId;
	private String entityName;
	private String auditFlowResponse;

	private ImageView backBtn;
	private Button saveBtn;
	private Button goneBtn;
	
	private TextView agreeView;//同意、撤销流程、提交
    private TextView refuseView;//拒绝、重新提交
    private TextView sendBackView;//退回
    private TextView reconsiderView;//复议
	private RelativeLayout saveLayout;
	//审批详情
	private TextView approverText;// 审批人 文本框
	private EditText approvalDescribe;// 审批描述
	//审批历史列表
	private NoScrollListView auditFlowListView;//审批流程Listview
	private TextView emptyText;
	//文件及图片进度条
	private ProgressBar progressBar;

	
	private LinearLayout approvalLayout;// 评论 / 审批 主layout
	private LinearLayout approvalStateLayout;//"审批"三选一
    private LinearLayout fileAndImgLayout;//图片文件@Layout
    private LinearLayout photoLayout;//图片和Layout
    private LinearLayout photoContainer;//图片Layout 的一个内容器 用来存放图片的
    private LinearLayout attachLayout;// 附件 Layout
    private LinearLayout attachContainer;// 附件 容器
    private RelativeLayout approvalContentLayout;// 审批描述 Layout
    private RelativeLayout approverLayout;// 审批人 Layout
    private RelativeLayout canCloseFlowLayout;//是否关闭审批流程Layout
    
    private ImageView photoImg;// 上传照片 按钮
    private ImageView attachmentImg;// 上传文件 按钮
    private ImageView atImg;// @ 按钮
    
    private ImageView closeFlowImg;//关闭审批流程按钮
    
    private GoogleIconTextView approverNoValueView;
    private GoogleIconTextView approverCloseView;
    
    private ArrayList<String> localPicOptions;// 从本地 选择图片 或 拍照 菜单选项

	private ArrayList<String> flowNames; // 审批流程名称
	private HashMap<String, String> flowMap;// 审批流程键值对

	private Uri photoUri;// 拍摄的照片 存到手机的位置

	private int uploadIndex = 1;
	protected boolean uploadIdle = true;// 没有正在上传的 图片
	private boolean uploading = false;// 正在上传图片
	private String photoPath;// 图片本机路径

	private ArrayList<String> attachPaths;
    private boolean closeFlow = false;//是否关闭审批流程
    private boolean nextStepCanSelect = false;//下一步审批人可否被选择
    private int approvalState = -99;
    private String nextStepId = "";//下一步审批id
    private String nextAuditerIdsStr = "";//下一步审批人的id 集合
    
    private String currentStep = "";

	//提及用户相关参数
	private ArrayList<String> bizUnitIds;
	private ArrayList<String> bizUnitNames;
	private ArrayList<String> displayNames;
	private ArrayList<String> userIds;
	private String shareAllUser;
	
	private AuditFlowHistoryAdapter historyAdapter;//审批流程历史数据适配器
	private LinearLayout skipStepLayout;//是否越级审批
	private ImageView skipStepImg;
	//审批人id的集合
	protected ArrayList<String> nextAuditerIds;
	//上传的文件，图片的集合路径
	protected ArrayList<String> photoList;
	protected StringBuffer photoBuffer;
	protected StringBuffer attachBuffer;
	private String backwardHistoryId = "";//退向审核的id
	//用来标识是否能退向，能复议，能拒绝
	private boolean canFreeBack = false;
	private boolean canReview = false;
	private boolean canRefuse = false;
	private boolean skipAuditStep = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_audit_flow_list_activity);
		recordId = getIntent().getStringExtra("recordId");
		entityName = getIntent().getStringExtra("entityName");
		auditFlowResponse = getIntent().getStringExtra("auditFlowResponse");
		photoList = new ArrayList<String>();
		attachPaths = new ArrayList<String>();
		photoBuffer = new StringBuffer();
		attachBuffer = new StringBuffer();
		nextAuditerIds = new ArrayList<String>();
		if (savedInstanceState != null) {
			photoUri = savedInstanceState.getParcelable("photoUri");
		}
		initViews();
		bindListeners();		
		applyAuditFlowResponse();
	}

	private void initViews() {

		backBtn = (ImageView) this
				.findViewById(R.id.generic_audit_flow_list_activity_back_btn);
		saveBtn = (Button) this
				.findViewById(R.id.generic_audit_flow_list_activity_save_btn);
		goneBtn = (Button) this
				.findViewById(R.id.generic_audit_flow_list_activity_gone_btn);
		saveLayout = (RelativeLayout) this.findViewById(R.id.generic_audit_flow_list_activity_save_layout);
		approvalDescribe = (EditText) this.findViewById(R.id.generic_audit_flow_list_activity_approval_describe);
        auditFlowListView = (NoScrollListView) this.findViewById(R.id.generic_audit_flow_list_activity_audit_flow_lv);
        emptyText = (TextView) this.findViewById(R.id.generic_audit_flow_list_activity_list_emptyText);
        progressBar = (ProgressBar) this.findViewById(R.id.generic_audit_flow_list_activity_progressbar);//进度条
		approvalLayout = (LinearLayout) this
				.findViewById(R.id.generic_audit_flow_list_activity_approval_layout);
		approvalStateLayout = (LinearLayout) this.findViewById(R.id.generic_audit_flow_list_activity_approval_state_layout);//"审批"三选一
        fileAndImgLayout = (LinearLayout) this.findViewById(R.id.generic_audit_flow_list_activity_file_and_img_lay);//图片文件@Layout
        photoLayout = (LinearLayout) this.findViewById(R.id.generic_audit_flow_list_activity_photo_Layout);//图片和Layout
        photoContainer = (LinearLayout) this.findViewById(R.id.generic_audit_flow_list_activity_photo_container_layout);//图片Layout 的一个内容器 用来存放图片的
        attachLayout = (LinearLayout) this.findViewById(R.id.generic_audit_flow_list_activity_attach_layout);// 附件 Layout
        attachContainer = (LinearLayout) this.findViewById(R.id.generic_audit_flow_list_activity_attach_container_layout);// 附件 容器
		approvalContentLayout = (RelativeLayout) this.findViewById(R.id.generic_audit_flow_list_activity_approval_content_layout);// 审批描述 Layout
		approverLayout = (RelativeLayout) this.findViewById(R.id.generic_audit_flow_list_activity_approver_layout);// 审批人 Layout
		canCloseFlowLayout = (RelativeLayout) this.findViewById(R.id.generic_audit_flow_list_activity_canClose_flow_lay);//是否关闭审批流程Layout
		agreeView = (TextView) this.findViewById(R.id.generic_audit_flow_list_activity_approval_state_agree);
        refuseView = (TextView) this.findViewById(R.id.generic_audit_flow_list_activity_approval_state_refused);
        sendBackView = (TextView) this.findViewById(R.id.generic_audit_flow_list_activity_approval_state_send_back);
        reconsiderView = (TextView) this.findViewById(R.id.generic_audit_flow_list_activity_approval_state_reconsideration);
        approverText = (TextView) this.findViewById(R.id.generic_audit_flow_list_activity_approver_content_tv);// 审批人 文本框
        photoImg = (ImageView) this.findViewById(R.id.generic_audit_flow_list_activity_photo_img);
        attachmentImg = (ImageView) this.findViewById(R.id.generic_audit_flow_list_activity_attachment_img);
        atImg = (ImageView) findViewById(R.id.generic_audit_flow_list_activity_at_img);
        closeFlowImg = (ImageView) this.findViewById(R.id.generic_audit_flow_list_activity_canClose_flow_img);//是否关闭审批流程 checkBox
		approverNoValueView = (GoogleIconTextView) this.findViewById(R.id.generic_audit_flow_list_activity_approver_content_no_value);
        approverCloseView =(GoogleIconTextView)this.findViewById(R.id.generic_audit_flow_list_activity_approver_content_close);
        skipStepLayout = (LinearLayout) this.findViewById(R.id.generic_audit_flow_list_activity_skip_audit_step_lay);//是否可越级审批 layout
        skipStepImg = (ImageView) this.findViewById(R.id.generic_audit_flow_list_activity_skip_audit_step_img);//可否越级审批 图片
	}
	//显示键盘
	private void showKeyboard() {
		approvalDescribe.setFocusableInTouchMode(true);
		approvalDescribe.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) approvalDescribe.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(approvalDescribe, 0);
	}
	
	private void bindListeners() {
		backBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		goneBtn.setOnClickListener(this);
		agreeView.setOnClickListener(this);//同意
        refuseView.setOnClickListener(this);//拒绝
        sendBackView.setOnClickListener(this);//退回
        skipStepLayout.setOnClickListener(this);//是否越级审批
        reconsiderView.setOnClickListener(this);//复议
		photoImg.setOnClickListener(this);//图片
		attachmentImg.setOnClickListener(this);//文件
		atImg.setOnClickListener(this);//@
		closeFlowImg.setOnClickListener(this);
		approvalContentLayout.setOnClickListener(this);
		approverLayout.setOnClickListener(this);
        // 这个是本方法用去解决scrollView和editText的冲突问题
		approvalDescribe.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                switch (v.getId()) {
                    case R.id.generic_audit_flow_list_activity_approval_describe:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_UP:
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                        }
                        break;
                }
                // Returning false lets the EditText still handle the event itself, for cursor
                // placement and scrolling.
                return false;
            }
        });
	}

	private void applyAuditFlowResponse() {
		try {
			// The labels are restored first because a finished flow below relabels agree and
			// refuse. Without this, a reload after an action would keep the old labels.
			setDefaultStateLabels();
			JSONObject jsonRspObj = new JSONObject(auditFlowResponse);
			JSONArray historiesJsonArray = jsonRspObj.getJSONArray("histories");
            //判断复议，退回，拒绝控件是否显示
			if (!jsonRspObj.isNull("currentAuditFlowStepCanFreeBack")
					&& jsonRspObj.getBoolean("currentAuditFlowStepCanFreeBack")) {
				canFreeBack = jsonRspObj.getBoolean("currentAuditFlowStepCanFreeBack");
                sendBackView.setVisibility(View.VISIBLE);
			} else {
				canFreeBack =  false;
                sendBackView.setVisibility(View.GONE);
			}

			if (!jsonRspObj.isNull("canReview")
					&& jsonRspObj.getBoolean("canReview")) {
				canReview = jsonRspObj.getBoolean("canReview");
                reconsiderView.setVisibility(View.VISIBLE);
			} else {
				canReview =  false;
                reconsiderView.setVisibility(View.GONE);
			}

			if (!jsonRspObj.isNull("canRefuse")
					&& jsonRspObj.getBoolean("canRefuse")) {
				canRefuse = jsonRspObj.getBoolean("canRefuse");
                refuseView.setVisibility(View.VISIBLE);
			} else {
				canRefuse =  false;
                refuseView.setVisibility(View.GONE);
			}
            //如果当前步骤信息为空表示审批流程已结束 不可进行审批操作
			if (!jsonRspObj.isNull("recordCurrStep")) {
                currentStep = jsonRspObj.getString("recordCurrStep");
				//下一步审批id
				if (!jsonRspObj.isNull("recordNextStep_id")) {
					nextStepId = jsonRspObj.getString("recordNextStep_id");
				}
				//recordNextStep_canSelect下一步审批人是否可选
				if (!jsonRspObj.isNull("recordNextStep_canSelect") && jsonRspObj.getBoolean("recordNextStep_canSelect")) {
					nextStepCanSelect = true;
				}else{
					nextStepCanSelect = false;
				}
				//下一步审批人recordNextStep
				if (!jsonRspObj.isNull("recordNextStep")) {
					approverLayout.setVisibility(View.VISIBLE);//审批人layout显示
					String approversName = "";
					if(!jsonRspObj.isNull("nextAuditers")){
						List<JSONObject> approverJsonList = JsonUtil.toJsonObjectList(jsonRspObj.getJSONArray("nextAuditers"));
						for(JSONObject object : approverJsonList){
							// The IDs are appended to the existing lists. A reload relies on
							// resetViews having emptied nextAuditerIds and nextAuditerIdsStr
							// first.
							nextAuditerIds.add(object.getString("userId"));
							approversName = approversName + object.getString("userName") + ",";
							nextAuditerIdsStr = nextAuditerIdsStr + object.getString("userId") + ",";
						}
						// Each name and ID is followed by a comma, so the trailing one is cut. For
						// example, "A,B," becomes "A,B". With no auditers, the strings stay empty.
						if(approversName.endsWith(",")){
							approversName = approversName.substring(0, approversName.length() - 1);
						}
						if(nextAuditerIdsStr.endsWith(",")){
							nextAuditerIdsStr = nextAuditerIdsStr.substring(0, nextAuditerIdsStr.length() - 1);
						}
						approverText.setText(approversName);//获取审批人信息
					}
					
					// 关闭审批流程
					if (!jsonRspObj.isNull("currentAuditFlowStep_canClose")&& jsonRspObj.getBoolean("currentAuditFlowStep_canClose")) {
						canCloseFlowLayout.setVisibility(View.VISIBLE);
					} else {
						canCloseFlowLayout.setVisibility(View.GONE);
					}
				//下一步不再有审批人
                }else{
                	approverLayout.setVisibility(View.GONE);
                }

            }else{
            	//审批流程走完了，不再显示审批内容
            	saveLayout.setVisibility(View.GONE);
    			approvalLayout.setVisibility(View.GONE);
    		    agreeView.setVisibility(View.GONE);
    	        sendBackView.setVisibility(View.GONE);
    	        refuseView.setVisibility(View.GONE);
    	        reconsiderView.setVisibility(View.GONE);
    			/*根据记录当前状态显示可执行的操作*/
    			if(!jsonRspObj.isNull("recordCurrState")){
    				int state = jsonRspObj.getInt("recordCurrState");	
    		        /*状态（1）：可【撤销流程】*/
    			    if (state == 1) {
    			    	agreeView.setVisibility(View.VISIBLE);
    			    	agreeView.setText("撤销流程");
    				}
    				/*状态（-1）：可【撤销流程】、【重新提交】*/
    				else if (state == -1) {
    					agreeView.setVisibility(View.VISIBLE);
    			        agreeView.setText("撤销流程");
    					refuseView.setVisibility(View.VISIBLE);
        				refuseView.setText("重新提交");
    				}
    				/*状态（5）、状态(2)：可【重新提交】*/
    				else if (state == 2 || state == 5) {
    					agreeView.setVisibility(View.VISIBLE);
    			        agreeView.setText("重新提交");	
    				}
    				/*状态(4)：可【提交】*/
    				else if (state == 4) {
    					agreeView.setVisibility(View.VISIBLE);
    			        agreeView.setText("提交");
    				}
    			}else{
    				agreeView.setVisibility(View.VISIBLE);
			        agreeView.setText("提交");
    			}
            }
			//审批流程记录
			List<JSONObject> historyJsonList = JsonUtil.toJsonObjectList(historiesJsonArray);
			// The adapter, its row listeners and the empty view are set up only when there is at
			// least one history entry.
			if (historyJsonList != null && historyJsonList.size() > 0) {
				// 添加签核历史数据适配器
				historyAdapter = new AuditFlowHistoryAdapter(this, jsonRspObj,
						historyJsonList);
				auditFlowListView.setAdapter(historyAdapter);
				historyAdapter.setOnGetViewListener(new AuditFlowHistoryAdapter.HistoryGetViewListener() {

					@Override
					public void onGetView(final int position, View convertView,
							ViewGroup parent,
							final JSONObject historyItem) {
						TextView recorvery = (TextView) convertView
								.findViewById(R.id.audit_flow_history_item_view_recorvery);
						Button backward = (Button) convertView
								.findViewById(R.id.audit_flow_history_item_view_backward);

						recorvery.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (!historyItem.isNull("historyId")) {
									try {
										String historyId = historyItem
												.getString("historyId");
										recoveryAudit(historyId);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						});

						backward.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Tapping the selected row's backward button again clears the
								// selection, and backId is then sent as "". Tapping another row
								// moves the selection there.
								if (historyAdapter.getSelectedBackwardIndex() != position) {
									historyAdapter
											.setSelectedBackwardIndex(position);
									if (!historyItem.isNull("historyId")) {
										String historyId;
										try {
											historyId = historyItem.getString("historyId");
											backwardHistoryId = historyId;
										} catch (JSONException e) {
											e.printStackTrace();
										}

									}
								} else {
									historyAdapter
											.setSelectedBackwardIndex(-1);
									backwardHistoryId = "";
								}

								historyAdapter.notifyDataSetChanged();
							}
						});
					}
				});

				emptyText
						.setText(R.string.event_view_graph_activity_empty_share_info);
				auditFlowListView.setEmptyView(emptyText);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    //重置几个view的文本
	private void setDefaultStateLabels() {
		agreeView.setText("同意");
		refuseView.setText("拒绝");
		reconsiderView.setText("复议");
		
	}

    //审批流程回收
	private void recoveryAudit(String historyId) {
		RequestParams rp = new RequestParams();
		rp.put("historyId", historyId);
		HttpUtils.post("mobileAudit/recorvery", rp,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String responseString) {
						if (JsonUtil.hasError(responseString)) {
							// 操作失败
							String errMsg = JsonUtil
									.getErrorMessage(responseString);
							ToastUtils.showText(
									GenericAuditFlowListActivity.this,
									errMsg);
						} else {
							// 操作成功
							ToastUtils.showText(
									GenericAuditFlowListActivity.this,
									"收回审批流程成功");
							reloadAuditHistories();
						}
					}
				});
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.generic_audit_flow_list_activity_back_btn://返回
			// RESULT_OK is returned even without any change, so the caller can refresh after every
			// visit.
			setResult(Activity.RESULT_OK, new Intent());
			finish();
			break;
		case R.id.generic_audit_flow_list_activity_approval_state_agree://同意
			
			String agressText = agreeView.getText().toString(); 
			// The same view serves as agree, revoke, submit or resubmit depending on the label
			// that applyAuditFlowResponse gave it. The action is therefore chosen by its current
			// text, and that text must stay in step with the labels set there.
			if("撤销流程".equals(agressText)){
				revokeAudit();
			}else if("重新提交".equals(agressText) || "提交".equals(agressText)){
				showAuditFlowPicker(v);
			}else{
				setApprovalState(1);
			}
			// a record never submitted has no history (and no adapter)
			if (historyAdapter != null) {
				historyAdapter.setIsRefusedState(false);
				historyAdapter.notifyDataSetChanged();
			}
			break;
		case R.id.generic_audit_flow_list_activity_approval_state_refused://拒绝
			String refusedText = refuseView.getText().toString();
			// In finished states this view is relabelled as resubmit. That opens the flow picker
			// instead of setting a refuse state.
			if("重新提交".equals(refusedText)){
				showAuditFlowPicker(v);
			}else{
				setApprovalState(-1);
				historyAdapter.setIsRefusedState(false);
				historyAdapter.notifyDataSetChanged();
			}
			break;
		case R.id.generic_audit_flow_list_activity_approval_state_send_back://退回
			setApprovalState(-3);
            historyAdapter.setIsRefusedState(true);
            historyAdapter.notifyDataSetChanged();
			break;
		case R.id.generic_audit_flow_list_activity_approval_state_reconsideration://复议
			setApprovalState(3);
            historyAdapter.setIsRefusedState(false);
            historyAdapter.notifyDataSetChanged();
			break;
		case R.id.generic_audit_flow_list_activity_skip_audit_step_lay: //是否越级审批
			if(skipAuditStep){
				skipStepImg.setImageResource(R.drawable.checkbox_unselect);
				skipAuditStep = false;
			}else{
				skipStepImg.setImageResource(R.drawable.checkbox_selected);
				skipAuditStep = true;
			}
			break;
		case R.id.generic_audit_flow_list_activity_approval_content_layout://审批描述 Layout
			showKeyboard();
			break;
		case R.id.generic_audit_flow_list_activity_photo_img:
			showPhotoPicker(v);
			break;
		case R.id.generic_audit_flow_list_activity_attachment_img:
			openAttachmentPicker();
			break;
		case R.id.generic_audit_flow_list_activity_at_img:
			Intent intent = new Intent(GenericAuditFlowListActivity.this, EventShareActivity.class);
			intent.putExtra("shareType","AuditFlowAt");
			intent.putExtra("userIdsList", userIds);
			intent.putExtra("bizUnitIdsList", bizUnitIds);
			intent.putExtra("displayNameList", displayNames);
			intent.putExtra("bizUnitNameList", bizUnitNames);
			startActivityForResult(intent, 1019);
			ActivityTransitionUtils.applyEnterAnimation(GenericAuditFlowListActivity.this);
			break;
		case R.id.generic_audit_flow_list_activity_approver_layout://审批人
			// The auditor picker opens only when the server marked the next step as selectable.
			// Otherwise tapping the row does nothing.
			if(nextStepCanSelect){
				Intent auditerIntent = new Intent(GenericAuditFlowListActivity.this,AuditFlowNextAuditersActivity.class);
				auditerIntent.putStringArrayListExtra("AuditersIdList", nextAuditerIds);
				auditerIntent.putExtra("auditFlowFilterId", nextStepId);
				startActivityForResult(auditerIntent, 1111);
			}
			break;
		case R.id.generic_audit_flow_list_activity_canClose_flow_img:
			if (closeFlow) {
				closeFlow = false;
				closeFlowImg.setBackgroundResource(R.drawable.unselected_item);
			} else {
				closeFlow = true;
				closeFlowImg.setBackgroundResource(R.drawable.selected_item);

			}
			break;
		case R.id.generic_audit_flow_list_activity_save_btn:
			submitAudit();
			break;
		// This hides the approval panel and clears the chosen state back to -99 without touching
		// the entered text or uploads.
		case R.id.generic_audit_flow_list_activity_gone_btn:
			approvalLayout.setVisibility(View.GONE);
			saveLayout.setVisibility(View.GONE);
			approvalState = -99;
			agreeView.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg);
            refuseView.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg);
            reconsiderView.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg);
			break;
		}
	}
	//提交审批信息的方法
	private void submitAudit() {
		String remark = approvalDescribe.getText().toString();
		// The checks run in order: a state must be chosen (-99 means none), then a remark must be
		// given. Auditors are required only when there is a next step and the action is not send
		// back (-3).
		if (approvalState == -99) {
			ToastUtils.showText(GenericAuditFlowListActivity.this,"请先选择审批状态");
		} else if ("".equals(remark)) {
			ToastUtils.showText(GenericAuditFlowListActivity.this,"请先填写审批意见");
		} else if (-3 != approvalState
				&& !StringUtils.isEmpty(nextStepId)
				&& StringUtils.isEmpty(nextAuditerIdsStr)) {
			ToastUtils.showText(GenericAuditFlowListActivity.this,"请先填写审批人");
		} else {
			DialogUtils.showLoadingWithTimeout(this).show();
			RequestParams rp = new RequestParams();
			rp.put("id", recordId);
			rp.put("state", approvalState);
			rp.put("remark", remark);
			rp.put("nextStepId", nextStepId);
            rp.put("nextAuditers", nextAuditerIdsStr);//下一步审批人id 集合
			rp.put("attachments", attachBuffer.toString());
			rp.put("photos", photoBuffer.toString());
			rp.put("closeFlow", closeFlow);//审批流程是否结束
			// akipAuditStep is sent only for send back, the only state that shows the skip-step
			// option.
			if (-3 == approvalState) {
				rp.put("akipAuditStep", skipAuditStep);
			}
			// backId is always sent, as "" when no history row is selected for going back.
			rp.put("backId", backwardHistoryId);

			HttpUtils.post("mobileAudit/audit",
					rp, new JsonResponseHandler() {
						@Override
						public void onSuccess(String responseString) {
							DialogUtils.dismissLoadingDialog();
							if (JsonUtil.hasError(responseString)) {
								// 操作失败
								String errMsg = JsonUtil
										.getErrorMessage(responseString);
								ToastUtils.showText(
										GenericAuditFlowListActivity.this,
										errMsg);
							} else {
								// 操作成功
								ToastUtils.showText(
										GenericAuditFlowListActivity.this,
										"审批流程审核成功");
								reloadAuditHistories();
							}
						};

						@Override
						public void onFailure(int statusCode,
								Header[] headers, byte[] responseBody,
								Throwable error) {
							super.onFailure(statusCode, headers,
									responseBody, error);
							DialogUtils.dismissLoadingDialog();
						}
					});
		}
	}
	//当审批结果为同意，拒绝，复议，等，下面的审批或者记录等信息变化
	protected void reloadAuditHistories() {
        //变量初始化
		resetViews();
        //重新请求数据
		RequestParams rp = new RequestParams();
		rp.put("id", recordId);
		HttpUtils.post("mobileAudit/getAuditHistories",
				rp, new JsonResponseHandler() {
					@Override
					public void onSuccess(String responseString) {
						if (JsonUtil.hasError(responseString)) {
							// 操作失败
							String errMsg = JsonUtil
									.getErrorMessage(responseString);
							ToastUtils.showText(
									GenericAuditFlowListActivity.this,
									errMsg);
						} else {
							auditFlowResponse = responseString;
							applyAuditFlowResponse();
						}
					}
				});
	}
    //重置变量等于数据
	private void resetViews() {
		// New list and buffer objects are created here. Listeners made earlier still hold the
		// previous ones.
		photoList = new ArrayList<String>();
		attachPaths = new ArrayList<String>();
		photoBuffer = new StringBuffer();
		attachBuffer = new StringBuffer();
		nextAuditerIds = new ArrayList<String>();
        //把照片和审批流程需要录入的信息清空
        photoContainer.removeViews(0, photoContainer.getChildCount());
        attachContainer.removeViews(0, attachContainer.getChildCount());
        uploading = false;
        uploadIdle = true;
        closeFlow = false;
        closeFlowImg.setBackgroundResource(R.drawable.unselected_item);
        nextStepCanSelect = false;
        nextAuditerIdsStr = "";
        approvalState = -99;
		saveLayout.setVisibility(View.GONE);
		approvalDescribe.setText("");
        //把各个审批按钮置为未点击状态
		agreeView.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg);
        refuseView.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg);
        reconsiderView.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg);

		approvalLayout.setVisibility(View.GONE);
		skipStepLayout.setVisibility(View.GONE);
        sendBackView.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg);

		skipStepImg.setImageResource(R.drawable.checkbox_unselect);
		skipAuditStep = false;
	}

	//审批流程撤销
	private void revokeAudit() {
		RequestParams rp = new RequestParams();
		rp.put("id", recordId);
		HttpUtils.post("mobileAudit/revokeAudit",
				rp, new JsonResponseHandler() {

					@Override
					public void onSuccess(String responseString) {
						if (JsonUtil.hasError(responseString)) {
							// 撤销失败
							String errMsg = JsonUtil
									.getErrorMessage(responseString);
							ToastUtils.showText(
									GenericAuditFlowListActivity.this,
									errMsg);
						} else {
							// 撤销成功
							ToastUtils.showText(
									GenericAuditFlowListActivity.this,
									"撤销审核成功");
							reloadAuditHistories();
						}
					}
				});
	}
	//选择下拉审批流程
	private void showAuditFlowPicker(final View anchor) {
		RequestParams rp = new RequestParams();
        //模块为当前审批模块entity
		rp.put("entity", entityName);
		rp.put("recordId", recordId);
		HttpUtils.post("mobileAudit/getAutitFlows",
				rp, new JsonResponseHandler() {

					@Override
					public void onSuccess(String responseString) {
						if (JsonUtil.hasError(responseString)) {
							// 操作失败
							String errMsg = JsonUtil
									.getErrorMessage(responseString);
							ToastUtils.showText(
									GenericAuditFlowListActivity.this,
									errMsg);
						} else {
							// The response maps flow ID to flow name. Only the names are listed,
							// and the chosen name is matched back to its ID below, so names need
							// to be distinct for the pick to be unambiguous.
							flowMap = JsonUtil
									.fromJson(
											responseString,
											new TypeToken<HashMap<String, String>>() {
											});
							if (flowMap == null
									|| flowMap.size() <= 0) {
								ToastUtils.showText(
										GenericAuditFlowListActivity.this,
										"未获取到可使用的审核流程");
							} else {
								flowNames = new ArrayList<String>();
								Iterator<String> ids = flowMap
										.keySet().iterator();
								while (ids.hasNext()) {
									String id = ids.next();
									flowNames.add(flowMap
											.get(id));
								}
								// 弹出操作菜单
								PopupMenuHelper
										.show(
												anchor.getContext(),
												anchor,
												flowNames,
												"请选择审核流程",
												new OperItemClickListener() {

													/**
													 * 菜单项单击触发事件
													 */
													@Override
													public void onOperItemClick(
															AdapterView<?> parent,
															View view,
															int position,
															long id) {
														String clickedAuditFlowName = flowNames
																.get(position);
														RequestParams rp = new RequestParams();
														rp.put("recordId",recordId);
														// The flow is found by comparing names, so every key
														// whose name matches the clicked one is put as
														// flowId.
														Iterator<String> flowIds = flowMap.keySet().iterator();
														while(flowIds.hasNext()) {
															String flowId = flowIds.next();
															if(clickedAuditFlowName.equals(flowMap.get(flowId))){
																rp.put("flowId",flowId);
															}
														}
														submitAuditFlow(rp);
													}
												});
							}
						}
					}
				});
	}

	private void submitAuditFlow(RequestParams rp) {
		HttpUtils.post("mobileAudit/submit", rp,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String responseString) {
						if (JsonUtil.hasError(responseString)) {
							// 操作失败
							String errMsg = JsonUtil
									.getErrorMessage(responseString);
							ToastUtils.showText(
									GenericAuditFlowListActivity.this,
									errMsg);
						} else {
							// 操作成功
							ToastUtils.showText(GenericAuditFlowListActivity.this,
									"提交审核成功");
							reloadAuditHistories();
						}
					}
				});
	}
    //设置各个状态信息的显示隐藏
	private void setApprovalState(int state) {
		approvalLayout.setVisibility(View.VISIBLE);
        saveLayout.setVisibility(View.VISIBLE);
        // The skip-step option is hidden for every state and shown again below only for send back.
        skipStepLayout.setVisibility(View.GONE);
		// State codes used when submitting: 1 agree, -1 refuse, 3 reconsider, -3 send back, and
		// -99 for none chosen. The description is pre-filled with the matching word, which keeps
		// the required remark non-empty.
		approvalState = state;
		agreeView.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg);
		refuseView.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg);
		reconsiderView.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg);
		sendBackView.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg);
		if (state == 1) {
			agreeView
					.setBackgroundResource(R.drawable.approval_fragment_item_approval_agree_bg);
			approvalDescribe.setText("同意");
		} else if (state == -1) {
            refuseView
                    .setBackgroundResource(R.drawable.approval_fragment_item_approval_refuse_bg);
			approvalDescribe.setText("拒绝");
		} else if (state == 3) {
            reconsiderView
                    .setBackgroundResource(R.drawable.approval_fragment_item_approval_reconsider_bg);
			approvalDescribe.setText("复议");
		} else if(state == -3){
			skipStepLayout.setVisibility(View.VISIBLE);
            sendBackView
					.setBackgroundResource(R.drawable.approval_fragment_item_approval_pending_bg);
			approvalDescribe.setText("退回");
		}
	}

	/**
	 * 开启文件选择器
	 */
	private void openAttachmentPicker() {
		Intent intent = new Intent(GenericAuditFlowListActivity.this,LocalFilesActivity.class);
		intent.putExtra("attachParam", "eventAttach");
		this.startActivityForResult(intent, 1);
		ActivityTransitionUtils.applyEnterAnimation(GenericAuditFlowListActivity.this);
	}

	/**
	 * 打开选择照片
	 * @param clickedView
	 */
	private void showPhotoPicker(final View clickedView) {
		// 弹出从本地选择图片或拍摄照片菜单
		localPicOptions = new ArrayList<>();
		localPicOptions.add(getString(R.string.event_activity_upload_localpic));
		localPicOptions
				.add(getString(R.string.event_activity_upload_take_pic));
		PopupMenuHelper.show(clickedView.getContext(), clickedView,
				localPicOptions, null, new OperItemClickListener() {
					@Override
					public void onOperItemClick(
							AdapterView<?> parent,
							View view, int position,
							long id) {
						String clickedLocalPicName = localPicOptions
								.get(position);
						if (clickedLocalPicName
								.equals(getString(R.string.event_activity_upload_localpic))) {//从图片库里面获取图片信息
							Intent intent = new Intent();
							intent.setClass(GenericAuditFlowListActivity.this,
									EventImgFileListActivity.class);
							intent.putStringArrayListExtra("photolists", photoList);
							intent.putExtra("photobuffer", photoBuffer.toString());
							startActivityForResult(intent, 1111);
						} else if (clickedLocalPicName
								.equals(getString(R.string.event_activity_upload_take_pic))) {//拍照
							File path = new File(
									Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()
										+ "/WisPhoto");
							if (!path.isDirectory()) {// 无此文件夹先创建文件夹，再存放文件
								path.mkdirs();
							}
							File file = new File(path, "wis_" + System.currentTimeMillis() + ".jpg");
							// The camera writes to a file under DCIM/WisPhoto named
							// wis_<millis>.jpg. The uri is a file uri, which onActivityResult
							// reads by path.
							photoUri = Uri.fromFile(file);
							Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
							cameraIntent.putExtra("orientation", 0);
							cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
							startActivityForResult(cameraIntent, 0);
						}
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Selected auditors replace the previous ones completely. The last character of both
		// strings is cut, which assumes at least one contact was returned.
		if (requestCode == 1111 // 审批人的Id
				&& resultCode == Activity.RESULT_OK) {
			String contactsStr = data.getStringExtra("SelectedNextAuditers");
			List<ContactBean> selectedContactList = JsonUtil
					.fromJson(
							contactsStr,
							new TypeToken<List<ContactBean>>() {
							});
			String approverNames = "";
			nextAuditerIds = new ArrayList<String>();
			nextAuditerIdsStr = "";
			for (ContactBean cb : selectedContactList) {
				nextAuditerIds.add(cb.getUserId());
				approverNames = approverNames + cb.getDisplayName() + ",";
				nextAuditerIdsStr = nextAuditerIdsStr+cb.getUserId() + "," ;

			}
			approverNames = approverNames.substring(0,
					approverNames.length() - 1);
			nextAuditerIdsStr = nextAuditerIdsStr.substring(0,
					nextAuditerIdsStr.length() - 1);

			approverText.setText(approverNames);// 显示选择的审批人名字
		} else if (requestCode == 0 // 摄像头拍摄的图片
				&& resultCode == Activity.RESULT_OK) {
            // A file uri gives the path directly, and the media scanner is told about the new
            // image. Any other uri is read through a content query, taking column 1 as the path.
            if ("file".equals(photoUri.getScheme())) {
                photoPath = photoUri.getPath();
                sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", photoUri));
            } else {
                Cursor cursor = this.getContentResolver().query(photoUri, null, null, null, null);
                cursor.moveToFirst();
                photoPath = cursor.getString(1);
            }
			// 显示刚拍摄的图片，确认是否原图
			Intent intent = new Intent(GenericAuditFlowListActivity.this, EventBigImgsActivity.class);
			intent.putExtra("photoUrls", new String[]{photoPath});
			intent.putExtra("state", "newTake"); // 刚拍的照片
			startActivityForResult(intent, 1113);
		} else if (requestCode == 1113 // 确认拍摄的图片返回
				&& resultCode == 1114) {
			// 上传图片
			final boolean isOriginal = data.getBooleanExtra("isOriginal", false);

			if(photoList.size()>0){
				// When photos already exist, the index starts past them, so the single new photo
				// finishes the batch on its first success. For example, with 2 photos already
				// listed, the index becomes 3, the list grows to 3 after the add below, and 3 < 3
				// is false, so the upload is marked idle.
				uploadIndex = photoList.size()+1;
			}
			if (photoPath != null && !"".equals(photoPath)) {
				// Long.intValue keeps only the low 32 bits, so a file larger than
				// Integer.MAX_VALUE bytes gives a wrong, possibly negative size. The size is taken
				// from the uncompressed file even when a compressed copy is uploaded.
				final int fileSize = Long.valueOf(new File(photoPath).length()).intValue();
				photoList.add(photoPath);
				if (isOriginal) {
					uploadIdle = false;
					uploadFile(photoPath, "photo", true, fileSize, -1);
				} else {
					ImageUtils.compressImage(photoPath,
                            new File(photoPath).getName(), new ImageUtils.ImageCallback() {

                        @Override
                        public void onImageReady(String path) {
                            uploadIdle = false;
                            uploadFile(path, "photo", true, fileSize, -1);
                        }
                    });
				}

			} 
		} else if (resultCode == 1112) {
			final boolean isOriginal = data.getBooleanExtra("isOriginal", false);
			// 重置最初上传的那一张
			uploadIndex = 1;
			photoList.clear();
			photoBuffer.delete(0, photoBuffer.length());

			photoContainer.removeViews(0,
					photoContainer.getChildCount());
			ArrayList<String> photoStrList = data.getStringArrayListExtra("files");
			
			if (photoStrList.size() > 0) {
				DialogUtils.showLoadingWithTimeout(this).show();
				((LinearLayout) photoContainer.getParent().getParent())
						.setVisibility(View.VISIBLE);

				for (int i = 0; i < photoStrList.size(); i++) {
					String filepath = photoStrList.get(i);
					if (filepath == null || "".equals(filepath)) {
						continue;
					}
					File file = new File(filepath);
					// 存缓存图片url
					photoList.add(filepath);

					// Paths that exist locally are uploaded. Anything else is shown directly as a
					// uri image without uploading.
					if (file.exists()) {
						// 上传图片
						uploadIdle = false;
						final int fileSize = Long.valueOf(new File(filepath).length()).intValue();
						if (isOriginal) {
							uploadFile(filepath, "photo", true,
									fileSize, -1);
						} else {
							ImageUtils.compressImage(filepath,
									new File(filepath).getName(), new ImageUtils.ImageCallback() {

								@Override
								public void onImageReady(String path) {
									uploadFile(path, "photo", true,
											fileSize, -1);
								}
							});
						}

					} else {
						// 图片添加方式，地址uri为文件的uri，而非网络的uri
						addPhotoView(photoContainer, filepath, "fileUri");
						photoBuffer.append(filepath).append(FileDownloader.ITEM_SEPARATOR);
						uploadIndex++;
					}
				}
			} else {
				((LinearLayout) photoContainer.getParent().getParent())
						.setVisibility(View.GONE);
			}
		}
		// This check stands apart from the chain above, so a result of 1004 is handled whatever
		// the request code.
		if (resultCode == 1004) {
			// 得到新选择的文件
			String selectedFilePath = data
					.getStringExtra("filepath");
			if (selectedFilePath != null
					&& !"".equals(selectedFilePath)) {
				// Duplicates are detected by path alone. addAttachView records the path before the
				// upload starts, so a second pick is caught even while the first upload is still
				// running.
				if (attachPaths.contains(selectedFilePath)) {
					ToastUtils.showToast(GenericAuditFlowListActivity.this,
							R.string.attach_is_repeat_upload); // 所要上传的文件已经被选择过！
				} else {
					File newFile = new File(selectedFilePath);
					// The limit is 50 * 1024 * 1024 = 52,428,800 bytes, and only smaller files are
					// accepted. Empty files (length 0) are rejected by the next check.
					if (newFile.length() < 50 * 1024 * 1024) {
						if (newFile.length() >= 1) {
							String attachSize = String.valueOf(Long.valueOf(newFile.length()).intValue());
							addAttachView(attachContainer,selectedFilePath, attachSize, "localAttachPath");
						} else {
							ToastUtils.showToast(GenericAuditFlowListActivity.this,
									R.string.not_upload_an_empty_file);
						}
					} else {
						ToastUtils.showToast(GenericAuditFlowListActivity.this,
								R.string.file_size_is_not_greater_than_50MB);
					}
				}
			}
		} else if (requestCode == 1019 && resultCode == 1100) {
			ArrayList<String> oldDisplayNames = new ArrayList<String>();
			ArrayList<String> oldBizUnitNames = new ArrayList<String>();
			ArrayList<String> displayNamesTemp = new ArrayList<String>();
			ArrayList<String> bizUnitNamesTemp = new ArrayList<String>();

			if (displayNames != null) {
				oldDisplayNames.addAll(displayNames);
			}
			if (bizUnitNames != null) {
				oldBizUnitNames.addAll(bizUnitNames);
			}

			StringBuffer textTemp = new StringBuffer();
			textTemp.delete(0, textTemp.length());
			userIds = data.getStringArrayListExtra("userIdsList");
			displayNames = data.getStringArrayListExtra("displayNameList");
			shareAllUser = data.getStringExtra("shareAllUser");

			// The all-users mention is appended on every return while it is set, and it is not
			// diffed like the named mentions.
			if (shareAllUser != null && !"".equals(shareAllUser)) {
				textTemp.append("@" + shareAllUser + " ");
			} else {
				shareAllUser = "";
			}
			if (displayNames != null) {
				displayNamesTemp.addAll(displayNames);
			}
			if (oldDisplayNames != null) {
				// Only names that are new since the last pick are appended, so returning from the
				// picker does not repeat mentions already in the text.
				displayNamesTemp.removeAll(oldDisplayNames);
			}
			if (displayNamesTemp.size() > 0) {
				for (String displayName : displayNamesTemp) {
					textTemp.append("@" + displayName + " ");
				}
			}
			bizUnitIds = data.getStringArrayListExtra("bizUnitIdsList");
			bizUnitNames = data
					.getStringArrayListExtra("bizUnitNameList");

			if (bizUnitNames != null) {
				bizUnitNamesTemp.addAll(bizUnitNames);
			}
			if (oldBizUnitNames != null) {
				bizUnitNamesTemp.removeAll(oldBizUnitNames);
			}

            if (bizUnitNamesTemp.size() > 0) {
                for (String bizUnitName : bizUnitNamesTemp) {
                    textTemp.append("@" + bizUnitName + " ");
                }
            }

			String text = approvalDescribe.getText().toString() + textTemp.toString();
			// Names that were picked before but are no longer picked have their "@name " text
			// removed from the description. For example, old [A, B] and new [B, C] append "@C "
			// above and remove "@A " here.
			oldDisplayNames.removeAll(displayNames);
			for (int i = 0; i < oldDisplayNames.size(); i++) {
				String removeDisplayName = oldDisplayNames.get(i);
				text = text.replace("@" + removeDisplayName + " ", "");
			}
			oldBizUnitNames.removeAll(bizUnitNames);
			for (int i = 0; i < oldBizUnitNames.size(); i++) {
				String removeBizUnitName = oldBizUnitNames.get(i);
				text = text.replace("@" + removeBizUnitName + " ", "");
			}
			// The description is rebuilt from scratch, so emoji are parsed again and the cursor is
			// moved to the end.
			approvalDescribe.setText(EmojiManager.getInstance().replaceEmoji(this, text));
			approvalDescribe.setSelection(approvalDescribe.getText().length());
		}
	}

	/**
	 * 上传文件
	 * 
	 * @param filepath
	 * @param type
	 * @param uploadOriginal
	 * @param loadSize
	 * @param loadWidth
	 */
	private void uploadFile(final String filepath, final String type,
			final boolean uploadOriginal, final int loadSize,
			final int loadWidth) {
		FileDownloader.upload(this, filepath,
				new TransferSuccessListener() {
					@Override
					public void onSuccess(String srcUrl,
							String fileUri) {
						// Photos append their uri to photoBuffer and get a view. Files only append
						// to attachBuffer, because addAttachView already added their view before
						// the upload.
						if (type.equals("photo")) {
							appendUploaded((LinearLayout) photoContainer
									.getParent().getParent(), fileUri, photoBuffer);
							addPhotoView(
									photoContainer,
									fileUri,
									"fileUri");
							Log.i("TAG", uploadIndex+"======="+photoList.size());
							// uploadIndex counts finished photo uploads. Until it reaches the
							// number of listed photos, the loading dialog and the idle flag are
							// left as they are.
							if (uploadIndex < photoList.size()) {
								uploadIndex++;
							} else {
								uploadIdle = true;
								ToastUtils.showText(GenericAuditFlowListActivity.this,getString(R.string.upload_success));
								DialogUtils.dismissLoadingDialog();
								uploading = false;
							}
						} else if (type.equals("file")) {
							appendUploaded((LinearLayout) attachContainer.getParent().getParent(), fileUri, attachBuffer);
						}
					}
				},
				new DownloadFailureListener() {
					@Override
					public void onFailure(
							int statusCode,
							Header[] headers,
							byte[] b, Throwable e) {
						progressBar.setVisibility(View.GONE);
						// The failure toast and reset happen only while the uploading flag is set,
						// so other failures just hide the progress bar.
						if (uploading) {
							ToastUtils.showText(GenericAuditFlowListActivity.this,getString(R.string.upload_fail));
							DialogUtils.dismissLoadingDialog();
							uploading = false;
							uploadIdle = true;
						}
					}
				},
				new DownloadProgressListener() {
					@Override
					public void onProgress(
							int len, int total) {
						// The percentage is computed in longs, for example 512 of 2048 bytes gives
						// 25.
						int progress = (int) ((long) len * 100 / total);
						updateProgress(progress, total);
						DialogUtils.dismissLoadingDialog();
					}
				}, uploadOriginal, loadSize, loadWidth);
	}

    /**
     * 更新进度条
     * @param progress
     * @param total
     */
	public void updateProgress(int progress, int total) {
		if (progress < total) {
			progressBar.setMax(100);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(progress);
		}
	}

    /**
     * 图片或文件上传成功的回调
     * @param container
     * @param fileUri
     * @param buffer
     */
	private void appendUploaded(LinearLayout container,
			String fileUri, StringBuffer buffer) {
		if (fileUri != null && !fileUri.equals("")) {
			container.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			// Each uploaded uri is followed by PATH_SEPARATOR. removeUploadedItem splits on the
			// matching pattern and relies on this layout.
			buffer.append(fileUri
					+ FileDownloader.ITEM_SEPARATOR);
		}
	}

    /**
     * 添加一个图片
     * @param container
     * @param photoUrl
     * @param modeFlag
     */
	protected void addPhotoView(LinearLayout container,
			String photoUrl, String modeFlag) {
		PhotoView pic = new PhotoView(this);
		if (modeFlag.equals("localFilePath")) {
			pic.setImageBitmap(ImageUtils.decodeSampledBitmap(
					photoUrl, 480, 800));
		} else if (modeFlag.equals("fileUri")) {
			pic.setImageUrl(photoUrl);
		}
		pic.setOnDeleteClickListener(new DeleteClickListener(
				container, photoList, photoBuffer,
				(LinearLayout) container.getParent().getParent(), null));
		container.addView(pic);
	}

    /**
     * 添加一个附件，并做提交
     * @param container
     * @param selectedFilePath
     * @param fileSize
     * @param flag
     */
	protected void addAttachView(LinearLayout container,
			String selectedFilePath, String fileSize, String flag) {
		// The path is recorded before the view is added, so its index in attachPaths matches the
		// view's index in the container for deletion.
		attachPaths.add(selectedFilePath);
		AttachView attachView = new AttachView(this);
		attachView.setDeleteVisible(true);
		int size = Integer.parseInt(fileSize);
		int length = size;
		attachView.setAttachUrl(selectedFilePath);
		attachView.setFileSize(length);
		if (flag.equals("localAttachPath")) {
			// For local attachments the width is passed as -1 and uploadOriginal as false, while
			// the view still shows the real size.
			length = -1;
			uploadFile(selectedFilePath, "file", false,
					size, length);
		}
		attachView
				.setDeleteOnClickListener(new DeleteClickListener(
						container, attachPaths, attachBuffer,
						(LinearLayout) container.getParent().getParent(), null));
		container.addView(attachView);
	}

	/**
	 * Removes one photo or attachment. The view, the list entry and the uploaded uri buffer are
	 * all addressed by the same index. The parent section is hidden once the list is empty.
	 */
	class DeleteClickListener implements
			View.OnClickListener {
		private ArrayList<String> itemList;
		private StringBuffer textBuffer;
		private LinearLayout itemContainer;
		private LinearLayout parentContainer;

		DeleteClickListener(LinearLayout container,
				ArrayList<String> itemList, StringBuffer textBuffer,
				LinearLayout parentContainer, ImageView deleteButton) {
			this.itemContainer = container;
			this.itemList = itemList;
			this.textBuffer = textBuffer;
			this.parentContainer = parentContainer;
		}

		@Override
		public void onClick(View v) {
			// The delete control sits two levels inside the item view that was added to the
			// container, so the grandparent is what gets looked up.
			View parent = (View) v
					.getParent().getParent();
			int position = itemContainer.indexOfChild(parent);
			itemContainer.removeViewAt(position);
			itemList.remove(position);
			if (itemList.size() == 0) {
				parentContainer.setVisibility(View.GONE);
			}
			removeUploadedItem(position, textBuffer);
		}
	}

	private void removeUploadedItem(int position,
			StringBuffer photos) {
		// Rebuilds the buffer without the entry at the given position. With S as the separator,
		// "aSbScS" and position 1 become "aScS". The position comes from the child index in the
		// container, so entries must sit in the buffer in the same order as their views.
		String[] temp = photos.toString().split(
				FileDownloader.SEPARATOR_REGEX);
		photos.delete(0, photos.length());
		for (int i = 0; i < temp.length; i++) {
			if (i == position) {
				continue;
			}
			photos.append(temp[i])
					.append(FileDownloader.ITEM_SEPARATOR);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("photoUri", photoUri);
	}

	// 监听返回按钮 ，直接结束该activity
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back behaves like the back button: it finishes with RESULT_OK and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(Activity.RESULT_OK, new Intent());
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
