// Stand-in for XCL-Charts' DensityUtil (org.xclcharts.common): the chart library isn't served. The
// app calls only dip2px, which converts dp to pixels with the screen density.
package org.xclcharts.common;

import android.content.Context;

public class DensityUtil {

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
