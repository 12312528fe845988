/*
 * Each test opens the home page of a 生产任务书 record, waits for its work-flow bar to list three
 * steps, taps a step by position and follows the screen or intent it starts. openHome must run
 * first, since it sets the shared home field that steps and tapStep read. pick chooses an entry
 * from the latest action sheet a step opens, and is public and static so other tests can use it.
 * Results returned by child screens go back to home through receiveResult, and the bar's state is
 * then read again.
 */
package com.velnorel.tubaobao.activity.customizable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListView;

import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The work-flow bar of a 生产任务书 (steps 开料登记, 流转确认, 质检; done by the 流转单 saved through them), the step screens it opens. */
public class WorkFlowTest extends AppTestBase {

	/**
	 * Set by openHome; every helper reads it.
	 */
	private GenericHomePageActivity home;

	/** Opens the record's home page as its list does and waits for its work-flow steps. */
	private void openHome(String id) throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		ShadowToast.reset();
		Intent intent = new Intent(WiseApplication.getInstance(), GenericHomePageActivity.class)
				.putExtra("entityName", "e__scrws").putExtra("entityId", id).putExtra("entityLabel", "生产任务书");
		home = Robolectric.buildActivity(GenericHomePageActivity.class, intent).setup().get();
		// All three steps must be drawn before any is tapped, since tapStep indexes the children.
		waitFor(() -> steps().getChildCount() == 3);
		// a step's form takes the record's reference fields from the page's menus: their answer is in first
		waitForRequests();
	}

	private ViewGroup steps() {
		// The horizontal list holds one container whose children are the step views, in flow
		// order.
		return (ViewGroup) ((ViewGroup) home.findViewById(R.id.generic_home_page_activity_work_flow_layout_horizontal_listview)).getChildAt(0);
	}

	private void tapStep(int position) {
		steps().getChildAt(position).performClick();
	}

	/** Picks an item of the latest action sheet. */
	public static void pick(String label) {
		ListView list = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// String.valueOf lets items that are not strings be compared through their text.
			if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		throw new AssertionError("no item " + label);
	}

	@Test
	public void rerunsADoneStepAsANewRelatedRecordAndRefusesOneWhoseStepBeforeIsUndone() throws Exception {
		openHome("963-0001");
		assertEquals(View.VISIBLE, home.findViewById(R.id.generic_home_page_activity_work_flow_layout).getVisibility());
		// Tapping the third step while the second is undone is refused with a toast and starts
		// nothing.
		tapStep(2);
		assertTrue(ShadowToast.showedToast("请先完成上一步"));
		assertEquals(null, shadowOf(home).getNextStartedActivity());

		// The first step is done for 963-0001, so tapping it opens an action sheet; 开料登记 reruns it
		// as a new e__lzd related to the task, tagged with step wfs-1.
		tapStep(0);
		pick("开料登记");
		Intent form = waitForStarted(home);
		assertEquals(GenericActivity.class.getName(), form.getComponent().getClassName());
		assertEquals("e__lzd", form.getStringExtra("entityName"));
		assertEquals("NEWPAGE", form.getStringExtra("pageStatus"));
		assertEquals("963-0001", form.getStringExtra("relativeId"));
		assertEquals("wfs-1", form.getStringExtra("flowStepId"));
	}

	@Test
	public void showsTheRecordADoneStepSaved() throws Exception {
		openHome("963-0001");
		tapStep(0);
		// 查看 on a done step opens WorkFlowHomePageActivity for the saved record, whose number
		// LZD-0001 appears once loaded.
		pick("查看");
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(WorkFlowHomePageActivity.class.getName(), intent.getComponent().getClassName());
		final WorkFlowHomePageActivity history = Robolectric.buildActivity(WorkFlowHomePageActivity.class, intent).setup().get();
		final View layout = history.findViewById(R.id.work_flow_home_page_activity_layout);
		waitFor(() -> findText(layout, "LZD-0001") != null);
	}

	@Test
	public void updatesTheRecordChosenAmongSeveral() throws Exception {
		openHome("963-0001");
		// For 963-0001 the second step has two candidate records, so a chooser opens instead of a
		// form.
		tapStep(1);
		Intent intent = waitForStarted(home);
		assertEquals(MultiUpdateRecordListActivity.class.getName(), intent.getComponent().getClassName());
		MultiUpdateRecordListActivity list = Robolectric.buildActivity(MultiUpdateRecordListActivity.class, intent).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.multi_update_record_list_activity_listview);
		assertEquals(2, rows.getAdapter().getCount());
		// nothing chosen: refused
		list.findViewById(R.id.multi_update_record_list_activity_save_btn).performClick();
		assertTrue(ShadowToast.showedToast("请至少选择一项记录"));
		assertFalse(list.isFinishing());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the button's repeat guard
		// Choosing row 1 then saving returns the pick, and home opens 964-0002 for editing under
		// step wfs-2.
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
		list.findViewById(R.id.multi_update_record_list_activity_save_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		shadowOf(home).receiveResult(intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		Intent edit = shadowOf(home).getNextStartedActivity();
		assertEquals(GenericActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("EDITPAGE", edit.getStringExtra("pageStatus"));
		assertEquals("964-0002", edit.getStringExtra("entityId"));
		assertEquals("wfs-2", edit.getStringExtra("flowStepId"));
		assertEquals("963-0001", edit.getStringExtra("workFlowRelativeId"));
	}

	@Test
	public void updatesTheOnlyRecordAtOnce() throws Exception {
		openHome("963-0002");
		// Task 963-0002 has a single candidate, so the second step skips the chooser and opens
		// 964-0003 at once.
		tapStep(1);
		Intent edit = waitForStarted(home);
		assertEquals(GenericActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("964-0003", edit.getStringExtra("entityId"));
	}

	@Test
	public void aStepSavedThroughItsFormIsDoneAndShowsItsRecord() throws Exception {
		openHome("963-0003"); // no step done yet
		tapStep(0);
		Intent intent = waitForStarted(home);
		final GenericActivity form = Robolectric.buildActivity(GenericActivity.class, intent).setup().get();
		waitFor(() -> field(form, "c__name") != null);
		type(field(form, "c__name"), "LZD-0004");
		GenericActivityTest.save(form);
		waitFor(() -> form.isFinishing());
		// Passing the form's result back makes home reload its steps.
		shadowOf(home).receiveResult(intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		// the bar shows 开料登记 done; 查看 opens the record it saved, and the next step may run on it
		waitFor(() -> ((TextView) findText(steps(), "开料登记")).getCurrentTextColor() == Color.WHITE);
		// Three 流转单 rows were seeded, so the one just saved is index 3.
		String saved = server.data().getAsJsonObject("records").getAsJsonArray("e__lzd").get(3).getAsJsonObject().get("e__lzdId").getAsString();
		tapStep(0);
		pick("查看");
		assertEquals(saved, shadowOf(home).getNextStartedActivity().getStringExtra("historyId"));
		tapStep(1);
		// The second step now runs directly on the record the first one saved.
		assertEquals(saved, waitForStarted(home).getStringExtra("entityId"));
	}
}
