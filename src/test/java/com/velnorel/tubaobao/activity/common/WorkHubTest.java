/*
 * Tests the work page. After an admin login, MainWorkFragment is hosted in a bare
 * FragmentActivity, and each of its four tiles must start MainWorkActivity with the matching
 * fragment name. The approval intent from the last tile is then reused to build the approval list,
 * first unfiltered and then with a home-page filter given as SQL and a display name. The filtered
 * list is refreshed after the server's records are edited.
 */
package com.velnorel.tubaobao.activity.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.crm.listview.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WorkHubTest extends AppTestBase {

	private static int rows(XListView list) {
		// Counts data rows without header and footer views. It returns -1 while no adapter is set,
		// so a wait on any row count keeps polling until the list is filled.
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void workTilesOpenTheirListsAndTheHomeFilterSurvivesRefresh() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// commitNow attaches the fragment at once, so its tile views can be found right after.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MainWorkFragment()).commitNow();
		int[] tiles = { R.id.work_fragment_genjin_rl, R.id.work_fragment_renwu_rl, R.id.work_fragment_dongtai_rl, R.id.work_fragment_shenpi_rl };
		String[] lists = { "EventListInformation", "Task", "FeedList", "Approval" };
		// After the loop this holds the last intent, the one for Approval.
		Intent opened = null;
		for (int i = 0; i < tiles.length; i++) {
			host.findViewById(tiles[i]).performClick();
			opened = shadowOf(host).getNextStartedActivity();
			assertEquals(MainWorkActivity.class.getName(), opened.getComponent().getClassName());
			assertEquals(lists[i], opened.getStringExtra("fragment"));
		}

		// the approval tile: every approval on the server
		MainWorkActivity approvals = Robolectric.buildActivity(MainWorkActivity.class, opened).setup().get();
		final XListView list = (XListView) approvals.findViewById(R.id.approval_fragment_approval_information_lv);
		// Without a filter, both approvals on the server are listed.
		waitFor(() -> rows(list) == 2);

		// a dashboard filter: its name as the title, only its rows, also after a pull-to-refresh
		Intent filtered = new Intent(opened).putExtra("homeFilterSql", "(finished = '1')").putExtra("homeFilterName", "已同意的审批");
		MainWorkActivity agreed = Robolectric.buildActivity(MainWorkActivity.class, filtered).setup().get();
		final XListView agreedList = (XListView) agreed.findViewById(R.id.approval_fragment_approval_information_lv);
		waitFor(() -> rows(agreedList) == 1);
		assertEquals("已同意的审批", ((TextView) agreed.findViewById(R.id.approval_fragment_title_tv)).getText().toString());
		// Marking the first approval finished makes both records match (finished = '1'), so a
		// refresh shows 2 rows; setting it to -1 below brings the list back to 1. The changing
		// counts show that the filter is applied again on every refresh.
		server.data().getAsJsonObject("records").getAsJsonArray("Approval").get(0).getAsJsonObject().addProperty("finished", "1");
		ApprovalFragment fragment = (ApprovalFragment) agreed.getSupportFragmentManager().findFragmentById(R.id.main_work_activity_container);
		fragment.onRefresh();
		waitFor(() -> rows(agreedList) == 2);
		server.data().getAsJsonObject("records").getAsJsonArray("Approval").get(0).getAsJsonObject().addProperty("finished", "-1");
		fragment.onRefresh();
		waitFor(() -> rows(agreedList) == 1);
	}
}
