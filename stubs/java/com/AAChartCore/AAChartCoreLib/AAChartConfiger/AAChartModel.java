// Stand-in for AAChartCore's AAChartModel: the chart description (type, title, categories, stacking, series),
// set with chained setters as the library's model is. Nothing draws it here.
package com.AAChartCore.AAChartCoreLib.AAChartConfiger;

public class AAChartModel {

	public String chartType;
	public String title;
	public String stacking;
	public String[] categories;
	public Object[] series;

	public AAChartModel chartType(String chartType) {
		this.chartType = chartType;
		return this;
	}

	public AAChartModel title(String title) {
		this.title = title;
		return this;
	}

	public AAChartModel stacking(String stacking) {
		this.stacking = stacking;
		return this;
	}

	public AAChartModel categories(String[] categories) {
		this.categories = categories;
		return this;
	}

	// 每个系列为含name和data（数值数组）的Map
	public AAChartModel series(Object[] series) {
		this.series = series;
		return this;
	}
}
