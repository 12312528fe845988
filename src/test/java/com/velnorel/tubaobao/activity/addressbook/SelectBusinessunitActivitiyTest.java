package com.velnorel.tubaobao.activity.addressbook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.google.gson.Gson;
import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.model.crm.account.BusinessBean;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SelectBusinessunitActivitiyTest extends AppTestBase {

	private static void tap(ListView list, String name) {
		// after the list's header row
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			if (name.equals(((BusinessBean) list.getAdapter().getItem(i)).getName())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	@Test
	public void tapsToggleUnitsAndDoneReturnsTheSelected() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		Intent intent = new Intent(WiseApplication.getInstance(), SelectBusinessunitActivitiy.class)
				.putExtra("selectBussinessActivity", "EventActivity");
		SelectBusinessunitActivitiy picker = Robolectric.buildActivity(SelectBusinessunitActivitiy.class, intent).setup().get();
		final ListView units = (ListView) picker.findViewById(R.id.select_contacts_tosend_activity_listview);
		waitFor(() -> units.getAdapter() != null && units.getAdapter().getCount() == 4);

		tap(units, "总部");
		tap(units, "销售部");
		tap(units, "总部");
		picker.findViewById(R.id.btn_done).performClick();

		assertEquals(1009, shadowOf(picker).getResultCode());
		BusinessBean[] chosen = new Gson().fromJson(shadowOf(picker).getResultIntent().getStringExtra("list"), BusinessBean[].class);
		assertEquals(1, chosen.length);
		assertEquals("销售部", chosen[0].getName());
		assertEquals("002-7d2e4c1a-5b3f-4e8a-9c61-0a1b2c3d4e02", chosen[0].getBusinessUnitId());
	}
}
