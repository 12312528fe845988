/*
 * Gives a web page a chart id and a name, both fixed at construction. The page's script reads them
 * through the two getters marked @JavascriptInterface, the only members it can call.
 */
package com.velnorel.tubaobao.model.webview;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * 首页明细表网页的JS对象（名为decoObject）：告诉网页所显示的图表组件id和表名
 */
public class DecoObject {

	private Context context;
	private String chartId;
	private String name;

	public DecoObject(Context context, String chartId, String name) {
		this.context = context;
		this.chartId = chartId;
		this.name = name;
	}

	@JavascriptInterface
	public String getChartId() {
		return chartId;
	}

	@JavascriptInterface
	public String getName() {
		return name;
	}
}
