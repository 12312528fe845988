/*
 * Table component data, in the same envelope as the chart bean, except that result is a single map
 * and the title sits in portalName.
 */
package com.velnorel.tubaobao.model.crm;

import java.util.Map;

/**
 * 首页明细表组件的数据（mobileHome/getChartCompData，类型TABLE）：value.result.table为表格的HTML，
 * value.portalName为表名
 */
public class ChartTableBean {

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
		 * Untyped map: the HTML sits under the "table" key and must be cast to String by the
		 * reader.
		 */
		private Map<String, Object> result;
		private String portalName;

		public String getType() {
			return type;
		}

		public Map<String, Object> getResult() {
			return result;
		}

		public String getPortalName() {
			return portalName;
		}
	}
}
