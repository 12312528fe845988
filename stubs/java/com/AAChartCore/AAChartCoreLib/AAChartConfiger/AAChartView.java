// Stand-in for AAChartCore's AAChartView (a WebView that draws Highcharts charts from an AAChartModel): the
// chart library isn't served and can't draw here. It keeps the model, the component id and the point names the
// app gives it, and the callback that the library calls when its page has loaded or a point is touched.
package com.AAChartCore.AAChartCoreLib.AAChartConfiger;

import android.content.Context;
import android.view.View;

import java.util.List;

public class AAChartView extends View {

	public interface AAChartViewCallBack {
		void chartViewDidFinishLoad(AAChartView aaChartView);

		void chartViewMoveOverEventMessage(AAChartView aaChartView, AAMoveOverEventMessageModel messageModel);
	}

	public AAChartViewCallBack callBack;
	private AAChartModel chartModel;
	private String componentId;
	private List<String> resultName;

	public AAChartView(Context context) {
		super(context);
	}

	public void setAAChartViewCallBack(AAChartViewCallBack callBack) {
		this.callBack = callBack;
	}

	public void setComponentId(String componentId) {
		this.componentId = componentId;
	}

	// 饼图、漏斗图各块的名称（点击时按序号找回类目）
	public void setResultName(List<String> resultName) {
		this.resultName = resultName;
	}

	public void aa_drawChartWithChartModel(AAChartModel chartModel) {
		this.chartModel = chartModel;
	}
}
