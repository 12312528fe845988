/*
 * Builds one geo: URI in onCreate from the extras and shows the name and address text. The open
 * button hands that URI to an external map app. Before launching, it checks resolveActivity, so a
 * device without a map app gets a toast instead of a failed startActivity.
 */
package com.velnorel.tubaobao.activity.crm.map;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.ToastUtils;

/**
 * 显示一个位置：名称（extra accountName）和地址（address），searchType为"CoordinateSearch"时按经纬度
 * （float extra longitude、latitude），否则按地址文字。"在地图中查看"交给设备上的地图应用（geo:）
 */
public class ShowAddressOnMapActivity extends BaseActivity {

	private Uri geoUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_address_on_map_activity);
		Intent intent = getIntent();
		String name = intent.getStringExtra("accountName");
		String address = intent.getStringExtra("address");
		String where;
		if ("CoordinateSearch".equals(intent.getStringExtra("searchType"))) {
			// Missing extras default to 0, giving the coordinate string "0.0,0.0".
			float longitude = intent.getFloatExtra("longitude", 0f);
			float latitude = intent.getFloatExtra("latitude", 0f);
			where = latitude + "," + longitude;
			geoUri = Uri.parse("geo:" + where + "?q=" + Uri.encode(where + (name == null ? "" : "(" + name + ")")));
		} else {
			where = address == null ? "" : address;
			// A 0,0 centre leaves the position to the map app's search for the address text.
			geoUri = Uri.parse("geo:0,0?q=" + Uri.encode(where));
		}
		((TextView) findViewById(R.id.show_address_on_map_activity_name_tv)).setText(name == null ? "" : name);
		((TextView) findViewById(R.id.show_address_on_map_activity_address_tv))
				.setText(address != null && !"".equals(address) ? address : where);
		findViewById(R.id.show_address_on_map_activity_back_img).setOnClickListener(this);
		findViewById(R.id.show_address_on_map_activity_open_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.show_address_on_map_activity_back_img:
			finish();
			ActivityTransitionUtils.applyExitTransition(this);
			break;
		case R.id.show_address_on_map_activity_open_btn:
			Intent mapIntent = new Intent(Intent.ACTION_VIEW, geoUri);
			if (getPackageManager().resolveActivity(mapIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
				startActivity(mapIntent);
			} else {
				ToastUtils.showToast(this, R.string.g3a_no_map_app);
			}
			break;
		default:
			break;
		}
	}
}
