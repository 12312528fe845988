/*
 * Checks the member-prize coupon screen against the test server. scanCoupon fetches a coupon the
 * way the prize list's scan does and opens ScanQRcodeHYJPResultHintActivity with that answer. The
 * test then opens the coupon's record, writes the coupon off, scans it again and undoes the
 * write-off. The coupon's JSON in the server data is held by reference, so its c__status can be
 * read after each step.
 */
package com.velnorel.tubaobao.activity.scanning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.customizable.GenericHomePageActivity;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ScanQRcodeHYJPResultHintActivityTest extends AppTestBase {

	/** Opens the coupon screen as the prize list's scan does: with the getPrizeByNo answer of the scanned number. */
	private static ScanQRcodeHYJPResultHintActivity scanCoupon(String number) throws Exception {
		// A one-element array lets the anonymous handler hand the response out; waitFor below
		// polls until onSuccess has set it.
		final String[] answer = new String[1];
		RequestParams params = new RequestParams();
		params.put("no", number);
		HttpUtils.post("mobileTBB/getPrizeByNo", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				answer[0] = response;
			}
		});
		waitFor(() -> answer[0] != null);
		// The raw getPrizeByNo response becomes the scanResult extra unchanged, so the screen
		// parses exactly what the server answered.
		Intent intent = new Intent(WiseApplication.getInstance(), ScanQRcodeHYJPResultHintActivity.class).putExtra("scanResult", answer[0]);
		return Robolectric.buildActivity(ScanQRcodeHYJPResultHintActivity.class, intent).setup().get();
	}

	@Test
	public void couponIsWrittenOffThenTheWriteOffUndone() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		// The first e__hyjp record is expected to be coupon HY-0001, whose record id the show-data
		// button passes as 869-0001.
		JsonObject coupon = server.data().getAsJsonObject("records").getAsJsonArray("e__hyjp").get(0).getAsJsonObject();
		ScanQRcodeHYJPResultHintActivity hint = scanCoupon("HY-0001");
		String shown = ((TextView) hint.findViewById(R.id.scan_qrcode_hyjp_result_hint_activity_hint_content_tv)).getText().toString();
		assertTrue(shown, shown.contains("面值：50元") && shown.contains("客户：上海远航贸易"));

		hint.findViewById(R.id.scan_qrcode_hyjp_result_hint_activity_show_data_btn).performClick();
		Intent record = shadowOf(hint).getNextStartedActivity();
		assertEquals("e__hyjp", record.getStringExtra("entityName"));
		assertEquals("869-0001", record.getStringExtra("entityId"));
		// the coupon's record page shows its details
		final GenericHomePageActivity page = Robolectric.buildActivity(GenericHomePageActivity.class, record).setup().get();
		waitFor(() -> findText(page.getWindow().getDecorView(), "满500元可用") != null);
		assertTrue(findText(page.getWindow().getDecorView(), "会员奖品详情") != null);

		// Writing off needs a confirm. Afterwards the screen finishes with a toast, and the
		// record's c__status becomes "1".
		hint.findViewById(R.id.scan_qrcode_hyjp_result_hint_activity_charge_off_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("核销成功");
		assertTrue(hint.isFinishing());
		assertEquals("1", coupon.get("c__status").getAsString());

		// Scanning the written-off coupon again turns the same button into its undo label, and
		// confirming that sets c__status back to "0".
		ScanQRcodeHYJPResultHintActivity again = scanCoupon("HY-0001");
		Button undo = (Button) again.findViewById(R.id.scan_qrcode_hyjp_result_hint_activity_charge_off_btn);
		assertEquals("撤销核销", undo.getText().toString());
		undo.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("撤销核销成功");
		assertEquals("0", coupon.get("c__status").getAsString());
	}
}
