/*
 * One test walks a detail row from viewing to editing: GenericSingleDetailActivity shows row
 * 802-0001 of e__xbkmx under main record 801-0001, its edit button starts
 * GenericSingleDetailEidtActivity, and that screen's saved result goes back to the detail page,
 * which reloads. input finds a field's EditText by reading the components map of
 * CustomizableEditListActivity through reflection, returning null until the layout is in, so
 * callers poll it with waitFor.
 */
package com.velnorel.tubaobao.activity.customizable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ScrollView;

import com.google.gson.JsonObject;
import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.CustomizableEditListActivity;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.layout.components.customizable.MobileBaseLayoutComponent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public class GenericSingleDetailTest extends AppTestBase {

	/** The text box of the edit screen's field (null until its layout has loaded). */
	@SuppressWarnings("unchecked")
	private static EditText input(GenericSingleDetailEidtActivity edit, String fieldName) throws Exception {
		// getDeclaredField sees only fields declared on CustomizableEditListActivity itself, hence
		// that class and not the edit activity.
		Field field = CustomizableEditListActivity.class.getDeclaredField("components");
		field.setAccessible(true);
		Map<Integer, List<MobileBaseLayoutComponent>> components = (Map<Integer, List<MobileBaseLayoutComponent>>) field.get(edit);
		// A null map, before the layout loads, is treated as empty so the helper returns null
		// rather than throwing.
		for (List<MobileBaseLayoutComponent> section : components == null ? new java.util.ArrayList<List<MobileBaseLayoutComponent>>()
				: components.values()) {
			for (MobileBaseLayoutComponent c : section) {
				// The first component in any section whose field name matches wins; its first
				// EditText is returned.
				if (fieldName.equals(c.getFieldName())) {
					return find(c.getView(), EditText.class);
				}
			}
		}
		return null;
	}

	@Test
	public void viewsADetailRowAndEditsIt() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		// as the record's form opens one of its detail rows
		Intent intent = new Intent(WiseApplication.getInstance(), GenericSingleDetailActivity.class)
				.putExtra("detailEntityName", "e__xbkmx").putExtra("detailIdValue", "802-0001").putExtra("mainEntityName", "e__xbk")
				.putExtra("mainIdValue", "801-0001").putExtra("mainIdFieldName", "e__xbkId");
		final GenericSingleDetailActivity detail = Robolectric.buildActivity(GenericSingleDetailActivity.class, intent).setup().get();
		final ScrollView rows = (ScrollView) detail.findViewById(R.id.generic_single_detail_edit_act_scroll_view);
		// The row's values arrive after setup; 礼盒 showing means the page has loaded.
		waitFor(() -> findText(rows, "礼盒") != null);

		detail.findViewById(R.id.generic_single_detail_edit_act_edit_and_save_btn).performClick();
		Intent editIntent = shadowOf(detail).getNextStartedActivity();
		final GenericSingleDetailEidtActivity edit = Robolectric.buildActivity(GenericSingleDetailEidtActivity.class, editIntent)
				.setup().get();
		// Waits for the stored value 2 as well as the box, so the 3 typed next is not overwritten
		// by a late load.
		waitFor(() -> input(edit, "c__shuliang") != null && "2".equals(input(edit, "c__shuliang").getText().toString()));
		input(edit, "c__shuliang").setText("3");
		edit.findViewById(R.id.generic_single_detail_edit_act_edit_and_save_btn).performClick();
		waitFor(edit::isFinishing);

		JsonObject row = server.data().getAsJsonObject("records").getAsJsonArray("e__xbkmx").get(0).getAsJsonObject();
		assertEquals("3", row.get("c__shuliang").getAsString());
		// c__xiaoji was not typed; saving the new quantity leaves it at 150 on the server.
		assertEquals("150", row.get("c__xiaoji").getAsString());
		assertEquals(7003, shadowOf(edit).getResultCode());
		// Passing the edit result back makes the detail page reload and show the new 150.
		shadowOf(detail).receiveResult(editIntent, 7003, shadowOf(edit).getResultIntent());
		waitFor(() -> findText(rows, "150") != null);

		detail.findViewById(R.id.generic_single_detail_edit_act_back_btn).performClick();
		// Leaving through the back button reports 3103 with isUpdate true, because a row changed
		// while the page was open.
		assertEquals(3103, shadowOf(detail).getResultCode());
		assertTrue(shadowOf(detail).getResultIntent().getBooleanExtra("isUpdate", false));
	}
}
