/*
 * Shows an account's read-only fields and a "more" menu offering edit, new contact and delete.
 * checkPrivileges and loadAccountLayout both start from onCreate and run independently. Menu
 * actions read the three privilege flags that the check fills in. Edits and new contacts come back
 * through onActivityResult, which reloads the fields. Edits, new contacts and deletion set result
 * code 2011 so the caller can refresh.
 */
package com.velnorel.tubaobao.activity.crm.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.popup.menu.listener.OperItemClickListener;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.OnPopMenuShowListener;
import com.velnorel.tubaobao.activity.CustomizableLayoutActivity;
import com.velnorel.tubaobao.model.CustomizableLayoutJsonEntity;
import com.velnorel.tubaobao.model.privilege.Privileges;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.DialogUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.widget.popup.PopupMenuHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 客户主页：显示客户（extra accountId，标题为accountName）的只读资料，字段旁的图标可拨号、看地图等。
 * "更多"菜单可编辑客户、为客户新建联系人、删除客户（各需相应权限）。客户被修改或删除后返回结果码2011，
 * 客户列表据此刷新
 */
public class AccountHomePageActivity extends BaseActivity {

	/**
	 * These request codes let onActivityResult tell the edit and new-contact returns apart from
	 * any other result.
	 */
	private static final int REQUEST_EDIT = 2071;
	private static final int REQUEST_NEW_CONTACT = 2072;
	/**
	 * This code is returned to the caller after any edit, new-contact return or deletion.
	 */
	private static final int RESULT_ACCOUNT_CHANGED = 2011;

	private String accountId;
	private String accountName;
	private FrameLayout contentLayout;
	private boolean canWriteAccount;
	private boolean canDeleteAccount;
	private boolean canCreateContact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_home_page_activity);
		accountId = getIntent().getStringExtra("accountId");
		accountName = getIntent().getStringExtra("accountName");
		contentLayout = (FrameLayout) findViewById(R.id.account_home_page_activity_content);
		((TextView) findViewById(R.id.account_home_page_activity_title_tv)).setText(accountName);
		((ImageView) findViewById(R.id.account_home_page_activity_back_img)).setOnClickListener(this);
		findViewById(R.id.account_home_page_activity_more_tv).setOnClickListener(this);
		// The check is asynchronous, so the flags stay false until it answers. A menu tap before
		// then, or after a failed check, shows the no-privileges toast.
		checkPrivileges();
		loadAccountLayout();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.account_home_page_activity_back_img:
			finish();
			ActivityTransitionUtils.applyExitTransition(this);
			break;
		case R.id.account_home_page_activity_more_tv:
			showMoreMenu(v);
			break;
		default:
			break;
		}
	}

	private void loadAccountLayout() {
		// The helper builds the field page and passes it to onAnchorClick. That callback replaces
		// the content instead of adding to it, so reloading after an edit does not stack pages.
		AccountFieldHelper.initFieldViews(this, "Account", accountId, new OnPopMenuShowListener() {
			@Override
			public void onAnchorClick(View page) {
				contentLayout.removeAllViews();
				contentLayout.addView(page);
			}
		}, new CustomizableLayoutActivity.LayoutLoadListener() {
			@Override
			public void onLayoutLoaded(CustomizableLayoutJsonEntity layoutJsonEntity) {
				Map<String, String> data = layoutJsonEntity.getData();
				// The title follows the server's accountName when it is present; otherwise the
				// extra's name stays.
				if (data != null && data.get("accountName") != null) {
					accountName = data.get("accountName");
					((TextView) findViewById(R.id.account_home_page_activity_title_tv)).setText(accountName);
				}
			}
		}, new CustomizableLayoutActivity.ErrorMessageCallback() {
			@Override
			public void onError(String errorMessage) {
				ToastUtils.showToast(AccountHomePageActivity.this, errorMessage);
			}
		});
	}

	private void checkPrivileges() {
		List<Integer> pCodeList = new ArrayList<Integer>();
		pCodeList.add(Privileges.WRITE_ACCOUNT.getCode());
		pCodeList.add(Privileges.DELETE_ACCOUNT.getCode());
		pCodeList.add(Privileges.CREATE_CONTACT.getCode());
		RequestParams params = new RequestParams();
		// The codes go as a JSON array, and the reply is read as a map from code to boolean.
		params.put("pCodeList", JsonUtil.toJson(pCodeList));
		params.put("objectId", accountId);
		HttpUtils.post("mobileApp/checkPrivileges", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// An invalid or error reply leaves all three flags false.
				if (!JsonUtil.isValidJson(response) || JsonUtil.hasError(response)) {
					return;
				}
				Map<Integer, Boolean> privileges = JsonUtil.fromJson(response,
						new TypeToken<Map<Integer, Boolean>>() {
						});
				// Boolean.TRUE.equals turns a missing or null entry into false instead of throwing
				// on unboxing.
				canWriteAccount = Boolean.TRUE.equals(privileges.get(Privileges.WRITE_ACCOUNT.getCode()));
				canDeleteAccount = Boolean.TRUE.equals(privileges.get(Privileges.DELETE_ACCOUNT.getCode()));
				canCreateContact = Boolean.TRUE.equals(privileges.get(Privileges.CREATE_CONTACT.getCode()));
			}
		});
	}

	private void showMoreMenu(View anchor) {
		final ArrayList<String> items = new ArrayList<String>();
		items.add(getString(R.string.edit_record));
		items.add(getString(R.string.g3a_new_contact));
		items.add(getString(R.string.event_view_graph_activity_edit_delete));
		PopupMenuHelper.show(this, anchor, items, null, new OperItemClickListener() {
			@Override
			public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions follow the order of items: 0 is edit, 1 is new contact, and any other
				// position deletes.
				if (position == 0) {
					editAccount();
				} else if (position == 1) {
					createContact();
				} else {
					confirmDelete();
				}
			}
		});
	}

	private void editAccount() {
		if (!canWriteAccount) {
			ToastUtils.showToast(this, R.string.no_privileges);
			return;
		}
		Intent intent = new Intent(this, AccountDetailActivity.class);
		intent.putExtra("pageStatus", "EDITPAGE");
		intent.putExtra("accountId", accountId);
		startActivityForResult(intent, REQUEST_EDIT);
		ActivityTransitionUtils.applyEnterTransition(this);
	}

	private void createContact() {
		if (!canCreateContact) {
			ToastUtils.showToast(this, R.string.no_privileges);
			return;
		}
		Intent intent = new Intent(this, ContactDetailActivity.class);
		intent.putExtra("pageStatus", "NEWPAGE");
		intent.putExtra("accountId", accountId);
		intent.putExtra("accountName", accountName);
		startActivityForResult(intent, REQUEST_NEW_CONTACT);
		ActivityTransitionUtils.applyEnterTransition(this);
	}

	private void confirmDelete() {
		if (!canDeleteAccount) {
			ToastUtils.showToast(this, R.string.no_privileges);
			return;
		}
		// The delete request is sent only after the user confirms in the dialog.
		DialogUtils.showConfirmDialog(this, getString(R.string.g3a_delete_account_confirm), null,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteAccount();
					}
				}).show();
	}

	private void deleteAccount() {
		RequestParams params = new RequestParams();
		params.put("entityId", accountId);
		HttpUtils.post("mobileApp/delete", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// On failure the page stays open and the result is not set here.
				if (!JsonUtil.isValidJson(response) || JsonUtil.hasError(response)) {
					ToastUtils.showToast(AccountHomePageActivity.this, R.string.request_data_wrong);
				} else {
					ToastUtils.showToast(AccountHomePageActivity.this, R.string.g3a_account_deleted);
					// The result is set before finish so the caller receives 2011 and refreshes
					// its list.
					setResult(RESULT_ACCOUNT_CHANGED, new Intent());
					finish();
					ActivityTransitionUtils.applyExitTransition(AccountHomePageActivity.this);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 编辑页和新建联系人页保存后直接关闭、不带结果，回来时重新加载资料
		if (requestCode == REQUEST_EDIT || requestCode == REQUEST_NEW_CONTACT) {
			// The result is set whatever resultCode the child returned, so even a cancelled edit
			// makes the caller refresh.
			setResult(RESULT_ACCOUNT_CHANGED, new Intent());
			loadAccountLayout();
		}
	}
}
