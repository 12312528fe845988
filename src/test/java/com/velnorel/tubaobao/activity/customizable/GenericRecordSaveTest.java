/*
 * Tests that save records through GenericActivity and check the outcome in the test server's data,
 * where records sit under "records" as JSON arrays keyed by entity name. Forms open from intents
 * that carry entityName and pageStatus "NEWPAGE". input reaches a field's EditText by calling
 * CustomizableLayoutActivity's findComponent through reflection and returns null until the layout
 * has loaded, which is what openForm waits on. After saving, each test waits for the form to
 * finish, then reads the server records and the intents or result codes the screens produced.
 */
package com.velnorel.tubaobao.activity.customizable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.CustomizableLayoutActivity;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.common.CustomizeActivity;
import com.velnorel.tubaobao.layout.components.customizable.MobileBaseLayoutComponent;
import com.velnorel.tubaobao.model.SerializableMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.HashMap;

public class GenericRecordSaveTest extends AppTestBase {

	private GenericActivity openForm(Intent intent) throws Exception {
		// setup() alone returns before the layout arrives, so the form is handed back only once
		// the c__name box exists.
		final GenericActivity form = Robolectric.buildActivity(GenericActivity.class, intent).setup().get();
		waitFor(() -> input(form, "c__name") != null);
		return form;
	}

	private static Intent newPage() {
		return new Intent(WiseApplication.getInstance(), GenericActivity.class).putExtra("entityName", "e__xbk")
				.putExtra("pageStatus", "NEWPAGE");
	}

	/** The text box of the form's field (null until the layout has loaded). */
	private static EditText input(GenericActivity form, String field) throws Exception {
		return input(form, "e__xbk", field);
	}

	private static EditText input(GenericActivity form, String entity, String field) throws Exception {
		// getDeclaredMethod finds only methods declared on that exact class, so
		// CustomizableLayoutActivity is named rather than GenericActivity; setAccessible lets the
		// test call it whatever its access.
		Method find = CustomizableLayoutActivity.class.getDeclaredMethod("findComponent", String.class, String.class);
		find.setAccessible(true);
		MobileBaseLayoutComponent component = (MobileBaseLayoutComponent) find.invoke(form, entity, field);
		// A missing component yields null instead of throwing, so callers can poll until the field
		// appears.
		return component == null ? null : find(component.getView(), EditText.class);
	}

	private static void save(GenericActivity form) {
		form.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
	}

	private JsonArray records() {
		// Reads the live server data on every call, so sizes seen after a save include the new
		// row.
		return server.data().getAsJsonObject("records").getAsJsonArray("e__xbk");
	}

	@Test
	public void createsARecordFromTheListWhichThenReloads() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		Intent listIntent = new Intent(WiseApplication.getInstance(), CustomizeActivity.class).putExtra("entityName", "e__xbk");
		final CustomizeActivity host = Robolectric.buildActivity(CustomizeActivity.class, listIntent).setup().get();
		final GenericListFragment list = (GenericListFragment) host.getSupportFragmentManager()
				.findFragmentById(R.id.customize_activity_content);
		ShadowToast.reset();
		// The list starts with the two seeded records.
		waitFor(() -> list.getListData() != null && list.getListData().size() == 2);
		// the new button works once the create right has arrived
		waitFor(() -> {
			host.findViewById(R.id.customizable_list_fgmt_new_btn).performClick();
			return shadowOf(host).peekNextStartedActivity() != null;
		});
		Intent formIntent = shadowOf(host).getNextStartedActivity();
		assertEquals("NEWPAGE", formIntent.getStringExtra("pageStatus"));

		GenericActivity form = openForm(formIntent);
		input(form, "c__name").setText("元宵寻宝卡");
		// With 3 and 20 typed, the saved c__jine below is "60", their product.
		input(form, "c__a").setText("3");
		input(form, "c__b").setText("20");
		save(form);
		waitFor(form::isFinishing);

		// The new record is appended as the third row, index 2.
		assertEquals(3, records().size());
		JsonObject created = records().get(2).getAsJsonObject();
		assertEquals("元宵寻宝卡", created.get("c__name").getAsString());
		assertEquals("60", created.get("c__jine").getAsString());
		// After saving, the form opens the new record's home page with the id the server gave it.
		Intent home = shadowOf(form).getNextStartedActivity();
		assertEquals(GenericHomePageActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(created.get("e__xbkId").getAsString(), home.getStringExtra("entityId"));

		// The form's result code is passed to the list unchanged, and the list then reloads to
		// three rows.
		assertEquals(3107, shadowOf(form).getResultCode());
		shadowOf(host).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		waitFor(() -> list.getListData().size() == 3);
		assertFalse(ShadowToast.showedToast(host.getString(R.string.net_error_tip)));
	}

	@Test
	public void createsARelatedRecordLinkedToItsParent() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		// as the card's home page opens it from "新建" → 明细
		HashMap<String, String> parent = new HashMap<String, String>();
		// Both the field and its -value twin carry the parent id, and the saved row is expected to
		// keep the -value one.
		parent.put("c__xbk", "801-0001");
		parent.put("c__xbk-value", "801-0001");
		SerializableMap entityData = new SerializableMap();
		entityData.setMap(parent);
		Intent intent = new Intent(WiseApplication.getInstance(), GenericActivity.class).putExtra("entityName", "e__xbkmx")
				.putExtra("relativeId", "801-0001").putExtra("entityData", entityData).putExtra("pageStatus", "NEWPAGE");
		final GenericActivity form = Robolectric.buildActivity(GenericActivity.class, intent).setup().get();
		// The field is looked up under e__xbkmx, because the one-argument input helper assumes
		// e__xbk.
		waitFor(() -> input(form, "e__xbkmx", "c__pinming") != null);
		input(form, "e__xbkmx", "c__pinming").setText("贺卡");
		save(form);
		waitFor(form::isFinishing);

		JsonArray rows = server.data().getAsJsonObject("records").getAsJsonArray("e__xbkmx");
		// One seeded detail row plus the new one.
		assertEquals(2, rows.size());
		assertEquals("801-0001", rows.get(1).getAsJsonObject().get("c__xbk-value").getAsString());
	}

	@Test
	public void coversTheDuplicateTheUserPicks() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		GenericActivity form = openForm(newPage());
		input(form, "c__name").setText("新春寻宝卡");
		input(form, "c__kahao").setText("XBK-0009");
		save(form);
		// Saving does not finish the form here; it starts RepeatCustomEntitiesActivity with the
		// matching records instead.
		Intent repeatIntent = waitForStarted(form);
		assertEquals(RepeatCustomEntitiesActivity.class.getName(), repeatIntent.getComponent().getClassName());

		RepeatCustomEntitiesActivity repeat = Robolectric.buildActivity(RepeatCustomEntitiesActivity.class, repeatIntent).setup().get();
		repeat.findViewById(R.id.customizable_repeat_activity_cover_btn).performClick();
		// Covering with no row selected is refused with a toast.
		assertTrue(ShadowToast.showedToast("最少选择一条记录进行覆盖"));
		ListView rows = (ListView) repeat.findViewById(R.id.customizable_repeat_activity_listview);
		// Clicking the first row's view selects it for covering.
		rows.getAdapter().getView(0, null, rows).performClick();
		repeat.findViewById(R.id.customizable_repeat_activity_cover_btn).performClick();
		assertEquals(4072, shadowOf(repeat).getResultCode());

		// Handing the result to the form makes it cover the chosen record: the count stays at 2
		// and the first row now holds XBK-0009, rather than a new row being added.
		shadowOf(form).receiveResult(repeatIntent, 4072, shadowOf(repeat).getResultIntent());
		waitFor(form::isFinishing);
		assertEquals(2, records().size());
		assertEquals("XBK-0009", records().get(0).getAsJsonObject().get("c__kahao").getAsString());
	}
}
