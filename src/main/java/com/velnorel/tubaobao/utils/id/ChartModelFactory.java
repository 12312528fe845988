/*
 * Pivots rows into AAChartModel series. createSeriesModel makes one series per non-name key, with
 * one slot per row; the pie and funnel builders make one series of [name, value] pairs. Every
 * value goes through toNumber.
 */
package com.velnorel.tubaobao.utils.id;

import com.AAChartCore.AAChartCoreLib.AAChartConfiger.AAChartModel;
import com.velnorel.tubaobao.model.crm.Content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 把首页图表组件的数据（每项一个类目："name"为类目名，其余键为各系列的值）转为图表模型，标题为组件名
 */
public class ChartModelFactory {

	/**
	 * 柱形图、条形图（类型以2结尾为横向）、排行和折线图；STACKED_开头的类型为堆叠
	 */
	public static AAChartModel createSeriesModel(String type, ArrayList<HashMap<String, Object>> data, Content content,
			String name) {
		String chartType;
		// Checked in order, e.g. "STACKED_X2" gives a stacked bar, "X_LINE" a line, and anything
		// else a column.
		if (type.endsWith("LINE")) {
			chartType = "line";
		} else if (type.endsWith("2")) {
			chartType = "bar";
		} else {
			chartType = "column";
		}
		String[] categories = new String[data.size()];
		// LinkedHashMap keeps the series in first-seen key order; within a row, keys come in
		// HashMap order.
		Map<String, Object[]> seriesData = new LinkedHashMap<String, Object[]>();
		for (int i = 0; i < data.size(); i++) {
			// String.valueOf turns a missing name into the text "null".
			categories[i] = String.valueOf(data.get(i).get("name"));
			for (Map.Entry<String, Object> entry : data.get(i).entrySet()) {
				if (!"name".equals(entry.getKey())) {
					if (!seriesData.containsKey(entry.getKey())) {
						// The array is sized for all rows, so a key absent from some rows leaves
						// null there: with three rows and the key only in the second, it gives
						// [null, v, null].
						seriesData.put(entry.getKey(), new Object[data.size()]);
					}
					seriesData.get(entry.getKey())[i] = toNumber(entry.getValue());
				}
			}
		}
		List<Object> series = new ArrayList<Object>();
		for (Map.Entry<String, Object[]> entry : seriesData.entrySet()) {
			series.add(createSeries(entry.getKey(), entry.getValue()));
		}
		// An empty stacking value leaves the series side by side.
		return new AAChartModel().chartType(chartType).title(content.getName())
				.stacking(type.startsWith("STACKED_") ? "normal" : "")
				.categories(categories).series(series.toArray());
	}

	public static AAChartModel createPieModel(Content content, String name, ArrayList<HashMap<String, Object>> data) {
		return createPartsModel("pie", content, name, data);
	}

	public static AAChartModel createFunnelModel(Content content, String name, ArrayList<HashMap<String, Object>> data) {
		return createPartsModel("funnel", content, name, data);
	}

	// 饼图、漏斗图：一个系列，每块为[类目名, 该类目的第一个值]
	private static AAChartModel createPartsModel(String chartType, Content content, String name,
			ArrayList<HashMap<String, Object>> data) {
		Object[] parts = new Object[data.size()];
		for (int i = 0; i < data.size(); i++) {
			Object value = null;
			// Takes the first non-name entry in HashMap order; a row that holds only name gets a
			// null value.
			for (Map.Entry<String, Object> entry : data.get(i).entrySet()) {
				if (!"name".equals(entry.getKey())) {
					value = toNumber(entry.getValue());
					break;
				}
			}
			parts[i] = new Object[] { data.get(i).get("name"), value };
		}
		return new AAChartModel().chartType(chartType).title(content.getName())
				.series(new Object[] { createSeries(name, parts) });
	}

	private static Map<String, Object> createSeries(String name, Object[] data) {
		Map<String, Object> series = new HashMap<String, Object>();
		series.put("name", name);
		series.put("data", data);
		return series;
	}

	// 数值原样，数字文本转为数值，其他为0
	private static Double toNumber(Object value) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		try {
			return Double.valueOf(String.valueOf(value));
		} catch (NumberFormatException e) {
			// e.g. "12.5" gives 12.5, while "abc" and null (read as "null") give 0.
			return 0d;
		}
	}
}
