package com.velnorel.tubaobao.activity.crm.map;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.baidu.location.LocationClient;
import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class NewNearbyLocationTest extends AppTestBase {

	@Test
	public void listsTheAccountsNearTheDevice() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		// the device stands in Shanghai, a few hundred metres from 上海远航贸易
		LocationClient.setMockLocation(31.2330, 121.4700, "上海市浦东新区");
		Intent intent = new Intent(WiseApplication.getInstance(), NewNearbyLocationActivity.class).putExtra("city", "")
				.putExtra("address", "").putExtra("accountName", "").putExtra("isFromHomePage", true);
		NewNearbyLocationActivity nearby = Robolectric.buildActivity(NewNearbyLocationActivity.class, intent).setup().get();
		final ListView list = (ListView) nearby.findViewById(R.id.new_nearby_location_activity_listview);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals("上海远航贸易", String.valueOf(list.getAdapter().getItem(0)).split("\n")[0]);
	}

	@After
	public void forgetTheLocation() {
		for (String key : new String[] { "latitude", "longitude", "address" }) {
			System.clearProperty("baidu.location." + key);
		}
	}
}
