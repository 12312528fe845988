package com.velnorel.tubaobao.activity.crm.approval;

import android.os.Bundle;

import com.velnorel.tubaobao.activity.addressbook.SelectAddressBookContactActivity;

/**
 * 选择工作报告的审阅人：通讯录中单选一人（selectfromActivity 为 "FreshActivity"），完成后以
 * RESULT_OK 返回 {list: 所选人员（ContactBean）的 JSON 数组}。
 */
public class SelectApproverActivity extends SelectAddressBookContactActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 审阅人只有一位
		getIntent().putExtra("selectParam", "SingleSelection");
		super.onCreate(savedInstanceState);
	}
}
