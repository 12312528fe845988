// Stand-in for the app's CRM server: the audit (approval) flow of records whose entity uses one.
package com.velnorel.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * One-step flows from the entity's auditFlows {flowId: {flowName, stepName, auditer (user name)}}. A record's state is in
 * "state-value" (4 waiting to be submitted, 0 in progress, 1 passed, -1 refused, 2 revoked) and "state" (its label); each step
 * adds to data.auditHistories. submit → 0; audit by the flow's auditer: agree → 1, refuse → -1, send back → 4; revoke → 2;
 * recorvery undoes the auditer's last audit.
 */
class AuditHandlers {

	static void register(final CrmServer server) {
		// entity, recordId → {flowId: flowName}
		server.handle("mobileAudit/getAutitFlows", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject answer = new JsonObject();
				for (java.util.Map.Entry<String, JsonElement> e : flows(server, call.param("entity")).entrySet()) {
					answer.add(e.getKey(), e.getValue().getAsJsonObject().get("flowName"));
				}
				return answer;
			}
		});
		// recordId, flowId
		server.handle("mobileAudit/submit", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject record = EntityHandlers.byId(server, call.param("recordId"));
				JsonObject flow = record == null ? null : flows(server, entityOf(server, record)).getAsJsonObject(call.param("flowId"));
				if (flow == null) {
					return CrmServer.error("请选择审批流程");
				}
				if (state(record) == 0 || state(record) == 1) {
					return CrmServer.error("该记录已提交审批");
				}
				record.addProperty("auditFlowId", call.param("flowId"));
				record.addProperty("submitter", call.user.get("userName").getAsString());
				addHistory(server, call, record, 0, "提交", flow);
				return CrmServer.success("提交成功");
			}
		});
		// id (the record), state (1 agree, -1 refuse, -3 send back, 3 reconsider), remark
		server.handle("mobileAudit/audit", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject record = EntityHandlers.byId(server, call.param("id"));
				JsonObject flow = flow(server, record);
				if (flow == null || state(record) != 0) {
					return CrmServer.error("该记录不在审批中");
				}
				if (!flow.get("auditer").getAsString().equals(call.user.get("userName").getAsString())) {
					return CrmServer.error("您不是当前审批人");
				}
				int state = EntityHandlers.intParam(call, "state", 0);
				String label = state == 1 ? "同意" : state == -1 ? "拒绝" : state == -3 ? "退回" : "复议";
				addHistory(server, call, record, state == -3 ? 4 : state == 3 ? 0 : state, label, flow);
				return CrmServer.success("审批成功");
			}
		});
		// id (the record): the submitter takes back a flow that has ended (passed or refused), as the app offers it
		server.handle("mobileAudit/revokeAudit", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject record = EntityHandlers.byId(server, call.param("id"));
				if (flow(server, record) == null || state(record) != 1 && state(record) != -1
						|| !call.user.get("userName").getAsString().equals(Criteria.value(record, "submitter"))) {
					return CrmServer.error("无法撤回该审批");
				}
				addHistory(server, call, record, 2, "撤回", flow(server, record));
				return CrmServer.success("撤回成功");
			}
		});
		// historyId: the auditer's last audit of the record is undone (the record is in progress again)
		server.handle("mobileAudit/recorvery", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject history = server.find("auditHistories", "historyId", call.param("historyId"));
				JsonObject record = history == null ? null : EntityHandlers.byId(server, history.get("recordId").getAsString());
				if (record == null || !canRecover(server, call.user, history)) {
					return CrmServer.error("无法恢复该审批");
				}
				server.data().getAsJsonArray("auditHistories").remove(history);
				setState(record, 0);
				return CrmServer.success("恢复成功");
			}
		});
		// id → {histories, recordCurrState, recordCurrStep (while in progress), nextAuditers, canReview, canRefuse, ...}
		server.handle("mobileAudit/getAuditHistories", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject record = EntityHandlers.byId(server, call.param("id"));
				if (record == null) {
					return CrmServer.error("该记录不存在或已被删除");
				}
				JsonArray histories = new JsonArray();
				for (JsonElement e : server.data().getAsJsonArray("auditHistories")) {
					if (e.getAsJsonObject().get("recordId").getAsString().equals(call.param("id"))) {
						JsonObject h = e.getAsJsonObject().deepCopy();
						h.addProperty("canRecorvery", canRecover(server, call.user, e.getAsJsonObject()));
						histories.add(h);
					}
				}
				JsonObject flow = flow(server, record);
				boolean auditer = flow != null && state(record) == 0 && flow.get("auditer").getAsString().equals(call.user.get("userName").getAsString());
				JsonObject answer = new JsonObject();
				answer.add("histories", histories);
				answer.addProperty("recordCurrState", state(record));
				if (flow != null && state(record) == 0) {
					answer.addProperty("recordCurrStep", flow.get("stepName").getAsString());
				}
				answer.add("nextAuditers", new JsonArray());
				answer.addProperty("currentAuditFlowStep_canClose", false);
				answer.addProperty("currentAuditFlowStepCanFreeBack", false);
				answer.addProperty("canReview", auditer);
				answer.addProperty("canRefuse", auditer);
				return answer;
			}
		});
	}

	private static void addHistory(CrmServer server, CrmServer.Call call, JsonObject record, int state, String label, JsonObject flow) {
		setState(record, state);
		JsonObject h = new JsonObject();
		h.addProperty("historyId", "hist-" + java.util.UUID.randomUUID().toString().substring(0, 8));
		h.addProperty("recordId", Criteria.value(record, EntityHandlers.idFieldName(server, entityOf(server, record))));
		JsonObject auditer = new JsonObject();
		auditer.add("userName", call.user.get("userName"));
		h.add("auditer", auditer);
		if (state == 0) {
			JsonObject next = new JsonObject();
			next.add("userName", flow.get("auditer"));
			JsonArray nextAuditers = new JsonArray();
			nextAuditers.add(next);
			h.add("nextAuditers", nextAuditers);
			h.add("nextStepName", flow.get("stepName"));
		}
		h.addProperty("auditState", state);
		h.addProperty("auditStateLabel", label);
		h.addProperty("remark", call.param("remark"));
		h.addProperty("auditTime", EntityHandlers.now());
		server.data().getAsJsonArray("auditHistories").add(h);
	}

	/** Whether history is the record's latest entry, an agree or refuse by this user. */
	private static boolean canRecover(CrmServer server, JsonObject user, JsonObject history) {
		JsonObject last = null;
		for (JsonElement e : server.data().getAsJsonArray("auditHistories")) {
			last = e.getAsJsonObject().get("recordId").equals(history.get("recordId")) ? e.getAsJsonObject() : last;
		}
		int state = history.get("auditState").getAsInt();
		return last == history && (state == 1 || state == -1)
				&& history.getAsJsonObject("auditer").get("userName").equals(user.get("userName"));
	}

	private static void setState(JsonObject record, int state) {
		record.addProperty("state-value", String.valueOf(state));
		record.addProperty("state", state == 4 ? "待提交" : state == 0 ? "审批中" : state == 1 ? "已通过" : state == -1 ? "已拒绝" : "已撤回");
	}

	private static int state(JsonObject record) {
		String v = Criteria.value(record, "state");
		return v.isEmpty() ? 4 : Integer.parseInt(v);
	}

	private static JsonObject flows(CrmServer server, String entity) {
		JsonObject meta = EntityHandlers.metadata(server, entity);
		return meta != null && meta.has("auditFlows") ? meta.getAsJsonObject("auditFlows") : new JsonObject();
	}

	/** The flow the record was submitted to, or null. */
	private static JsonObject flow(CrmServer server, JsonObject record) {
		return record == null || !record.has("auditFlowId") ? null
				: flows(server, entityOf(server, record)).getAsJsonObject(record.get("auditFlowId").getAsString());
	}

	private static String entityOf(CrmServer server, JsonObject record) {
		for (String entity : server.data().getAsJsonObject("entities").keySet()) {
			if (EntityHandlers.records(server, entity).contains(record)) {
				return entity;
			}
		}
		return "";
	}
}
