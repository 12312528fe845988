/*
 * Exercises the generic record form against entities held in the server's data: new and edit
 * pages, required-field checks, computed cells, drafts, detail rows, lookups, pictures, locations
 * and attachments. Each test logs in, opens the form with the extras a real opener sends, acts on
 * its components and saves, then reads the server's record arrays to see what was stored. Private
 * state such as the detail-row adapter is reached by reflection. Taps are spaced by idling the
 * looper because the form ignores quick repeated taps. Results from pickers and galleries are fed
 * back with receiveResult, using the intent the form started.
 */
package com.velnorel.tubaobao.activity.customizable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.CustomizableLayoutActivity;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.common.LocalFilesActivity;
import com.velnorel.tubaobao.activity.common.MainGroupActivity;
import com.velnorel.tubaobao.activity.crm.event.EventBigImgsActivity;
import com.velnorel.tubaobao.activity.crm.event.EventImgFileListActivity;
import com.velnorel.tubaobao.activity.crm.lookup.LookupEntityListActivity;
import com.velnorel.tubaobao.adapter.CustomizableEditListAdapter;
import com.velnorel.tubaobao.layout.components.customizable.AttachmentComponent;
import com.velnorel.tubaobao.layout.components.customizable.BooleanComponent;
import com.velnorel.tubaobao.layout.components.customizable.DatePickerComponent;
import com.velnorel.tubaobao.layout.components.customizable.LocationComponent;
import com.velnorel.tubaobao.layout.components.customizable.LookupComponent;
import com.velnorel.tubaobao.layout.components.customizable.MobileBaseLayoutComponent;
import com.velnorel.tubaobao.layout.components.customizable.MoneyComponent;
import com.velnorel.tubaobao.layout.components.customizable.MultiOptionComponent;
import com.velnorel.tubaobao.layout.components.customizable.NumberComponent;
import com.velnorel.tubaobao.layout.components.customizable.PickListComponent;
import com.velnorel.tubaobao.layout.components.customizable.PictureComponent;
import com.velnorel.tubaobao.layout.components.customizable.TextAreaComponent;
import com.velnorel.tubaobao.layout.components.customizable.TextComponent;
import com.velnorel.tubaobao.model.crm.lookup.LookupListItem;
import com.velnorel.tubaobao.model.crm.lookup.LookupListItemField;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The record form, opened as GenericActivity's openers open it, against the stand-in server's entities. */
public class GenericActivityTest extends AppTestBase {

	/** As GenericListFragment opens a new record. */
	private static GenericActivity newRecord(String entity) throws Exception {
		return open(new Intent(WiseApplication.getInstance(), GenericActivity.class).putExtra("entityName", entity)
				.putExtra("pageStatus", "NEWPAGE"));
	}

	/** As GenericHomePageActivity opens a record for editing. */
	private static GenericActivity editRecord(String entity, String id) throws Exception {
		return open(new Intent(WiseApplication.getInstance(), GenericActivity.class).putExtra("entityName", entity)
				.putExtra("entityId", id).putExtra("historyId", "").putExtra("pageStatus", "EDITPAGE"));
	}

	/**
	 * Waits until either the layout header exists or the form has finished, which is how an entity
	 * without a layout is refused, so callers check isFinishing before reading fields.
	 */
	private static GenericActivity open(Intent intent) throws Exception {
		final GenericActivity form = Robolectric.buildActivity(GenericActivity.class, intent).setup().get();
		waitFor(() -> form.isFinishing() || form.findViewById(R.id.customizable_layout_header_title_tv) != null);
		return form;
	}

	private static String title(Activity form) {
		return ((TextView) form.findViewById(R.id.customizable_layout_header_title_tv)).getText().toString();
	}

	/**
	 * Reads the private detailListAdapter field by reflection; it stays null until the detail
	 * section has been built, which is why the tests wait for a non-null value.
	 */
	private static CustomizableEditListAdapter details(CustomizableLayoutActivity form) throws Exception {
		Field f = CustomizableLayoutActivity.class.getDeclaredField("detailListAdapter");
		f.setAccessible(true);
		return (CustomizableEditListAdapter) f.get(form);
	}

	/** The components of detail row n (in the order the rows were made). */
	private static MobileBaseLayoutComponent rowField(CustomizableLayoutActivity form, int n, String name) throws Exception {
		// The section map's values are copied in the map's iteration order; the field is matched
		// by exact name, and null is returned when row n has no such field.
		List<List<MobileBaseLayoutComponent>> rows = new ArrayList<List<MobileBaseLayoutComponent>>(details(form).getSectionComponents().values());
		for (MobileBaseLayoutComponent c : rows.get(n)) {
			if (c.getFieldName().equals(name)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Searches depth first in child order and returns the first TextView whose whole text equals
	 * the given text, or null if none does.
	 */
	private static View withText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A tap on a button (the form ignores a second tap within a second). */
	private static void tap(View button) {
		// Idling two seconds moves the clock past the one-second guard, so this tap is not
		// dropped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		button.performClick();
	}

	static void save(Activity form) {
		tap(form.findViewById(R.id.customizable_layout_header_saveBtn));
	}

	/** A touch on a lookup box, held as a tap (the form opens the list 200 ms after the touch). */
	private static Intent touchLookup(Activity form, LookupComponent lookup) throws Exception {
		// The event time and coordinates are zero because only the ACTION_DOWN matters, and 300 ms
		// of idling covers the delay before the list is started.
		lookup.getLookupBox().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		return waitForStarted(form);
	}

	private static void confirmDialog() {
		// Confirms the most recent dialog through its app_exit_sure button, which the remove-row
		// prompt uses.
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.app_exit_sure).performClick();
	}

	private JsonArray records(String entity) {
		return server.data().getAsJsonObject("records").getAsJsonArray(entity);
	}

	private JsonObject record(String entity, String field, String value) {
		for (JsonElement e : records(entity)) {
			JsonObject r = e.getAsJsonObject();
			// Records that lack the field are skipped; the first match wins, and null means there
			// was none.
			if (r.has(field) && value.equals(r.get(field).getAsString())) {
				return r;
			}
		}
		return null;
	}

	@Test
	public void newPageRendersOneComponentPerFieldTypeWithDefaults() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));

		GenericActivity activity = newRecord("Activity");
		assertEquals("新建跟进", title(activity));
		assertTrue(field(activity, "content") instanceof TextAreaComponent);
		// The label of a required field ends with an asterisk, so the search looks for 内容*.
		assertTrue(withText(field(activity, "content").getView(), "内容*") != null);
		assertEquals("1", field(activity, "systemTypeCode").getValue()); // the default entry
		assertTrue(field(activity, "systemTypeCode") instanceof PickListComponent);
		assertTrue(field(activity, "finished") instanceof BooleanComponent);
		assertEquals("0", field(activity, "finished").getValue());
		assertTrue(field(activity, "accountId") instanceof LookupComponent);

		GenericActivity card = newRecord("e__xbk");
		assertEquals("新建寻宝卡", title(card));
		assertTrue(field(card, "c__name") instanceof TextComponent);
		assertTrue(field(card, "c__riqi") instanceof DatePickerComponent);
		assertTrue(field(card, "c__a") instanceof NumberComponent);
		assertTrue(field(card, "c__b") instanceof MoneyComponent);
		assertTrue(field(card, "c__qudao") instanceof MultiOptionComponent);
		assertTrue(field(card, "c__youxiao") instanceof BooleanComponent);
		assertTrue(field(card, "c__daodianshijian") instanceof DatePickerComponent);
		// The EditText of a phone field uses the phone input type.
		assertEquals(InputType.TYPE_CLASS_PHONE, find(field(card, "c__shouji").getView(), EditText.class).getInputType());
		// a computed cell is read-only and says it is filled in on save
		MobileBaseLayoutComponent total = field(card, "c__jine");
		assertTrue(total.getReadonly());
		assertEquals("保存后自动生成", find(total.getView(), EditText.class).getHint().toString());
		// the detail entity's section, with no rows yet
		assertTrue(withText(card.getWindow().getDecorView(), "寻宝卡明细") != null);
		waitFor(() -> details(card) != null);
		assertEquals(0, details(card).getRowCount());

		// typed text fields get their keyboard and a format check on leaving
		GenericActivity account = newRecord("Account");
		assertEquals(InputType.TYPE_CLASS_PHONE, find(field(account, "phone").getView(), EditText.class).getInputType());
		// Typing an incomplete address and then moving focus to another field triggers the format
		// warning.
		type(field(account, "email"), "info@");
		find(field(account, "accountName").getView(), EditText.class).requestFocus();
		assertEquals("请确认输入的邮箱是否正确，若正确请忽略", ShadowToast.getTextOfLatestToast());

		// an entity without a layout is refused with the server's message
		GenericActivity none = newRecord("e__none");
		// The form finishes right away, and the toast carries the server's message.
		assertTrue(none.isFinishing());
		assertEquals("可能尚未设置布局", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editPageShowsTheRecordAndSavesTheChange() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		final GenericActivity form = editRecord("e__xbk", "801-0001");
		assertEquals("编辑寻宝卡", title(form));
		// The edit page loads the stored values, and a lookup shows its label while holding the id
		// separately.
		assertEquals("新春寻宝卡", field(form, "c__name").getValue());
		LookupComponent customer = (LookupComponent) field(form, "c__kehu");
		assertEquals("上海远航贸易", customer.getValue());
		assertEquals("002-0001", customer.getIdValue());
		assertEquals("2026-12-01", field(form, "c__riqi").getValue());
		waitFor(() -> details(form) != null);
		assertEquals("礼盒", rowField(form, 0, "c__pinming").getValue());

		type(field(form, "c__name"), "冬季寻宝卡");
		type(field(form, "c__a"), "4");
		type(rowField(form, 0, "c__pinming"), "大礼盒");
		save(form);
		waitFor(() -> form.isFinishing());
		// Saving an existing record finishes the form with result code 3108 and the record's id
		// under entityId.
		assertEquals(3108, shadowOf(form).getResultCode());
		assertEquals("801-0001", shadowOf(form).getResultIntent().getStringExtra("entityId"));
		JsonObject card = record("e__xbk", "e__xbkId", "801-0001");
		assertEquals("冬季寻宝卡", card.get("c__name").getAsString());
		assertEquals("200", card.get("c__jine").getAsString()); // 4 * 50, computed on save
		assertEquals("002-0001", card.get("c__kehu-value").getAsString());
		assertEquals("上海远航贸易", card.get("c__kehu").getAsString()); // the lookup keeps its label for the next opening
		// The detail row is written by the same save, to its own e__xbkmx record.
		assertEquals("大礼盒", record("e__xbkmx", "e__xbkmxId", "802-0001").get("c__pinming").getAsString());
	}

	@Test
	public void saveRefusedByTheServerShowsItsMessage() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		final GenericActivity form = editRecord("Activity", "004-0001");
		assertEquals("拜访客户，确认年度采购计划", field(form, "content").getValue());
		// Removing the record from the server's store after the form has loaded makes the save
		// fail on the server side.
		records("Activity").remove(record("Activity", "activityId", "004-0001")); // deleted by someone else meanwhile

		save(form);
		waitForToast("该记录不存在或已被删除");
		// A refused save leaves the form open.
		assertFalse(form.isFinishing());
	}

	@Test
	public void requiredFieldIsRefusedThenTheFormIsSaved() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		final GenericActivity form = newRecord("e__xbk");
		waitFor(() -> details(form) != null);
		int before = records("e__xbk").size();

		save(form);
		// The toast names the first missing required field; after idling, that field's label turns
		// red.
		assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Color.RED, ((TextView) find(field(form, "c__name").getView(), TextView.class)).getCurrentTextColor());

		type(field(form, "c__name"), "夏日寻宝卡");
		// a detail row's required field is refused too
		tap(withText(form.getWindow().getDecorView(), "添加明细"));
		save(form);
		assertEquals("品名不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(before, records("e__xbk").size());

		type(rowField(form, 0, "c__pinming"), "徽章");
		type(field(form, "c__a"), "3");
		// With 3 in c__a and 20 in c__b, the computed c__jine is stored as 60, that is 3 × 20.
		type(field(form, "c__b"), "20");
		// the channels picked in the multi-option dialog, and the switch turned on
		find(field(form, "c__qudao").getView(), EditText.class).performClick();
		ListView options = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		// Items 0 and 2 are checked and confirmed with the positive button; they are stored joined
		// by a comma.
		options.performItemClick(null, 0, 0);
		options.performItemClick(null, 2, 2);
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Turning the switch on stores 1.
		find(field(form, "c__youxiao").getView(), android.widget.Switch.class).performClick();
		save(form);
		// Saving a new record does not just finish: the form starts the record's home page with
		// the new id under entityId.
		Intent home = waitForStarted(form);
		assertEquals(GenericHomePageActivity.class.getName(), home.getComponent().getClassName());
		JsonObject card = record("e__xbk", "c__name", "夏日寻宝卡");
		assertEquals(card.get("e__xbkId").getAsString(), home.getStringExtra("entityId"));
		assertEquals("60", card.get("c__jine").getAsString());
		assertEquals("门店,展会", card.get("c__qudao").getAsString());
		assertEquals("1", card.get("c__youxiao").getAsString());
		// The detail row is linked to its new parent through c__xbk-value.
		assertEquals(card.get("e__xbkId").getAsString(), record("e__xbkmx", "c__pinming", "徽章").get("c__xbk-value").getAsString());
	}

	@Test
	public void changedNewFormOffersADraftOnBack() throws Exception {
		MainGroupActivity main = openMainScreen("admin", "admin123");
		// untouched, with its pick lists on their default entries
		GenericActivity untouched = newRecord("e__dj");
		// An untouched new form closes on back without a prompt, since default pick-list entries
		// do not count as changes.
		untouched.findViewById(R.id.customizable_layout_header_back_btn).performClick();
		assertTrue(untouched.isFinishing());

		final GenericActivity form = newRecord("e__xbk");
		type(field(form, "c__name"), "草稿寻宝卡");
		// Once a field has been typed, back keeps the form open and shows a dialog offering to
		// save a draft.
		form.findViewById(R.id.customizable_layout_header_back_btn).performClick();
		assertFalse(form.isFinishing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		withText(dialog.getWindow().getDecorView(), "存为草稿").performClick();
		waitFor(() -> form.isFinishing());
		// The draft is stored in the server's drafts array with the entity name and the form data
		// as a string.
		JsonObject draft = server.data().getAsJsonArray("drafts").get(0).getAsJsonObject();
		assertEquals("e__xbk", draft.get("entityName").getAsString());
		assertTrue(draft.get("entityData").getAsString().contains("草稿寻宝卡"));

		// 我的 → 草稿箱 lists it; tapping it opens the form filled from the draft
		((LinearLayout) main.findViewById(R.id.main_group_tab_lay)).getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Child 2 of the tab bar is 我的; its 草稿箱 row starts the draft list, whose row shows the
		// entity's label and the typed name.
		main.findViewById(R.id.my_fragment_draft_record_rl).performClick();
		DraftRecordListActivity drafts = Robolectric.buildActivity(DraftRecordListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		final ListView list = (ListView) drafts.findViewById(R.id.draft_record_list_activity_lv);
		waitFor(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(findText(row, "寻宝卡") != null && findText(row, "草稿寻宝卡") != null);
		row.performClick();
		// Tapping the row starts the form again, filled from the draft.
		GenericActivity reopened = open(shadowOf(drafts).getNextStartedActivity());
		assertEquals("草稿寻宝卡", field(reopened, "c__name").getValue());
	}

	@Test
	public void detailRowsAreAddedComputedRemovedAndSaved() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		final GenericActivity form = editRecord("e__xbk", "801-0001");
		waitFor(() -> details(form) != null);
		View addDetail = withText(form.getWindow().getDecorView(), "添加明细");

		tap(addDetail);
		type(rowField(form, 1, "c__pinming"), "贺卡");
		type(rowField(form, 1, "c__shuliang"), "3");
		find(rowField(form, 1, "c__danjia").getView(), EditText.class).setText("10");
		find(rowField(form, 1, "c__pinming").getView(), EditText.class).requestFocus(); // leaving the quantity computes the row
		// The subtotal 3 × 10 = 30 appears asynchronously, hence the wait.
		waitFor(() -> "30".equals(rowField(form, 1, "c__xiaoji").getValue()));

		// removing the saved row deletes it on the server; the rest are numbered again
		ViewGroup rows = (ViewGroup) ((View) rowField(form, 0, "c__pinming").getView().getParent().getParent().getParent()).getParent();
		// Removing the saved row asks first and then deletes record 802-0001 on the server; the
		// remaining row is numbered #1 again.
		rows.getChildAt(0).findViewById(R.id.customizable_edit_list_section_remove_btn).performClick();
		confirmDialog();
		waitFor(() -> rows.getChildCount() == 1);
		assertNull(record("e__xbkmx", "e__xbkmxId", "802-0001"));
		assertEquals("#1", ((TextView) rows.getChildAt(0).findViewById(R.id.customizable_edit_list_section_display_order_tv)).getText().toString());

		// a row not saved yet goes without asking the server
		tap(addDetail);
		// The new unsaved row is child 1; after the confirmation it is removed at once, so no wait
		// is needed.
		rows.getChildAt(1).findViewById(R.id.customizable_edit_list_section_remove_btn).performClick();
		confirmDialog();
		assertEquals(1, rows.getChildCount());

		save(form);
		waitFor(() -> form.isFinishing());
		JsonObject row = record("e__xbkmx", "c__pinming", "贺卡");
		assertEquals("801-0001", row.get("c__xbk-value").getAsString());
		assertEquals("30", row.get("c__xiaoji").getAsString());
		// Only the 贺卡 row remains in e__xbkmx, linked to 801-0001 with a subtotal of 30.
		assertEquals(1, records("e__xbkmx").size());
	}

	@Test
	public void rebuiltDetailRowsNarrowTheLookupsOfTheirSavedCustomer() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		final GenericActivity form = editRecord("e__xbk", "801-0001");
		waitFor(() -> details(form) != null);
		assertEquals("002-0001", ((LookupComponent) rowField(form, 0, "c__kehu")).getIdValue());

		// the rows are built again from the same data, as when the detail rows come in after the form
		details(form).refreshData(details(form).getDataList());
		final LookupComponent contact = (LookupComponent) rowField(form, 0, "c__lianxiren");
		assertEquals("003-0001", contact.getIdValue());
		// The rebuilt contact lookup keeps its id and is again filtered to the contacts of the
		// saved customer; the filter is set asynchronously, hence the poll.
		waitFor(() -> "accountId='002-0001'".equals(contact.getRelationField()));
	}

	@Test
	public void lookupTakesTheRecordPickedInTheListAndFiltersItsCascade() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		final GenericActivity form = newRecord("Activity");
		LookupComponent account = (LookupComponent) field(form, "accountId");
		// The toast history is reset so that the final check counts only toasts raised by the
		// picks.
		ShadowToast.reset();

		Intent pick = touchLookup(form, account);
		assertEquals(LookupEntityListActivity.class.getName(), pick.getComponent().getClassName());
		// The pick intent names the field, the entity to look up, and the entity of the form.
		assertEquals("accountId", pick.getStringExtra("field"));
		assertEquals("Account", pick.getStringExtra("lookupEntity"));
		assertEquals("Activity", pick.getStringExtra("EntityName"));
		Activity list = choose(pick, "北京恒信制造");
		assertEquals(2001, shadowOf(list).getResultCode());
		// Feeding the picker's 2001 result back sets both the label and the id of the lookup.
		shadowOf(form).receiveResult(pick, 2001, shadowOf(list).getResultIntent());
		assertEquals("北京恒信制造", account.getValue());
		assertEquals("002-0002", account.getIdValue());

		// the contact lookup is narrowed to that customer's contacts
		final LookupComponent contact = (LookupComponent) field(form, "contactId");
		// Picking an account sets the contact lookup's relationField to that account's id, and the
		// next pick intent carries it.
		waitFor(() -> "accountId='002-0002'".equals(contact.getRelationField()));
		Intent contacts = touchLookup(form, contact);
		assertEquals("accountId='002-0002'", contacts.getStringExtra("relationField"));
		shadowOf(form).receiveResult(contacts, 2001, shadowOf(choose(contacts, "陈刚")).getResultIntent());
		assertEquals("003-0002", contact.getIdValue());
		// the server's field mapping of each pick is read without a failure
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ShadowToast.shownToastCount());
	}

	/** Starts the lookup list of the intent, waits for its rows and taps the one showing label (the only kind it lists when filtered). */
	private static Activity choose(Intent pick, String label) throws Exception {
		final LookupEntityListActivity list = Robolectric.buildActivity(LookupEntityListActivity.class, pick).setup().get();
		final ListView rows = (ListView) list.findViewById(R.id.lookup_xlistview);
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
		int found = -1;
		// Every position is scanned, and rows that are not a LookupListItem, such as the header or
		// footer, are skipped; the last row with a shown field equal to the label is the one
		// tapped.
		for (int i = 0; i < rows.getCount(); i++) {
			Object item = rows.getItemAtPosition(i);
			if (item instanceof LookupListItem) {
				for (LookupListItemField f : ((LookupListItem) item).getFields()) {
					if (f.getIsShowField() && label.equals(f.getFieldValue())) {
						found = i;
					}
				}
			}
		}
		rows.performItemClick(null, found, found);
		return list;
	}

	@Test
	public void pictureIsUploadedAndSavedWithTheRecord() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		final GenericActivity form = newRecord("e__xbk");
		PictureComponent picture = (PictureComponent) field(form, "c__tupian");

		// The add image opens the gallery screen.
		tap(picture.getPhotoAddImg());
		Intent gallery = shadowOf(form).getNextStartedActivity();
		assertEquals(EventImgFileListActivity.class.getName(), gallery.getComponent().getClassName());
		File photo = File.createTempFile("card", ".jpg");
		Files.write(photo.toPath(), new byte[] { 1, 2, 3, 4 });
		ArrayList<String> files = new ArrayList<String>();
		files.add(photo.getPath());
		type(field(form, "c__name"), "照片寻宝卡");
		// Gallery result code 1112 carries the chosen file paths and the isOriginal flag, and
		// receiving it starts the upload.
		shadowOf(form).receiveResult(gallery, 1112, new Intent().putStringArrayListExtra("files", files).putExtra("isOriginal", true));
		// The click is made directly, without tap's idling, so the save lands while the upload is
		// still pending and is refused.
		form.findViewById(R.id.customizable_layout_header_saveBtn).performClick(); // before the upload has answered
		assertEquals("图片正在上传，请稍后保存", ShadowToast.getTextOfLatestToast());
		waitForToast("上传成功");
		// The field's value is the uploaded address followed by the ||| separator, which is
		// stripped off to get the address.
		String url = picture.getValue().replace("|||", "");
		assertTrue(url.startsWith(server.getBaseUrl() + "/files/"));
		assertEquals(2, picture.getFlowLayout().getChildCount()); // the thumbnail, then the add button
		picture.getFlowLayout().getChildAt(0).performClick();
		Intent preview = shadowOf(form).getNextStartedActivity();
		assertEquals(EventBigImgsActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(url, preview.getStringArrayExtra("photoUrls")[0]);

		save(form);
		waitForStarted(form);
		assertTrue(record("e__xbk", "c__name", "照片寻宝卡").get("c__tupian").getAsString().startsWith(url));
	}

	/**
	 * Picks one more photo for a detail row's picture field in the gallery (which hands back the photos already chosen,
	 * then the new one) and waits for its upload; returns the new photo's address.
	 */
	private static String addPhoto(GenericActivity form, final PictureComponent picture) throws Exception {
		final String before = picture.getValue();
		tap(picture.getPhotoAddImg());
		Intent gallery = shadowOf(form).getNextStartedActivity();
		assertEquals(EventImgFileListActivity.class.getName(), gallery.getComponent().getClassName());
		ArrayList<String> files = new ArrayList<String>();
		// The gallery intent lists the photos already chosen in photobuffer, separated by |||.
		// Empty pieces are skipped, so an empty buffer yields no paths before the new file is
		// added.
		for (String chosen : gallery.getStringExtra("photobuffer").split("\\|\\|\\|")) {
			if (!chosen.isEmpty()) {
				files.add(chosen);
			}
		}
		File photo = File.createTempFile("row", ".jpg");
		Files.write(photo.toPath(), new byte[] { 1, 2, 3, 4 });
		files.add(photo.getPath());
		shadowOf(form).receiveResult(gallery, 1112, new Intent().putStringArrayListExtra("files", files).putExtra("isOriginal", true));
		// The upload has ended once the value changes; the last ||| piece is the new address,
		// because split drops trailing empty pieces.
		waitFor(() -> !picture.getValue().equals(before));
		String[] urls = picture.getValue().split("\\|\\|\\|");
		return urls[urls.length - 1];
	}

	@Test
	public void twoPictureFieldsOfADetailRowKeepTheirOwnPhotos() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		final GenericActivity form = newRecord("e__xbk");
		waitFor(() -> details(form) != null);
		tap(withText(form.getWindow().getDecorView(), "添加明细"));
		PictureComponent goods = (PictureComponent) rowField(form, 0, "c__tupian");
		PictureComponent scene = (PictureComponent) rowField(form, 0, "c__xianchang");
		String first = addPhoto(form, goods);
		// Each picture field of the same row gets its own photo.
		String onScene = addPhoto(form, scene);

		// the first field's photo still opens the viewer on that field's photos
		goods.getFlowLayout().getChildAt(0).performClick();
		Intent preview = shadowOf(form).getNextStartedActivity();
		assertEquals(EventBigImgsActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(first, preview.getStringArrayExtra("photoUrls")[0]);
		// and a second photo for it keeps the first
		String second = addPhoto(form, goods);
		// The first field holds both of its addresses and the second holds only its own, each
		// followed by |||.
		assertEquals(first + "|||" + second + "|||", goods.getValue());
		assertEquals(onScene + "|||", scene.getValue());
	}

	@Test
	public void aSavedDetailRowsSecondPictureFieldKeepsItsPhotoWhenOneIsAdded() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		final GenericActivity form = editRecord("e__xbk", "801-0001");
		waitFor(() -> details(form) != null);
		PictureComponent goods = (PictureComponent) rowField(form, 0, "c__tupian");
		PictureComponent scene = (PictureComponent) rowField(form, 0, "c__xianchang");
		// The saved row's second picture field starts with its stored relative address.
		assertEquals("files/f-0002/scene.png|||", scene.getValue());

		addPhoto(form, goods);
		String added = addPhoto(form, scene);
		// The second field keeps its stored address ahead of the new one, even though the first
		// field was given a photo just before.
		assertEquals("files/f-0002/scene.png|||" + added + "|||", scene.getValue());
		assertEquals(3, scene.getFlowLayout().getChildCount()); // both photos, then the add button
	}

	/** admin's new 寻宝卡, with two detail rows added. */
	private static GenericActivity newRecordWithTwoDetailRows() throws Exception {
		// Logs in itself, so the tests that use it skip their own login; the second tap is spaced
		// by tap's idling.
		waitForStarted(typeAndLogin("admin", "admin123"));
		final GenericActivity form = newRecord("e__xbk");
		waitFor(() -> details(form) != null);
		View addDetail = withText(form.getWindow().getDecorView(), "添加明细");
		tap(addDetail);
		tap(addDetail);
		return form;
	}

	@Test
	public void aPhotoOfAnEarlierDetailRowIsShownAndDeletedInThatRow() throws Exception {
		final GenericActivity form = newRecordWithTwoDetailRows();
		PictureComponent first = (PictureComponent) rowField(form, 0, "c__tupian");
		PictureComponent second = (PictureComponent) rowField(form, 1, "c__tupian");
		String firstPhoto = addPhoto(form, first);
		String secondPhoto = addPhoto(form, second);

		// Child 0 of the flow layout is the first row's photo, and a click opens the viewer on
		// that row's photo.
		View photo = first.getFlowLayout().getChildAt(0);
		photo.performClick();
		assertEquals(firstPhoto, shadowOf(form).getNextStartedActivity().getStringArrayExtra("photoUrls")[0]);
		photo.findViewById(R.id.multimedia_photo_delete).performClick();
		assertEquals(1, first.getFlowLayout().getChildCount()); // the add button only
		// Deleting the photo leaves the field's value empty, while the other row keeps its own
		// photo.
		assertEquals("", first.getValue());
		assertEquals(secondPhoto + "|||", second.getValue());
	}

	@Test
	public void aDetailRowRemovedWhileItIsLocatedIsLeftAlone() throws Exception {
		final GenericActivity form = newRecordWithTwoDetailRows();
		LocationComponent kept = (LocationComponent) rowField(form, 0, "c__dizhi");
		LocationComponent removed = (LocationComponent) rowField(form, 1, "c__dizhi");
		ViewGroup rows = (ViewGroup) ((View) kept.getView().getParent().getParent().getParent()).getParent();
		LocationClient.setMockLocation(31.2330, 121.4700, "上海市浦东新区");
		try {
			// the second row is located, then removed before the position comes
			removed.getLocationUploadImg().performClick();
			rows.getChildAt(1).findViewById(R.id.customizable_edit_list_section_remove_btn).performClick();
			confirmDialog();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, rows.getChildCount());

			kept.getLocationUploadImg().performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Locating the kept row still fills that row's own address text.
			assertEquals("上海市浦东新区", kept.getEditText().getText().toString());
		} finally {
			// The mock location's properties are cleared even if an assertion fails.
			for (String key : new String[] { "latitude", "longitude", "address" }) {
				System.clearProperty("baidu.location." + key);
			}
		}
	}

	@Test
	public void attachmentsAreUploadedWithinTheirLimits() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		final GenericActivity form = newRecord("e__xbk");
		final AttachmentComponent attachment = (AttachmentComponent) field(form, "c__fujian");

		attachment.getAttachmentAddImg().performClick();
		Intent pick = shadowOf(form).getNextStartedActivity();
		assertEquals(LocalFilesActivity.class.getName(), pick.getComponent().getClassName());
		// The attachment add image starts the local file list with attachParam eventAttach; picked
		// files come back with result code 1004 and a filepath extra.
		assertEquals("eventAttach", pick.getStringExtra("attachParam"));

		File empty = File.createTempFile("empty", ".txt");
		shadowOf(form).receiveResult(pick, 1004, new Intent().putExtra("filepath", empty.getPath()));
		// A zero-byte file is refused with a toast.
		assertEquals("不能上传空文件", ShadowToast.getTextOfLatestToast());
		File huge = File.createTempFile("huge", ".bin");
		try (RandomAccessFile f = new RandomAccessFile(huge, "rw")) {
			// The file is one byte over 50 × 1024 × 1024 = 52,428,800 bytes, so it is refused.
			f.setLength(50L * 1024 * 1024 + 1);
		}
		shadowOf(form).receiveResult(pick, 1004, new Intent().putExtra("filepath", huge.getPath()));
		assertEquals("文件大小不能超过50M", ShadowToast.getTextOfLatestToast());
		huge.delete();

		File[] notes = new File[3];
		for (int i = 0; i < 3; i++) {
			notes[i] = File.createTempFile("note" + i, ".txt");
			Files.write(notes[i].toPath(), ("note " + i).getBytes("UTF-8"));
		}
		shadowOf(form).receiveResult(pick, 1004, new Intent().putExtra("filepath", notes[0].getPath()));
		// The first note counts as uploaded once the attachment buffer has content; sending it
		// again is refused as a duplicate.
		waitFor(() -> attachment.getInitAttachmentBuffter().length() > 0);
		shadowOf(form).receiveResult(pick, 1004, new Intent().putExtra("filepath", notes[0].getPath()));
		assertEquals("该文件已添加，请勿重复上传", ShadowToast.getTextOfLatestToast());
		shadowOf(form).receiveResult(pick, 1004, new Intent().putExtra("filepath", notes[1].getPath()));
		assertEquals(View.VISIBLE, attachment.getAttachmentAddImg().getVisibility());
		shadowOf(form).receiveResult(pick, 1004, new Intent().putExtra("filepath", notes[2].getPath()));
		// After the third file the add image is hidden; the wait then covers all three uploads,
		// counted as the ||| pieces of the buffer.
		assertEquals(View.GONE, attachment.getAttachmentAddImg().getVisibility()); // at most three
		waitFor(() -> attachment.getInitAttachmentBuffter().toString().split("\\|\\|\\|").length == 3);

		type(field(form, "c__name"), "附件寻宝卡");
		save(form);
		waitForStarted(form);
		String saved = record("e__xbk", "c__name", "附件寻宝卡").get("c__fujian").getAsString();
		assertEquals(3, saved.split("\\|\\|\\|").length);
		// The stored value lists three uploaded addresses.
		assertTrue(saved.startsWith(server.getBaseUrl() + "/files/"));

		// the edit page lists the three files; one removed there is gone from the record's attachments on save
		final String id = record("e__xbk", "c__name", "附件寻宝卡").get("e__xbkId").getAsString();
		final GenericActivity edit = editRecord("e__xbk", id);
		final AttachmentComponent files = (AttachmentComponent) field(edit, "c__fujian");
		waitFor(() -> files.getFlowLayout().getChildCount() == 4); // the files, then the add button
		// Each file is shown under its own name.
		assertTrue(findText(files.getFlowLayout(), notes[1].getName()) != null);
		// Deleting the first file and saving removes its Attachment record, leaving 2 records
		// whose objectId-value is this record's id.
		files.getFlowLayout().getChildAt(0).findViewById(R.id.multimedia_attach_delete).performClick();
		save(edit);
		waitFor(() -> edit.isFinishing());
		int left = 0;
		for (JsonElement e : records("Attachment")) {
			left += id.equals(e.getAsJsonObject().get("objectId-value").getAsString()) ? 1 : 0;
		}
		assertEquals(2, left);
	}
}
