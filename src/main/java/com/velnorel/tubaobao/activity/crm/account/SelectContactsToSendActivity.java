/*
 * Reads phone numbers from the device contacts, shows them as a checkable list and creates one
 * server contact for each checked entry. Loading waits for the read-contacts permission, either at
 * start or in onRequestPermissionsResult. importSelected sends all create requests at once and
 * sets pending to their number. Each success or failure calls onImportAnswered, which counts down
 * and, at zero, reports how many succeeded and closes the screen.
 */
package com.velnorel.tubaobao.activity.crm.account;

import android.Manifest;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import org.apache.http.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 从手机通讯录导入联系人（客户/联系人列表的新建菜单，extra selectString 为发起页面）：列出通讯录中
 * 的姓名和号码，勾选后点“导入”，每人新建一个联系人（mobileApp/newCreate），全部返回后提示导入数量并关闭。
 */
public class SelectContactsToSendActivity extends BaseActivity {

	private static final int REQUEST_READ_CONTACTS = 1;

	/**
	 * Pairs of name and number, at the same index as the list labels, so checked positions map
	 * back to them.
	 */
	private final List<String[]> phoneContacts = new ArrayList<String[]>();
	private ListView listView;
	/**
	 * Requests still waiting for an answer; created counts the answers that carried no error.
	 */
	private int pending;
	private int created;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_phone_contacts_activity);
		listView = (ListView) findViewById(R.id.select_phone_contacts_lv);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		findViewById(R.id.select_phone_contacts_back_iv).setOnClickListener(this);
		findViewById(R.id.select_phone_contacts_import_tv).setOnClickListener(this);
		// Loads at once when the helper reports that the permission is already held; otherwise
		// loading waits for the grant callback below.
		if (checkAndRequestPermissions(this, new String[] { Manifest.permission.READ_CONTACTS },
				Manifest.permission.READ_CONTACTS, REQUEST_READ_CONTACTS, getString(R.string.read_contacts_permission_hint))) {
			loadPhoneContacts();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 0 is PackageManager.PERMISSION_GRANTED; after a denial no adapter is set and the list
		// stays empty.
		if (requestCode == REQUEST_READ_CONTACTS && grantResults.length > 0 && grantResults[0] == 0) {
			loadPhoneContacts();
		}
	}

	// 通讯录中每个号码一行：“姓名  号码”
	private void loadPhoneContacts() {
		// Cleared first so that a reload after the grant does not append a second copy.
		phoneContacts.clear();
		List<String> labels = new ArrayList<String>();
		Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String name = cursor.getString(0);
				// Spaces are removed, so 12 34 becomes 1234; a missing number becomes an empty
				// string.
				String number = cursor.getString(1) == null ? "" : cursor.getString(1).replace(" ", "");
				phoneContacts.add(new String[] { name, number });
				labels.add(name + "  " + number);
			}
			cursor.close();
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, labels));
		((TextView) findViewById(R.id.select_phone_contacts_empty_tv))
				.setVisibility(labels.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private void importSelected() {
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		List<String[]> selected = new ArrayList<String[]>();
		for (int i = 0; i < phoneContacts.size(); i++) {
			// A null checked array counts as nothing selected.
			if (checked != null && checked.get(i)) {
				selected.add(phoneContacts.get(i));
			}
		}
		if (selected.isEmpty()) {
			ToastUtils.showToast(this, R.string.select_phone_contacts_none);
			return;
		}
		// Set before any request is sent, so no early answer can bring the counter to zero too
		// soon.
		pending = selected.size();
		created = 0;
		for (String[] contact : selected) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("contactName", contact[0]);
			data.put("mobilePhone", contact[1]);
			RequestParams params = new RequestParams();
			params.put("entityName", "Contact");
			params.put("entityData", JsonUtil.toJson(data));
			params.put("repeatType", "new");
			HttpUtils.post("mobileApp/newCreate", params, new JsonResponseHandler() {
				@Override
				public void onSuccess(String response) {
					if (!JsonUtil.hasError(response)) {
						created++;
					}
					onImportAnswered();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					// A failure counts as answered but not created, so the screen still closes
					// once every request returns. Example: of three selected, one failing and one
					// with an error response leave 1 reported as imported.
					super.onFailure(statusCode, headers, responseBody, error);
					onImportAnswered();
				}
			});
		}
	}

	private void onImportAnswered() {
		// The screen closes only when the last answer arrives, whatever that answer's outcome.
		pending--;
		if (pending == 0) {
			ToastUtils.showToast(this, getString(R.string.select_phone_contacts_imported, created));
			finish();
			ActivityTransitionUtils.applyExitTransition(this);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.select_phone_contacts_import_tv) {
			importSelected();
		} else if (v.getId() == R.id.select_phone_contacts_back_iv) {
			finish();
			ActivityTransitionUtils.applyExitTransition(this);
		}
	}
}
