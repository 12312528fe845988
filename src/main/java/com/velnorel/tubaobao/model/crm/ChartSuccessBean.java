/*
 * Chart data for one home component, with each category row kept as a loose map.
 */
package com.velnorel.tubaobao.model.crm;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 首页图表组件的数据（mobileHome/getChartCompData）：id为组件id；value.result每项为一个类目，
 * "name"为类目名，其余键为各系列的值；value.sName为图表名
 */
public class ChartSuccessBean {

	private String id;
	private Value value;

	public String getId() {
		return id;
	}

	public Value getValue() {
		return value;
	}

	public static class Value {

		private String type;
		/**
		 * Map values are untyped Objects, so callers must check or convert the type of each series
		 * value before using it as a number.
		 */
		private ArrayList<HashMap<String, Object>> result;
		private String sName;

		public String getType() {
			return type;
		}

		public ArrayList<HashMap<String, Object>> getResult() {
			return result;
		}

		public String getSName() {
			return sName;
		}
	}
}
