/*
 * Top-level wrapper of the layout reply; data lists the components in parsed order.
 */
package com.velnorel.tubaobao.model.crm;

import java.util.List;

/**
 * 首页面板的布局（mobileHome/getLayoutInfo）：{"data":[{content, layout}]}
 */
public class HomePageLayoutInfoBean {

	private List<Data> data;

	public List<Data> getData() {
		return data;
	}
}
