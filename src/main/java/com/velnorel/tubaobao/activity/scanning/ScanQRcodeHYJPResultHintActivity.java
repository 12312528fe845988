/*
 * Shows the result of scanning a member prize coupon and lets the user redeem it or undo a
 * redemption. initData parses the "scanResult" JSON into a string map, keeps the coupon fields,
 * and picks the icon, the text and the action button's label from the status. initListeners reads
 * that label back to decide which confirm dialog to show. A confirmed choice calls
 * submitPrizeUpdate, which posts the coupon number and reports the outcome by toast, closing the
 * screen only on a confirmed change. The other button opens the coupon's record page.
 */
package com.velnorel.tubaobao.activity.scanning;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dialog.common.listener.ConfirmCallback;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.customizable.GenericHomePageActivity;
import com.velnorel.tubaobao.widget.dialog.ConfirmDialog;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.util.Map;

/**
 * 会员奖品-扫一扫：结果提示界面
 */
public class ScanQRcodeHYJPResultHintActivity extends BaseActivity {

	/** 返回按钮 */
	private ImageView backButton;
	/** 状态标志图标 */
	private ImageView stateImage;
	/** 提示内容 */
	private TextView hintContent;
	/** 当前的顶部标题 */
	private TextView titleView;
	/** 查看数据 */
	private Button showDataButton;
	/** 核销 */
	private Button chargeOffButton;

	/** ID */
	private String entityId = "";
	/** 编号 */
	private String code = "";
	/** 状态 0：未核销 1：已核销 */
	private String status = "";
	/** 客户 */
	private String customer = "";
	/** 面值 */
	private String amount = "";
	/** 手机 */
	private String phone = "";
	/** 使用限制 */
	private String limit = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_qrcode_hyjp_result_hint_activity);
		initViews();
		initData();
		initListeners();
	}

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.scan_qrcode_hyjp_result_hint_activity_title_back_btn);
		stateImage = (ImageView) findViewById(R.id.scan_qrcode_hyjp_result_hint_activity_state_img);
		hintContent = (TextView) findViewById(R.id.scan_qrcode_hyjp_result_hint_activity_hint_content_tv);
		titleView = (TextView) findViewById(R.id.scan_qrcode_hyjp_result_hint_activity_title);
		chargeOffButton = (Button) findViewById(R.id.scan_qrcode_hyjp_result_hint_activity_charge_off_btn);
		showDataButton = (Button) findViewById(R.id.scan_qrcode_hyjp_result_hint_activity_show_data_btn);
	}

	private void initData() {
		Intent intent = this.getIntent();
		String result = intent.getStringExtra("scanResult");
		// The scan result is expected to be a flat JSON object whose values are all strings, keyed
		// by the c__ field names read below.
		Map<String, String> map = JsonUtil.fromJson(result, new TypeToken<Map<String, String>>() {
		});

		this.titleView.setText("会员奖品");
		this.entityId = map.get("c__hyjpId");
		// Missing fields fall back to "无" so the hint text never shows null; only entityId has no
		// fallback.
		this.code = map.get("c__code") != null ? map.get("c__code") : "无";
		this.status = map.get("c__status") != null ? map.get("c__status") : "无";
		this.customer = map.get("c__kehu_value") != null ? map.get("c__kehu_value") : "无";
		// Every ".00" is removed, so "50.00" shows as "50" while "50.50" stays as it is.
		this.amount = map.get("c__amount") != null ? map.get("c__amount").replace(".00", "") : "无";
		this.phone = map.get("c__phone") != null ? map.get("c__phone") : "无";
		this.limit = map.get("c__limit") != null ? map.get("c__limit") : "无";

		// The status sets the button label that the click handler later compares. A status other
		// than "0" or "1", including the "无" fallback, leaves the icon, hint and label as the
		// layout sets them.
		if (!"".equals(status) && "0".equals(status)) { // 未核销
			// The amount is wrapped in HTML so Html.fromHtml renders it bold, larger and coloured;
			// the other fields sit as plain text in the same markup.
			String content = "此券（" + code + "），面值：<strong><font color=#FD7F09><big>" + amount + "</big></font></strong>元，使用限制：" + limit + "，客户：" + customer + "，手机：" + phone + "，可进行核销";
			this.stateImage.setImageResource(R.drawable.scan_qrcode_result_hint_true);
			Spanned sp = Html.fromHtml(content);
			this.hintContent.setText(sp);
			this.chargeOffButton.setText("立即核销");
		} else if (!"".equals(status) && "1".equals(status)) { // 已核销
			String content = "此券（" + code + "）已核销，可进行撤销核销";
			this.stateImage.setImageResource(R.drawable.scan_qrcode_result_hint_warn);
			this.hintContent.setText(content);
			this.chargeOffButton.setText("撤销核销");
		}
	}

	private void initListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 查看数据
		this.showDataButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Intent intent = new Intent(ScanQRcodeHYJPResultHintActivity.this, GenericHomePageActivity.class);
                intent.putExtra("entityName", "e__hyjp");
                intent.putExtra("entityId", entityId);
                // This flag is sent on every open from this screen, whatever the scan was started
                // from.
                intent.putExtra("isScanCodeWithUnderDeposit", true);
                startActivity(intent);
			}
		});

		// 核销
		this.chargeOffButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A label other than the two set in initData makes a click do nothing.
				String titleButton = chargeOffButton.getText().toString();
				if ("立即核销".equals(titleButton)) {
					ConfirmDialog.show(ScanQRcodeHYJPResultHintActivity.this, "是否需要核销该奖劵？", 20, "核销", "不核销", new ConfirmCallback() {
						@Override
						public void onConfirm() {
							// Redeeming sends the coupon number without the force flag.
							submitPrizeUpdate(code, false);
						}
					}, null);
				} else if ("撤销核销".equals(titleButton)) {
					ConfirmDialog.show(ScanQRcodeHYJPResultHintActivity.this, "该奖劵已核销，是否需要撤销？", 20, "撤销", "不撤销", new ConfirmCallback() {
						@Override
						public void onConfirm() {
							// Undoing passes true, so the request also carries force=true.
							submitPrizeUpdate(code, true);
						}
					}, null);
				}
			}
		});
	}

	/**
	 * 核销 || 撤销核销
	 */
	private void submitPrizeUpdate(String code, boolean isRevert) {
		RequestParams params = new RequestParams();
		// The server is addressed by the coupon number, not by entityId.
		params.put("no", code);
		// 是否撤销
		if (isRevert) {
			params.put("force", true);
		}

		HttpUtils.post("mobileTBB/updatePrize", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(final String response) {
				LogUtils.logError("updatePrize", response);
				// A generic success reply only shows its message, or a stock error text when the
				// message is empty, and keeps the screen open.
				if (JsonUtil.isSuccess(response)) {
					if (!"".equals(JsonUtil.getMessage(response))) {
						Toast.makeText(ScanQRcodeHYJPResultHintActivity.this, JsonUtil.getMessage(response), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ScanQRcodeHYJPResultHintActivity.this, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
					}
				} else {
					// Other replies are told apart by their "result" code; a reply that is neither
					// a success nor carries a "result" key shows nothing.
					if (JsonUtil.hasKey(response, "result")) {
						String result = JsonUtil.getValue(response, "result");
						// 保存有误
						if ("updateFaile".equals(result)) {
							Toast.makeText(ScanQRcodeHYJPResultHintActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
						}
						// 该奖劵不存在
						else if ("noPrize".equals(result)) {
							Toast.makeText(ScanQRcodeHYJPResultHintActivity.this, "没有找到对应的奖劵", Toast.LENGTH_SHORT).show();
						}

						// 撤消核销：奖劵更新成功，撤销核销成功
						else if ("updateSuccessAndUnWorkOffSuccess".equals(result)) {
							Toast.makeText(ScanQRcodeHYJPResultHintActivity.this, "撤销核销成功", Toast.LENGTH_SHORT).show();
							// Only the two confirmed-success codes close the screen; every other
							// code leaves it open, with the same button, for another try.
							finish();
						}
						// 撤消核销：奖劵更新成功，撤销核销失败
						else if ("updateSuccessAndUnWorkOffFail".equals(result)) {
							Toast.makeText(ScanQRcodeHYJPResultHintActivity.this, "撤销核销失败", Toast.LENGTH_SHORT).show();
						}

						// 核销：奖劵更新成功，核销成功
						else if ("updateSuccessAndWorkOffSuccess".equals(result)) {
							Toast.makeText(ScanQRcodeHYJPResultHintActivity.this, "核销成功", Toast.LENGTH_SHORT).show();
							finish();
						}
						// 核销：奖劵更新成功，核销失败
						else if ("updateSuccessAndWorkOffFail".equals(result)) {
							Toast.makeText(ScanQRcodeHYJPResultHintActivity.this, "核销失败", Toast.LENGTH_SHORT).show();
						}
						// 已核销，需确认撤销核销
						else if ("isConfirmUnWorkOff".equals(result)) {
							// This code reports that the coupon is already redeemed; the screen
							// stays open and the button is not switched to the undo label.
							Toast.makeText(ScanQRcodeHYJPResultHintActivity.this, "已核销", Toast.LENGTH_SHORT).show();
						}

						else {
							// Any unrecognised result code is reported as a save failure.
							Toast.makeText(ScanQRcodeHYJPResultHintActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
	}

}
