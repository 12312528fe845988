// Stand-in for the Baidu map SDK initializer (com.baidu.mapapi): not served. The app draws no Baidu
// map, so there is nothing to set up.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	public static void initialize(Context context) {
	}
}
