// Stand-in for the app's CRM server: the audit (approval) flow of records whose entity uses one.
package com.velnorel.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Flows from the entity's auditFlows {flowId: {flowName, steps: [{stepId, stepName, auditers (user names: the step's own), canSelect
 * (its auditers may be chosen when it comes next), canClose (its auditer may end the flow on agreeing), canFreeBack (its auditer may
 * send the record back)}]}}. A record's state is in "state-value" (4 waiting to be submitted, 0 in progress, 1 passed, -1 refused,
 * 2 revoked) and "state" (its label); in progress, "auditStep" holds its step's index and "auditers" the ids of its auditers. Each
 * action adds to data.auditHistories, with the step it was taken at (stepIndex). submit → step 0; audit by one of the auditers: agree
 * → the next step with the nextAuditers sent (else the step's own), or 1 at the last step or with closeFlow where the step may close; refuse → -1; send back →
 * the step and auditer of the agree backId names, else 4; revoke → 2; recorvery undoes the auditer's last audit.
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
				moveTo(server, record, flow, 0, "");
				addHistory(server, call, record, 0, 0, "提交", flow, 0);
				return CrmServer.success("提交成功");
			}
		});
		// id (the record), state (1 agree, -1 refuse, -3 send back, 3 reconsider), remark, nextAuditers (user ids), closeFlow (where the step may
		// close the flow), backId
		server.handle("mobileAudit/audit", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject record = EntityHandlers.byId(server, call.param("id"));
				JsonObject flow = flow(server, record);
				if (flow == null || state(record) != 0) {
					return CrmServer.error("该记录不在审批中");
				}
				if (!auditer(record, call.user)) {
					return CrmServer.error("您不是当前审批人");
				}
				int state = EntityHandlers.intParam(call, "state", 0);
				int step = step(record);
				JsonObject back = server.find("auditHistories", "historyId", call.param("backId"));
				boolean next = state == 1 && step + 1 < flow.getAsJsonArray("steps").size() 
						&& !("true".equals(call.param("closeFlow")) && flag(step(flow, step), "canClose"));
				if (next) {
					moveTo(server, record, flow, step + 1, call.param("nextAuditers"));
				} else if (state == -3 && back != null) {
					moveTo(server, record, flow, back.get("stepIndex").getAsInt(), back.getAsJsonObject("auditer").get("userId").getAsString());
				}
				String label = state == 1 ? "同意" : state == -1 ? "拒绝" : state == -3 ? "退回" : "复议";
				int recordState = next || state == 3 || state == -3 && back != null ? 0 : state == -3 ? 4 : state;
				addHistory(server, call, record, recordState, state == 1 ? 1 : recordState, label, flow, step);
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
				addHistory(server, call, record, 2, 2, "撤回", flow(server, record), step(record));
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
				moveTo(server, record, flow(server, record), history.get("stepIndex").getAsInt(),
						history.getAsJsonObject("auditer").get("userId").getAsString());
				setState(record, 0);
				return CrmServer.success("恢复成功");
			}
		});
		// id → {histories, recordCurrState, while in progress recordCurrStep and (before the last step) recordNextStep, recordNextStep_id,
		// recordNextStep_canSelect and nextAuditers (the next step's own: [{userId, userName}]), currentAuditFlowStep_canClose,
		// currentAuditFlowStepCanFreeBack, canReview, canRefuse}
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
				JsonObject step = flow != null && state(record) == 0 ? step(flow, step(record)) : null;
				JsonObject next = step != null ? step(flow, step(record) + 1) : null;
				boolean auditer = step != null && auditer(record, call.user);
				JsonObject answer = new JsonObject();
				answer.add("histories", histories);
				answer.addProperty("recordCurrState", state(record));
				if (step != null) {
					answer.add("recordCurrStep", step.get("stepName"));
				}
				if (next != null) {
					answer.add("recordNextStep", next.get("stepName"));
					answer.add("recordNextStep_id", next.get("stepId"));
					answer.addProperty("recordNextStep_canSelect", flag(next, "canSelect"));
				}
				answer.add("nextAuditers", next == null ? new JsonArray() : users(server, ownAuditers(server, next)));
				answer.addProperty("currentAuditFlowStep_canClose", auditer && flag(step, "canClose"));
				answer.addProperty("currentAuditFlowStepCanFreeBack", auditer && flag(step, "canFreeBack"));
				answer.addProperty("canReview", auditer);
				answer.addProperty("canRefuse", auditer);
				return answer;
			}
		});
	}

	/** Sets the record's state and adds an entry of the action taken at step stepIndex; in progress, it names the step and auditers now. */
	private static void addHistory(CrmServer server, CrmServer.Call call, JsonObject record, int state, int auditState, String label,
			JsonObject flow, int stepIndex) {
		setState(record, state);
		JsonObject h = new JsonObject();
		h.addProperty("historyId", "hist-" + java.util.UUID.randomUUID().toString().substring(0, 8));
		h.addProperty("recordId", Criteria.value(record, EntityHandlers.idFieldName(server, entityOf(server, record))));
		JsonObject auditer = new JsonObject();
		auditer.add("userId", call.user.get("userId"));
		auditer.add("userName", call.user.get("userName"));
		h.add("auditer", auditer);
		if (state == 0) {
			h.add("nextAuditers", users(server, Criteria.value(record, "auditers")));
			h.add("nextStepName", step(flow, step(record)).get("stepName"));
		}
		h.addProperty("stepIndex", stepIndex);
		h.addProperty("auditState", auditState);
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

	/** Puts the record at the flow's step, with these auditers (user ids, comma-joined), else the step's own. */
	private static void moveTo(CrmServer server, JsonObject record, JsonObject flow, int step, String userIds) {
		record.addProperty("auditStep", String.valueOf(step));
		record.addProperty("auditers", userIds.isEmpty() ? ownAuditers(server, step(flow, step)) : userIds);
	}

	/** The ids of the step's own auditers, comma-joined. */
	private static String ownAuditers(CrmServer server, JsonObject step) {
		StringBuilder ids = new StringBuilder();
		for (JsonElement name : step.getAsJsonArray("auditers")) {
			ids.append(ids.length() > 0 ? "," : "").append(server.find("users", "userName", name.getAsString()).get("userId").getAsString());
		}
		return ids.toString();
	}

	/** [{userId, userName}] of the users of these ids (comma-joined). */
	private static JsonArray users(CrmServer server, String userIds) {
		JsonArray users = new JsonArray();
		for (String id : userIds.split(",")) {
			JsonObject user = server.find("users", "userId", id.trim());
			if (user != null) {
				JsonObject u = new JsonObject();
				u.add("userId", user.get("userId"));
				u.add("userName", user.get("userName"));
				users.add(u);
			}
		}
		return users;
	}

	private static boolean auditer(JsonObject record, JsonObject user) {
		return java.util.Arrays.asList(Criteria.value(record, "auditers").split(",")).contains(user.get("userId").getAsString());
	}

	private static int step(JsonObject record) {
		String v = Criteria.value(record, "auditStep");
		return v.isEmpty() ? 0 : Integer.parseInt(v);
	}

	/** The flow's step at index, or null past its last. */
	private static JsonObject step(JsonObject flow, int index) {
		JsonArray steps = flow.getAsJsonArray("steps");
		return index < steps.size() ? steps.get(index).getAsJsonObject() : null;
	}

	private static boolean flag(JsonObject step, String key) {
		return step.has(key) && step.get(key).getAsBoolean();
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
