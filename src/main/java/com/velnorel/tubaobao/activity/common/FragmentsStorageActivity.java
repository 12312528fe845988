/*
 * Hosts one full-screen fragment chosen by the "flag" extra and added once into the content
 * container.
 */
package com.velnorel.tubaobao.activity.common;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.crm.signin.AttendanceFragment;

/**
 * 承载单页片段的界面，extra "flag" 选片段："1" 设置（SettingFragment），"2" 考勤（AttendanceFragment），
 * "3" 通讯录（AddressBookFragment）。
 */
public class FragmentsStorageActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragments_storage_activity);
		if (savedInstanceState != null) {
			// After recreation the fragment manager has already restored the fragment, so adding
			// it again would make a duplicate.
			return; // 片段已由系统恢复
		}
		// Comparing the constant with the extra means a missing flag falls through to the
		// unsupported branch instead of throwing.
		if ("1".equals(getIntent().getStringExtra("flag"))) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragments_storage_activity_content, new SettingFragment()).commit();
		} else if ("2".equals(getIntent().getStringExtra("flag"))) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragments_storage_activity_content, new AttendanceFragment()).commit();
		} else if ("3".equals(getIntent().getStringExtra("flag"))) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragments_storage_activity_content, new AddressBookFragment()).commit();
		} else {
			// Any other flag shows a toast and closes the screen without a fragment.
			Toast.makeText(this, "暂不支持该功能", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
}
