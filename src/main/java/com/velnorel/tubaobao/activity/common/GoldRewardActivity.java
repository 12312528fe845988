/*
 * Takes a reward amount and a funding source, checks it against the right balance and returns the
 * result to the caller through setResult. Balances come from the intent when opened from
 * FreshActivity. Otherwise two independent requests fill them in, and each one redraws the balance
 * line when it arrives. accountBalance, goldPool, uncapped and poolAvailable are shared between
 * loading, showBalances and submit.
 */
package com.velnorel.tubaobao.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

/**
 * 金币奖励：输入金币数，选择从奖励池还是自己的金币中支出，以结果码 5002 返回 goldValue、costUserValue、
 * costPoolValue（int）和 rewardInfo（奖励说明）。
 * extras：fromPager（"FreshActivity" 时另有 goldPool、accountBalance（int）、uncapped、poolIsAvailable；
 * 其他来源（聊天的金币奖励）由此页向服务器查询余额），toUser、userName（聊天对象）。
 */
public class GoldRewardActivity extends BaseActivity {

	/**
	 * Result code the caller checks for; no other result is set here.
	 */
	public static final int RESULT_REWARD = 5002;

	private TextView balanceText;
	private EditText goldValueEdit;
	private EditText rewardInfoEdit;
	private CheckBox usePoolCheck;

	private int accountBalance; // 自己的金币
	private int goldPool; // 奖励池金币
	private boolean uncapped; // 奖励池不限额
	/**
	 * False when there is no pool; showBalances then disables and unchecks the pool checkbox.
	 */
	private boolean poolAvailable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gold_reward_activity);
		balanceText = (TextView) findViewById(R.id.gold_reward_activity_balance_tv);
		goldValueEdit = (EditText) findViewById(R.id.gold_reward_activity_gold_value_et);
		rewardInfoEdit = (EditText) findViewById(R.id.gold_reward_activity_reward_info_et);
		usePoolCheck = (CheckBox) findViewById(R.id.gold_reward_activity_use_pool_cb);
		((ImageView) findViewById(R.id.gold_reward_activity_back_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((Button) findViewById(R.id.gold_reward_activity_ok_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});

		Intent intent = getIntent();
		if ("FreshActivity".equals(intent.getStringExtra("fromPager"))) {
			accountBalance = intent.getIntExtra("accountBalance", 0);
			goldPool = intent.getIntExtra("goldPool", 0);
			uncapped = intent.getBooleanExtra("uncapped", false);
			poolAvailable = intent.getBooleanExtra("poolIsAvailable", false);
			// The FreshActivity path hides the reason field, so submit falls back to the default
			// reward text.
			rewardInfoEdit.setVisibility(View.GONE);
		} else {
			String userName = intent.getStringExtra("userName");
			rewardInfoEdit.setHint("奖励" + (userName == null ? "" : userName) + "的理由");
			loadBalances();
		}
		// Runs right away, so the network path shows zero balances until the responses arrive.
		showBalances();
	}

	// 同动态页：mobileApp/getUserGoldValue → userGoldValue，mobileApp/getUserGoldPool → userGoldPool（空为无奖励池）
	private void loadBalances() {
		HttpUtils.post("mobileApp/getUserGoldValue", null, new JsonResponseHandler() {
			@Override
			public void onSuccess(String result) {
				if (JsonUtil.hasError(result)) {
					ToastUtils.showToast(GoldRewardActivity.this, JsonUtil.getErrorMessage(result));
				} else {
					accountBalance = Integer.parseInt(JsonUtil.getValue(result, "userGoldValue"));
					showBalances();
				}
			}
		});
		HttpUtils.post("mobileApp/getUserGoldPool", null, new JsonResponseHandler() {
			@Override
			public void onSuccess(String result) {
				String pool = JsonUtil.getValue(result, "userGoldPool");
				// An empty or missing userGoldPool value means no pool, with the pool treated as
				// 0.
				poolAvailable = !TextUtils.isEmpty(pool);
				goldPool = poolAvailable ? Integer.parseInt(pool) : 0;
				// A pool equal to Integer.MAX_VALUE is read as having no limit.
				uncapped = goldPool == Integer.MAX_VALUE;
				showBalances();
			}
		});
	}

	private void showBalances() {
		// The pool shows as "none" when unavailable, "unlimited" when uncapped, and otherwise as
		// its number.
		String pool = !poolAvailable ? "无" : uncapped ? "不限" : String.valueOf(goldPool);
		balanceText.setText("我的金币：" + accountBalance + "    奖励池：" + pool);
		usePoolCheck.setEnabled(poolAvailable);
		if (!poolAvailable) {
			usePoolCheck.setChecked(false);
		}
	}

	private void submit() {
		int goldValue;
		try {
			goldValue = Integer.parseInt(goldValueEdit.getText().toString().trim());
		} catch (NumberFormatException e) {
			// Empty or non-numeric input becomes 0, which the next check rejects.
			goldValue = 0;
		}
		if (goldValue <= 0) {
			ToastUtils.showToast(this, "请输入奖励的金币数");
			return;
		}
		boolean fromPool = usePoolCheck.isChecked();
		// With the pool, only a capped pool is checked against goldPool; otherwise the amount is
		// checked against accountBalance. E.g. a capped pool of 50 and an amount of 80 is refused.
		if (fromPool ? !uncapped && goldValue > goldPool : goldValue > accountBalance) {
			ToastUtils.showToast(this, fromPool ? "奖励池金币不足" : "您的金币不足");
			return;
		}
		String rewardInfo = rewardInfoEdit.getText().toString().trim();
		Intent data = new Intent();
		data.putExtra("goldValue", goldValue);
		// Exactly one of the two cost extras carries the amount and the other is 0, e.g. 30 from
		// the pool gives costPoolValue 30 and costUserValue 0.
		data.putExtra("costPoolValue", fromPool ? goldValue : 0);
		data.putExtra("costUserValue", fromPool ? 0 : goldValue);
		// A blank reason is replaced with a default sentence that includes the amount.
		data.putExtra("rewardInfo", rewardInfo.length() > 0 ? rewardInfo : "奖励你" + goldValue + "金币");
		setResult(RESULT_REWARD, data);
		finish();
	}
}
