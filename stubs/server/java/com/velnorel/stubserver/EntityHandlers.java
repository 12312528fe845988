// Stand-in for the app's CRM server: entity metadata (fields, layouts, pick lists), records and their list views.
package com.velnorel.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Records live in data.records.&lt;entityName&gt; (User and BusinessUnit in data.users and data.businessUnits); an entity's
 * metadata in data.entities.&lt;entityName&gt; {entityLabel, idFieldName, fields, layout}. A record's lookup or pick list
 * field f keeps its display text in f and its id or code in "f-value".
 */
class EntityHandlers {

	static void register(final CrmServer server) {
		// firstResult, maxResults, entityName, fieldNames ("a@@@b"), criteria → {fieldList:[{fieldName, readable}], data:[rows]};
		// Account rows also carry contactNum, and the answer "contacts": {accountId: [Contact rows]} for every account listed.
		server.handle("mobileApp/queryListView", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				String entity = call.param("entityName");
				JsonArray records = records(server, entity);
				if (records == null) {
					return CrmServer.error("未知的实体: " + entity);
				}
				String criteria = call.param("criteria");
				if ("Fresh".equals(alias(entity)) && !criteria.matches("(?is).*\\border\\s+by\\b.*")) { // the feed: newest first
					criteria += " order by createdOn desc";
				}
				List<JsonObject> rows = new Criteria(criteria, server.data().getAsJsonObject("records")).filter(records);
				if ("AccountPool".equals(entity)) { // only the accounts that lie in a high sea
					for (java.util.Iterator<JsonObject> it = rows.iterator(); it.hasNext();) {
						if (Criteria.value(it.next(), "owningHighSea").isEmpty()) {
							it.remove();
						}
					}
				}
				int first = intParam(call, "firstResult", 0);
				int max = intParam(call, "maxResults", rows.size());
				String[] fieldNames = call.param("fieldNames").isEmpty() ? new String[0] : call.param("fieldNames").split("@@@");
				JsonObject answer = new JsonObject();
				JsonArray fieldList = new JsonArray();
				for (String f : fieldNames) {
					JsonObject field = new JsonObject();
					field.addProperty("fieldName", f);
					field.addProperty("readable", true);
					fieldList.add(field);
				}
				JsonArray data = new JsonArray();
				JsonObject contacts = new JsonObject();
				for (int i = first; i < rows.size() && i < first + max; i++) {
					JsonObject row = row(server, rows.get(i), idFieldName(server, entity), fieldNames);
					WorkHandlers.completeRow(server, call.user, entity, rows.get(i), row);
					if ("Account".equals(entity)) {
						JsonArray own = new JsonArray();
						for (JsonObject c : new Criteria("accountId = '" + row.get("accountId").getAsString().replace("'", "''") + "'", null)
								.filter(records(server, "Contact"))) {
							own.add(row(server, c, "contactId", new String[] { "contactName", "accountId", "mobilePhone", "phone" }));
						}
						contacts.add(row.get("accountId").getAsString(), own);
						row.addProperty("contactNum", String.valueOf(own.size()));
					}
					data.add(row);
				}
				if ("Account".equals(entity)) {
					answer.add("contacts", contacts);
				}
				answer.add("fieldList", fieldList);
				answer.add("data", data);
				return answer;
			}
		});
		// entityName, entityData (JSON map) [, repeatType "check", detailData (JSON list of the detail entity's rows),
		// relativeId (the record whose page it is created from)] → {entityId}
		CrmServer.Handler create = new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				String entity = call.param("entityName");
				if (records(server, entity) == null) {
					return CrmServer.error("未知的实体: " + entity);
				}
				JsonObject record = json(call.param("entityData")).getAsJsonObject();
				if ("check".equals(call.param("repeatType")) && RecordHandlers.duplicates(server, entity, record, null).size() > 0) {
					return RecordHandlers.repeatAnswer(server, call.user, entity, record, null);
				}
				linkRelative(server, entity, record, call.param("relativeId"));
				String id = createRecord(server, call.user, entity, record);
				WorkFlowHandlers.stepSaved(call, record);
				saveDetails(server, call, entity, id);
				JsonObject answer = new JsonObject();
				answer.addProperty("entityId", id);
				return answer;
			}
		};
		for (String path : new String[] { "newCreate", "createWithDetail", "create", "createSalesCard" }) {
			server.handle("mobileApp/" + path, true, create);
		}
		// entityName, entityData (JSON map holding the id field) → {success}
		CrmServer.Handler update = new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				String entity = call.param("entityName");
				JsonObject changes = JsonParser.parseString(call.param("entityData")).getAsJsonObject();
				String idField = idFieldName(server, entity);
				JsonObject record = findRecord(server, entity, changes.has(idField) ? changes.get(idField).getAsString()
						: call.param("entityId"));
				if (record == null) {
					return CrmServer.error("该记录不存在或已被删除");
				}
				for (Map.Entry<String, JsonElement> e : changes.entrySet()) {
					record.add(e.getKey(), e.getValue());
				}
				record.addProperty("modifiedOn", now());
				resolveLookups(server, entity, record);
				FormHandlers.compute(server, entity, record);
				WorkFlowHandlers.stepSaved(call, record);
				keepAttachments(server, call.user, entity, record);
				saveDetails(server, call, entity, record.get(idField).getAsString());
				return CrmServer.success("保存成功");
			}
		};
		server.handle("mobileApp/update", true, update);
		server.handle("mobileApp/updateWithDetail", true, update);
		// entityId → {success}: the record is removed from whichever entity holds it
		server.handle("mobileApp/delete", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject all = server.data().getAsJsonObject("records");
				for (Map.Entry<String, JsonElement> e : all.entrySet()) {
					JsonObject record = findRecord(server, e.getKey(), call.param("entityId"));
					if (record != null) {
						e.getValue().getAsJsonArray().remove(record);
						return CrmServer.success("删除成功");
					}
				}
				return CrmServer.error("该记录不存在或已被删除");
			}
		});
		// entityName, entityId → the entity's metadata with the record's data ({} on a new page)
		server.handle("mobileApp/queryCustomizableLayout", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				String entity = call.param("entityName");
				JsonObject meta = metadata(server, entity);
				if (meta == null) {
					return CrmServer.error("可能尚未设置布局");
				}
				// a work-flow step's history (historyId) is the record the step saved
				String id = call.param("entityId").isEmpty() ? call.param("historyId") : call.param("entityId");
				JsonObject answer = FormHandlers.layoutEntity(server, entity, id.isEmpty());
				JsonObject record = id.isEmpty() ? null : findRecord(server, entity, id);
				answer.add("data", record == null ? new JsonObject() : FormHandlers.formRow(server, entity, record));
				return answer;
			}
		});
		// entityName, fieldName → {success:[{default, displayOrder, label, value}]} (the metadata's entries hold isDefault)
		server.handle("mobileApp/getPickList", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject field = field(server, call.param("entityName"), call.param("fieldName"));
				if (field == null || !field.has("listEntries")) {
					return CrmServer.error("未找到选项列表");
				}
				JsonArray entries = new JsonArray();
				for (JsonElement e : field.getAsJsonArray("listEntries")) {
					JsonObject entry = e.getAsJsonObject().deepCopy();
					entry.addProperty("default", entry.has("isDefault") && entry.remove("isDefault").getAsBoolean());
					entry.addProperty("displayOrder", entries.size() + 1);
					entries.add(entry);
				}
				JsonObject answer = new JsonObject();
				answer.add("success", entries);
				return answer;
			}
		});
	}

	/** A new record of entity from data, owned and created by user; returns its id. */
	static String createRecord(CrmServer server, JsonObject user, String entity, JsonObject record) {
		String id = newId(server, entity);
		record.addProperty(idFieldName(server, entity), id);
		record.addProperty("owningUser", user.get("userName").getAsString());
		record.addProperty("owningUser-value", user.get("userId").getAsString());
		record.addProperty("createdBy", user.get("userName").getAsString());
		record.addProperty("createdOn", now());
		record.addProperty("modifiedOn", now());
		String code = quickCode(Criteria.value(record, FormHandlers.nameField(server, entity)));
		if (!code.isEmpty()) {
			record.addProperty("quickCode", code);
		}
		if (metadata(server, entity) != null && metadata(server, entity).has("useAuditFlow")) {
			record.addProperty("state", "待提交");
			record.addProperty("state-value", "4");
		}
		resolveLookups(server, entity, record);
		FormHandlers.compute(server, entity, record);
		records(server, entity).add(record);
		keepAttachments(server, user, entity, record);
		return id;
	}

	/** One Attachment row per file of each attachment field of the record ('|||'-separated URLs); rows of files gone from the field go too. */
	static void keepAttachments(CrmServer server, JsonObject user, String entity, JsonObject record) {
		String id = Criteria.value(record, idFieldName(server, entity));
		JsonArray attachments = records(server, "Attachment");
		for (JsonElement e : metadata(server, entity) == null ? new JsonArray() : metadata(server, entity).getAsJsonArray("fields")) {
			String f = e.getAsJsonObject().get("fieldName").getAsString();
			if (!"attachment".equalsIgnoreCase(e.getAsJsonObject().get("fieldType").getAsString())) {
				continue;
			}
			List<String> urls = new ArrayList<String>();
			for (String url : Criteria.value(record, f).split("\\|\\|\\|")) {
				if (!url.trim().isEmpty()) {
					urls.add(url.trim());
				}
			}
			for (JsonObject old : new Criteria("", null).filter(attachments)) {
				if (id.equals(Criteria.value(old, "objectId")) && f.equals(Criteria.value(old, "fieldName"))
						&& !urls.remove(Criteria.value(old, "attachmentFileUrl"))) {
					attachments.remove(old);
				}
			}
			for (String url : urls) {
				String name;
				try {
					name = URLDecoder.decode(url.substring(url.lastIndexOf('/') + 1), "UTF-8");
				} catch (java.io.UnsupportedEncodingException ex) {
					throw new IllegalStateException(ex);
				}
				byte[] bytes = server.files.get(url.replaceAll("^(.*/)?files/", "").replaceAll("/[^/]*$", "") + "/" + name);
				JsonObject row = new JsonObject();
				row.addProperty("objectId", Criteria.value(record, FormHandlers.nameField(server, entity)));
				row.addProperty("objectId-value", id);
				row.addProperty("fieldName", f);
				row.addProperty("attachmentFileName", name);
				row.addProperty("attachmentFileUrl", url);
				row.addProperty("attachmentFileSize", String.valueOf(bytes == null ? 0 : bytes.length));
				row.addProperty("attachmentType", name.substring(name.lastIndexOf('.') + 1));
				createRecord(server, user, "Attachment", row);
			}
		}
	}

	/**
	 * A lookup the forms send as the chosen id (under f, or "f-value") is kept as the id in "f-value" and the record's name in f; one
	 * with no record chosen but a name typed ("f-dValue", the sale's walk-in customer) keeps that name in f.
	 */
	static void resolveLookups(CrmServer server, String entity, JsonObject record) {
		for (JsonElement e : metadata(server, entity) == null ? new JsonArray() : metadata(server, entity).getAsJsonArray("fields")) {
			JsonObject field = e.getAsJsonObject();
			String f = field.get("fieldName").getAsString();
			boolean lookup = "Lookup".equals(field.get("fieldType").getAsString());
			JsonObject target = lookup ? byId(server, Criteria.value(record, f)) : null;
			if (target != null) {
				record.addProperty(f + "-value", Criteria.value(record, f));
				record.addProperty(f, Criteria.value(target, FormHandlers.nameField(server, field.get("lookupEntity").getAsString())));
			} else if (lookup && Criteria.value(record, f).isEmpty() && !Criteria.value(record, f + "-dValue").trim().isEmpty()) {
				record.addProperty(f, Criteria.value(record, f + "-dValue").trim());
			}
		}
	}

	/** A record created from another record's page (relativeId) refers to it by its empty lookup fields to that record's entity. */
	private static void linkRelative(CrmServer server, String entity, JsonObject record, String relativeId) {
		for (String other : relativeId.isEmpty() ? new java.util.HashSet<String>() : server.data().getAsJsonObject("entities").keySet()) {
			JsonObject relative = findRecord(server, other, relativeId);
			for (JsonElement f : relative == null ? new JsonArray() : metadata(server, entity).getAsJsonArray("fields")) {
				String name = f.getAsJsonObject().get("fieldName").getAsString();
				if (f.getAsJsonObject().has("lookupEntity") && other.equals(f.getAsJsonObject().get("lookupEntity").getAsString())
						&& Criteria.value(record, name).isEmpty()) {
					record.addProperty(name, Criteria.value(relative, FormHandlers.nameField(server, other)));
					record.addProperty(name + "-value", relativeId);
				}
			}
		}
	}

	/** The call's detailData rows of the master's detail entity: a row with its id updates that row, one without is created. */
	private static void saveDetails(CrmServer server, CrmServer.Call call, String master, String masterId) {
		JsonObject layout = metadata(server, master) == null ? null : metadata(server, master).getAsJsonObject("layout");
		if (call.param("detailData").isEmpty() || layout == null || !layout.has("detailEntityName")) {
			return;
		}
		String detail = layout.get("detailEntityName").getAsString();
		String idField = idFieldName(server, detail);
		for (JsonElement e : json(call.param("detailData")).getAsJsonArray()) {
			JsonObject row = e.getAsJsonObject();
			String id = row.has(idField) ? row.get(idField).getAsString() : row.has("id") ? row.get("id").getAsString() : "";
			JsonObject old = findRecord(server, detail, id);
			row.remove("id");
			String masterField = metadata(server, detail).get("masterField").getAsString();
			row.addProperty(masterField, Criteria.value(findRecord(server, master, masterId), FormHandlers.nameField(server, master)));
			row.addProperty(masterField + "-value", masterId);
			if (old == null) {
				row.remove(idField);
				createRecord(server, call.user, detail, row);
			} else {
				for (Map.Entry<String, JsonElement> f : row.entrySet()) {
					old.add(f.getKey(), f.getValue());
				}
				resolveLookups(server, detail, old);
				FormHandlers.compute(server, detail, old);
			}
		}
	}

	static JsonElement json(String text) {
		return JsonParser.parseString(text.isEmpty() ? "{}" : text);
	}

	static JsonArray records(CrmServer server, String entity) {
		entity = alias(entity);
		if ("User".equals(entity)) {
			return server.data().getAsJsonArray("users");
		}
		if ("BusinessUnit".equals(entity)) {
			return server.data().getAsJsonArray("businessUnits");
		}
		JsonObject all = server.data().getAsJsonObject("records");
		if (!all.has(entity) && metadata(server, entity) != null) {
			all.add(entity, new JsonArray());
		}
		return all.has(entity) ? all.getAsJsonArray(entity) : null;
	}

	/** The entity whose records another name shows: AccountPool the accounts, Task the events, Feed the posts. */
	static String alias(String entity) {
		return "AccountPool".equals(entity) ? "Account" : "Task".equals(entity) ? "Activity" : "Feed".equals(entity) ? "Fresh" : entity;
	}

	static JsonObject metadata(CrmServer server, String entity) {
		entity = alias(entity);
		JsonObject entities = server.data().getAsJsonObject("entities");
		return entities.has(entity) ? entities.getAsJsonObject(entity) : null;
	}

	static JsonObject field(CrmServer server, String entity, String fieldName) {
		JsonObject meta = metadata(server, entity);
		if (meta != null) {
			for (JsonElement f : meta.getAsJsonArray("fields")) {
				if (fieldName.equalsIgnoreCase(f.getAsJsonObject().get("fieldName").getAsString())) {
					return f.getAsJsonObject();
				}
			}
		}
		return null;
	}

	/** The entity's id field: its metadata's idFieldName, else the entity name with a lower-case start and "Id". */
	static String idFieldName(CrmServer server, String entity) {
		JsonObject meta = metadata(server, entity);
		if (meta != null && meta.has("idFieldName")) {
			return meta.get("idFieldName").getAsString();
		}
		return Character.toLowerCase(entity.charAt(0)) + entity.substring(1) + "Id";
	}

	static JsonObject findRecord(CrmServer server, String entity, String id) {
		JsonArray records = records(server, entity);
		String idField = idFieldName(server, entity);
		if (records != null && id != null) {
			for (JsonElement e : records) {
				JsonObject o = e.getAsJsonObject();
				if (o.has(idField) && id.equals(o.get(idField).getAsString())) {
					return o;
				}
			}
		}
		return null;
	}

	/**
	 * The id field, the requested fields ("" when empty; "a.b": field b of the record that lookup a points at) and their
	 * "-value"/"-label"/"-dValue" companions, all as text; plus sharingAt and, when the record has no myAvatar of its own, its creator's.
	 */
	static JsonObject row(CrmServer server, JsonObject record, String idField, String[] fieldNames) {
		JsonObject full = stringMap(record);
		JsonObject creator = server.find("users", "userName", full.has("createdBy") ? full.get("createdBy").getAsString() : null);
		if (!full.has("myAvatar")) { // a user's row keeps its own
			full.addProperty("myAvatar", creator == null ? "" : creator.get("myAvatar").getAsString());
		}
		full.addProperty("sharingAt", full.has("sharingAt") ? full.get("sharingAt").getAsString() : "");
		if (fieldNames.length == 0) {
			return full;
		}
		JsonObject row = new JsonObject();
		for (String key : new String[] { idField, "myAvatar", "sharingAt" }) {
			if (full.has(key)) {
				row.add(key, full.get(key));
			}
		}
		for (String f : fieldNames) {
			if (f.contains(".")) {
				JsonObject target = byId(server, Criteria.value(record, f.substring(0, f.indexOf('.'))));
				row.addProperty(f, target == null ? "" : Criteria.value(target, f.substring(f.indexOf('.') + 1)));
				continue;
			}
			for (String key : new String[] { f, f + "-value", f + "-label", f + "-dValue" }) {
				if (full.has(key)) {
					row.add(key, full.get(key));
				}
			}
			if (!f.isEmpty() && !row.has(f)) {
				row.addProperty(f, "");
			}
		}
		return row;
	}

	/** The record of any entity (users included) whose id field holds id, or null. */
	static JsonObject byId(CrmServer server, String id) {
		for (String entity : server.data().getAsJsonObject("entities").keySet()) {
			JsonObject r = findRecord(server, entity, id);
			if (r != null) {
				return r;
			}
		}
		return findRecord(server, "User", id);
	}

	static JsonObject stringMap(JsonObject record) {
		JsonObject out = new JsonObject();
		for (Map.Entry<String, JsonElement> e : record.entrySet()) {
			JsonElement v = e.getValue();
			if (!v.isJsonNull()) {
				out.addProperty(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
			}
		}
		return out;
	}

	/** Ids look like the app's: a three-digit entity prefix (from the metadata's idPrefix, else 999), "-", a UUID. */
	static String newId(CrmServer server, String entity) {
		JsonObject meta = metadata(server, entity);
		String prefix = meta != null && meta.has("idPrefix") ? meta.get("idPrefix").getAsString() : "999";
		return prefix + "-" + UUID.randomUUID();
	}

	/**
	 * The A–Z letter the lists file a name under: a Latin first letter as it is, a hanzi's pinyin initial (the first-level hanzi of
	 * GB2312 are ordered by pinyin; each initial's block starts at the code below); "" for anything else.
	 */
	static String quickCode(String name) {
		char first = name.isEmpty() ? ' ' : Character.toUpperCase(name.charAt(0));
		if (first >= 'A' && first <= 'Z') {
			return String.valueOf(first);
		}
		byte[] gb = String.valueOf(first).getBytes(java.nio.charset.Charset.forName("GB2312"));
		int code = gb.length == 2 ? (gb[0] & 0xFF) << 8 | gb[1] & 0xFF : 0;
		int[] starts = { 0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1, 0xB9FE, 0xBBF7, 0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6,
				0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6, 0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9, 0xD4D1, 0xD7FA };
		for (int i = 0; i < starts.length - 1; i++) {
			if (code >= starts[i] && code < starts[i + 1]) {
				return "ABCDEFGHJKLMNOPQRSTWXYZ".substring(i, i + 1);
			}
		}
		return "";
	}

	static String now() {
		return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
	}

	static int intParam(CrmServer.Call call, String name, int fallback) {
		try {
			return Integer.parseInt(call.param(name));
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}
