/*
 * Two entry paths feed one query. With isFromHomePage, it starts a Baidu LocationClient and sends
 * the first fix's coordinates. Otherwise, it sends the passed city and address at once.
 * queryNearbyAccounts posts to mobileApp/queryNearbyAccounts and, on success, refills accounts and
 * the adapter together so list positions index accounts. Clicking a row opens that account's home
 * page. The location client is stopped on its first callback and again in onDestroy.
 */
package com.velnorel.tubaobao.activity.crm.map;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.crm.account.AccountHomePageActivity;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.utils.id.BdLocationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 附近客户：以一个客户的地址为中心（extra city、address、accountName、phone，点电话拨号），或在首页打开时
 * （isFromHomePage）以本机定位为中心，向服务器查询附近的客户并列出，点一行打开该客户主页
 */
public class NewNearbyLocationActivity extends BaseActivity {

	/**
	 * Parallel to the adapter: accounts.get(position) is the server row behind list row position,
	 * read by the click handler.
	 */
	private List<Map<String, String>> accounts = new ArrayList<Map<String, String>>();
	private ArrayAdapter<String> adapter;
	private LocationClient locationClient;
	/**
	 * Kept for the dial action in onClick.
	 */
	private String phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_nearby_location_activity);
		Intent intent = getIntent();
		String accountName = intent.getStringExtra("accountName");
		String address = intent.getStringExtra("address");
		phone = intent.getStringExtra("phone");
		findViewById(R.id.new_nearby_location_activity_back_img).setOnClickListener(this);
		((TextView) findViewById(R.id.new_nearby_location_activity_name_tv)).setText(accountName);
		((TextView) findViewById(R.id.new_nearby_location_activity_address_tv)).setText(address);
		TextView phoneView = (TextView) findViewById(R.id.new_nearby_location_activity_phone_tv);
		phoneView.setText(phone);
		phoneView.setOnClickListener(this);

		// A mutable ArrayList backs the adapter so that clear and add work on it.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		ListView listView = (ListView) findViewById(R.id.new_nearby_location_activity_listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, String> account = accounts.get(position);
				Intent homeIntent = new Intent(NewNearbyLocationActivity.this, AccountHomePageActivity.class);
				homeIntent.putExtra("accountId", account.get("accountId"));
				homeIntent.putExtra("accountName", account.get("accountName"));
				homeIntent.putExtra("pageStatus", "READONLYPAGE");
				startActivity(homeIntent);
			}
		});

		if (intent.getBooleanExtra("isFromHomePage", false)) {
			// In this mode there is no centre account, so its name, address and phone block is
			// hidden.
			findViewById(R.id.new_nearby_location_activity_center_layout).setVisibility(View.GONE);
			locateAndQuery();
		} else {
			RequestParams params = new RequestParams();
			params.put("city", intent.getStringExtra("city"));
			params.put("address", address);
			queryNearbyAccounts(params);
		}
	}

	private void locateAndQuery() {
		locationClient = new LocationClient(getApplicationContext());
		locationClient.registerLocationListener(new BDAbstractLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				// Stops on the first callback so only one location is used and one query sent; a
				// rejected fix is not retried.
				locationClient.stop();
				// When the helper rejects the location, a toast is shown and no query is sent,
				// leaving the list and empty view untouched.
				if (!BdLocationHelper.isFix(location)) {
					ToastUtils.showToast(NewNearbyLocationActivity.this, R.string.g3a_location_fail);
					return;
				}
				RequestParams params = new RequestParams();
				// Coordinates are sent as decimal strings, together with the located address text.
				params.put("latitude", String.valueOf(location.getLatitude()));
				params.put("longitude", String.valueOf(location.getLongitude()));
				params.put("address", location.getAddrStr());
				queryNearbyAccounts(params);
			}
		});
		locationClient.start();
	}

	/**
	 * 应答为客户行的数组：accountId、accountName、address（及phone）
	 */
	private void queryNearbyAccounts(RequestParams params) {
		HttpUtils.post("mobileApp/queryNearbyAccounts", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (!JsonUtil.isValidJson(response) || JsonUtil.hasError(response)) {
					ToastUtils.showToast(NewNearbyLocationActivity.this, R.string.request_data_wrong);
					return;
				}
				List<Map<String, String>> rows = JsonUtil.fromJson(response,
						new TypeToken<List<Map<String, String>>>() {
						});
				// Both lists are cleared even when rows is null, so a null body leaves an empty
				// list with the empty view shown.
				accounts.clear();
				adapter.clear();
				if (rows != null) {
					for (Map<String, String> row : rows) {
						accounts.add(row);
						String rowAddress = row.get("address");
						// A row's label is the name, then the address on a second line when
						// present, e.g. "Name\nAddress".
						adapter.add(row.get("accountName") + (rowAddress == null ? "" : "\n" + rowAddress));
					}
				}
				// The empty view is updated only after a successful response; a failed request
				// leaves it as it was.
				findViewById(R.id.new_nearby_location_activity_empty_tv)
						.setVisibility(accounts.isEmpty() ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.new_nearby_location_activity_back_img:
			finish();
			ActivityTransitionUtils.applyExitTransition(this);
			break;
		case R.id.new_nearby_location_activity_phone_tv:
			// ACTION_DIAL only opens the dialer with the number filled in; nothing is dialled for
			// a null or empty phone.
			if (phone != null && !"".equals(phone)) {
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// The client exists only in home-page mode; stopping it here covers the activity closing
		// before a fix arrives.
		if (locationClient != null) {
			locationClient.stop();
		}
		super.onDestroy();
	}
}
