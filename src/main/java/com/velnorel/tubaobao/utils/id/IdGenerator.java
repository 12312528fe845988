/*
 * Delegates to View.generateViewId, available from API level 17.
 */
package com.velnorel.tubaobao.utils.id;

import android.view.View;

/**
 * 代码中创建的视图的ID：每次调用得到一个新的、不与资源ID冲突的ID
 */
public class IdGenerator {

	public static int nextId() {
		return View.generateViewId();
	}
}
