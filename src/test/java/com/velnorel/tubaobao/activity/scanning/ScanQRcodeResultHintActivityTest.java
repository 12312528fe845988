/*
 * Runs the card scan screen ScanQRcodeResultHintActivity against the test server's card XBK-0001
 * and its sale and deposit records. Each test logs in and shapes the server data first: signedIn
 * marks sale 803-0001 as signed in, and some tests change deposit status or remove the sale. It
 * then opens the screen with lookUp's tbbGetXbk answer as scanResult and the scan's source as
 * scanFromAction. Clicking the screen's buttons and rows, the tests check the started intents, the
 * toasts and the server records they changed, located with findIn. Data changes must come before
 * open, because open fetches the lookup answer the screen works from.
 */
package com.velnorel.tubaobao.activity.scanning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.customizable.GenericActivity;
import com.velnorel.tubaobao.activity.customizable.GenericHomePageActivity;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class ScanQRcodeResultHintActivityTest extends AppTestBase {

	/** The card as the home page's scan looks it up (tbbGetXbk with the scanned number), logged in as admin. */
	static String lookUp(String action, String number) throws Exception {
		final String[] answer = new String[1];
		RequestParams params = new RequestParams();
		params.put("action", action);
		params.put("entityName", "e__xbk");
		params.put("cardId", number);
		HttpUtils.post("mobileApp/tbbGetXbk", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				answer[0] = response;
			}
		});
		waitFor(() -> answer[0] != null);
		return answer[0];
	}

	/**
	 * action is the scan source given to the screen, and lookupAction is the one sent to
	 * tbbGetXbk. They differ for payment, which is opened as fukuan but looked up as dingjin.
	 */
	private ScanQRcodeResultHintActivity open(String action, String lookupAction) throws Exception {
		Intent intent = new Intent(WiseApplication.getInstance(), ScanQRcodeResultHintActivity.class)
				.putExtra("scanResult", lookUp(lookupAction, "XBK-0001")).putExtra("scanFromAction", action);
		return Robolectric.buildActivity(ScanQRcodeResultHintActivity.class, intent).setup().get();
	}

	/**
	 * Linear search of the server's records for entity, keyed by entity + "Id", so e__sk compares
	 * e__skId. Returns null when nothing matches. The object returned sits inside the server data,
	 * and the tests edit it to change what the server answers.
	 */
	private JsonObject findIn(String entity, String id) {
		for (com.google.gson.JsonElement e : server.data().getAsJsonObject("records").getAsJsonArray(entity)) {
			if (e.getAsJsonObject().get(entity + "Id").getAsString().equals(id)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private void signedIn() {
		// Sets the sign-in label, its value "1" and a sign-in time together on the sale.
		JsonObject sale = findIn("e__sk", "803-0001");
		sale.addProperty("c__xianchangqiandao", "已签到");
		sale.addProperty("c__xianchangqiandao-value", "1");
		sale.addProperty("c__qiandaoshijian", "2026-12-05 10:00:00");
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static String text(ScanQRcodeResultHintActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void signInOfASoldCardIsStoredOnTheSale() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		ScanQRcodeResultHintActivity hint = open("qiandao", "qiandao");
		assertEquals("现场签到", text(hint, R.id.scan_qrcode_result_hint_activity_title));
		assertTrue(text(hint, R.id.scan_qrcode_result_hint_activity_hint_content_tv).contains("尚未签到"));

		// Sign-in needs a confirm. Afterwards the sale's c__xianchangqiandao-value is "1" and the
		// screen closes.
		hint.findViewById(R.id.scan_qrcode_result_hint_activity_signin_btn).performClick();
		confirm();
		waitForToast("签到成功");
		assertTrue(hint.isFinishing());
		assertEquals("1", findIn("e__sk", "803-0001").get("c__xianchangqiandao-value").getAsString());

		// scanned again: already signed in, no second sign-in
		ScanQRcodeResultHintActivity again = open("qiandao", "qiandao");
		// A second scan finds the sign-in stored, shows the no-repeat hint and hides the sign-in
		// button.
		assertTrue(text(again, R.id.scan_qrcode_result_hint_activity_hint_content_tv).contains("完成签到，不能重复签到"));
		assertEquals(View.GONE, again.findViewById(R.id.scan_qrcode_result_hint_activity_signin_btn).getVisibility());
	}

	@Test
	public void cardStatesDecideWhatCanBeDone() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		// sold, not signed in: no deposit yet
		ScanQRcodeResultHintActivity notSigned = open("dingjin", "dingjin");
		assertTrue(text(notSigned, R.id.scan_qrcode_result_hint_activity_hint_content_tv).contains("尚未签到，还不能进行下定金操作"));

		// signed in, every deposit paid: straight to a new deposit of the sale
		signedIn();
		// Once 804-0001 is paid, no deposit is left unpaid. The screen then starts a new e__dj
		// form tied to sale 803-0001 and finishes.
		findIn("e__dj", "804-0001").addProperty("c__zhuangtai-value", "1");
		ScanQRcodeResultHintActivity allPaid = open("dingjin", "dingjin");
		Intent form = shadowOf(allPaid).getNextStartedActivity();
		assertEquals(GenericActivity.class.getName(), form.getComponent().getClassName());
		assertEquals("e__dj", form.getStringExtra("entityName"));
		assertEquals("803-0001", form.getStringExtra("relativeId"));
		assertTrue(allPaid.isFinishing());

		// unsold: check-in refused with a way back; a sale scan opens the new sale of the card
		server.data().getAsJsonObject("records").getAsJsonArray("e__sk").remove(0);
		ScanQRcodeResultHintActivity unsold = open("qiandao", "qiandao");
		assertTrue(text(unsold, R.id.scan_qrcode_result_hint_activity_hint_content_tv).contains("尚未售出"));
		assertEquals(View.VISIBLE, unsold.findViewById(R.id.scan_qrcode_result_hint_activity_back_btn).getVisibility());
		// A sale scan of the unsold card opens a new e__sk form with relativeId 801-0001 and
		// pageStatus NEWPAGE.
		ScanQRcodeResultHintActivity sale = open("shouka", "shouka");
		Intent saleForm = shadowOf(sale).getNextStartedActivity();
		assertEquals("e__sk", saleForm.getStringExtra("entityName"));
		assertEquals("801-0001", saleForm.getStringExtra("relativeId"));
		assertEquals("NEWPAGE", saleForm.getStringExtra("pageStatus"));
	}

	@Test
	public void depositScanListsTheUnpaidDepositsAndTheFullList() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		signedIn();
		ScanQRcodeResultHintActivity hint = open("dingjin", "dingjin");
		ViewGroup rows = (ViewGroup) hint.findViewById(R.id.scan_qrcode_result_hint_activity_under_deposit_content_lay);
		// Only 804-0001 is unpaid, so there is one row. It opens the deposit's page with
		// djjsStateValue false.
		assertEquals(1, rows.getChildCount());
		rows.getChildAt(0).performClick();
		Intent deposit = shadowOf(hint).getNextStartedActivity();
		assertEquals(GenericHomePageActivity.class.getName(), deposit.getComponent().getClassName());
		assertEquals("804-0001", deposit.getStringExtra("entityId"));
		assertFalse(deposit.getBooleanExtra("djjsStateValue", true));

		hint.findViewById(R.id.scan_qrcode_result_hint_activity_create_deposit_btn).performClick();
		Intent form = shadowOf(hint).getNextStartedActivity();
		assertEquals("e__dj", form.getStringExtra("entityName"));
		assertEquals("803-0001", form.getStringExtra("relativeId"));
		assertEquals("NEWPAGE", form.getStringExtra("pageStatus"));

		hint.findViewById(R.id.scan_qrcode_result_hint_activity_show_dingjin_listview_btn).performClick();
		ScanQRcodeDepositListViewActivity list = Robolectric.buildActivity(ScanQRcodeDepositListViewActivity.class,
				shadowOf(hint).getNextStartedActivity()).setup().get();
		ViewGroup cards = (ViewGroup) list.findViewById(R.id.scan_qrcode_deposit_list_view_activity_under_deposit_content_lay);
		// The full list holds both deposits. The second, 804-0002, is the paid one and opens with
		// djjsStateValue and isScanCodeWithUnderDeposit both true.
		assertEquals(2, cards.getChildCount());
		cards.getChildAt(1).performClick();
		Intent paid = shadowOf(list).getNextStartedActivity();
		assertEquals("804-0002", paid.getStringExtra("entityId"));
		assertTrue(paid.getBooleanExtra("djjsStateValue", false));
		assertTrue(paid.getBooleanExtra("isScanCodeWithUnderDeposit", false));
	}

	@Test
	public void paymentTakesTheUnpaidDepositsInTheChosenMode() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		signedIn();
		// as the deposit list's scan opens it
		ScanQRcodeResultHintActivity hint = open("fukuan", "dingjin");
		String shown = text(hint, R.id.scan_qrcode_result_hint_activity_hint_content_tv);
		// The hint totals the unpaid deposits and lists each with its amount; here the single
		// deposit makes the total 100, shown with the customer.
		assertTrue(shown, shown.contains("有可收定金100 元（橱柜 100元）") && shown.contains("上海远航贸易"));

		hint.findViewById(R.id.scan_qrcode_result_hint_activity_payment_btn).performClick();
		// The mode list appears asynchronously, so poll for a showing dialog before reading its
		// ListView.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ListView modes = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("现金", modes.getAdapter().getItem(0));
		// Picking item 0 pays at once. 804-0001's c__zhuangtai-value becomes "1", and the mode
		// text is stored in c__fukuanfangshi.
		modes.performItemClick(modes.getAdapter().getView(0, null, modes), 0, 0);
		waitForToast("收款成功");
		assertTrue(hint.isFinishing());
		JsonObject deposit = findIn("e__dj", "804-0001");
		assertEquals("1", deposit.get("c__zhuangtai-value").getAsString());
		assertEquals("现金", deposit.get("c__fukuanfangshi").getAsString());
	}

	@Test
	public void paymentThatFailsOnTheNetworkCanBeTriedAgain() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		signedIn();
		ScanQRcodeResultHintActivity hint = open("fukuan", "dingjin");
		hint.findViewById(R.id.scan_qrcode_result_hint_activity_payment_btn).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ListView modes = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// the server goes away before the payment is sent: the payment fails on the network
		int port = server.getPort();
		server.stop();
		modes.performItemClick(modes.getAdapter().getView(0, null, modes), 0, 0);
		waitForToast(hint.getString(R.string.net_error_tip));
		// Let the failed request settle before the server returns, so it cannot reach the
		// restarted server.
		waitForRequests();

		// back again, the same button pays
		server.start(port);
		hint.findViewById(R.id.scan_qrcode_result_hint_activity_payment_btn).performClick();
		// The failed attempt must have released the in-progress guard, so this click shows a new
		// mode list rather than the busy toast.
		assertFalse(ShadowToast.showedToast("正在付款中，不能操作"));
		// Wait for a new dialog, not the one from the failed attempt, which stays the latest until
		// another is shown.
		waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() != modes
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ListView again = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		again.performItemClick(again.getAdapter().getView(0, null, again), 0, 0);
		waitForToast("收款成功");
		assertEquals("1", findIn("e__dj", "804-0001").get("c__zhuangtai-value").getAsString());
	}

	@Test
	public void cardPaymentPhotoSurvivesTheScreenBeingRecreated() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		signedIn();
		// as on a device, the public folders (DCIM) lie in the external storage the app's file provider shares
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		Intent intent = new Intent(WiseApplication.getInstance(), ScanQRcodeResultHintActivity.class)
				.putExtra("scanResult", lookUp("dingjin", "XBK-0001")).putExtra("scanFromAction", "fukuan");
		ActivityController<ScanQRcodeResultHintActivity> screen = Robolectric.buildActivity(ScanQRcodeResultHintActivity.class, intent).setup();
		screen.get().findViewById(R.id.scan_qrcode_result_hint_activity_payment_btn).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ListView modes = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("刷卡", modes.getAdapter().getItem(1));
		// Item 1 is card payment. It starts the camera for a slip photo instead of paying at once.
		modes.performItemClick(modes.getAdapter().getView(1, null, modes), 1, 0);
		Intent camera = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

		// the screen is recreated while the camera is open; the camera writes the slip's photo and answers
		screen.recreate();
		// The photo is written under DCIM/WisPhoto with the last path segment of the EXTRA_OUTPUT
		// uri as its file name, where that uri is expected to point.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "WisPhoto/"
				+ output.getLastPathSegment()).toPath(), new byte[] { 1, 2, 3, 4 });
		// The result intent is null, so the recreated screen must find the photo from the output
		// path it set before, not from returned data.
		shadowOf(screen.get()).receiveResult(camera, Activity.RESULT_OK, null);
		waitForToast("收款成功");
		assertTrue(screen.get().isFinishing());
		JsonObject deposit = findIn("e__dj", "804-0001");
		assertEquals("1", deposit.get("c__zhuangtai-value").getAsString());
		assertEquals("刷卡", deposit.get("c__fukuanfangshi").getAsString());
		// The deposit stores a URL under the server's base URL + /files/ for the slip photo.
		assertTrue(deposit.get("c__posSalesSlip").getAsString().startsWith(server.getBaseUrl() + "/files/"));
	}

	@Test
	public void dealClosesASellableDeposit() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		signedIn();
		ScanQRcodeResultHintActivity hint = open("chengjiao", "chengjiao");
		ViewGroup rows = (ViewGroup) hint.findViewById(R.id.scan_qrcode_result_hint_activity_under_deposit_content_lay);
		// Of the deposits, only 804-0002 is listed for a deal, so there is one row; clicking it
		// and confirming closes it.
		assertEquals(1, rows.getChildCount());
		rows.getChildAt(0).performClick();
		confirm();
		waitForToast("成交操作成功");
		// The closed deposit's row leaves the screen. Its record gets status value "2", the closed
		// label and ADMIN_ID as operator.
		assertEquals(0, rows.getChildCount());
		JsonObject deposit = findIn("e__dj", "804-0002");
		assertEquals("2", deposit.get("c__zhuangtai-value").getAsString());
		assertEquals("已成交", deposit.get("c__zhuangtai").getAsString());
		assertEquals(ADMIN_ID, deposit.get("c__caozuoren").getAsString());
	}
}
