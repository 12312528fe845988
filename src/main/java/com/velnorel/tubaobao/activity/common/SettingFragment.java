/*
 * Builds the settings screen, where the log-off and exit items each open a confirmation dialog
 * with a matching tag. A checkbox mirrors the boolean OpenGesture in the OPEN_GESTRUE preferences
 * file and writes it back on every toggle.
 */
package com.velnorel.tubaobao.activity.common;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.utils.DialogUtils;

/**
 * 设置页（FragmentsStorageActivity flag "1"）：退出登录、退出应用，以及手势密码开关
 * （写入 OPEN_GESTRUE/OpenGesture，启动页和回到前台时读取）。
 */
public class SettingFragment extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setting_fragment, container, false);
		view.findViewById(R.id.setting_fragment_logoff_tv).setOnClickListener(this);
		view.findViewById(R.id.setting_fragment_exit_tv).setOnClickListener(this);
		CheckBox gestureBox = (CheckBox) view.findViewById(R.id.setting_fragment_gesture_cb);
		// The stored value is applied before the listener is attached, so restoring it does not
		// write the preference again. A missing key reads as false, which leaves the gesture lock
		// off.
		gestureBox.setChecked(getActivity().getSharedPreferences("OPEN_GESTRUE", Context.MODE_PRIVATE)
				.getBoolean("OpenGesture", false));
		gestureBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// commit() writes synchronously, so the new value is on disk before this callback
				// returns and any later screen that reads it sees the change.
				getActivity().getSharedPreferences("OPEN_GESTRUE", Context.MODE_PRIVATE).edit()
						.putBoolean("OpenGesture", isChecked).commit();
			}
		});
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.setting_fragment_logoff_tv) {
			DialogUtils.showExitDialog(getActivity(), "确定注销当前账号?", "logoff", null).show();
		} else {
			DialogUtils.showExitDialog(getActivity(), "确定退出应用?", "exit", null).show();
		}
	}
}
