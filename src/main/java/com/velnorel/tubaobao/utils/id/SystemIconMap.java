package com.velnorel.tubaobao.utils.id;

import com.velnorel.tubaobao.R;

/**
 * Icon of a system (application) in the system list, by its key. The systems come from the
 * server and have no drawables of their own in the app, so each shows the app logo.
 */
public class SystemIconMap {

	public static int getIconResId(String key) {
		return R.drawable.gth_logo;
	}
}
