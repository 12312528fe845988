/*
 * Shows the message centre's entry rows and a tag view for unread notifications, driven by the tag
 * string kept in WiseApplication. onCreate finds the views, registers a receiver for
 * "MESSAGE_TAG_UPDATE" and wires the clicks. onResume either asks the server when the cached tag
 * is "0" or shows the cached state directly. Both paths, and every broadcast, end in
 * updateMessageTag, and onDestroy unregisters the receiver.
 */
package com.velnorel.tubaobao.activity.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.pushchat.CommissionEventMsgActivity;
import com.velnorel.tubaobao.activity.pushchat.MessageNotifyActivity;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

/**    
 * 我的消息Activity类   
 */

public class MyMessageActivity extends BaseActivity {

	private ImageView menuButton;
	private RelativeLayout informLayout;
	private RelativeLayout unfinishLayout;
	private RelativeLayout teamLayout;
	private View messageTag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_message_activity);
		initViews();
		registerMessageReceiver();
		bindClickListeners();
	}
	
	// 注册消息标记更新广播
	private void registerMessageReceiver() {
		
		IntentFilter filter = new IntentFilter("MESSAGE_TAG_UPDATE");
		// messageReceiver is set by a field initializer, so it already exists when onCreate
		// registers it. The same object is unregistered in onDestroy.
		registerReceiver(messageReceiver, filter);
	}

	private void bindClickListeners() {
		menuButton.setOnClickListener(this);
		informLayout.setOnClickListener(this);
		unfinishLayout.setOnClickListener(this);
		teamLayout.setOnClickListener(this);
	}

	private void initViews() {
		menuButton = (ImageView)findViewById(R.id.my_message_menubtn);
		informLayout = (RelativeLayout)findViewById(R.id.my_message_inform);
		unfinishLayout = (RelativeLayout)findViewById(R.id.my_message__unfinish);
		messageTag = findViewById(R.id.my_message_activity_message_tag);
		teamLayout = (RelativeLayout)findViewById(R.id.my_message__team);
	}

	private void updateMessageTag() {
		// Only "0" hides the tag; any other value, including null, shows it.
		if ("0".equals(WiseApplication.getMessageTag())) {
			messageTag.setVisibility(View.GONE);
		} else {
			messageTag.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// With a cached "0" the server is asked and the tag is redrawn in the callback. Any other
		// value is shown as it is, without a request.
		if ("0".equals(WiseApplication.getMessageTag())) {
			fetchUnreadStatus();
		} else {
			updateMessageTag();
		}
	}

	private void fetchUnreadStatus() {
		HttpUtils.post(this, "mobileApp/isHasMessageNotifications", null, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {

				// Any "1" character anywhere in the reply counts as unread. For example, a reply
				// containing 1 stores "1", and a reply without any 1 stores "0".
				if (response.indexOf("1") > -1) {
					WiseApplication.updateMessageTag(MyMessageActivity.this, "1");
				} else {
					WiseApplication.updateMessageTag(MyMessageActivity.this, "0");
				}

				updateMessageTag();

			}
		});
	}

	/**
	 * 
	 * @Title: onClick
	 * @Description: 点击事件路由
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.my_message_inform:
			startActivity(new Intent(MyMessageActivity.this,MessageNotifyActivity.class));
			break;
		case R.id.my_message__unfinish:
			startActivity(new Intent(MyMessageActivity.this,CommissionEventMsgActivity.class));
			break;
		case R.id.my_message__team:
			ActivityTransitionUtils.startActivityWithAnimation(this,MyMessageWebViewActivity.class);
			break;
		case R.id.my_message_menubtn:
			// The menu button closes this screen and plays the back transition.
			this.finish();
			ActivityTransitionUtils.applyBackTransition(this);
			break;
		default:
			break;
		}
		 
	}
	
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The intent's contents are ignored; the tag state is always read again from
			// WiseApplication.
			if (messageTag != null) {
				updateMessageTag();
			}
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(messageReceiver);
	}
}
