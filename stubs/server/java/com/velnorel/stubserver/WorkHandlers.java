// Stand-in for the app's CRM server: events and tasks (Activity records; Task is the same store), feed posts (Fresh), likes,
// votes, report periods and the event calendar.
package com.velnorel.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * An event keeps its type in systemTypeCode (label) / systemTypeCode-value (code, from the Activity metadata's listEntries),
 * its follow-up progress in trackProgress / trackProgress-value, and the ids it was shared with in sharingAtId ({id: name}).
 * A feed post keeps freshType, likeCount, voteOptions ([{id, content, voteCount, voteUsers}]) and the users who voted in
 * voteSuccessUserAndUnit(-value); a like is a MyLike record {objectId, createdBy-value}.
 */
class WorkHandlers {

	static void register(final CrmServer server) {
		// entityData (JSON map), progressValue, sharedUserIds, sharedBizUnitIds → {entityId}
		final CrmServer.Handler createEvent = new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject record = fill(server, call, EntityHandlers.json(call.param("entityData")).getAsJsonObject());
				if (Criteria.value(record, "content").trim().isEmpty()) {
					return CrmServer.error("内容不能为空");
				}
				String id = EntityHandlers.createRecord(server, call.user, "Activity", record);
				record.addProperty("createdBy-value", call.user.get("userId").getAsString());
				JsonObject answer = new JsonObject();
				answer.addProperty("entityId", id);
				return answer;
			}
		};
		server.handle("mobileApp/createActivityAndShare", true, createEvent);
		// entityName MyLike: entityData {objectId} → {entityId} of the like; else a related event (entityData.relatedActivityId)
		server.handle("mobileApp/createRelatedActivity", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) throws Exception {
				if (!"MyLike".equals(call.param("entityName"))) {
					return createEvent.handle(call);
				}
				String objectId = EntityHandlers.json(call.param("entityData")).getAsJsonObject().get("objectId").getAsString();
				JsonObject post = EntityHandlers.findRecord(server, "Fresh", objectId);
				if (post == null) {
					return CrmServer.error("该记录不存在或已被删除");
				}
				if (myLike(server, call.user, objectId) != null) {
					return CrmServer.error("已赞过");
				}
				JsonObject like = new JsonObject();
				like.addProperty("objectId", objectId);
				like.addProperty("createdBy-value", call.user.get("userId").getAsString());
				String id = EntityHandlers.createRecord(server, call.user, "MyLike", like);
				post.addProperty("likeCount", String.valueOf(Integer.parseInt(Criteria.value(post, "likeCount")) + 1));
				JsonObject answer = new JsonObject();
				answer.addProperty("entityId", id);
				return answer;
			}
		});
		// entityName MyLike, entityId → {success}
		server.handle("mobileApp/deleteRelatedActivity", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject like = EntityHandlers.findRecord(server, "MyLike", call.param("entityId"));
				if (like == null) {
					return CrmServer.error("该记录不存在或已被删除");
				}
				EntityHandlers.records(server, "MyLike").remove(like);
				JsonObject post = EntityHandlers.findRecord(server, "Fresh", Criteria.value(like, "objectId"));
				if (post != null) {
					post.addProperty("likeCount", String.valueOf(Math.max(0, Integer.parseInt(Criteria.value(post, "likeCount")) - 1)));
				}
				return CrmServer.success("取消成功");
			}
		});
		// entityData holding activityId (+ the create params) → {success}
		server.handle("mobileApp/updateActivityAndShare", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject changes = fill(server, call, EntityHandlers.json(call.param("entityData")).getAsJsonObject());
				JsonObject record = EntityHandlers.findRecord(server, "Activity", Criteria.value(changes, "activityId"));
				if (record == null) {
					return CrmServer.error("该记录不存在或已被删除");
				}
				for (Map.Entry<String, JsonElement> e : changes.entrySet()) {
					record.add(e.getKey(), e.getValue());
				}
				record.addProperty("modifiedOn", EntityHandlers.now());
				return CrmServer.success("保存成功");
			}
		});
		// → [{label, value}] the Activity trackProgress entries
		server.handle("mobileApp/getEventListSchedule", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				return EntityHandlers.field(server, "Activity", "trackProgress").getAsJsonArray("listEntries");
			}
		});
		// entityName → [{id, entityLabel, content}]: the records an event may relate to (the other main entities' records)
		server.handle("mobileApp/getRelateRecordList", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonArray list = new JsonArray();
				for (String entity : new String[] { "Account", "Contact", "Approval" }) {
					JsonObject meta = EntityHandlers.metadata(server, entity);
					for (JsonElement e : EntityHandlers.records(server, entity)) {
						JsonObject item = new JsonObject();
						item.addProperty("id", Criteria.value(e.getAsJsonObject(), meta.get("idFieldName").getAsString()));
						item.add("entityLabel", meta.get("entityLabel"));
						item.addProperty("content", e.getAsJsonObject().get(meta.get("nameField").getAsString()).getAsString());
						list.add(item);
					}
				}
				return list;
			}
		});
		// relateId → {accountId, accountName, contactId, contactName} of the related record
		server.handle("mobileApp/getRelateRecordContentById", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject record = EntityHandlers.byId(server, call.param("relateId"));
				if (record == null) {
					return CrmServer.error("该记录不存在或已被删除");
				}
				JsonObject answer = new JsonObject();
				for (String f : new String[] { "account", "contact" }) {
					String id = record.has(f + "Id-value") ? Criteria.value(record, f + "Id") : record.has(f + "Name") ? Criteria.value(record, f + "Id") : "";
					String name = record.has(f + "Id-value") ? record.get(f + "Id").getAsString() : record.has(f + "Name") ? record.get(f + "Name").getAsString() : "";
					answer.addProperty(f + "Id", id);
					answer.addProperty(f + "Name", name);
				}
				return answer;
			}
		});
		// accountId (the contact page sends its contact's id), userId → {activityId} of the user's newest unfinished task of that
		// contact or account; {} when there is none
		server.handle("mobileApp/queryToDoEvent", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				String id = call.param("accountId");
				String user = call.param("userId");
				JsonObject answer = new JsonObject();
				for (JsonObject task : new Criteria("systemTypeCode = '4' and finished <> '1' order by createdOn desc", null)
						.filter(EntityHandlers.records(server, "Activity"))) {
					if ((id.equals(Criteria.value(task, "contactId")) || id.equals(Criteria.value(task, "accountId")))
							&& (user.equals(Criteria.value(task, "principalId")) || user.equals(Criteria.value(task, "owningUser")))) {
						answer.add("activityId", task.get("activityId"));
						break;
					}
				}
				return answer;
			}
		});
		// entityData (JSON map), reportTime (reports), goldValue (Q&A) → {success: entityId}
		server.handle("mobileFresh/create", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject post = EntityHandlers.json(call.param("entityData")).getAsJsonObject();
				String error = freshFields(server, call, post);
				if (error != null) {
					return CrmServer.error(error);
				}
				for (String count : new String[] { "likeCount", "commentCount", "sharingCount", "todoCount", "taskCount", "attachmentCount",
						"goldRewardCount" }) {
					post.addProperty(count, "0");
				}
				String id = EntityHandlers.createRecord(server, call.user, "Fresh", post);
				return CrmServer.success(id);
			}
		});
		// entityData holding activityId → {success}
		server.handle("mobileFresh/update", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject changes = EntityHandlers.json(call.param("entityData")).getAsJsonObject();
				JsonObject post = EntityHandlers.findRecord(server, "Fresh", Criteria.value(changes, "activityId"));
				if (post == null) {
					return CrmServer.error("该记录不存在或已被删除");
				}
				changes.addProperty("freshType", Criteria.value(post, "freshType"));
				String error = freshFields(server, call, changes);
				if (error != null) {
					return CrmServer.error(error);
				}
				for (Map.Entry<String, JsonElement> e : changes.entrySet()) {
					post.add(e.getKey(), e.getValue());
				}
				post.addProperty("modifiedOn", EntityHandlers.now());
				return CrmServer.success("保存成功");
			}
		});
		// activityId, optionIds ("1,2") → {success}; refused after the deadline, a second time, or above the choice limit
		server.handle("mobileFresh/vote", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject post = EntityHandlers.findRecord(server, "Fresh", call.param("activityId"));
				if (post == null) {
					return CrmServer.error("该记录不存在或已被删除");
				}
				String userId = call.user.get("userId").getAsString();
				String[] chosen = call.param("optionIds").split(",");
				if (!Criteria.value(post, "voteDeadline").isEmpty() && Long.parseLong(Criteria.value(post, "voteDeadline")) < System.currentTimeMillis()) {
					return CrmServer.error("投票已截止");
				}
				if (("," + Criteria.value(post, "voteSuccessUserAndUnit") + ",").contains("," + userId + ",")) {
					return CrmServer.error("您已投过票");
				}
				int limit = "1".equals(Criteria.value(post, "voteType")) ? Integer.parseInt(Criteria.value(post, "voteMultLimit")) : 1;
				if (chosen.length > limit) {
					return CrmServer.error("最多选择" + limit + "项");
				}
				JsonArray options = EntityHandlers.json(post.get("voteOptions").getAsString()).getAsJsonArray();
				for (JsonElement o : options) {
					JsonObject option = o.getAsJsonObject();
					for (String id : chosen) {
						if (id.equals(Criteria.value(option, "id"))) {
							option.addProperty("voteCount", option.has("voteCount") ? option.get("voteCount").getAsInt() + 1 : 1);
							String users = option.has("voteUsers") ? option.get("voteUsers").getAsString() : "";
							option.addProperty("voteUsers", users.isEmpty() ? call.user.get("userName").getAsString() : users + "," + call.user.get("userName").getAsString());
						}
					}
				}
				post.addProperty("voteOptions", options.toString());
				String names = post.has("voteSuccessUserAndUnit") ? post.get("voteSuccessUserAndUnit").getAsString() : "";
				String ids = post.has("voteSuccessUserAndUnit-value") ? post.get("voteSuccessUserAndUnit-value").getAsString() : "";
				post.addProperty("voteSuccessUserAndUnit", names.isEmpty() ? call.user.get("userName").getAsString() : names + "," + call.user.get("userName").getAsString());
				post.addProperty("voteSuccessUserAndUnit-value", ids.isEmpty() ? userId : ids + "," + userId);
				return CrmServer.success("投票成功");
			}
		});
		// → [{menuLabel, menuURL}] the feed's post types; menuURL is NewFreshActivity's dynamic_type
		server.handle("mobileFresh/getTypeMenus", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				return server.data().getAsJsonObject("menus").get("freshTypeMenus");
			}
		});
		// → [{label, value}] the last 4 weeks (value: the Monday) / months (value: the 1st), newest first
		server.handle("mobileFresh/getWeekReportDateList", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				return periods(Calendar.WEEK_OF_YEAR);
			}
		});
		server.handle("mobileFresh/getMonthReportDateList", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				return periods(Calendar.MONTH);
			}
		});
		// type (day|week|month) → {reportLastView, items:[{itemLabel, itemValue}]}: the user's records created in the period
		server.handle("mobileFresh/loadReportStatisticsItemsByType", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				String[] range = range(call.param("type"), new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
				JsonArray items = new JsonArray();
				for (String entity : new String[] { "Account", "Contact", "Activity" }) {
					int n = new Criteria("(createdBy = '" + call.user.get("userName").getAsString().replace("'", "''") + "') and (createdOn >= '"
							+ range[0] + "') and (createdOn <= '" + range[1] + " 23:59:59')", null).filter(EntityHandlers.records(server, entity)).size();
					JsonObject item = new JsonObject();
					item.addProperty("itemLabel", "新增" + EntityHandlers.metadata(server, entity).get("entityLabel").getAsString());
					item.addProperty("itemValue", String.valueOf(n));
					items.add(item);
				}
				JsonObject answer = new JsonObject();
				answer.addProperty("reportLastView", "统计周期：<br>" + range[0] + " 至 " + range[1]);
				answer.add("items", items);
				return answer;
			}
		});
	}

	/** The user's like of the post, or null. */
	static JsonObject myLike(CrmServer server, JsonObject user, String postId) {
		List<JsonObject> likes = new Criteria("(objectId = '" + postId.replace("'", "''") + "') and (createdBy = '"
				+ user.get("userId").getAsString().replace("'", "''") + "')", null).filter(EntityHandlers.records(server, "MyLike"));
		return likes.isEmpty() ? null : likes.get(0);
	}

	/** What a list row computes for the caller: the type's code, attachment sizes, shares, a post's myLikeFlag/myLikeId and comment count, an approval's counts. */
	static void completeRow(CrmServer server, JsonObject user, String entity, JsonObject record, JsonObject row) {
		entity = EntityHandlers.alias(entity);
		for (String key : new String[] { "attachmentFileSizes", "voiceDurations" }) {
			// the sizes and lengths that go with attachmentFileUrl / voiceFileUrl ('|||'-separated), kept with the record
			row.addProperty(key, Criteria.value(record, key));
		}
		for (String f : new String[] { "accountId", "contactId", "principalId", "relateId", "trackProgress", "reportApprover", "askRewardUser",
				"askUserAndUnit", "voteUserAndUnit", "voteSuccessUserAndUnit", "noticeUserAndUnit", "noticeReceiptUserAndUnit" }) {
			// a requested lookup with no value still has its id companion
			if (row.has(f) && !row.has(f + "-value")) {
				row.addProperty(f + "-value", "");
			}
		}
		// the ids and names the record is shared with
		row.addProperty("sharingAtId", record.has("sharingAtId") ? Criteria.value(record, "sharingAtId") : "{}");
		if (row.has("systemTypeCode") && record.has("systemTypeCode-value")) {
			// the lists read the type's code under its own name and its text under -label
			row.addProperty("systemTypeCode-label", record.get("systemTypeCode").getAsString());
			row.addProperty("systemTypeCode", Criteria.value(record, "systemTypeCode"));
		}
		if ("Fresh".equals(entity) && user != null) {
			JsonObject like = myLike(server, user, Criteria.value(record, "activityId"));
			row.addProperty("myLikeFlag", like == null ? "0" : "1");
			row.addProperty("myLikeId", like == null ? "" : Criteria.value(like, "myLikeId"));
			row.addProperty("commentCount", String.valueOf(new Criteria("objectId = '" + Criteria.value(record, "activityId").replace("'", "''") + "'", null)
					.filter(EntityHandlers.records(server, "Comment")).size()));
		} else if ("Approval".equals(entity)) {
			String id = Criteria.value(record, "approvalId");
			row.addProperty("commentCount", String.valueOf(new Criteria("objectId = '" + id.replace("'", "''") + "'", null)
					.filter(EntityHandlers.records(server, "Comment")).size()));
			row.addProperty("historyCount", String.valueOf(record.has("histories") ? record.getAsJsonArray("histories").size() : 0));
			row.addProperty("sharingCount", String.valueOf(record.has("sharingAtId") ? EntityHandlers.json(Criteria.value(record, "sharingAtId")).getAsJsonObject().size() : 0));
		}
	}

	/** An event's lookups and codes from the ids the app sends: account, contact, principal, type, progress, shares. */
	private static JsonObject fill(CrmServer server, CrmServer.Call call, JsonObject record) {
		for (String f : new String[] { "accountId", "contactId", "principalId" }) {
			JsonObject target = EntityHandlers.byId(server, Criteria.value(record, f));
			if (target != null) {
				record.addProperty(f + "-value", Criteria.value(record, f));
				record.addProperty(f, target.has("userName") ? target.get("userName").getAsString()
						: Criteria.value(target, f.equals("accountId") ? "accountName" : "contactName"));
			}
		}
		String code = Criteria.value(record, "systemTypeCode");
		for (JsonElement e : EntityHandlers.field(server, "Activity", "systemTypeCode").getAsJsonArray("listEntries")) {
			if (e.getAsJsonObject().get("value").getAsString().equals(code)) {
				record.addProperty("systemTypeCode", e.getAsJsonObject().get("label").getAsString());
				record.addProperty("systemTypeCode-value", code);
			}
		}
		for (JsonElement e : EntityHandlers.field(server, "Activity", "trackProgress").getAsJsonArray("listEntries")) {
			if (e.getAsJsonObject().get("value").getAsString().equals(call.param("progressValue"))) {
				record.addProperty("trackProgress", e.getAsJsonObject().get("label").getAsString());
				record.addProperty("trackProgress-value", call.param("progressValue"));
			}
		}
		if (!call.param("sharedUserIds").isEmpty() || !call.param("sharedBizUnitIds").isEmpty()) {
			JsonObject shared = new JsonObject();
			for (String list : new String[] { call.param("sharedUserIds"), call.param("sharedBizUnitIds") }) {
				for (JsonElement id : EntityHandlers.json(list.isEmpty() ? "[]" : list).getAsJsonArray()) {
					JsonObject target = EntityHandlers.byId(server, id.getAsString());
					if (target == null) {
						target = server.find("businessUnits", "businessUnitId", id.getAsString());
					}
					shared.addProperty(id.getAsString(), target == null ? "" : target.has("userName") ? target.get("userName").getAsString()
							: target.get("businessUnitName").getAsString());
				}
			}
			record.addProperty("sharingAtId", shared.toString());
		}
		return record;
	}

	/** Checks a post by its freshType and adds what the server derives (report period, reviewer name); returns the refusal or null. */
	private static String freshFields(CrmServer server, CrmServer.Call call, JsonObject post) {
		int type = Integer.parseInt(Criteria.value(post, "freshType").isEmpty() ? "0" : Criteria.value(post, "freshType"));
		if (type == 2) {
			JsonArray options = EntityHandlers.json(Criteria.value(post, "voteOptions").isEmpty() ? "[]" : Criteria.value(post, "voteOptions")).getAsJsonArray();
			if (options.size() < 2) {
				return "投票选项不能少于2个";
			}
			for (int i = 0; i < options.size(); i++) {
				JsonObject option = options.get(i).getAsJsonObject();
				option.addProperty("id", String.valueOf(i + 1));
				option.addProperty("voteCount", 0);
			}
			post.addProperty("voteOptions", options.toString());
		} else if (type >= 4 && type <= 6) {
			JsonObject reviewer = server.find("users", "userId", Criteria.value(post, "reportApprover"));
			if (reviewer == null) {
				return "请选择点评人";
			}
			post.addProperty("reportApprover-value", reviewer.get("userId").getAsString());
			post.addProperty("reportApprover", reviewer.get("userName").getAsString());
			String[] range = range(type == 6 ? "day" : type == 4 ? "week" : "month", call.param("reportTime"));
			post.addProperty("reportTimeSel", call.param("reportTime"));
			post.addProperty("reportStartTime", range[0]);
			post.addProperty("reportEndTime", range[1]);
			post.addProperty("reportStatus", "0");
		}
		return null;
	}

	/** First and last day ("yyyy-MM-dd") of the day, week (Monday to Sunday) or month holding date. */
	static String[] range(String type, String date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(format.parse(date));
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException("报告时间无效: " + date);
		}
		if ("week".equals(type)) {
			c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
		} else if ("month".equals(type)) {
			c.set(Calendar.DAY_OF_MONTH, 1);
		}
		String start = format.format(c.getTime());
		if ("week".equals(type)) {
			c.add(Calendar.DAY_OF_MONTH, 6);
		} else if ("month".equals(type)) {
			c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		}
		return new String[] { start, format.format(c.getTime()) };
	}

	private static JsonArray periods(int unit) {
		JsonArray list = new JsonArray();
		Calendar c = Calendar.getInstance();
		String type = unit == Calendar.MONTH ? "month" : "week";
		for (int i = 0; i < 4; i++) {
			String[] range = range(type, new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
			JsonObject item = new JsonObject();
			item.addProperty("label", range[0] + " 至 " + range[1]);
			item.addProperty("value", range[0]);
			list.add(item);
			c.add(unit, -1);
		}
		return list;
	}
}
