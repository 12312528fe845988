// Stand-in for the app's CRM server: the home dashboard's panels and components, the week calendar, the home scans (web login,
// cards) and the business-analysis disallowance.
package com.velnorel.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A panel's components live in data.homeLayouts.&lt;panelId&gt; as [{content, layout}]; a NUMBER or CHART content names its
 * entityName and filterSql (a criteria string), a CHART also its groupBy field and chartType. Notices are the Fresh posts of freshType 3.
 */
class HomeHandlers {

	static void register(final CrmServer server) {
		// navKey → {success: [MobilePanelMenu]}: the panels of that system
		server.handle("mobileHome/getPanelList", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject app = server.find("applications", "key", call.param("navKey"));
				if (app == null) {
					return CrmServer.error("未知的系统: " + call.param("navKey"));
				}
				JsonObject answer = new JsonObject();
				answer.add("success", app.getAsJsonArray("panelList"));
				return answer;
			}
		});
		// id (panel) → {data: [{content, layout}]}
		server.handle("mobileHome/getLayoutInfo", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonArray layout = server.data().getAsJsonObject("homeLayouts").getAsJsonArray(call.param("id"));
				if (layout == null) {
					return CrmServer.error("面板不存在或已被删除");
				}
				JsonObject answer = new JsonObject();
				answer.add("data", layout);
				return answer;
			}
		});
		// ids ("c1" or "c1,c2,") → {success: {componentId: "<count of the entity's records matching filterSql>"}}
		server.handle("mobileHome/getNumberCompData", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject counts = new JsonObject();
				for (String id : call.param("ids").split(",")) {
					JsonObject content = component(server, id.trim());
					if (content != null) {
						counts.addProperty(id.trim(), String.valueOf(matching(server, content).size()));
					}
				}
				JsonObject answer = new JsonObject();
				answer.add("success", counts);
				return answer;
			}
		});
		// ids (one chart) → {success: [{id, value: {type, sName, result: [{name: group, <sName>: count}]}}]}; a TABLE's result is {table: html}
		server.handle("mobileHome/getChartCompData", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject content = component(server, call.param("ids"));
				if (content == null) {
					return CrmServer.error("组件不存在或已被删除");
				}
				String name = content.get("name").getAsString();
				Map<String, Integer> groups = groups(server, content);
				JsonObject value = new JsonObject();
				if (content.has("specificType") && "TABLE".equals(content.get("specificType").getAsString())) {
					StringBuilder html = new StringBuilder("<table><tr><th>" + content.get("groupBy").getAsString() + "</th><th>" + name + "</th></tr>");
					for (Map.Entry<String, Integer> g : groups.entrySet()) {
						html.append("<tr><td>").append(g.getKey()).append("</td><td>").append(g.getValue()).append("</td></tr>");
					}
					JsonObject result = new JsonObject();
					result.addProperty("table", html.append("</table>").toString());
					value.addProperty("type", "TABLE");
					value.add("result", result);
					value.addProperty("portalName", name);
				} else {
					JsonArray result = new JsonArray();
					for (Map.Entry<String, Integer> g : groups.entrySet()) {
						JsonObject point = new JsonObject();
						point.addProperty("name", g.getKey());
						point.addProperty(name, g.getValue());
						result.add(point);
					}
					value.add("type", content.get("chartType"));
					value.addProperty("sName", name);
					value.add("result", result);
				}
				JsonObject chart = new JsonObject();
				chart.add("id", content.get("componentId"));
				chart.add("value", value);
				JsonArray list = new JsonArray();
				list.add(chart);
				JsonObject answer = new JsonObject();
				answer.add("success", list);
				return answer;
			}
		});
		// id (chart), name (group), sName → {success: {entity, filter}}: the chart's filter narrowed to that group
		server.handle("mobileHome/getChartFilter", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject content = component(server, call.param("id"));
				if (content == null) {
					return CrmServer.error("组件不存在或已被删除");
				}
				String field = content.get("groupBy").getAsString();
				List<JsonObject> rows = matching(server, content);
				String code = null;
				for (JsonObject r : rows) {
					if (label(r, field).equals(call.param("name"))) {
						code = Criteria.value(r, field);
					}
				}
				if (code == null) {
					return CrmServer.error("该分组下没有记录");
				}
				JsonObject filter = new JsonObject();
				filter.add("entity", content.get("entityName"));
				filter.addProperty("filter", "(" + filterSql(content) + ") and (" + field + " = '" + code.replace("'", "''") + "')");
				JsonObject answer = new JsonObject();
				answer.add("success", filter);
				return answer;
			}
		});
		// id (panel) → {success: [NoticeSuccessBean]}: the stored notice posts (freshType 3) not yet past their deadline (epoch ms), newest first
		server.handle("mobileHome/getNoticeCompData", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonArray notices = new JsonArray();
				for (JsonObject post : new Criteria("freshType = '3' order by modifiedOn desc", null).filter(EntityHandlers.records(server, "Fresh"))) {
					String deadline = Criteria.value(post, "noticeDeadline");
					if (deadline.matches("\\d+") && Long.parseLong(deadline) >= System.currentTimeMillis()) {
						JsonObject notice = EntityHandlers.row(server, post, "activityId", new String[] { "owningUser", "content", "modifiedOn" });
						notice.addProperty("systemCode", Criteria.value(post, "freshType"));
						for (JsonElement type : server.data().getAsJsonObject("menus").getAsJsonArray("freshTypeMenus")) {
							if (type.getAsJsonObject().get("menuURL").getAsString().equals(Criteria.value(post, "freshType"))) {
								notice.add("systemLabel", type.getAsJsonObject().get("menuLabel"));
							}
						}
						notice.addProperty("noticeDeadline", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(Long.parseLong(deadline))));
						notices.add(notice);
					}
				}
				JsonObject answer = new JsonObject();
				answer.add("success", notices);
				return answer;
			}
		});
		// start, end ("yyyy-MM-dd[ HH:mm:ss]"), filter (criteria) → [{id, title, start, finished, systemTypeCode, systemTypeLabel}]:
		// the events whose beginTime (else createdOn) falls in the range
		server.handle("event/calendar", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				String end = call.param("end").length() == 10 ? call.param("end") + " 23:59:59" : call.param("end");
				JsonArray events = new JsonArray();
				for (JsonObject r : new Criteria(call.param("filter"), server.data().getAsJsonObject("records")).filter(
						EntityHandlers.records(server, "Activity"))) {
					String start = r.has("beginTime") ? Criteria.value(r, "beginTime") : Criteria.value(r, "createdOn");
					if (start.compareTo(call.param("start")) >= 0 && start.compareTo(end) <= 0) {
						JsonObject event = new JsonObject();
						event.add("id", r.get("activityId"));
						event.add("title", r.get("content"));
						event.addProperty("start", start);
						event.addProperty("finished", Criteria.value(r, "finished").isEmpty() ? "0" : Criteria.value(r, "finished"));
						event.addProperty("systemTypeCode", Criteria.value(r, "systemTypeCode"));
						event.addProperty("systemTypeLabel", label(r, "systemTypeCode"));
						events.add(event);
					}
				}
				return events;
			}
		});
		// → [{menuLabel, menuURL}]: the event types (Activity's systemTypeCode pick list)
		server.handle("mobileApp/getEventNavMenu", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonArray menu = new JsonArray();
				for (JsonElement e : EntityHandlers.field(server, "Activity", "systemTypeCode").getAsJsonArray("listEntries")) {
					JsonObject item = new JsonObject();
					item.add("menuLabel", e.getAsJsonObject().get("label"));
					item.add("menuURL", e.getAsJsonObject().get("value"));
					menu.add(item);
				}
				return menu;
			}
		});
		// id (a business analysis, e__jyfx) → {allowDisallowance}: pending ("1") and the user may edit it
		server.handle("mobileApp/allowDisallowance", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject analysis = EntityHandlers.findRecord(server, "e__jyfx", call.param("id"));
				JsonObject answer = new JsonObject();
				answer.addProperty("allowDisallowance", analysis != null && "1".equals(Criteria.value(analysis, "state"))
						&& RecordHandlers.allowed(server, call.user, RecordHandlers.code(server, "e__jyfx", 3), analysis));
				return answer;
			}
		});
		// id → {success}: a pending business analysis is sent back (state 2)
		server.handle("businessAnalysis/disallowance", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject analysis = EntityHandlers.findRecord(server, "e__jyfx", call.param("id"));
				if (analysis == null || !"1".equals(Criteria.value(analysis, "state"))) {
					return CrmServer.error("该经营分析不在待审状态，不能驳回");
				}
				analysis.addProperty("state", "已驳回");
				analysis.addProperty("state-value", "2");
				return CrmServer.success("已驳回");
			}
		});
		// qrCodeStr (a "wisecrm://login/<code>" QR code shown by the web login) → {success}; the phone then confirms the login
		server.handle("mobileApp/scanLoginScanSuccess", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				if (!call.param("qrCodeStr").matches("wisecrm://login/.+")) {
					return CrmServer.error("二维码无效");
				}
				return CrmServer.success("扫码成功");
			}
		});
	}

	/** The content of the component with that id in any panel, or null. */
	private static JsonObject component(CrmServer server, String id) {
		for (Map.Entry<String, JsonElement> panel : server.data().getAsJsonObject("homeLayouts").entrySet()) {
			for (JsonElement d : panel.getValue().getAsJsonArray()) {
				JsonObject content = d.getAsJsonObject().getAsJsonObject("content");
				if (content.has("componentId") && content.get("componentId").getAsString().equals(id)) {
					return content;
				}
			}
		}
		return null;
	}

	private static String filterSql(JsonObject content) {
		return content.has("filterSql") && !content.get("filterSql").getAsString().trim().isEmpty() ? content.get("filterSql").getAsString() : "1=1";
	}

	private static List<JsonObject> matching(CrmServer server, JsonObject content) {
		JsonArray records = EntityHandlers.records(server, content.get("entityName").getAsString());
		return new Criteria(filterSql(content), server.data().getAsJsonObject("records")).filter(records == null ? new JsonArray() : records);
	}

	/** Counts of the matching records by the display text of the groupBy field, in first-seen order. */
	private static Map<String, Integer> groups(CrmServer server, JsonObject content) {
		Map<String, Integer> groups = new LinkedHashMap<String, Integer>();
		for (JsonObject r : matching(server, content)) {
			String key = label(r, content.get("groupBy").getAsString());
			groups.put(key, groups.containsKey(key) ? groups.get(key) + 1 : 1);
		}
		return groups;
	}

	/** The display text of a field (a pick list's label rather than its code); "未填写" when empty. */
	private static String label(JsonObject record, String field) {
		String text = record.has(field) && !record.get(field).isJsonNull() ? record.get(field).getAsString() : "";
		return text.isEmpty() ? "未填写" : text;
	}
}
