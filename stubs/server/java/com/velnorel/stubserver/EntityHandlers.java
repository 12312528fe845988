// Stand-in for the app's CRM server: entity metadata (fields, layouts, pick lists), records and their list views.
package com.velnorel.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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
		// firstResult, maxResults, entityName, fieldNames ("a@@@b"), criteria → {fieldList:[{fieldName, readable}], data:[rows]}
		server.handle("mobileApp/queryListView", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				String entity = call.param("entityName");
				JsonArray records = records(server, entity);
				if (records == null) {
					return CrmServer.error("未知的实体: " + entity);
				}
				List<JsonObject> rows = new Criteria(call.param("criteria")).filter(records);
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
				for (int i = first; i < rows.size() && i < first + max; i++) {
					data.add(row(rows.get(i), idFieldName(server, entity), fieldNames));
				}
				answer.add("fieldList", fieldList);
				answer.add("data", data);
				return answer;
			}
		});
		// entityName, entityData (JSON map) [, relativeId, detailData] → {entityId}
		CrmServer.Handler create = new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				String entity = call.param("entityName");
				JsonArray records = records(server, entity);
				if (records == null) {
					return CrmServer.error("未知的实体: " + entity);
				}
				JsonObject record = JsonParser.parseString(call.param("entityData").isEmpty() ? "{}" : call.param("entityData"))
						.getAsJsonObject();
				String id = newId(server, entity);
				record.addProperty(idFieldName(server, entity), id);
				record.addProperty("owningUser", call.user.get("userName").getAsString());
				record.addProperty("owningUser-value", call.user.get("userId").getAsString());
				record.addProperty("createdOn", now());
				record.addProperty("modifiedOn", now());
				records.add(record);
				JsonObject answer = new JsonObject();
				answer.addProperty("entityId", id);
				return answer;
			}
		};
		server.handle("mobileApp/newCreate", true, create);
		server.handle("mobileApp/createWithDetail", true, create);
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
				JsonObject answer = meta.deepCopy();
				answer.addProperty("entityName", entity);
				answer.addProperty("idFieldName", idFieldName(server, entity));
				JsonObject record = call.param("entityId").isEmpty() ? null : findRecord(server, entity, call.param("entityId"));
				answer.add("data", record == null ? new JsonObject() : stringMap(record));
				return answer;
			}
		});
		// entityName, fieldName → {success:[{default, displayOrder, label, value}]}
		server.handle("mobileApp/getPickList", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject field = field(server, call.param("entityName"), call.param("fieldName"));
				if (field == null || !field.has("listEntries")) {
					return CrmServer.error("未找到选项列表");
				}
				JsonObject answer = new JsonObject();
				answer.add("success", field.get("listEntries"));
				return answer;
			}
		});
	}

	static JsonArray records(CrmServer server, String entity) {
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

	static JsonObject metadata(CrmServer server, String entity) {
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

	/** The id field, the requested fields and their "-value"/"-label"/"-dValue" companions, all as text. */
	private static JsonObject row(JsonObject record, String idField, String[] fieldNames) {
		JsonObject full = stringMap(record);
		if (fieldNames.length == 0) {
			return full;
		}
		JsonObject row = new JsonObject();
		if (full.has(idField)) {
			row.add(idField, full.get(idField));
		}
		for (String f : fieldNames) {
			for (String key : new String[] { f, f + "-value", f + "-label", f + "-dValue" }) {
				if (full.has(key)) {
					row.add(key, full.get(key));
				}
			}
		}
		return row;
	}

	private static JsonObject stringMap(JsonObject record) {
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
	private static String newId(CrmServer server, String entity) {
		JsonObject meta = metadata(server, entity);
		String prefix = meta != null && meta.has("idPrefix") ? meta.get("idPrefix").getAsString() : "999";
		return prefix + "-" + UUID.randomUUID();
	}

	private static String now() {
		return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
	}

	private static int intParam(CrmServer.Call call, String name, int fallback) {
		try {
			return Integer.parseInt(call.param(name));
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}
