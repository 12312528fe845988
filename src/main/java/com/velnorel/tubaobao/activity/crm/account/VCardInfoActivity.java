/*
 * Reads a vCard file named by the launching intent into the card map, shows five of its properties
 * and, on save, sends them to the server as a new contact. readCard runs once in onCreate before
 * the views are filled; saveContact and the text views only read the map afterwards. A missing
 * path or an unreadable file leaves the map empty or partly filled, and saving then still requires
 * the FN property.
 */
package com.velnorel.tubaobao.activity.crm.account;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * 名片文件（vCard，extra path）的内容：姓名、公司、职务、电话、邮箱；“保存”把它新建为联系人
 * （mobileApp/newCreate）。
 */
public class VCardInfoActivity extends BaseActivity {

	// vCard属性 -> 联系人字段；ORG只显示
	private final Map<String, String> card = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vcard_info_activity);
		readCard(getIntent().getStringExtra("path"));
		((TextView) findViewById(R.id.vcard_info_name_tv)).setText(card.get("FN"));
		((TextView) findViewById(R.id.vcard_info_org_tv)).setText(card.get("ORG"));
		((TextView) findViewById(R.id.vcard_info_title_tv)).setText(card.get("TITLE"));
		((TextView) findViewById(R.id.vcard_info_tel_tv)).setText(card.get("TEL"));
		((TextView) findViewById(R.id.vcard_info_email_tv)).setText(card.get("EMAIL"));
		findViewById(R.id.vcard_info_back_iv).setOnClickListener(this);
		findViewById(R.id.vcard_info_save_tv).setOnClickListener(this);
	}

	// 每个属性取第一行，如 "TEL;TYPE=CELL:138..." 记为 TEL；ORG 的各部分以空格连接
	private void readCard(String path) {
		// A null path shows an empty card, and save then refuses because FN is missing.
		if (path == null) {
			return;
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					int colon = line.indexOf(':');
					// Lines with no colon, or with a colon as the first character, are skipped;
					// only the first colon splits the line, so a value may itself contain colons.
					if (colon <= 0) {
						continue;
					}
					// Parameters after the first semicolon are dropped and the name is
					// upper-cased, so tel;type=cell also maps to TEL.
					String name = line.substring(0, colon).split(";")[0].toUpperCase();
					// Semicolon-separated parts become space-separated: N:Doe;John;;; gives Doe
					// John after trimming.
					String value = line.substring(colon + 1).replace(';', ' ').trim();
					// The first line for a property wins, and later TEL or EMAIL lines are
					// ignored.
					if (!card.containsKey(name)) {
						card.put(name, value);
					}
				}
			} finally {
				// Closed in finally so that a read error still releases the file.
				reader.close();
			}
		} catch (IOException e) {
			// Values read before the error stay in the map and are still shown.
			ToastUtils.showToast(this, R.string.vcard_info_read_fail);
		}
	}

	private void saveContact() {
		// The name is the only field the save requires; phone, email and title may be missing from
		// the sent data.
		if (card.get("FN") == null) {
			ToastUtils.showToast(this, R.string.vcard_info_read_fail);
			return;
		}
		Map<String, String> data = new HashMap<String, String>();
		data.put("contactName", card.get("FN"));
		data.put("mobilePhone", card.get("TEL"));
		data.put("email", card.get("EMAIL"));
		data.put("jobTitle", card.get("TITLE"));
		RequestParams params = new RequestParams();
		params.put("entityName", "Contact");
		params.put("entityData", JsonUtil.toJson(data));
		params.put("repeatType", "new");
		HttpUtils.post("mobileApp/newCreate", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// On an error the server's message is shown and the screen stays open for another
				// try.
				if (JsonUtil.hasError(response)) {
					ToastUtils.showToast(VCardInfoActivity.this, JsonUtil.getErrorMessage(response));
				} else {
					ToastUtils.showToast(VCardInfoActivity.this, R.string.vcard_info_saved);
					finish();
					ActivityTransitionUtils.applyExitTransition(VCardInfoActivity.this);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.vcard_info_save_tv) {
			saveContact();
		} else if (v.getId() == R.id.vcard_info_back_iv) {
			finish();
			ActivityTransitionUtils.applyExitTransition(this);
		}
	}
}
