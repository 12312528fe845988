/*
 * Checks the picker for the next auditors. It opens with the current auditor already chosen, lists
 * the users for one audit flow, filters them by typed text, and returns the chosen users as a JSON
 * array. Choices must survive a search and the clearing of that search, and each user appears once
 * in the result.
 */
package com.velnorel.tubaobao.activity.customizable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.model.crm.account.ContactBean;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

public class AuditFlowNextAuditersTest extends AppTestBase {

	@Test
	public void picksTheNextAuditersOnceEachAcrossSearches() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		ArrayList<String> current = new ArrayList<String>();
		// The current auditor's id is passed as already chosen, so the result must keep it without
		// any tap.
		current.add(ADMIN_ID);
		Intent intent = new Intent(WiseApplication.getInstance(), AuditFlowNextAuditersActivity.class)
				.putStringArrayListExtra("AuditersIdList", current).putExtra("auditFlowFilterId", "flow-xbk");
		AuditFlowNextAuditersActivity picker = Robolectric.buildActivity(AuditFlowNextAuditersActivity.class, intent).setup().get();
		final ListView users = (ListView) picker.findViewById(R.id.select_contacts_tosend_activity_listview);
		// Three users are listed for this flow once loading ends.
		waitFor(() -> users.getAdapter() != null && users.getAdapter().getCount() == 3);

		EditText search = (EditText) picker.findViewById(R.id.select_contacts_tosend_activity_select_cet);
		search.setText("zhang");
		// The typed text narrows the list to one user; clearing it brings back all three, and the
		// earlier choice is kept.
		waitFor(() -> users.getAdapter().getCount() == 1);
		search.setText("");
		waitFor(() -> users.getAdapter().getCount() == 3);
		// The row is found by display name rather than by position and is then clicked as a real
		// tap would be.
		for (int i = 0; i < 3; i++) {
			if ("lisi".equals(((ContactBean) users.getAdapter().getItem(i)).getDisplayName())) {
				users.performItemClick(users.getAdapter().getView(i, null, users), i, i);
			}
		}
		picker.findViewById(R.id.btn_done).performClick();

		// The done button returns RESULT_OK with the choices as a JSON string under
		// SelectedNextAuditers: the preset user first and the tapped user second, two entries in
		// all.
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		JsonArray picked = JsonParser.parseString(shadowOf(picker).getResultIntent().getStringExtra("SelectedNextAuditers"))
				.getAsJsonArray();
		assertEquals(2, picked.size());
		assertEquals(ADMIN_ID, picked.get(0).getAsJsonObject().get("userId").getAsString());
		assertEquals("lisi", picked.get(1).getAsJsonObject().get("displayName").getAsString());
	}
}
