// Stand-in for AAChartCore's AAMoveOverEventMessageModel: the point a touch on the chart reached (series name,
// category, its index and values, its offset on the page), plus the id of the home component that shows the chart.
package com.AAChartCore.AAChartCoreLib.AAChartConfiger;

import com.google.gson.internal.LinkedTreeMap;

public class AAMoveOverEventMessageModel {

	public String componentId;
	public String name;
	public String category;
	public LinkedTreeMap offset;
	public Double index;
	public Double x;
	public Double y;
}
