// Stand-in for the app's CRM server: the form and list layouts, lookups, cascades, computed fields, required-field checks and uploads.
package com.velnorel.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.List;
import java.util.UUID;

/**
 * The metadata in data.json keeps cells ({name, req, length, rows, canCreate, canUpdate}) and fields ({fieldName, fieldType,
 * displayLabel, listEntries, lookupEntity, lookupShowFields, dateType, formula}) short; {@link #layoutEntity} fills in the
 * rest the app reads. A field with a formula ("c__a*c__b", "a+b": sums of products) is computed.
 */
class FormHandlers {

	static void register(final CrmServer server) {
		// entityName, criteria ("$masterDetailId$='<id>'" means the detail's master field), firstResult, maxResults
		// → {entityName, entityLabel, idFieldName, useAuditFlow, section, dataList}
		server.handle("mobileApp/queryCustomizableListView", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				String entity = call.param("entityName");
				JsonObject meta = EntityHandlers.metadata(server, entity);
				if (meta == null) {
					JsonObject answer = new JsonObject();
					answer.addProperty("layoutError", "尚未设置布局");
					return answer;
				}
				JsonObject layout = layoutEntity(server, entity);
				String criteria = call.param("criteria").replace("$masterDetailId$",
						meta.has("masterField") ? meta.get("masterField").getAsString() : "$masterDetailId$");
				List<JsonObject> rows = new Criteria(criteria, server.data().getAsJsonObject("records"))
						.filter(EntityHandlers.records(server, entity));
				int first = EntityHandlers.intParam(call, "firstResult", 0);
				int max = EntityHandlers.intParam(call, "maxResults", rows.size());
				JsonArray dataList = new JsonArray();
				for (int i = first; i < rows.size() && i < first + max; i++) {
					dataList.add(formRow(server, entity, rows.get(i)));
				}
				JsonArray sections = layout.getAsJsonObject("layout").getAsJsonArray("sections");
				JsonObject section = sections.size() > 0 ? sections.get(0).getAsJsonObject() : new JsonObject();
				if (!section.has("rows")) {
					section.add("rows", new JsonArray());
				}
				section.addProperty("isShowFieldName", "true");
				JsonObject answer = new JsonObject();
				for (String key : new String[] { "entityName", "entityLabel", "idFieldName", "useAuditFlow" }) {
					answer.add(key, layout.get(key));
				}
				answer.add("section", section);
				answer.add("dataList", dataList);
				return answer;
			}
		});
		// entityName (the detail entity), masterDetailId → its layout entity with the master's rows in dataList
		server.handle("mobileApp/queryCustomizableEditListLayout", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				String entity = call.param("entityName");
				JsonObject meta = EntityHandlers.metadata(server, entity);
				if (meta == null || !meta.has("masterField")) {
					return CrmServer.error("可能尚未设置布局");
				}
				JsonObject answer = layoutEntity(server, entity);
				JsonArray dataList = new JsonArray();
				for (JsonElement e : EntityHandlers.records(server, entity)) {
					if (Criteria.value(e.getAsJsonObject(), meta.get("masterField").getAsString()).equals(call.param("masterDetailId"))) {
						dataList.add(formRow(server, entity, e.getAsJsonObject()));
					}
				}
				answer.add("dataList", dataList);
				return answer;
			}
		});
		// multipart: file, fileSize, voiceDuration, isShared → {fileUrl}, which GET then serves
		server.handle("mobileApp/uploadFile", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) throws Exception {
				byte[] bytes = call.files.get("file");
				if (bytes == null) {
					return CrmServer.error("没有收到文件");
				}
				String id = "f-" + UUID.randomUUID().toString().substring(0, 8);
				String name = call.param("file").isEmpty() ? "file" : call.param("file");
				server.files.put(id + "/" + name, bytes);
				JsonObject answer = new JsonObject();
				answer.addProperty("fileUrl", server.getBaseUrl() + "/files/" + id + "/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
				return answer;
			}
		});
		// lookupEntity, lookupShowFields ("a,b"), cascadeQuery (criteria), searchText, firstResult, maxResults[, lookupEntityId]
		// → [{fields:[{fieldName, fieldValue, idValue, isEntityPrimaryKey, isShowField, isRefField}]}]
		server.handle("mobileApp/lookupShowListSearch", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				String entity = call.param("lookupEntity");
				JsonArray records = EntityHandlers.records(server, entity);
				if (records == null) {
					return CrmServer.error("未知的实体: " + entity);
				}
				String idField = EntityHandlers.idFieldName(server, entity);
				String[] show = call.param("lookupShowFields").isEmpty() ? new String[] { nameField(server, entity) }
						: call.param("lookupShowFields").split("[,;]");
				int first = EntityHandlers.intParam(call, "firstResult", 0);
				int max = EntityHandlers.intParam(call, "maxResults", 10);
				JsonArray items = new JsonArray();
				int matched = 0;
				for (JsonObject r : new Criteria(call.param("cascadeQuery"), null).filter(records)) {
					String id = Criteria.value(r, idField);
					boolean found = call.param("searchText").isEmpty();
					for (String f : show) {
						found |= r.has(f.trim()) && r.get(f.trim()).getAsString().contains(call.param("searchText"));
					}
					if (!found || !call.param("lookupEntityId").isEmpty() && !call.param("lookupEntityId").equals(id) || matched++ < first) {
						continue;
					}
					if (items.size() == max) {
						break;
					}
					JsonArray fields = new JsonArray();
					fields.add(lookupField(idField, id, id, true, false, false));
					for (int i = 0; i < show.length; i++) {
						String f = show[i].trim();
						fields.add(lookupField(f, r.has(f) ? r.get(f).getAsString() : "", Criteria.value(r, f), false, i == 0, r.has(f + "-value")));
					}
					JsonObject item = new JsonObject();
					item.add("fields", fields);
					items.add(item);
				}
				return items;
			}
		});
		// entity, lookupField → [{label}]: the searchable fields of the entity the lookup points at
		server.handle("mobileApp/getLookupSearchFields", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject field = EntityHandlers.field(server, call.param("entity"), call.param("lookupField"));
				return field == null || !field.has("lookupEntity") ? new JsonArray()
						: RecordHandlers.searchFields(server, field.get("lookupEntity").getAsString(), true);
			}
		});
		// id (the chosen record), fieldName, entity → {cascade:[{isMain, isAssociate, mainField, associateField, relationField, result:[{id, name}]}]}:
		// choosing the main field gives the associate's records related to it; choosing the associate gives its main record.
		server.handle("mobileApp/getCascade", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject meta = EntityHandlers.metadata(server, call.param("entity"));
				JsonArray cascade = new JsonArray();
				for (JsonElement e : meta != null && meta.has("cascade") ? meta.getAsJsonArray("cascade") : new JsonArray()) {
					JsonObject item = e.getAsJsonObject().deepCopy();
					boolean main = item.get("mainField").getAsString().equals(call.param("fieldName"));
					if (!main && !item.get("associateField").getAsString().equals(call.param("fieldName"))) {
						continue;
					}
					String target = EntityHandlers.field(server, call.param("entity"),
							item.get(main ? "associateField" : "mainField").getAsString()).get("lookupEntity").getAsString();
					JsonObject chosen = EntityHandlers.byId(server, call.param("id"));
					String relation = item.get("relationField").getAsString();
					JsonArray result = new JsonArray();
					for (JsonElement r : EntityHandlers.records(server, target)) {
						String id = Criteria.value(r.getAsJsonObject(), EntityHandlers.idFieldName(server, target));
						if (main ? Criteria.value(r.getAsJsonObject(), relation).equals(call.param("id"))
								: chosen != null && Criteria.value(chosen, relation).equals(id)) {
							JsonObject one = new JsonObject();
							one.addProperty("id", id);
							one.addProperty("name", Criteria.value(r.getAsJsonObject(), nameField(server, target)));
							result.add(one);
						}
					}
					item.addProperty("isMain", main);
					item.addProperty("isAssociate", !main);
					item.add("result", result);
					cascade.add(item);
				}
				JsonObject answer = new JsonObject();
				answer.add("cascade", cascade);
				return answer;
			}
		});
		// id (the chosen record), entity, field (the lookup) → [{destName, destValue, destLabel}]: the lookup's fieldMapping
		// {field of the chosen record: field of entity} with the chosen record's values (destLabel for its lookups and pick lists)
		server.handle("customizedSystemCtrl/fieldMappingManager", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject field = EntityHandlers.field(server, call.param("entity"), call.param("field"));
				JsonObject chosen = EntityHandlers.byId(server, call.param("id"));
				JsonArray answer = new JsonArray();
				for (String source : field == null || chosen == null || !field.has("fieldMapping") ? new java.util.HashSet<String>()
						: field.getAsJsonObject("fieldMapping").keySet()) {
					JsonObject one = new JsonObject();
					one.addProperty("destName", field.getAsJsonObject("fieldMapping").get(source).getAsString());
					one.addProperty("destValue", Criteria.value(chosen, source));
					if (chosen.has(source + "-value")) {
						one.addProperty("destLabel", chosen.get(source).getAsString());
					}
					answer.add(one);
				}
				return answer;
			}
		});
		// entityName, entityData (JSON), computeFields (JSON array of names) → {field: value}
		server.handle("mobileApp/evalComputeField", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject data = EntityHandlers.json(call.param("entityData")).getAsJsonObject();
				compute(server, call.param("entityName"), data);
				JsonObject answer = new JsonObject();
				for (JsonElement name : EntityHandlers.json(call.param("computeFields").isEmpty() ? "[]" : call.param("computeFields")).getAsJsonArray()) {
					answer.addProperty(name.getAsString(), data.has(name.getAsString()) ? data.get(name.getAsString()).getAsString() : "");
				}
				return answer;
			}
		});
		// entityName, entityData (keys "f" or "Entity.f"), [detailData] → {success} | {reqError: "{errorMsg, fieldName}"}
		server.handle("mobileCheckReq/checkReq", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				String entity = call.param("entityName");
				JsonObject data = EntityHandlers.json(call.param("entityData")).getAsJsonObject();
				boolean composite = false; // a composite form also sends "Other.f" keys: its new-record form is checked when the entity has one
				for (String key : data.keySet()) {
					composite |= key.contains(".") && !key.startsWith(entity + ".") && EntityHandlers.metadata(server, entity) != null
							&& EntityHandlers.metadata(server, entity).has("newLayout");
				}
				JsonObject missing = missingField(server, entity, data, composite);
				for (String key : data.keySet()) {
					if (!composite && missing == null && key.contains(".") && !key.startsWith(entity + ".")) {
						missing = missingField(server, key.substring(0, key.indexOf('.')), data, false);
					}
				}
				JsonObject layout = EntityHandlers.metadata(server, entity) == null ? null
						: EntityHandlers.metadata(server, entity).getAsJsonObject("layout");
				if (missing == null && !call.param("detailData").isEmpty() && layout != null && layout.has("detailEntityName")) {
					for (JsonElement row : EntityHandlers.json(call.param("detailData")).getAsJsonArray()) {
						missing = missing != null ? missing : missingField(server, layout.get("detailEntityName").getAsString(), row.getAsJsonObject(), false);
					}
				}
				if (missing == null) {
					return CrmServer.success("true");
				}
				JsonObject answer = new JsonObject();
				answer.addProperty("reqError", missing.toString());
				return answer;
			}
		});
	}

	/** {errorMsg, fieldName} of the first required cell of entity left empty in data, or null. */
	private static JsonObject missingField(CrmServer server, String entity, JsonObject data, boolean isNew) {
		JsonObject meta = EntityHandlers.metadata(server, entity);
		if (meta == null) {
			return null;
		}
		for (JsonElement s : layoutEntity(server, entity, isNew).getAsJsonObject("layout").getAsJsonArray("sections")) {
			for (JsonElement row : s.getAsJsonObject().getAsJsonArray("rows")) {
				for (JsonElement c : row.getAsJsonObject().getAsJsonArray("cells")) {
					JsonObject cell = c.getAsJsonObject();
					String name = cell.get("name").getAsString();
					if (cell.get("req").getAsString().trim().isEmpty()) {
						continue;
					}
					String value = "";
					String prefix = cell.get("entity").getAsString() + ".";
					// a lookup counts with a record chosen (its id) or, as the sale's customer, a name typed ("-dValue")
					for (String key : new String[] { name, prefix + name, name + "-value", prefix + name + "-value", name + "-dValue",
							prefix + name + "-dValue" }) {
						value = value.isEmpty() && data.has(key) && !data.get(key).isJsonNull() ? data.get(key).getAsString().trim() : value;
					}
					if (value.isEmpty()) {
						JsonObject missing = new JsonObject();
						missing.addProperty("errorMsg", cell.get("label").getAsString() + "不能为空");
						missing.addProperty("fieldName", name);
						return missing;
					}
				}
			}
		}
		return null;
	}

	/** The layout entity the app parses: entityName, entityLabel, idFieldName, layout (cells filled in), fields, data {}, dataList []. */
	static JsonObject layoutEntity(CrmServer server, String entity) {
		return layoutEntity(server, entity, false);
	}

	/** On a new record's form (isNew) the entity's newLayout when it has one, whose cells may name another entity (an account with its first contact). */
	static JsonObject layoutEntity(CrmServer server, String entity, boolean isNew) {
		JsonObject meta = EntityHandlers.metadata(server, entity);
		JsonObject answer = new JsonObject();
		answer.addProperty("entityName", entity);
		answer.addProperty("entityLabel", meta.get("entityLabel").getAsString());
		answer.addProperty("idFieldName", EntityHandlers.idFieldName(server, entity));
		JsonArray fields = new JsonArray();
		for (JsonElement f : meta.getAsJsonArray("fields")) {
			fields.add(fullField(entity, f.getAsJsonObject()));
		}
		JsonObject layout = meta.getAsJsonObject(isNew && meta.has("newLayout") ? "newLayout" : "layout").deepCopy();
		for (JsonElement s : layout.getAsJsonArray("sections")) {
			for (JsonElement row : s.getAsJsonObject().getAsJsonArray("rows")) {
				for (JsonElement c : row.getAsJsonObject().getAsJsonArray("cells")) {
					String cellEntity = c.getAsJsonObject().has("entity") ? c.getAsJsonObject().get("entity").getAsString() : entity;
					JsonObject field = EntityHandlers.field(server, cellEntity, c.getAsJsonObject().get("name").getAsString());
					fillCell(cellEntity, c.getAsJsonObject(), field);
					if (!cellEntity.equals(entity)) {
						fields.add(fullField(cellEntity, field));
					}
				}
			}
		}
		answer.add("layout", layout);
		answer.add("fields", fields);
		answer.add("data", new JsonObject());
		answer.add("dataList", new JsonArray());
		answer.addProperty("useAuditFlow", meta.has("useAuditFlow") && meta.get("useAuditFlow").getAsBoolean());
		answer.addProperty("useComment", meta.has("useComment") && meta.get("useComment").getAsBoolean());
		return answer;
	}

	static JsonObject fullField(String entity, JsonObject field) {
		JsonObject f = field.deepCopy();
		f.addProperty("entityName", entity);
		f.addProperty("compute", f.has("formula"));
		f.addProperty("readable", true);
		for (String key : new String[] { "fieldMapping", "optionItems" }) {
			if (!f.has(key)) {
				f.add(key, key.equals("fieldMapping") ? new JsonObject() : new JsonArray());
			}
		}
		return f;
	}

	private static void fillCell(String entity, JsonObject cell, JsonObject field) {
		String fieldType = field.get("fieldType").getAsString();
		String type = "DatePicker".equals(fieldType) ? (field.has("dateType") && "datetime".equals(field.get("dateType").getAsString()) ? "datetime" : "date")
				: fieldType.matches("PickList|Picture|attachment|Location|TextArea") ? fieldType.toLowerCase() : "text";
		cell.addProperty("entity", entity);
		cell.addProperty("label", field.get("displayLabel").getAsString());
		cell.addProperty("type", type);
		cell.addProperty("compute", field.has("formula"));
		cell.addProperty("readable", true);
		for (String key : new String[] { "canCreate", "canUpdate" }) {
			if (!cell.has(key)) {
				cell.addProperty(key, true);
			}
		}
		if (!cell.has("req")) {
			cell.addProperty("req", "");
		}
		if (!cell.has("length")) {
			cell.addProperty("length", "datetime".equals(type) ? 6 : 3);
		}
	}

	/** A record as the forms read it: every field present ("" when empty), lookups and pick lists with -value and -dValue. */
	static JsonObject formRow(CrmServer server, String entity, JsonObject record) {
		JsonObject row = EntityHandlers.stringMap(record);
		for (JsonElement e : EntityHandlers.metadata(server, entity).getAsJsonArray("fields")) {
			JsonObject field = e.getAsJsonObject();
			String f = field.get("fieldName").getAsString();
			String type = field.get("fieldType").getAsString();
			if (!row.has(f)) {
				row.addProperty(f, "Bool".equals(type) ? "0" : "");
			}
			if (type.matches("Lookup|PickList|Bool")) {
				row.addProperty(f + "-value", row.has(f + "-value") ? row.get(f + "-value").getAsString() : row.get(f).getAsString());
				row.addProperty(f + "-dValue", row.get(f).getAsString());
			}
		}
		row.addProperty("id", Criteria.value(record, EntityHandlers.idFieldName(server, entity)));
		return row;
	}

	/** Sets each formula field of entity in data from the other fields (a sum of products; an empty value counts as 0). */
	static void compute(CrmServer server, String entity, JsonObject data) {
		JsonObject meta = EntityHandlers.metadata(server, entity);
		for (JsonElement e : meta == null ? new JsonArray() : meta.getAsJsonArray("fields")) {
			JsonObject field = e.getAsJsonObject();
			if (!field.has("formula")) {
				continue;
			}
			BigDecimal sum = BigDecimal.ZERO;
			for (String term : field.get("formula").getAsString().split("\\+")) {
				BigDecimal product = BigDecimal.ONE;
				for (String factor : term.split("\\*")) {
					String v = factor.trim().matches("-?[\\d.]+") ? factor.trim() : Criteria.value(data, factor.trim());
					product = product.multiply(v.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(v) : BigDecimal.ZERO);
				}
				sum = sum.add(product);
			}
			data.addProperty(field.get("fieldName").getAsString(), sum.stripTrailingZeros().toPlainString());
		}
	}

	static String nameField(CrmServer server, String entity) {
		JsonObject meta = EntityHandlers.metadata(server, entity);
		return meta != null && meta.has("nameField") ? meta.get("nameField").getAsString() : "User".equals(entity) ? "userName" : "name";
	}

	private static JsonObject lookupField(String name, String value, String idValue, boolean key, boolean show, boolean ref) {
		JsonObject f = new JsonObject();
		f.addProperty("fieldName", name);
		f.addProperty("fieldValue", value);
		f.addProperty("idValue", idValue);
		f.addProperty("isEntityPrimaryKey", key);
		f.addProperty("isShowField", show);
		f.addProperty("isRefField", ref);
		return f;
	}
}
