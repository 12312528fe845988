// Stand-in for the app's CRM server: duplicates, privileges, record menus and counts, search, drafts, assigning, high seas and the small
// per-user paths (notifications, gold, business units to assign, dialling, nearby accounts).
package com.velnorel.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Privileges: a code is an entity's privilegeBase * 10 + an action (1 create, 2 read, 3 write, 4 delete, 5 share, 6 assign, ...);
 * the user's role (data.roles) lists the actions it may take; one without action 4 may change only records it owns. A user may also hold
 * codes of their own (data.users[].privileges), such as 3320, the old home's card scans.
 */
class RecordHandlers {

	static void register(final CrmServer server) {
		// entityName, entityData [, recordId on update] → {result} | {repeat:{forbidSave, cover, create, rem:{title, data}}}
		server.handle("mobileRepeat/checkRepeat", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject data = EntityHandlers.json(call.param("entityData")).getAsJsonObject();
				if (duplicates(server, call.param("entityName"), data, call.param("recordId")).isEmpty()) {
					JsonObject answer = new JsonObject();
					answer.addProperty("result", "true");
					return answer;
				}
				return repeatAnswer(server, call.user, call.param("entityName"), data, call.param("recordId"));
			}
		});
		// entityName, coverIds ("a,b"), entityData → the duplicates get the form's values
		CrmServer.Handler cover = new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject data = EntityHandlers.json(call.param("entityData")).getAsJsonObject();
				JsonObject answer = CrmServer.success("覆盖成功");
				for (String id : call.param("coverIds").split(",")) {
					JsonObject record = EntityHandlers.findRecord(server, call.param("entityName"), id.trim());
					if (record == null || !allowed(server, call.user, code(server, call.param("entityName"), 3), record)) {
						return CrmServer.error("无权覆盖该记录");
					}
					for (Map.Entry<String, JsonElement> e : data.entrySet()) {
						String key = e.getKey().substring(e.getKey().indexOf('.') + 1);
						if (!e.getValue().isJsonNull() && !e.getValue().getAsString().isEmpty()) {
							record.add(key, e.getValue());
						}
					}
					record.addProperty("modifiedOn", EntityHandlers.now());
					answer.addProperty("entityId", id.trim());
				}
				return answer;
			}
		};
		server.handle("mobileRepeat/coverRecord", true, cover);
		server.handle("mobileApp/coverRecord", true, cover);
		// Account.<field> params → {result: "true" when an account of that name exists}
		server.handle("mobileApp/checkAccountRepeat", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject data = new JsonObject();
				data.addProperty("accountName", call.param("Account.accountName"));
				JsonObject answer = new JsonObject();
				answer.addProperty("result", String.valueOf(!duplicates(server, "Account", data, null).isEmpty()));
				return answer;
			}
		});
		// entityName → {entity: label} of the entities with a lookup field to it (its related records)
		server.handle("mobileApp/queryAllEntityies", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject answer = new JsonObject();
				for (Map.Entry<String, JsonElement> e : server.data().getAsJsonObject("entities").entrySet()) {
					for (JsonElement f : e.getValue().getAsJsonObject().getAsJsonArray("fields")) {
						if (f.getAsJsonObject().has("lookupEntity") && f.getAsJsonObject().get("lookupEntity").getAsString().equals(call.param("entityName"))) {
							answer.add(e.getKey(), e.getValue().getAsJsonObject().get("entityLabel"));
						}
					}
				}
				return answer;
			}
		});
		// pCodeList (JSON int array), objectId → {code: bool} for every code
		CrmServer.Handler privileges = new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject record = EntityHandlers.byId(server, call.param("objectId"));
				JsonObject answer = new JsonObject();
				for (JsonElement c : EntityHandlers.json(call.param("pCodeList").isEmpty() ? "[]" : call.param("pCodeList")).getAsJsonArray()) {
					answer.addProperty(c.getAsString(), allowed(server, call.user, c.getAsInt(), record));
				}
				return answer;
			}
		};
		server.handle("mobileApp/checkPrivileges", true, privileges);
		server.handle("mobileApp/checkPrivilegesOn", true, privileges);
		// entityName, objectId → {code: bool} for the entity's create .. assign codes
		server.handle("mobileApp/checkGenericEntityPrivilegeOn", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject record = EntityHandlers.findRecord(server, call.param("entityName"), call.param("objectId"));
				JsonObject answer = new JsonObject();
				for (int action = 1; action <= 6; action++) {
					int code = code(server, call.param("entityName"), action);
					answer.addProperty(String.valueOf(code), allowed(server, call.user, code, record));
				}
				return answer;
			}
		});
		// entity → {create: bool}
		server.handle("mobileApp/checkEntityPrivileges", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject answer = new JsonObject();
				answer.addProperty("create", allowed(server, call.user, code(server, call.param("entity"), 1), null));
				return answer;
			}
		});
		// id, relateEntity → {success} when the record exists and the user may create relateEntity records
		server.handle("mobileCheck/createRelate", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				if (EntityHandlers.byId(server, call.param("id")) == null) {
					return CrmServer.error("该记录不存在或已被删除");
				}
				return allowed(server, call.user, code(server, call.param("relateEntity"), 1), null) ? CrmServer.success("true")
						: CrmServer.error("您没有新建该记录的权限");
			}
		});
		// entityName, entityId → the entity's customMenu with deleted, entityLabel, showLabel, entityIdName, detailEntityName
		server.handle("mobileApp/getCustomMenu", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				String entity = call.param("entityName");
				JsonObject meta = EntityHandlers.metadata(server, entity);
				if (meta == null) {
					return CrmServer.error("未知的实体: " + entity);
				}
				JsonObject record = EntityHandlers.findRecord(server, entity, call.param("entityId"));
				JsonObject answer = meta.has("customMenu") ? meta.getAsJsonObject("customMenu").deepCopy() : new JsonObject();
				answer.addProperty("deleted", record == null);
				answer.addProperty("entityLabel", meta.get("entityLabel").getAsString());
				answer.addProperty("showLabel", record == null ? "" : Criteria.value(record, FormHandlers.nameField(server, entity)));
				answer.addProperty("entityIdName", EntityHandlers.idFieldName(server, entity));
				JsonObject layout = meta.getAsJsonObject("layout");
				answer.addProperty("detailEntityName", layout.has("detailEntityName") ? layout.get("detailEntityName").getAsString() : "");
				for (String key : new String[] { "showMenuCriteria", "relateItemsMap", "referenceFieldNameMap", "accountReferenceFieldNameMap",
						"recordMenuShowFields" }) {
					if (!answer.has(key)) {
						answer.add(key, new JsonObject());
					}
				}
				for (String key : new String[] { "showMenu", "recordMenu" }) {
					if (!answer.has(key)) {
						answer.add(key, new JsonArray());
					}
				}
				return answer;
			}
		});
		// id (a record) → {workFlow, workFlowSteps}: its entity's work flow, with each step's state for the record; no steps when it has none
		server.handle("mobileWorkFlow/getWorkFlows", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject flow = WorkFlowHandlers.workFlowOf(server, call.param("id"));
				if (flow != null) {
					return flow;
				}
				JsonObject answer = new JsonObject();
				answer.add("workFlowSteps", new JsonArray());
				return answer;
			}
		});
		// id, recordCounts ("A,B") → {A: n, B: n}: records of A matching the record's showMenuCriteria for A (else referring to id)
		server.handle("mobileApp/queryRecordCount", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				String id = call.param("id");
				JsonObject menu = null;
				for (Map.Entry<String, JsonElement> e : server.data().getAsJsonObject("entities").entrySet()) {
					if (EntityHandlers.findRecord(server, e.getKey(), id) != null && e.getValue().getAsJsonObject().has("customMenu")) {
						menu = e.getValue().getAsJsonObject().getAsJsonObject("customMenu").getAsJsonObject("showMenuCriteria");
					}
				}
				JsonObject answer = new JsonObject();
				for (String name : call.param("recordCounts").split(",")) {
					name = name.trim();
					JsonArray records = EntityHandlers.records(server, name);
					int count = 0;
					if (menu != null && menu.has(name)) {
						count = new Criteria(String.format(menu.get(name).getAsString(), id.replace("'", "''")),
								server.data().getAsJsonObject("records")).filter(records).size();
					} else if (records != null) {
						for (JsonElement r : records) {
							count += r.toString().contains("\"" + id + "\"") ? 1 : 0;
						}
					}
					if (!name.isEmpty()) {
						answer.addProperty(name, count);
					}
				}
				return answer;
			}
		});
		// entityNames ("A,B") → {A: [{name, criteria}]}
		server.handle("mobileApp/queryMobileListFilter", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject answer = new JsonObject();
				for (String name : call.param("entityNames").split(",")) {
					JsonObject meta = EntityHandlers.metadata(server, name.trim());
					answer.add(name.trim(), meta != null && meta.has("listFilters") ? meta.get("listFilters") : new JsonArray());
				}
				return answer;
			}
		});
		// entity → [field]: the fields the list can be searched by
		server.handle("mobileApp/getSearchFieldsInMobile", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				return searchFields(server, call.param("entity"), false);
			}
		});
		// entityName → [{label}]
		server.handle("mobileApp/getDefaultSearchFields", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				return searchFields(server, call.param("entityName"), true);
			}
		});
		// entityName, q → {success: criteria matching q in any search field ("" when q is empty)}
		server.handle("mobileApp/buildDefaultSearchCriteria", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				StringBuilder criteria = new StringBuilder();
				for (JsonElement f : searchFields(server, call.param("entityName"), false)) {
					criteria.append(criteria.length() == 0 ? "(" : " or ").append(f.getAsJsonObject().get("fieldName").getAsString())
							.append(" like '%").append(call.param("q").replace("'", "''")).append("%'");
				}
				return CrmServer.success(call.param("q").trim().isEmpty() || criteria.length() == 0 ? "" : criteria.append(")").toString());
			}
		});
		// entityData ("Account.f"/"Contact.f"), repeatType "check"|"new" → {repeat} | {entityId, accountName, accountId, contactName, contactId};
		// entityId is the account's when the form created one, else the contact's
		server.handle("mobileApp/newCreateAccountAndContact", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject account = new JsonObject();
				JsonObject contact = new JsonObject();
				for (Map.Entry<String, JsonElement> e : EntityHandlers.json(call.param("entityData")).getAsJsonObject().entrySet()) {
					(e.getKey().startsWith("Contact.") ? contact : account).add(e.getKey().substring(e.getKey().indexOf('.') + 1), e.getValue());
				}
				// the contact's account: the id the form sends as Contact.accountId (without it, the account named Account.accountName)
				String accountId = contact.has("accountId") ? Criteria.value(contact, "accountId") : "";
				if (accountId.isEmpty() && "check".equals(call.param("repeatType")) && !duplicates(server, "Account", account, null).isEmpty()) {
					return repeatAnswer(server, call.user, "Account", account, null);
				}
				boolean newAccount = accountId.isEmpty();
				if (newAccount) {
					accountId = EntityHandlers.createRecord(server, call.user, "Account", account);
				}
				JsonObject owner = EntityHandlers.findRecord(server, "Account", accountId);
				if (owner == null) {
					return CrmServer.error("该客户不存在或已被删除");
				}
				contact.addProperty("accountId", owner.get("accountName").getAsString());
				contact.addProperty("accountId-value", accountId);
				String contactId = EntityHandlers.createRecord(server, call.user, "Contact", contact);
				JsonObject answer = new JsonObject();
				answer.addProperty("entityId", newAccount ? accountId : contactId);
				answer.addProperty("accountId", accountId);
				answer.addProperty("accountName", owner.get("accountName").getAsString());
				answer.addProperty("contactId", contactId);
				answer.addProperty("contactName", Criteria.value(contact, "contactName"));
				return answer;
			}
		});
		// entityName, entityData, relativeId, [detailData], [draftId] → {success, draftId}; kept in data.drafts
		server.handle("draft/setDraft", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject draft = new JsonObject();
				String id = call.param("draftId").isEmpty() ? "draft-" + UUID.randomUUID() : call.param("draftId");
				removeDraft(server, id);
				draft.addProperty("draftId", id);
				draft.addProperty("userId", call.user.get("userId").getAsString());
				draft.addProperty("modifiedOn", EntityHandlers.now());
				for (String key : new String[] { "entityName", "relativeId", "entityData", "detailData" }) {
					draft.addProperty(key, call.param(key));
				}
				server.data().getAsJsonArray("drafts").add(draft);
				JsonObject answer = CrmServer.success("保存草稿成功");
				answer.addProperty("draftId", id);
				return answer;
			}
		});
		// → [{draftId, entityName, entityLabel, recordName, modifiedOn, mainData:{entityData}, detailData:[rows]}]: the user's drafts, newest first
		server.handle("draft/getDraftList", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonArray list = new JsonArray();
				JsonArray drafts = server.data().getAsJsonArray("drafts");
				for (int i = drafts.size() - 1; i >= 0; i--) {
					JsonObject draft = drafts.get(i).getAsJsonObject();
					if (!Criteria.value(draft, "userId").equals(call.user.get("userId").getAsString())) {
						continue;
					}
					String entity = Criteria.value(draft, "entityName");
					JsonObject meta = EntityHandlers.metadata(server, entity);
					JsonObject data = EntityHandlers.json(Criteria.value(draft, "entityData")).getAsJsonObject();
					String nameField = FormHandlers.nameField(server, entity);
					JsonObject row = new JsonObject();
					for (String key : new String[] { "draftId", "entityName", "modifiedOn" }) {
						row.addProperty(key, Criteria.value(draft, key));
					}
					row.addProperty("entityLabel", meta == null ? entity : meta.get("entityLabel").getAsString());
					row.addProperty("recordName", data.has(nameField) ? Criteria.value(data, nameField) : Criteria.value(data, entity + "." + nameField));
					JsonObject mainData = new JsonObject();
					mainData.addProperty("entityData", Criteria.value(draft, "entityData"));
					row.add("mainData", mainData);
					if (!Criteria.value(draft, "detailData").isEmpty()) {
						row.add("detailData", EntityHandlers.json(Criteria.value(draft, "detailData")));
					}
					list.add(row);
				}
				return list;
			}
		});
		server.handle("draft/removeDraft", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				return removeDraft(server, call.param("draftId")) ? CrmServer.success("删除成功") : CrmServer.error("草稿不存在");
			}
		});
		// ids, entity, owningUser (user id or name) → the records' owner becomes that user
		server.handle("mobileApp/assign", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject to = user(server, call.param("owningUser"));
				for (JsonObject record : owned(server, call, 6)) {
					if (to == null || record == null) {
						return CrmServer.error(to == null ? "请选择负责人" : "无权分配该记录");
					}
					record.addProperty("owningUser", to.get("userName").getAsString());
					record.addProperty("owningUser-value", to.get("userId").getAsString());
				}
				return CrmServer.success("分配成功");
			}
		});
		// ids, entity, owningUser (users, comma-joined) → each user is added to the records' sharingAt ("@name ...")
		server.handle("mobileApp/shareRecord", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				for (String one : call.param("owningUser").split(",")) {
					JsonObject to = user(server, one.trim());
					for (JsonObject record : owned(server, call, 5)) {
						if (to == null || record == null) {
							return CrmServer.error(to == null ? "请选择共享人" : "无权共享该记录");
						}
						String shared = Criteria.value(record, "sharingAt");
						String name = "@" + to.get("userName").getAsString();
						record.addProperty("sharingAt", shared.contains(name) ? shared : (shared + " " + name).trim());
					}
				}
				return CrmServer.success("共享成功");
			}
		});
		// → [{highSeaId, highSeaName}]: the high seas the user belongs to
		server.handle("mobileAccountPool/getOwnHighSeas", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				return ownHighSeas(server, call.user);
			}
		});
		server.handle("mobileApp/getHighSea", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				return CrmServer.success(ownHighSeas(server, call.user).toString());
			}
		});
		// id (an account): pickup/retweet take it from its high sea to the user; release puts it back in the user's first high sea;
		// transAccountPool/transAccoutPoolFromAccountPool (+ highSea) move it into that high sea.
		for (final String path : new String[] { "mobileAccountPool/pickup", "mobileAccountPool/retweet", "mobileAccountPool/release",
				"mobileApp/transAccountPool", "mobileAccountPool/transAccoutPoolFromAccountPool" }) {
			server.handle(path, true, new CrmServer.Handler() {
				@Override
				public JsonElement handle(CrmServer.Call call) {
					JsonObject account = EntityHandlers.findRecord(server, "Account", call.param("id"));
					JsonArray own = ownHighSeas(server, call.user);
					String seaId = path.endsWith("release") && own.size() > 0 ? own.get(0).getAsJsonObject().get("highSeaId").getAsString()
							: call.param("highSea");
					JsonObject sea = server.find("highSeas", "highSeaId", seaId);
					if (account == null) {
						return CrmServer.error("该记录不存在或已被删除");
					}
					if (path.endsWith("pickup") || path.endsWith("retweet")) {
						if (Criteria.value(account, "owningHighSea").isEmpty()) {
							return CrmServer.error("该客户不在公海中");
						}
						account.remove("owningHighSea");
						account.remove("owningHighSea-value");
						account.addProperty("owningUser", call.user.get("userName").getAsString());
						account.addProperty("owningUser-value", call.user.get("userId").getAsString());
						return CrmServer.success("申领成功");
					}
					if (sea == null) {
						return CrmServer.error("请选择公海");
					}
					account.addProperty("owningHighSea", sea.get("highSeaName").getAsString());
					account.addProperty("owningHighSea-value", seaId);
					account.remove("owningUser");
					account.remove("owningUser-value");
					return CrmServer.success("已转入" + sea.get("highSeaName").getAsString());
				}
			});
		}
		// The body holds a "1" only when the user has unread notifications.
		server.handle("mobileApp/isHasMessageNotifications", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				boolean unread = false;
				for (JsonElement n : EntityHandlers.records(server, "Notification")) {
					unread |= Criteria.value(n.getAsJsonObject(), "userId").equals(call.user.get("userId").getAsString())
							&& "0".equals(Criteria.value(n.getAsJsonObject(), "isRead"));
				}
				JsonObject answer = new JsonObject();
				answer.addProperty("unread", unread ? 1 : 0);
				return answer;
			}
		});
		server.handle("mobileApp/getUserGoldValue", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject answer = new JsonObject();
				answer.addProperty("userGoldValue", call.user.has("goldValue") ? call.user.get("goldValue").getAsString() : "0");
				return answer;
			}
		});
		server.handle("mobileApp/getUserGoldPool", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject answer = new JsonObject();
				answer.add("userGoldPool", server.data().get("goldPool"));
				return answer;
			}
		});
		// searchText, firstResult, maxResults → {bizList:[{fieldsMap:{name:{value}, businessUnitId:{value}}}]}
		server.handle("mobileApp/tbbAssignBizunit", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonArray list = new JsonArray();
				int skip = EntityHandlers.intParam(call, "firstResult", 0);
				for (JsonElement e : server.data().getAsJsonArray("businessUnits")) {
					JsonObject unit = e.getAsJsonObject();
					if (unit.get("name").getAsString().contains(call.param("searchText")) && skip-- <= 0
							&& list.size() < EntityHandlers.intParam(call, "maxResults", 50)) {
						JsonObject fields = new JsonObject();
						for (String key : new String[] { "name", "businessUnitId" }) {
							JsonObject value = new JsonObject();
							value.add("value", unit.get(key));
							fields.add(key, value);
						}
						JsonObject item = new JsonObject();
						item.add("fieldsMap", fields);
						list.add(item);
					}
				}
				JsonObject answer = new JsonObject();
				answer.add("bizList", list);
				return answer;
			}
		});
		// msgContent (the number) → {nullNumber} | {commonUser} (no call-centre seat: the phone's dialler) | {success}
		server.handle("Dial/dialWithMobile", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject answer = new JsonObject();
				if (call.param("msgContent").trim().isEmpty()) {
					answer.addProperty("nullNumber", "号码为空");
				} else if (!call.user.has("dialToken")) {
					answer.addProperty("commonUser", "true");
				} else {
					answer.addProperty("success", "正在呼叫 " + call.param("msgContent"));
				}
				return answer;
			}
		});
		// latitude, longitude (accounts within 5 km, nearest first) | city, address (accounts of that city) → [{accountId, accountName, address, phone}]
		server.handle("mobileApp/queryNearbyAccounts", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				List<double[]> found = new ArrayList<double[]>();
				JsonArray accounts = EntityHandlers.records(server, "Account");
				for (int i = 0; i < accounts.size(); i++) {
					JsonObject a = accounts.get(i).getAsJsonObject();
					if (call.param("latitude").isEmpty()) {
						if (!call.param("city").isEmpty() && Criteria.value(a, "city").equals(call.param("city").replaceAll("市$", ""))
								|| call.param("city").isEmpty() && !Criteria.value(a, "address").isEmpty()
										&& call.param("address").contains(Criteria.value(a, "city"))) {
							found.add(new double[] { 0, i });
						}
					} else if (!Criteria.value(a, "latitude").isEmpty()) {
						double dLat = Math.toRadians(Double.parseDouble(Criteria.value(a, "latitude")) - Double.parseDouble(call.param("latitude")));
						double dLng = Math.toRadians(Double.parseDouble(Criteria.value(a, "longitude")) - Double.parseDouble(call.param("longitude")))
								* Math.cos(Math.toRadians(Double.parseDouble(call.param("latitude"))));
						double km = 6371 * Math.sqrt(dLat * dLat + dLng * dLng);
						if (km <= 5) {
							found.add(new double[] { km, i });
						}
					}
				}
				java.util.Collections.sort(found, new java.util.Comparator<double[]>() {
					@Override
					public int compare(double[] x, double[] y) {
						return Double.compare(x[0], y[0]);
					}
				});
				JsonArray rows = new JsonArray();
				for (double[] f : found) {
					rows.add(EntityHandlers.row(server, accounts.get((int) f[1]).getAsJsonObject(), "accountId",
							new String[] { "accountName", "address", "phone" }));
				}
				return rows;
			}
		});
	}

	/** The records of entity whose name field holds the same text as data's (keys "f" or "Entity.f"), other than excludeId. */
	static List<JsonObject> duplicates(CrmServer server, String entity, JsonObject data, String excludeId) {
		String nameField = FormHandlers.nameField(server, entity);
		String name = data.has(nameField) ? data.get(nameField).getAsString() : data.has(entity + "." + nameField)
				? data.get(entity + "." + nameField).getAsString() : "";
		List<JsonObject> found = new ArrayList<JsonObject>();
		JsonArray records = EntityHandlers.records(server, entity);
		for (JsonElement e : records == null || name.trim().isEmpty() ? new JsonArray() : records) {
			JsonObject r = e.getAsJsonObject();
			if (Criteria.value(r, nameField).trim().equalsIgnoreCase(name.trim())
					&& !Criteria.value(r, EntityHandlers.idFieldName(server, entity)).equals(excludeId)) {
				found.add(r);
			}
		}
		return found;
	}

	/**
	 * {repeat:{forbidSave, cover, create, rem:{title:{field: label}, data:[{field: value, recordId}]}}}; for Account and Contact each
	 * data item is {recordId, rrb:{fields:[{fieldName, value}]}} (id first). Saving anyway needs the entity's action 9.
	 */
	static JsonObject repeatAnswer(CrmServer server, JsonObject user, String entity, JsonObject data, String excludeId) {
		String nameField = FormHandlers.nameField(server, entity);
		String idField = EntityHandlers.idFieldName(server, entity);
		boolean accountStyle = "Account".equals(entity) || "Contact".equals(entity);
		JsonObject title = new JsonObject();
		title.addProperty(nameField, EntityHandlers.field(server, entity, nameField).get("displayLabel").getAsString());
		title.addProperty("owningUser", "负责人");
		JsonArray rows = new JsonArray();
		for (JsonObject r : duplicates(server, entity, data, excludeId)) {
			JsonObject row = new JsonObject();
			row.addProperty(nameField, Criteria.value(r, nameField));
			row.addProperty("owningUser", r.has("owningUser") ? r.get("owningUser").getAsString() : "");
			row.addProperty("recordId", Criteria.value(r, idField));
			if (accountStyle) {
				JsonArray fields = new JsonArray();
				for (String f : new String[] { idField, nameField }) {
					JsonObject field = new JsonObject();
					field.addProperty("fieldName", f);
					field.addProperty("value", Criteria.value(r, f));
					fields.add(field);
				}
				JsonObject rrb = new JsonObject();
				rrb.add("fields", fields);
				row.add("rrb", rrb);
			}
			rows.add(row);
		}
		JsonObject rem = new JsonObject();
		rem.add("title", title);
		rem.add("data", rows);
		JsonObject repeat = new JsonObject();
		boolean forbid = !allowed(server, user, code(server, entity, 9), null);
		repeat.addProperty("forbidSave", forbid);
		repeat.addProperty("cover", allowed(server, user, code(server, entity, 3), null));
		repeat.addProperty("create", !forbid);
		repeat.add("rem", rem);
		JsonObject answer = new JsonObject();
		answer.add("repeat", repeat);
		return answer;
	}

	static int code(CrmServer server, String entity, int action) {
		JsonObject meta = EntityHandlers.metadata(server, entity);
		return (meta != null && meta.has("privilegeBase") ? meta.get("privilegeBase").getAsInt() : 0) * 10 + action;
	}

	/** Whether the user holds the code of their own or their role takes its action; on another user's record, one without action 4 may only create and read. */
	static boolean allowed(CrmServer server, JsonObject user, int code, JsonObject record) {
		if (user.has("privileges") && user.getAsJsonArray("privileges").contains(new JsonPrimitive(code))) {
			return true;
		}
		JsonObject role = server.data().getAsJsonObject("roles").getAsJsonObject(user.get("roleId").getAsString());
		if (role == null || !role.getAsJsonArray("actions").contains(new JsonPrimitive(code % 10))) {
			return false;
		}
		return record == null || code % 10 <= 2 || role.getAsJsonArray("actions").contains(new JsonPrimitive(4))
				|| Criteria.value(record, "owningUser").equals(user.get("userId").getAsString());
	}

	/** The search fields of entity (its metadata's searchFields, else its name field), as full fields or as [{label}]. */
	static JsonArray searchFields(CrmServer server, String entity, boolean labelsOnly) {
		JsonObject meta = EntityHandlers.metadata(server, entity);
		JsonArray names = meta == null ? new JsonArray() : meta.has("searchFields") ? meta.getAsJsonArray("searchFields") : new JsonArray();
		if (meta != null && names.size() == 0) {
			names.add(FormHandlers.nameField(server, entity));
		}
		JsonArray out = new JsonArray();
		for (JsonElement name : names) {
			JsonObject field = FormHandlers.fullField(entity, EntityHandlers.field(server, entity, name.getAsString()));
			// the data type as the lists read it (a number or date gets its range filter)
			String type = field.get("fieldType").getAsString();
			field.addProperty("fieldType", "Number".equals(type) ? "decimal" : !"DatePicker".equals(type) ? type
					: "datetime".equals(Criteria.value(field, "dateType")) ? "DateTime" : "Date");
			if (labelsOnly) {
				JsonObject label = new JsonObject();
				label.add("label", field.get("displayLabel"));
				out.add(label);
			} else {
				out.add(field);
			}
		}
		return out;
	}

	/** The records of the call's ids (entity "entity"), each null when missing or when the user may not take the action on it. */
	private static List<JsonObject> owned(CrmServer server, CrmServer.Call call, int action) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (String id : call.param("ids").split(",")) {
			JsonObject r = EntityHandlers.findRecord(server, call.param("entity"), id.trim());
			out.add(r != null && allowed(server, call.user, code(server, call.param("entity"), action), r) ? r : null);
		}
		return out;
	}

	private static JsonObject user(CrmServer server, String idOrName) {
		JsonObject u = server.find("users", "userId", idOrName);
		return u != null ? u : server.find("users", "userName", idOrName);
	}

	private static JsonArray ownHighSeas(CrmServer server, JsonObject user) {
		JsonArray own = new JsonArray();
		for (JsonElement e : server.data().getAsJsonArray("highSeas")) {
			if (e.getAsJsonObject().getAsJsonArray("members").contains(user.get("userName"))) {
				JsonObject sea = new JsonObject();
				sea.add("highSeaId", e.getAsJsonObject().get("highSeaId"));
				sea.add("highSeaName", e.getAsJsonObject().get("highSeaName"));
				own.add(sea);
			}
		}
		return own;
	}

	private static boolean removeDraft(CrmServer server, String id) {
		JsonObject draft = server.find("drafts", "draftId", id);
		return draft != null && server.data().getAsJsonArray("drafts").remove(draft);
	}
}
