/*
 * Shows one address-book user's profile and lets the viewer start a private chat with them.
 * onCreate binds every field view, reads userId and userName from the intent and requests that
 * single User record. The response fills the text views and hides rows that the field metadata
 * marks unreadable and that came back empty. It also triggers the avatar load when a URL is
 * present. The send button opens a RongIM private conversation and closes this screen.
 */
package com.velnorel.tubaobao.activity.addressbook;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.a.a.a.b.a.b;

import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.model.DynamicListViewJsonEntity;
import com.velnorel.tubaobao.model.ListViewField;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.loader.FileDownloader;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import java.util.List;
import java.util.Map;

public class DetailsUserDataActivity extends BaseActivity {
	private ImageView avatarView;
	private TextView userNameText;
	private TextView userName2Text;
	private TextView genderText;

	private TextView businessUnitText;
	private TextView jobTitleText;
	private TextView emailText;

	private TextView workPhoneText;
	private TextView weiboText;
	private TextView qqText;
	private TextView descriptionText;
	private TextView mobilePhoneText;
	private Button sendMessageButton;
	private ImageView cancelButton;
	private TextView birthdayText;
	private String avatarUrl;
	/**
	 * Divider layouts that hideEmptyField hides along with a field's row.
	 */
	private RelativeLayout userName2SplitLayout, genderSplitLayout,
			businessUnitSplitLayout, jobTitleSplitLayout, qqSplitLayout,
			weiboSplitLayout, mobilePhoneSplitLayout;
	private RelativeLayout emailSplitLayout;
	private RelativeLayout workPhoneSplitLayout;
	/**
	 * Bottom divider, hidden only when the QQ, weibo and description rows are all gone.
	 */
	private TextView bottomDividerText;
	private String userId;
	private String userName;
	public static final b imageLoader = cn.a.a.a.c.a_2
			.a();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.details_userdata_activity);

		// 初始化界面
		avatarView = (ImageView) findViewById(R.id.lookup_personal_information$etMyAvatar);
		userNameText = (TextView) findViewById(R.id.lookup_personal_information$etUserName);
		userName2Text = (TextView) findViewById(R.id.lookup_personal_information$etUserName2);
		genderText = (TextView) findViewById(R.id.lookup_personal_information$etGender);
		businessUnitText = (TextView) findViewById(R.id.lookup_personal_information$etBusinessUnitId);
		jobTitleText = (TextView) findViewById(R.id.lookup_personal_information$etJobTitle);
		emailText = (TextView) findViewById(R.id.lookup_personal_information$etEmail);
		workPhoneText = (TextView) findViewById(R.id.lookup_personal_information$etWorkPhone);
		weiboText = (TextView) findViewById(R.id.lookup_personal_information$etWeibo);
		qqText = (TextView) findViewById(R.id.lookup_personal_information$etQQ);
		descriptionText = (TextView) findViewById(R.id.lookup_personal_information$etDescription);
		birthdayText = (TextView) findViewById(R.id.lookup_personal_information$etBirthday);
		mobilePhoneText = (TextView) findViewById(R.id.lookup_personal_information$etMobilePhone);
		userName2SplitLayout = (RelativeLayout) findViewById(R.id.lookup_personal_information$etUserName2_split_layout);
		genderSplitLayout = (RelativeLayout) findViewById(R.id.lookup_personal_information$etGender_split_layout);
		businessUnitSplitLayout = (RelativeLayout) findViewById(R.id.lookup_personal_information$etBusinessUnitId_split_layout);
		jobTitleSplitLayout = (RelativeLayout) findViewById(R.id.lookup_personal_information$etJobTitle_split_layout);
		workPhoneSplitLayout = (RelativeLayout) findViewById(R.id.lookup_personal_information$etWorkPhone_split_layout);
		emailSplitLayout = (RelativeLayout) findViewById(R.id.lookup_personal_information$etEmail_split_layout);

		qqSplitLayout = (RelativeLayout) findViewById(R.id.lookup_personal_information$etQQ_split_layout);
		weiboSplitLayout = (RelativeLayout) findViewById(R.id.lookup_personal_information$etWeibo_split_layout);
		bottomDividerText = (TextView) findViewById(R.id.lookup_personal_information_down_top_split_layout);
		mobilePhoneSplitLayout = (RelativeLayout) findViewById(R.id.lookup_personal_information$etMobilePhone_split_layout);

		// 获取显示的按钮
		cancelButton = (ImageView) this
				.findViewById(R.id.lookup_personal_information_canclebtn);
		sendMessageButton = (Button) this
				.findViewById(R.id.personal_information_send_message_btn);
		// 给按钮设置监听
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 跳回联系人界面,调用返回箭头方法
				finish();
				ActivityTransitionUtils.applyBackTransition(DetailsUserDataActivity.this);
			}
		});
		Intent intent = getIntent();
		// The intent must carry userId: it is dereferenced here and again when a chat is started,
		// so a missing extra throws NullPointerException.
		userId = intent.getStringExtra("userId");
		userName = intent.getStringExtra("userName");
		LogUtils.logDebug("userId", "" + userId.toString());
		loadUserData(userId);
		// 发送消息事件
		sendMessageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String userChatName;
				// The passed userName is preferred; otherwise the name shown on screen is used,
				// which stays empty until the request has filled it.
				if (userName != null && !"".equals(userName)) {
					userChatName = userName;
				} else {
					userChatName = userNameText.getText().toString();
				}
				RongIM.getInstance().startConversation(
						DetailsUserDataActivity.this,
						Conversation.ConversationType.PRIVATE,
						userId.replace("027-", ""), userChatName);
				// The profile screen closes once the conversation is started.
				finish();

			}
		});
	}

	// 获取指定用户的数据显示在通讯录二级联系人界面中
	private void loadUserData(String userId) {
		RequestParams params = new RequestParams();
		// Asks for one row (offset 0, limit 1) of entity User. Field names are joined with "@@@",
		// and the criteria becomes e.g. (userId='1001').
		params.put("firstResult", "0");
		params.put("maxResults", "1");
		params.put("entityName", "User");
		params.put(
				"fieldNames",
				"userName@@@mobilePhone@@@gender@@@businessUnitId@@@myAvatar@@@jobTitle@@@email@@@workPhone@@@weibo@@@QQ@@@description@@@birthday@@@mobilePhone");
		params.put("criteria", String.format("(userId='%s')", userId));
		HttpUtils.sendRequest("mobileApp/queryListView", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						LogUtils.logError("AsyncHttpClient", response);
						// An error response only shows a toast; the fields keep their layout
						// defaults.
						if (JsonUtil.hasError(response)) {
							Toast.makeText(DetailsUserDataActivity.this,
									"请求数据发生错误", Toast.LENGTH_SHORT).show();
						} else {
							// parseListViewEntity turns the response into a field list and rows of
							// name-to-value maps; only row 0 is read.
							DynamicListViewJsonEntity entity = JsonUtil
									.parseListViewEntity(response);
							// The field list carries per-field readability, which hideEmptyField
							// uses below.
							List<ListViewField> listViewFields = entity
									.getFieldList();
							// No matching user leaves the screen unfilled without any message.
							if (entity.getData().size() > 0) {
								Map<String, String> map = entity.getData()
										.get(0);
								userNameText.setText(map.get("userName"));
								// userName fills both name views.
								userName2Text.setText(map.get("userName"));
								genderText.setText(map.get("gender"));
								businessUnitText.setText(map.get("businessUnitId"));
								jobTitleText.setText(map.get("jobTitle"));
								emailText.setText(map.get("email"));
								workPhoneText.setText(map.get("workPhone"));
								weiboText.setText(map.get("weibo"));
								qqText.setText(map.get("QQ"));
								descriptionText.setText(map.get("description"));
								birthdayText.setText(map.get("birthday"));
								mobilePhoneText.setText(map.get("mobilePhone"));
								// Each call may hide one field's row, its TextView and the divider
								// layout passed with it. Rows whose field is readable stay visible
								// even when empty.
								hideEmptyField(listViewFields, "userName",userName2Text,userName2SplitLayout);
								hideEmptyField(listViewFields, "businessUnitId",businessUnitText,userName2SplitLayout);
								hideEmptyField(listViewFields, "jobTitle",jobTitleText,businessUnitSplitLayout);
								hideEmptyField(listViewFields, "gender",genderText,jobTitleSplitLayout);
								hideEmptyField(listViewFields, "birthday",birthdayText,genderSplitLayout);
								hideEmptyField(listViewFields, "QQ",qqText,qqSplitLayout);
								hideEmptyField(listViewFields, "email",emailText,qqSplitLayout);
								hideEmptyField(listViewFields, "weibo",weiboText,emailSplitLayout);
								hideEmptyField(listViewFields, "mobilePhone",mobilePhoneText,weiboSplitLayout);
								hideEmptyField(listViewFields, "workPhone",workPhoneText,mobilePhoneSplitLayout);
								hideEmptyField(listViewFields, "description",descriptionText,workPhoneSplitLayout);

								// Checked after all the hiding, so it sees the final visibility of
								// the three lower rows.
								if(qqText.getVisibility()==View.GONE&&weiboText.getVisibility()==View.GONE&&descriptionText.getVisibility()==View.GONE){
									bottomDividerText.setVisibility(View.GONE);
								}
								// The avatar is loaded only for a non-empty myAvatar value.
								avatarUrl = map.get("myAvatar");
								if (avatarUrl != null
										&& !avatarUrl.equals("")) {
									loadAvatar(avatarUrl);
								}
							}
						}
					}
				});
	}

	/**
	 * 字段不可读且内容为空时，隐藏该行、分隔布局及TextView
	 */
	private void hideEmptyField(List<ListViewField> listViewFields,
			String key, TextView text, View splitLayout) {
		// Only the first metadata entry whose name matches is looked at, then the loop stops; a
		// key with no entry leaves everything visible. The row hidden is the TextView's direct
		// parent.
		for (ListViewField listViewField : listViewFields) {
			if (listViewField.getFieldName().equals(key)
					&& !listViewField.isReadable()) {
				if (TextUtils.isEmpty(text.getText().toString())) {
					((View) text.getParent()).setVisibility(View.GONE);
					splitLayout.setVisibility(View.GONE);
					text.setVisibility(View.GONE);
				}
				break;
			}
		}
	}

	// 加载头像
	private void loadAvatar(String url) {
		// Repeats the caller's check, so an empty or null URL does nothing.
		if (!"".equals(url) && url != null) {
			String imgBucketDomain = WiseApplication.getImgBucketDomain();
			String organizationId = WiseApplication.getOrganizationId();

			String oriImageUrl = url;
			// The image path is built from the bucket domain, organization id, stored path and the
			// "w720" zoom. HttpUtils then makes it absolute before it is handed to imageLoader.
			String zoom = "w720";
			String imagePath = FileDownloader.getImageUrl(
					imgBucketDomain, organizationId, oriImageUrl, zoom);
			String realImagePath = HttpUtils.getAbsoluteUrl(imagePath);
			imageLoader.a(realImagePath, avatarView);

		}
	}

}
