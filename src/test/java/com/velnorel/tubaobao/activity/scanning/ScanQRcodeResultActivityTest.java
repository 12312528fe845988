package com.velnorel.tubaobao.activity.scanning;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ScanQRcodeResultActivityTest extends AppTestBase {

	/** The card screen with a card looked up as lookupAction, for action. */
	private static ScanQRcodeResultActivity scan(String action, String lookupAction) throws Exception {
		Intent intent = new Intent(WiseApplication.getInstance(), ScanQRcodeResultActivity.class)
				.putExtra("scanResult", ScanQRcodeResultHintActivityTest.lookUp(lookupAction, "XBK-0001")).putExtra("scanFromAction", action);
		return Robolectric.buildActivity(ScanQRcodeResultActivity.class, intent).setup().get();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private JsonObject record(String entity, int index) {
		return server.data().getAsJsonObject("records").getAsJsonArray(entity).get(index).getAsJsonObject();
	}

	@Test
	public void signInThenTheDepositButtonOpensThePendingDeposit() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		ScanQRcodeResultActivity card = scan("qiandao", "qiandao");
		assertEquals("XBK-0001", ((TextView) card.findViewById(R.id.scan_qrcode_result_activity_kahao_value)).getText().toString());
		card.findViewById(R.id.scan_qrcode_result_activity_qiandao_btn_rl).performClick();
		confirm();
		waitForToast("签到成功");
		assertEquals("1", record("e__sk", 0).get("c__xianchangqiandao-value").getAsString());

		TextView button = (TextView) card.findViewById(R.id.scan_qrcode_result_activity_qiandao_btn_tv);
		assertEquals("定金", button.getText().toString());
		card.findViewById(R.id.scan_qrcode_result_activity_qiandao_btn_rl).performClick();
		Intent edit = shadowOf(card).getNextStartedActivity();
		assertEquals("e__dj", edit.getStringExtra("entityName"));
		assertEquals("804-0001", edit.getStringExtra("entityId"));
		assertEquals("EDITPAGE", edit.getStringExtra("pageStatus"));
	}

	@Test
	public void signedCardCollectsThePendingDeposit() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		record("e__sk", 0).addProperty("c__xianchangqiandao-value", "1");
		ScanQRcodeResultActivity card = scan("fukuan", "dingjin");
		View collect = card.findViewById(R.id.scan_qrcode_result_activity_create_shouka_rl);
		assertEquals(View.VISIBLE, collect.getVisibility());
		collect.performClick();
		confirm();
		waitForToast("收款成功");
		assertEquals(View.GONE, collect.getVisibility());
		assertEquals("1", record("e__dj", 0).get("c__zhuangtai-value").getAsString());
		assertEquals("1", record("e__dj", 1).get("c__zhuangtai-value").getAsString());

		// nothing left to collect: the server refuses, the screen says why
		record("e__dj", 0).addProperty("c__zhuangtai-value", "0");
		ScanQRcodeResultActivity stale = scan("fukuan", "dingjin");
		record("e__dj", 0).addProperty("c__zhuangtai-value", "1");
		stale.findViewById(R.id.scan_qrcode_result_activity_create_shouka_rl).performClick();
		confirm();
		waitForToast("没有可收款的定金");
	}
}
