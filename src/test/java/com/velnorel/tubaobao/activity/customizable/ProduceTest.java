/*
 * Each test logs in, drives one production screen through its buttons, then reads the server's
 * JSON records to check what was saved. record finds a row by comparing its id field's string with
 * the id and returns null when none matches. scan stands in for the scanner: it takes the intent
 * the screen started for a result and answers it with a code, so each scan passes through the
 * screen's own result handling.
 */
package com.velnorel.tubaobao.activity.customizable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.common.CustomizeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Production screens: reverting a process step, 物流单 and 收货单 by scanning packages, and 流转单 made for several process steps at once. */
public class ProduceTest extends AppTestBase {

	private void login() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		// Cleared after login so each test's toast checks see only toasts from its screen.
		ShadowToast.reset();
	}

	private JsonArray records(String entity) {
		return server.data().getAsJsonObject("records").getAsJsonArray(entity);
	}

	private JsonObject record(String entity, String idField, String id) {
		for (JsonElement e : records(entity)) {
			// Every row of the entity must carry idField, because getAsString is called on it for
			// each row.
			if (id.equals(e.getAsJsonObject().get(idField).getAsString())) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	@Test
	public void revertsAProcessStepWithTheChosenReason() throws Exception {
		login();
		Intent intent = new Intent(WiseApplication.getInstance(), RevertOperationActivity.class).putExtra("entityId", "963-0002");
		RevertOperationActivity revert = Robolectric.buildActivity(RevertOperationActivity.class, intent).setup().get();
		final ViewGroup reasons = (ViewGroup) revert.findViewById(R.id.revert_operation_activity_reason_lay);
		// The reason choices arrive after setup; the spinner is looked for only once the layout
		// has children.
		waitFor(() -> reasons.getChildCount() > 0);
		// Saving before a reason is chosen is refused with a toast, and the screen stays open.
		revert.findViewById(R.id.revert_operation_activity_save_btn).performClick();
		assertTrue(ShadowToast.showedToast("请选择撤回原因"));
		assertFalse(revert.isFinishing());

		Spinner reason = find(reasons, Spinner.class);
		// Selects by comparing each adapter item with the reason text.
		for (int i = 0; i < reason.getAdapter().getCount(); i++) {
			if ("工艺返工".equals(reason.getAdapter().getItem(i))) {
				reason.setSelection(i);
			}
		}
		revert.findViewById(R.id.revert_operation_activity_save_btn).performClick();
		waitFor(revert::isFinishing);
		assertTrue(ShadowToast.showedToast("工序撤销成功"));
		assertEquals(Activity.RESULT_OK, shadowOf(revert).getResultCode());
		JsonObject task = record("e__scrws", "c__scrwsId", "963-0002");
		assertEquals("工艺返工", task.get("c__chehuiyuanyin").getAsString());
		// the remark box was left empty
		assertEquals("", task.get("c__chehuibeizhu").getAsString());
	}

	/** Answers the package scan the screen asked for with the code. */
	private static void scan(Activity screen, String code) throws Exception {
		screen.findViewById(R.id.add_wu_liu_dan_activity_bottom_scan_packing_btn).performClick();
		// getNextStartedActivityForResult is used because the screen reads the code back from its
		// result.
		Intent scanner = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("scanBaoZhuang", scanner.getStringExtra("scanKey"));
		// The code goes under the "result" extra with RESULT_OK, as the screen reads it.
		shadowOf(screen).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("result", code));
	}

	@Test
	public void shipsAnOutboundOrderOnceEachPackageIsScanned() throws Exception {
		login();
		// the 出库单 row's button opens it
		Intent intent = new Intent(WiseApplication.getInstance(), AddWuLiuDanActivity.class).putExtra("ckdId", "965-0001")
				.putExtra("isAddWuliu", true);
		AddWuLiuDanActivity screen = Robolectric.buildActivity(AddWuLiuDanActivity.class, intent).setup().get();
		final TextView all = (TextView) screen.findViewById(R.id.add_wu_liu_dan_item_wuliu_info_allBzCnt_et);
		final TextView done = (TextView) screen.findViewById(R.id.add_wu_liu_dan_item_wuliu_info_alreadyBzCnt_et);
		// The order's total package count, 2, shows once its data has loaded.
		waitFor(() -> "2".equals(all.getText().toString()));
		// The account name is copied from the order, and the saved 物流单 keeps it too.
		assertEquals("上海远航贸易", ((TextView) screen.findViewById(R.id.add_wu_liu_dan_item_wuliu_info_accountName_et)).getText().toString());

		scan(screen, "BZ-0001");
		waitFor(() -> "1".equals(done.getText().toString()));
		// One of two packages scanned, so saving is refused.
		screen.findViewById(R.id.add_wu_liu_dan_activity_bottom_save_btn).performClick();
		assertTrue(ShadowToast.showedToast("请完成所有包装扫码后保存"));
		// a package of another order is refused
		scan(screen, "BZ-0003");
		waitForToast("该包装不属于此出库单");
		scan(screen, "BZ-0002");
		// The done count rises only for the order's own package; the refused scan left it at 1.
		waitFor(() -> "2".equals(done.getText().toString()));

		screen.findViewById(R.id.add_wu_liu_dan_activity_bottom_save_btn).performClick();
		waitFor(screen::isFinishing);
		assertEquals(1, records("e__wld").size());
		assertEquals("上海远航贸易", records("e__wld").get(0).getAsJsonObject().get("c__kehumingcheng").getAsString());
		// Shipping stamps the package 966-0002 with c__wlTime.
		assertTrue(record("e__bzd", "e__bzdId", "966-0002").has("c__wlTime"));
	}

	@Test
	public void receivesScannedPackagesAsTheChosenKind() throws Exception {
		login();
		// An empty ckdId with isAddWuliu false opens the screen in 收货单 mode, with no order to fill
		// from.
		Intent intent = new Intent(WiseApplication.getInstance(), AddWuLiuDanActivity.class).putExtra("ckdId", "")
				.putExtra("isAddWuliu", false);
		AddWuLiuDanActivity screen = Robolectric.buildActivity(AddWuLiuDanActivity.class, intent).setup().get();
		screen.findViewById(R.id.add_wu_liu_dan_item_shouhuo_info_type_et).performClick();
		ListView kinds = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class);
		// The third item, shown as 中转收货, is saved as "1" in c__shouhuoleixing below.
		kinds.performItemClick(kinds.getAdapter().getView(2, null, kinds), 2, 2);
		assertEquals("中转收货", ((TextView) screen.findViewById(R.id.add_wu_liu_dan_item_shouhuo_info_type_et)).getText().toString());

		scan(screen, "BZ-0003");
		final TextView count = (TextView) screen.findViewById(R.id.add_wu_liu_dan_item_shouhuo_info_alreadyShCnt_et);
		waitFor(() -> "1".equals(count.getText().toString()));
		screen.findViewById(R.id.add_wu_liu_dan_activity_bottom_save_btn).performClick();
		waitFor(screen::isFinishing);
		assertEquals("1", records("e__shd").get(0).getAsJsonObject().get("c__shouhuoleixing").getAsString());
		// The scanned package is linked to the new receipt through its c__shouhuo field.
		assertEquals(records("e__shd").get(0).getAsJsonObject().get("e__shdId").getAsString(),
				record("e__bzd", "e__bzdId", "966-0003").get("c__shouhuo").getAsString());
	}

	@Test
	public void makesOneFlowOrderForEachChosenProcessStep() throws Exception {
		login();
		Intent intent = new Intent(WiseApplication.getInstance(), CustomizeActivity.class).putExtra("entityName", "e__scrws")
				.putExtra("homeFilterSql", "(c__dangqiangongxu = '962-0002')").putExtra("homeFilterName", "工序待处理");
		CustomizeActivity host = Robolectric.buildActivity(CustomizeActivity.class, intent).setup().get();
		final GenericListFragment list = (GenericListFragment) host.getSupportFragmentManager().findFragmentById(R.id.customize_activity_content);
		waitFor(() -> list.getListData() != null && list.getListData().size() == 2);

		host.findViewById(R.id.customizable_list_fgmt_new_btn).performClick();
		// With nothing selected, generating 流转单 is refused with a toast.
		host.findViewById(R.id.customizable_list_fgmt_generate_lzd_lay).performClick();
		assertTrue(ShadowToast.showedToast("没有选择待处理工序，无法生成流转单"));
		host.findViewById(R.id.customizable_list_fgmt_select_all_lay).performClick();
		host.findViewById(R.id.customizable_list_fgmt_generate_lzd_lay).performClick();
		// Confirms the dialog that asks before generating.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Three rows were seeded, so five means one new row per chosen task.
		waitFor(() -> records("e__lzd").size() == 5);

		int made = 0;
		for (JsonElement e : records("e__lzd")) {
			String task = e.getAsJsonObject().get("c__scrws-value").getAsString();
			// A row is counted only when it has createdOn and points at one of the two chosen
			// tasks, so exactly two matches means one per task.
			made += e.getAsJsonObject().has("createdOn") && (task.equals("963-0002") || task.equals("963-0003")) ? 1 : 0;
		}
		assertEquals(2, made);
	}
}
