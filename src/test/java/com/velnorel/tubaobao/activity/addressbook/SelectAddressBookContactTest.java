/*
 * Exercises the address-book user picker in the three selection modes its callers ask for, plus
 * one lifecycle case. Each picker test logs in, opens a caller screen, clicks the control that
 * starts the picker, and reads the selectParam of the started intent. It then builds the picker
 * from that same intent, taps rows through tap, confirms with the done button, and decodes the
 * result with picked. The picker's result intent is handed back to the caller with receiveResult,
 * so the caller's own handling of the pick is checked as well. The last test finishes an entry
 * screen before its list requests are answered.
 */
package com.velnorel.tubaobao.activity.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.crm.account.AssignAndShareInitDataActivity;
import com.velnorel.tubaobao.activity.crm.event.EventActivity;
import com.velnorel.tubaobao.activity.crm.event.EventShareActivity;
import com.velnorel.tubaobao.activity.pushchat.ReminderService;
import com.velnorel.tubaobao.model.crm.BizList;
import com.velnorel.tubaobao.model.crm.account.ContactBean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SelectAddressBookContactTest extends AppTestBase {

	/**
	 * Ids the tests expect back in result intents: the ids of the users zhangsan and lisi, and the
	 * id of the unit tapped in assignPicksAUnitThenOneOfItsUsers.
	 */
	private static final String ZHANGSAN_ID = "027-7d2e4c1a-5b3f-4e8a-9c61-0a1b2c3d4e02";
	private static final String LISI_ID = "027-7d2e4c1a-5b3f-4e8a-9c61-0a1b2c3d4e03";
	private static final String SALES_ID = "002-7d2e4c1a-5b3f-4e8a-9c61-0a1b2c3d4e02";

	/** Taps the row of the list (after its header) whose item's name is name. */
	private static void tap(ListView list, String name) {
		// Index 0 is the header and the last index is the footer, so only 1 through count - 2 are
		// rows. With 3 users the count is 5, and indices 1, 2 and 3 are tried.
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			Object item = list.getAdapter().getItem(i);
			// User pickers hold ContactBean items and the unit picker holds BizList items, whose
			// name sits in the fields map. Any other item type fails the cast.
			String itemName = item instanceof ContactBean ? ((ContactBean) item).getDisplayName()
					: ((BizList) item).getFieldsMap().getName().getValue();
			if (name.equals(itemName)) {
				// Clicks through the list itself so its item click listener runs, with a freshly
				// built row view and i as both position and id.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		// Fails the test at once when no row matches, so the failure names the missing row.
		throw new AssertionError("no row " + name);
	}

	/**
	 * Decodes the JSON array that the picker put under the list extra of its result intent. It is
	 * read only after the done button has set a result.
	 */
	private static ContactBean[] picked(Activity picker) {
		return new Gson().fromJson(shadowOf(picker).getResultIntent().getStringExtra("list"), ContactBean[].class);
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start, post-create, resume and visible, so
		// its views can be looked up as soon as this returns.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static ListView loadedList(final Activity screen, int id, final int rows) throws Exception {
		final ListView list = (ListView) screen.findViewById(id);
		// rows + 2 counts the header and footer, so callers pass only the number of people or
		// units they expect. The adapter may still be null while the first load is pending, hence
		// the null check.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows + 2);
		return list;
	}

	@Test
	public void eventPrincipalIsTheOneUserPickedLast() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		// the event screen binds the reminder service, as on a device
		shadowOf(WiseApplication.getInstance()).setComponentNameAndServiceForBindService(
				new ComponentName(WiseApplication.getInstance(), ReminderService.class),
				Robolectric.setupService(ReminderService.class).onBind(null));
		Intent intent = new Intent(WiseApplication.getInstance(), EventActivity.class).putExtra("systemTypeCode", 1)
				.putExtra("pageTransParam", "homePage").putExtra("relateId", "002-0001").putExtra("isTask", false)
				.putExtra("menuLabel", "写跟进");
		EventActivity event = open(EventActivity.class, intent);
		// Clicking the principal row queues the picker's intent without launching it, so the test
		// takes it from the queue and builds the picker itself.
		event.findViewById(R.id.event_activity_principal_lay).performClick();
		Intent pick = shadowOf(event).getNextStartedActivity();
		// The event form asks for single selection, which the two taps below rely on.
		assertEquals("SingleSelection", pick.getStringExtra("selectParam"));

		SelectAddressBookContactActivity picker = open(SelectAddressBookContactActivity.class, pick);
		ListView users = loadedList(picker, R.id.select_contacts_tosend_activity_listview, 3);
		// Two taps in single-selection mode: the second replaces the first, so only lisi is
		// returned.
		tap(users, "zhangsan");
		tap(users, "lisi");
		picker.findViewById(R.id.btn_done).performClick();
		// The done button reports RESULT_OK along with the list of picked users.
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		ContactBean[] chosen = picked(picker);
		assertEquals(1, chosen.length);
		assertEquals(LISI_ID, chosen[0].getUserId());

		// Hands the picker's result to the event screen under the intent it started, as on return
		// from the picker. The principal field then shows the picked name.
		shadowOf(event).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals("lisi", ((TextView) event.findViewById(R.id.event_activity_principal_content)).getText().toString());
	}

	@Test
	public void assignPicksAUnitThenOneOfItsUsers() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		Intent intent = new Intent(WiseApplication.getInstance(), AssignAndShareInitDataActivity.class)
				.putExtra("entityName", "Contact").putExtra("entityId", "003-0001").putExtra("isAssignRelated", true);
		AssignAndShareInitDataActivity assign = open(AssignAndShareInitDataActivity.class, intent);

		// The unit field opens the unit picker, whose list holds two units before any filtering.
		assign.findViewById(R.id.assign_and_share_init_data_activity_assign_bizunit_et).performClick();
		Intent unitPick = shadowOf(assign).getNextStartedActivity();
		SelectAssignBusinessUnitActivity units = open(SelectAssignBusinessUnitActivity.class, unitPick);
		ListView unitList = loadedList(units, R.id.select_assign_business_unit_to_send_activity_listview, 2);
		((EditText) units.findViewById(R.id.select_assign_business_unit_to_send_activity_filter_edit_bydepartment)).setText("销售");
		// Typing part of a unit name narrows the list to one unit: the count of 3 is that row plus
		// the header and footer.
		waitFor(() -> unitList.getAdapter().getCount() == 3);
		// Tapping a unit finishes its picker straight away, with no done button, and returns the
		// unit's id under bizId.
		tap(unitList, "销售部");
		assertTrue(units.isFinishing());
		assertEquals(SALES_ID, shadowOf(units).getResultIntent().getStringExtra("bizId"));
		// After the result, the assign screen shows the unit's name in the field that opened the
		// picker.
		shadowOf(assign).receiveResult(unitPick, Activity.RESULT_OK, shadowOf(units).getResultIntent());
		assertEquals("销售部", ((EditText) assign.findViewById(R.id.assign_and_share_init_data_activity_assign_bizunit_et)).getText().toString());

		// the user picker lists the unit's users only (not admin), one pick at a time
		assign.findViewById(R.id.assign_and_share_init_data_activity_share_at_et).performClick();
		Intent userPick = shadowOf(assign).getNextStartedActivity();
		// The assign flow asks for IsAssignSelect, and the list then holds two users.
		assertEquals("IsAssignSelect", userPick.getStringExtra("selectParam"));
		SelectAddressBookContactActivity picker = open(SelectAddressBookContactActivity.class, userPick);
		ListView users = loadedList(picker, R.id.select_contacts_tosend_activity_listview, 2);
		// As in single selection, the later tap wins, so zhangsan is the user who is returned and
		// submitted.
		tap(users, "lisi");
		tap(users, "zhangsan");
		picker.findViewById(R.id.btn_done).performClick();
		assertEquals(1, picked(picker).length);
		shadowOf(assign).receiveResult(userPick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

		// Submitting returns RESULT_OK and only the chosen user's id under ids.
		assign.findViewById(R.id.assign_and_share_init_data_activity_phone_submit_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(assign).getResultCode());
		assertEquals(ZHANGSAN_ID, shadowOf(assign).getResultIntent().getStringExtra("ids"));
	}

	@Test
	public void sharePicksSeveralUsersButNeverSelf() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		Intent intent = new Intent(WiseApplication.getInstance(), AssignAndShareInitDataActivity.class)
				.putExtra("entityName", "Contact").putExtra("entityId", "003-0001");
		AssignAndShareInitDataActivity share = open(AssignAndShareInitDataActivity.class, intent);
		share.findViewById(R.id.assign_and_share_init_data_activity_share_at_et).performClick();
		Intent pick = shadowOf(share).getNextStartedActivity();
		// Sharing asks for MultiSelect, so taps add up instead of replacing each other.
		assertEquals("MultiSelect", pick.getStringExtra("selectParam"));

		SelectAddressBookContactActivity picker = open(SelectAddressBookContactActivity.class, pick);
		ListView users = loadedList(picker, R.id.select_contacts_tosend_activity_listview, 3);
		// Tapping the logged-in user's own row shows a toast and does not add admin, so two people
		// are picked, not three.
		tap(users, "admin");
		assertEquals("不能选择自己", ShadowToast.getTextOfLatestToast());
		tap(users, "zhangsan");
		tap(users, "lisi");
		picker.findViewById(R.id.btn_done).performClick();
		assertEquals(2, picked(picker).length);

		shadowOf(share).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		share.findViewById(R.id.assign_and_share_init_data_activity_phone_submit_btn).performClick();
		String ids = shadowOf(share).getResultIntent().getStringExtra("ids");
		// ids is one string, so containment checks accept any order or separator. ADMIN_ID is
		// inherited from the test base.
		assertTrue(ids, ids.contains(ZHANGSAN_ID) && ids.contains(LISI_ID) && !ids.contains(ADMIN_ID));
	}

	@Test
	public void shareRangeClosedBeforeItsUnitsArrive() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		// the pages ask for their lists when the screen starts; the user backs out before the answers
		ActivityController<EventShareActivity> share = Robolectric.buildActivity(EventShareActivity.class,
				new Intent(WiseApplication.getInstance(), EventShareActivity.class)).create().start().resume();
		// Backs out right after resume, before the pending list answers are handled.
		share.get().findViewById(R.id.event_share_activity_back).performClick();
		assertTrue(share.get().isFinishing());
		// Runs the rest of the lifecycle so the screen is destroyed before its answers come back.
		share.pause().stop().destroy();
		// Lets the outstanding requests finish after destroy. The test passes when handling them
		// on a destroyed screen throws nothing.
		waitForRequests();
	}
}
