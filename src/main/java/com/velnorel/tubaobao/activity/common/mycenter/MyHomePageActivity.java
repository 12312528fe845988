/*
 * Shows a user's profile, with a header of avatar and name and an info fragment below. The name
 * from the extra appears at once. loadUser then fetches up to 1000 users and picks the row whose
 * userId matches. showUser refreshes the header and hands the fragment an entity cut down to that
 * one row. finish is overridden, so every close, including the header back button, returns
 * RESULT_OK with the avatar file name and the display name.
 */
package com.velnorel.tubaobao.activity.common.mycenter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.model.DynamicListViewJsonEntity;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.utils.loader.FileDownloader;
import com.velnorel.tubaobao.utils.loader.ImageLoader;
import com.velnorel.tubaobao.widget.DragTopLayout;

import java.util.Collections;
import java.util.Map;

/**
 * 个人主页（extras userId、userName）：头部为头像和姓名，下面是 MyHomeInfoFragment 显示的资料。
 * 关闭时以 RESULT_OK 返回 {imgUrl: 头像文件名, name: 姓名}。
 */
public class MyHomePageActivity extends FragmentActivity {

	private String userId;
	private String userName;
	private String avatar;
	private MyHomeInfoFragment infoFragment;
	private TextView nameText;
	private ImageView avatarImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_home_page_activity);
		userId = getIntent().getStringExtra("userId");
		userName = getIntent().getStringExtra("userName");
		nameText = (TextView) findViewById(R.id.my_home_page_activity_name_tv);
		avatarImage = (ImageView) findViewById(R.id.my_home_page_activity_avatar);
		// This is the name from the caller; showUser replaces it once the server row is found.
		nameText.setText(userName);
		findViewById(R.id.my_home_page_activity_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				ActivityTransitionUtils.applyBackTransition(MyHomePageActivity.this);
			}
		});

		infoFragment = new MyHomeInfoFragment();
		Bundle args = new Bundle();
		args.putString("userId", userId);
		args.putString("userName", userName);
		infoFragment.setArguments(args);
		// The drag layout is handed over before the fragment is committed, so it is already set
		// when the fragment's own lifecycle starts.
		infoFragment.setDragTopLayout((DragTopLayout) findViewById(R.id.my_home_page_activity_drag_layout));
		getSupportFragmentManager().beginTransaction().add(R.id.my_home_page_activity_content, infoFragment)
				.commit();
		loadUser();
	}

	// 查询全部用户后取出本人，查询条件中不带入任何值
	private void loadUser() {
		RequestParams params = new RequestParams();
		params.put("firstResult", "0");
		params.put("maxResults", "1000");
		params.put("entityName", "User");
		params.put("fieldNames", "userId@@@userName@@@businessUnitId@@@email@@@workPhone@@@mobilePhone@@@QQ@@@gender"
				+ "@@@jobTitle@@@birthday@@@weibo@@@description@@@myAvatar");
		params.put("criteria", "(1=1) order by userName");
		HttpUtils.post(this, "mobileApp/queryListView", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (!JsonUtil.isValidJson(response) || JsonUtil.hasError(response)) {
					ToastUtils.showToast(MyHomePageActivity.this, R.string.request_data_wrong);
					return;
				}
				DynamicListViewJsonEntity entity = JsonUtil.parseDataCollection(response);
				for (Map<String, String> row : entity.getData()) {
					// Rows without a userId are skipped and the first match wins. If the user is
					// not among the first 1000 rows sorted by userName, nothing is updated, avatar
					// stays null and the header keeps the extra name.
					if (row.get("userId") != null && row.get("userId").equals(userId)) {
						showUser(entity, row);
						return;
					}
				}
			}
		});
	}

	private void showUser(DynamicListViewJsonEntity entity, Map<String, String> row) {
		userName = row.get("userName");
		avatar = row.get("myAvatar");
		nameText.setText(userName);
		// A null or empty avatar keeps the layout's default image; otherwise a 100x100 variant is
		// built from the bucket domain, organization and file name.
		if (avatar != null && !"".equals(avatar)) {
			String url = FileDownloader.getImageUrl(WiseApplication.getImgBucketDomain(),
					WiseApplication.getOrganizationId(), avatar, "w100h100");
			ImageLoader.loadImage(this, avatarImage, url, R.drawable.default_avatar, R.drawable.default_avatar);
		}
		// If the fragment's view does not exist yet, binding is skipped. Otherwise the entity's
		// data list is replaced with just this row, so the fragment sees only this user.
		if (infoFragment.getView() != null) {
			entity.setData(Collections.singletonList(row));
			infoFragment.bindData(entity);
		}
	}

	@Override
	public void finish() {
		Intent data = new Intent();
		// This is the raw avatar file name, or null if the lookup never matched; the name is the
		// server value or else the extra.
		data.putExtra("imgUrl", avatar);
		data.putExtra("name", userName);
		setResult(RESULT_OK, data);
		super.finish();
	}
}
