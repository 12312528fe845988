/*
 * Checks the nearby-accounts screen reached from the H5 home page. A device position is mocked,
 * the page's JavaScript bridge is called by reflection as the page script would call it, and the
 * screen it starts must list the one account near that position. The mocked position is cleared
 * after each test.
 */
package com.velnorel.tubaobao.activity.crm.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import com.baidu.location.LocationClient;
import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.common.MainGroupActivity;
import com.velnorel.tubaobao.activity.common.NewHomePageH5Fragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class NewNearbyLocationTest extends AppTestBase {

	@Test
	public void listsTheAccountsNearTheDevice() throws Exception {
		// the device stands in Shanghai, a few hundred metres from 上海远航贸易
		LocationClient.setMockLocation(31.2330, 121.4700, "上海市浦东新区");
		// zhangsan's H5 home asks for the nearby accounts through its bridge
		MainGroupActivity main = openMainScreen("zhangsan", "zhang123");
		NewHomePageH5Fragment h5 = (NewHomePageH5Fragment) main.getSupportFragmentManager().findFragmentByTag(NewHomePageH5Fragment.class.getName());
		WebView web = (WebView) h5.getView().findViewById(R.id.new_home_page_h5_fragment_layout_webview);
		// as the page's script calls it
		Object bridge = shadowOf(web).getJavascriptInterface("tbbcrm");
		java.lang.reflect.Method nearbyAccount = bridge.getClass().getMethod("checkNearbyAccount");
		nearbyAccount.setAccessible(true);
		nearbyAccount.invoke(bridge);
		NewNearbyLocationActivity nearby = Robolectric.buildActivity(NewNearbyLocationActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		final ListView list = (ListView) nearby.findViewById(R.id.new_nearby_location_activity_listview);
		// The list loads asynchronously; a count of one means only a single account lies near the
		// mocked point.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// The text of each entry starts with the account name, and any further details follow
		// after a line break.
		assertEquals("上海远航贸易", String.valueOf(list.getAdapter().getItem(0)).split("\n")[0]);
	}

	@After
	public void forgetTheLocation() {
		// Clears the system properties behind the mock location so that later tests start with no
		// position.
		for (String key : new String[] { "latitude", "longitude", "address" }) {
			System.clearProperty("baidu.location." + key);
		}
	}
}
