// Stand-in for the app's CRM server: work-flow steps of a record, reverting a process step, batch 流转单 and the 物流单/收货单 scans.
package com.velnorel.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A record's work flow is its entity's metadata workFlow {workFlow, workFlowSteps}: a step is done (state 1) for the record when records
 * of its entityName that refer to the record (or the record itself) were saved through it (their "flowStepIds" hold its flowStepId), and
 * its workFlowHistoryId names them. A step updates (actionType other than 0) the records
 * of its entityName that refer to the record. 包装单 (e__bzd) belong to an 出库单 by c__ckd-value; a scan matches c__tiaoma.
 */
class WorkFlowHandlers {

	static void register(final CrmServer server) {
		// relatedId, flowStepId → {canNotOperate} when the record's flow has no such step; {success:"false"} while the step before is
		// undone (and may not be skipped); else {success:"true"}
		server.handle("mobileWorkFlow/checkFlowOrder", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject flow = workFlowOf(server, call.param("relatedId"));
				JsonArray steps = flow == null ? null : flow.getAsJsonArray("workFlowSteps");
				for (int i = 0; steps != null && i < steps.size(); i++) {
					JsonObject step = steps.get(i).getAsJsonObject();
					if (call.param("flowStepId").equals(step.get("flowStepId").getAsString())) {
						boolean blocked = i > 0 && steps.get(i - 1).getAsJsonObject().get("state").getAsInt() == 0
								&& !step.get("supportSkipFrontStep").getAsBoolean();
						return CrmServer.success(blocked ? "false" : "true");
					}
				}
				JsonObject answer = new JsonObject();
				answer.addProperty("canNotOperate", "该流程步骤不存在");
				return answer;
			}
		});
		// entityName, relativeId, flowStepId → {updateRelative: id} (the step updates the record itself) | {one: id} | {multi} | {notFound}
		server.handle("mobileWorkFlow/getUpdateRecord", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				String entity = call.param("entityName");
				JsonObject answer = new JsonObject();
				List<JsonObject> refs = referring(server, entity, call.param("relativeId"));
				if (EntityHandlers.findRecord(server, entity, call.param("relativeId")) != null) {
					answer.addProperty("updateRelative", call.param("relativeId"));
				} else if (refs.isEmpty()) {
					answer.addProperty("notFound", "没有需要更新的记录");
				} else if (refs.size() == 1) {
					answer.addProperty("one", Criteria.value(refs.get(0), EntityHandlers.idFieldName(server, entity)));
				} else {
					answer.addProperty("multi", "true");
				}
				return answer;
			}
		});
		// entityName, relativeId → {title:{field: label} (its text and number fields), records:[{objectId, field: value}]}
		server.handle("mobileWorkFlow/showUpdateRecordList", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				String entity = call.param("entityName");
				JsonObject title = new JsonObject();
				for (JsonElement f : EntityHandlers.metadata(server, entity).getAsJsonArray("fields")) {
					if (f.getAsJsonObject().get("fieldType").getAsString().matches("Text|Number|Money")) {
						title.add(f.getAsJsonObject().get("fieldName").getAsString(), f.getAsJsonObject().get("displayLabel"));
					}
				}
				JsonArray records = new JsonArray();
				for (JsonObject r : referring(server, entity, call.param("relativeId"))) {
					JsonObject row = new JsonObject();
					row.addProperty("objectId", Criteria.value(r, EntityHandlers.idFieldName(server, entity)));
					for (String f : title.keySet()) {
						row.addProperty(f, Criteria.value(r, f));
					}
					records.add(row);
				}
				JsonObject answer = new JsonObject();
				answer.add("title", title);
				answer.add("records", records);
				return answer;
			}
		});
		// id (a 生产任务书), type (a reason of e__lzd's c__chehuiyuanyin), remark → {success}: the record keeps the reason's label and the remark
		server.handle("mobileApp/revertOperation", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject record = EntityHandlers.findRecord(server, "e__scrws", call.param("id"));
				if (record == null) {
					return CrmServer.error("该工序不存在");
				}
				for (JsonElement e : EntityHandlers.field(server, "e__lzd", "c__chehuiyuanyin").getAsJsonArray("listEntries")) {
					if (call.param("type").equals(e.getAsJsonObject().get("value").getAsString())) {
						record.add("c__chehuiyuanyin", e.getAsJsonObject().get("label"));
						record.addProperty("c__chehuiyuanyin-value", call.param("type"));
						record.addProperty("c__chehuibeizhu", call.param("remark"));
						return CrmServer.success("撤回成功");
					}
				}
				return CrmServer.error("撤回原因无效");
			}
		});
		// entityName (e__lzd), entityData, relativeId (comma ids of 生产任务书) → {success}: one 流转单 for each
		server.handle("mobileApp/createWithDetail2", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				String[] ids = call.param("relativeId").split(",");
				for (String id : ids) {
					if (EntityHandlers.findRecord(server, "e__scrws", id) == null) {
						return CrmServer.error("工序不存在: " + id);
					}
				}
				for (String id : ids) {
					JsonObject record = EntityHandlers.json(call.param("entityData")).getAsJsonObject();
					record.addProperty("c__scrws", id);
					EntityHandlers.createRecord(server, call.user, call.param("entityName"), record);
				}
				return CrmServer.success("已生成" + ids.length + "张流转单");
			}
		});
		// ckdId → {success:{showSaveBtn, bzdItemList:[{bzdId, name, type, time ("" until scanned)}], alreadyBzCnt, allBzCnt, dhd, scd, ckd,
		// accountName, shLocation, phone}} (all text but showSaveBtn, shown while packages wait for their scan)
		server.handle("mobileProduce/getWlInfo", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject ckd = EntityHandlers.findRecord(server, "e__ygckd", call.param("ckdId"));
				if (ckd == null) {
					return CrmServer.error("出库单不存在");
				}
				JsonArray items = new JsonArray();
				int scanned = 0;
				for (JsonObject bzd : packages(server, call.param("ckdId"))) {
					JsonObject item = item(bzd);
					item.addProperty("time", Criteria.value(bzd, "c__wlTime"));
					scanned += Criteria.value(bzd, "c__wlTime").isEmpty() ? 0 : 1;
					items.add(item);
				}
				JsonObject info = new JsonObject();
				info.addProperty("showSaveBtn", scanned < items.size());
				info.add("bzdItemList", items);
				info.addProperty("alreadyBzCnt", String.valueOf(scanned));
				info.addProperty("allBzCnt", String.valueOf(items.size()));
				String[][] keys = { { "dhd", "c__dhd" }, { "scd", "c__scd" }, { "ckd", "c__name" }, { "accountName", "c__kehu" },
						{ "shLocation", "c__shouhuodizhi" }, { "phone", "c__dianhua" } };
				for (String[] k : keys) {
					info.addProperty(k[0], Criteria.value(ckd, k[1]));
				}
				JsonObject answer = new JsonObject();
				answer.add("success", info);
				return answer;
			}
		});
		// txt (a package's code), ckdId → {success:{bzdId, time}} for a package of that 出库单
		server.handle("mobileProduce/wlScanCode", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				for (JsonObject bzd : packages(server, call.param("ckdId"))) {
					if (call.param("txt").equals(Criteria.value(bzd, "c__tiaoma"))) {
						JsonObject item = new JsonObject();
						item.add("bzdId", bzd.get("e__bzdId"));
						item.addProperty("time", EntityHandlers.now());
						JsonObject answer = new JsonObject();
						answer.add("success", item);
						return answer;
					}
				}
				return CrmServer.error("该包装不属于此出库单");
			}
		});
		// txt → {success:{bzdId, time, name, type}} for any package not yet received
		server.handle("mobileProduce/shScanCode", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject bzd = byCode(server, call.param("txt"));
				if (bzd == null) {
					return CrmServer.error("未找到该包装");
				}
				if (!Criteria.value(bzd, "c__shouhuo").isEmpty()) {
					return CrmServer.error("该包装已收货");
				}
				JsonObject item = item(bzd);
				item.addProperty("time", EntityHandlers.now());
				JsonObject answer = new JsonObject();
				answer.add("success", item);
				return answer;
			}
		});
		// ckdId, c__kehumingcheng, c__shouhuodizhi, c__dianhua, wlList ({bzdId: time}) → {success}: a new 物流单; the packages get their times
		server.handle("mobileProduce/saveWld", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject scans = EntityHandlers.json(call.param("wlList")).getAsJsonObject();
				List<JsonObject> packages = packages(server, call.param("ckdId"));
				if (packages.isEmpty() || scans.size() < packages.size()) {
					return CrmServer.error("还有包装未扫码");
				}
				JsonObject record = new JsonObject();
				for (String key : new String[] { "c__kehumingcheng", "c__shouhuodizhi", "c__dianhua" }) {
					record.addProperty(key, call.param(key));
				}
				record.addProperty("c__ckd-value", call.param("ckdId"));
				String id = EntityHandlers.createRecord(server, call.user, "e__wld", record);
				for (JsonObject bzd : packages) {
					if (scans.has(bzd.get("e__bzdId").getAsString())) {
						bzd.add("c__wlTime", scans.get(bzd.get("e__bzdId").getAsString()));
						bzd.addProperty("c__wld-value", id);
					}
				}
				return CrmServer.success("保存成功");
			}
		});
		// c__shouhuoleixing (0 最终收货, 1 中转收货, or absent), shList ({bzdId: time}) → {success}: a new 收货单; its packages are received
		server.handle("mobileProduce/saveShd", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject scans = EntityHandlers.json(call.param("shList")).getAsJsonObject();
				if (scans.size() == 0) {
					return CrmServer.error("请先扫描包装");
				}
				JsonObject record = new JsonObject();
				record.addProperty("c__shouhuoleixing", call.param("c__shouhuoleixing"));
				record.add("shList", scans);
				String id = EntityHandlers.createRecord(server, call.user, "e__shd", record);
				for (Map.Entry<String, JsonElement> e : scans.entrySet()) {
					JsonObject bzd = EntityHandlers.findRecord(server, "e__bzd", e.getKey());
					if (bzd != null) {
						bzd.addProperty("c__shouhuo", id);
					}
				}
				return CrmServer.success("保存成功");
			}
		});
	}

	/** The work flow of the entity that holds the record, with each step's state for it, or null. */
	static JsonObject workFlowOf(CrmServer server, String recordId) {
		for (Map.Entry<String, JsonElement> e : server.data().getAsJsonObject("entities").entrySet()) {
			JsonObject meta = e.getValue().getAsJsonObject();
			if (meta.has("workFlow") && EntityHandlers.findRecord(server, e.getKey(), recordId) != null) {
				return workFlow(server, meta, recordId);
			}
		}
		return null;
	}

	/** The entity's work flow (its metadata meta) for the record, each step with its state and workFlowHistoryId (ids comma-joined). */
	private static JsonObject workFlow(CrmServer server, JsonObject meta, String recordId) {
		JsonObject flow = meta.getAsJsonObject("workFlow").deepCopy();
		for (JsonElement e : flow.getAsJsonArray("workFlowSteps")) {
			JsonObject step = e.getAsJsonObject();
			String entity = step.get("entityName").getAsString();
			List<JsonObject> records = referring(server, entity, recordId);
			if (EntityHandlers.findRecord(server, entity, recordId) != null) {
				records.add(EntityHandlers.findRecord(server, entity, recordId));
			}
			StringBuilder ids = new StringBuilder();
			for (JsonObject r : records) {
				if (java.util.Arrays.asList(Criteria.value(r, "flowStepIds").split(",")).contains(step.get("flowStepId").getAsString())) {
					ids.append(ids.length() > 0 ? "," : "").append(Criteria.value(r, EntityHandlers.idFieldName(server, entity)));
				}
			}
			step.addProperty("state", ids.length() > 0 ? 1 : 0);
			step.addProperty("workFlowHistoryId", ids.toString());
		}
		return flow;
	}

	/** A record created or updated through a work-flow step (the call's flowStepId) is marked as saved through it. */
	static void stepSaved(CrmServer.Call call, JsonObject record) {
		String done = Criteria.value(record, "flowStepIds");
		if (!call.param("flowStepId").isEmpty()) {
			record.addProperty("flowStepIds", (done.isEmpty() ? "" : done + ",") + call.param("flowStepId"));
		}
	}

	/** The records of entity with a lookup ("f-value") to id. */
	private static List<JsonObject> referring(CrmServer server, String entity, String id) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		JsonArray records = EntityHandlers.records(server, entity);
		for (JsonElement e : records == null ? new JsonArray() : records) {
			for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
				if (f.getKey().endsWith("-value") && id.equals(f.getValue().getAsString())) {
					found.add(e.getAsJsonObject());
					break;
				}
			}
		}
		return found;
	}

	private static List<JsonObject> packages(CrmServer server, String ckdId) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonElement e : EntityHandlers.records(server, "e__bzd")) {
			if (!ckdId.isEmpty() && ckdId.equals(Criteria.value(e.getAsJsonObject(), "c__ckd-value"))) {
				found.add(e.getAsJsonObject());
			}
		}
		return found;
	}

	private static JsonObject byCode(CrmServer server, String code) {
		for (JsonElement e : EntityHandlers.records(server, "e__bzd")) {
			if (code.equals(Criteria.value(e.getAsJsonObject(), "c__tiaoma"))) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** A package as the screens list it: {bzdId, name, type}. */
	private static JsonObject item(JsonObject bzd) {
		JsonObject item = new JsonObject();
		item.add("bzdId", bzd.get("e__bzdId"));
		item.addProperty("name", Criteria.value(bzd, "c__name"));
		item.addProperty("type", Criteria.value(bzd, "c__leixing"));
		return item;
	}
}
