/*
 * Shows every chart component of the current user's home panel as a titled HTML table in one
 * WebView. onCreate resolves the panel id and calls loadCharts. loadCharts fetches the panel
 * layout, reserves an empty slot in tables for each CHART component, and starts one loadChart
 * request per chart. Each loadChart response fills its slot, using the server's table HTML
 * directly or building one with buildTable. showTables then redraws the whole page. Because the
 * slots are reserved first, the page keeps panel order whichever response arrives first.
 */
package com.velnorel.tubaobao.activity.statisticanalysis;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.model.crm.ChartSuccessBean;
import com.velnorel.tubaobao.model.crm.ChartTableBean;
import com.velnorel.tubaobao.model.crm.Content;
import com.velnorel.tubaobao.model.crm.Data;
import com.velnorel.tubaobao.model.crm.HomePageLayoutInfoBean;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.LoginPreferences;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 统计分析：在一页中依次显示当前首页面板中的各图表分析（分析名和表格：明细表原样显示，其他图表每个类目一行、
 * 每个系列一列）
 */
public class StatisticAnalysisActivity extends BaseActivity {

	private WebView webView;
	// 各分析的表格HTML，按面板中的顺序
	private Map<String, String> tables = new LinkedHashMap<String, String>();

	/**
	 * 显示表格的网页模板，%s处放表格的HTML（以String.format填入）
	 */
	public static String getChartTemplate(Context context) {
		// The doubled %% is needed because the template goes through String.format: it becomes a
		// literal "100%" in the CSS. A single % added here would make format throw.
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
				+ "<style>table{border-collapse:collapse;width:100%%;font-size:14px}"
				+ "th,td{border:1px solid #DDDDDD;padding:6px;text-align:center}th{background:#F2F2F2}</style>"
				+ "</head><body>%s</body></html>";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.statistic_analysis_activity);
		findViewById(R.id.statistic_analysis_activity_back_btn).setOnClickListener(this);
		webView = (WebView) findViewById(R.id.statistic_analysis_activity_webview);
		LoginPreferences prefs = new LoginPreferences(this);
		// The panel id is looked up in two steps, both keyed by the current user: first the nav
		// key, then the panel menu id under that key.
		String navKey = prefs.getNavKey(WiseApplication.getCurrentUserId());
		loadCharts(prefs.getPanelMenuId(navKey, WiseApplication.getCurrentUserId()));
	}

	private void loadCharts(String panelId) {
		RequestParams params = new RequestParams();
		params.put("id", panelId);
		HttpUtils.post("mobileHome/getLayoutInfo", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (JsonUtil.hasError(response)) {
					Toast.makeText(StatisticAnalysisActivity.this, JsonUtil.getErrorMessage(response), Toast.LENGTH_SHORT).show();
					return;
				}
				List<Data> data = JsonUtil.fromJson(response, new TypeToken<HomePageLayoutInfoBean>() {
				}).getData();
				if (data != null) {
					for (Data d : data) {
						// Only CHART components become tables; every other layout item is skipped.
						if ("CHART".equals(d.getContent().getType())) {
							// The empty placeholder fixes this chart's position, because a later
							// put on an existing key in a LinkedHashMap keeps the original
							// insertion order.
							tables.put(d.getContent().getComponentId(), "");
							loadChart(d.getContent());
						}
					}
				}
				// Runs before any chart data arrives, so the page first shows nothing for the
				// reserved slots. If the panel has no charts, it shows the no-data text.
				showTables();
			}
		});
	}

	private void loadChart(final Content chart) {
		RequestParams params = new RequestParams();
		// One request per chart component, identified by its component id.
		params.put("ids", chart.getComponentId());
		HttpUtils.post("mobileHome/getChartCompData", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (JsonUtil.hasError(response)) {
					Toast.makeText(StatisticAnalysisActivity.this, JsonUtil.getErrorMessage(response), Toast.LENGTH_SHORT).show();
					return;
				}
				// The chart payload sits under the response's "success" key and is parsed as a
				// list. Only its first element is used.
				String success = JsonUtil.getValue(response, "success");
				String table = "";
				// TABLE charts already come with ready-made HTML in result["table"]. Every other
				// chart type gets its table from buildTable.
				if ("TABLE".equals(chart.getSpecificType())) {
					List<ChartTableBean> list = JsonUtil.fromJson(success, new TypeToken<List<ChartTableBean>>() {
					});
					if (!list.isEmpty()) {
						table = (String) list.get(0).getValue().getResult().get("table");
					}
				} else {
					List<ChartSuccessBean> list = JsonUtil.fromJson(success, new TypeToken<List<ChartSuccessBean>>() {
					});
					if (!list.isEmpty()) {
						table = buildTable(list.get(0).getValue().getResult());
					}
				}
				// Replaces this chart's placeholder with its heading plus table. An empty result
				// list still yields the heading with no table.
				tables.put(chart.getComponentId(), "<h3>" + chart.getName() + "</h3>" + table);
				// The page is redrawn after every chart response, so tables appear one at a time
				// as they load.
				showTables();
			}
		});
	}

	// 每个类目一行（首列为类目名），每个系列一列
	private String buildTable(List<HashMap<String, Object>> rows) {
		// Collects series names from every row, each kept once at its first appearance. For
		// example, rows {name:Jan, A:1, B:2} and {name:Feb, B:3} give columns A, B. Jan's row is
		// 1, 2 and Feb's row is an empty cell then 3.
		List<String> series = new ArrayList<String>();
		for (Map<String, Object> row : rows) {
			for (String key : row.keySet()) {
				if (!"name".equals(key) && !series.contains(key)) {
					series.add(key);
				}
			}
		}
		StringBuilder html = new StringBuilder("<table><tr><th></th>");
		for (String s : series) {
			html.append("<th>").append(s).append("</th>");
		}
		html.append("</tr>");
		for (Map<String, Object> row : rows) {
			html.append("<tr><td>").append(row.get("name")).append("</td>");
			for (String s : series) {
				html.append("<td>").append(row.containsKey(s) ? row.get(s) : "").append("</td>");
			}
			html.append("</tr>");
		}
		return html.append("</table>").toString();
	}

	private void showTables() {
		StringBuilder html = new StringBuilder();
		for (String table : tables.values()) {
			html.append(table);
		}
		// The no-data text appears only when no chart was reserved at all, not when the charts
		// came back empty.
		if (tables.isEmpty()) {
			html.append(getString(R.string.w3a_no_data));
		}
		// The joined HTML is a format argument, not part of the format string, so a % inside the
		// table data cannot break String.format.
		webView.loadDataWithBaseURL(null, String.format(getChartTemplate(this), html), "text/html", "UTF-8", null);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.statistic_analysis_activity_back_btn) {
			finish();
		}
	}
}
