// Stand-in for the app's CRM server: scanned cards (e__xbk, their sale e__sk and deposits e__dj), prize coupons (e__hyjp),
// production scans, the tech-wood production sheet (e__scrws) and the assignment user list.
package com.velnorel.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A card (e__xbk, found by its number c__kahao) is sold when an e__sk record points at it (c__xbk-value); that sale's
 * deposits are the e__dj records whose c__sk-value is its id. Deposit state c__zhuangtai: 0 unpaid, 1 paid, 2 dealt.
 */
class ScanHandlers {

	static void register(final CrmServer server) {
		// action shouka/qiandao/dingjin/chengjiao (cardId = card number) → the card; changeQdState (cardId = sale id,
		// checkInLocation), newDebitNote (cardId = card id, paymentMode, POSSalesSlip), debitNote (cardId = deposit id) → {info}
		server.handle("mobileApp/tbbGetXbk", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				String action = call.param("action");
				String cardId = call.param("cardId");
				if (action.matches("shouka|qiandao|dingjin|chengjiao")) {
					JsonObject card = card(server, cardId);
					return card == null ? CrmServer.error("没有找到该卡(" + cardId + ")") : card;
				}
				if ("changeQdState".equals(action)) {
					JsonObject sale = EntityHandlers.findRecord(server, "e__sk", cardId);
					if (sale == null) {
						return CrmServer.error("没有找到售卡记录");
					}
					if ("1".equals(text(sale, "c__xianchangqiandao-value"))) {
						return CrmServer.error("此卡已签到");
					}
					setPick(sale, "c__xianchangqiandao", "1", "已签到");
					sale.addProperty("c__qiandaoshijian", EntityHandlers.now());
					sale.addProperty("c__qiandaodidian", call.param("checkInLocation"));
					return info("签到成功");
				}
				JsonArray paid = new JsonArray();
				if ("newDebitNote".equals(action)) {
					JsonObject sale = saleOf(server, cardId);
					for (JsonElement e : sale == null ? new JsonArray() : deposits(server, sale)) {
						if ("0".equals(text(e.getAsJsonObject(), "c__zhuangtai-value"))) {
							paid.add(e);
						}
					}
				} else if ("debitNote".equals(action)) {
					JsonObject deposit = EntityHandlers.findRecord(server, "e__dj", cardId);
					if (deposit != null && "0".equals(text(deposit, "c__zhuangtai-value"))) {
						paid.add(deposit);
					}
				} else {
					return CrmServer.error("未知的操作: " + action);
				}
				if (paid.size() == 0) {
					return CrmServer.error("没有可收款的定金");
				}
				for (JsonElement e : paid) {
					JsonObject deposit = e.getAsJsonObject();
					setPick(deposit, "c__zhuangtai", "1", "已收款");
					if (!call.param("paymentMode").isEmpty()) {
						setPick(deposit, "c__fukuanfangshi", call.param("paymentMode"), label(server, "e__dj", "c__fukuanfangshi",
								call.param("paymentMode")));
					}
					deposit.addProperty("c__posSalesSlip", call.param("POSSalesSlip"));
				}
				return info("收款成功");
			}
		});
		// entityName, fieldName → [{label, value}] of that pick list
		server.handle("mobileApp/getPaymentMode", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject field = EntityHandlers.field(server, call.param("entityName"), call.param("fieldName"));
				if (field == null || !field.has("listEntries")) {
					return CrmServer.error("未找到付款方式");
				}
				JsonArray modes = new JsonArray();
				for (JsonElement e : field.getAsJsonArray("listEntries")) {
					JsonObject mode = new JsonObject();
					mode.add("label", e.getAsJsonObject().get("label"));
					mode.addProperty("value", e.getAsJsonObject().get("value").getAsString());
					modes.add(mode);
				}
				return modes;
			}
		});
		// id (of a record of any entity), data (JSON map; a pick list field takes its code) → {success}
		server.handle("mobileApp/updateRecord", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				for (String entity : server.data().getAsJsonObject("records").keySet()) {
					JsonObject record = EntityHandlers.findRecord(server, entity, call.param("id"));
					if (record == null) {
						continue;
					}
					for (java.util.Map.Entry<String, JsonElement> e : EntityHandlers.json(call.param("data")).getAsJsonObject().entrySet()) {
						JsonObject field = EntityHandlers.field(server, entity, e.getKey());
						String value = e.getValue().getAsString();
						if (field != null && "PickList".equals(field.get("fieldType").getAsString())) {
							setPick(record, e.getKey(), value, label(server, entity, e.getKey(), value));
						} else {
							record.addProperty(e.getKey(), value);
						}
					}
					record.addProperty("modifiedOn", EntityHandlers.now());
					return CrmServer.success("保存成功");
				}
				return CrmServer.error("该记录不存在或已被删除");
			}
		});
		// no → the coupon: c__hyjpId, c__code, c__status (0 not written off, 1 written off), c__kehu (id), c__kehu_value, c__amount, c__phone, c__limit
		server.handle("mobileTBB/getPrizeByNo", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject prize = prize(server, call.param("no"));
				if (prize == null) {
					return CrmServer.error("当前奖券不存在");
				}
				JsonObject answer = new JsonObject();
				answer.addProperty("c__hyjpId", text(prize, "e__hyjpId"));
				for (String key : new String[] { "c__code", "c__status", "c__amount", "c__phone", "c__limit" }) {
					answer.addProperty(key, text(prize, key));
				}
				answer.addProperty("c__kehu", text(prize, "c__kehu-value"));
				answer.addProperty("c__kehu_value", text(prize, "c__kehu"));
				return answer;
			}
		});
		// no [, force=true: undo] → {result}
		server.handle("mobileTBB/updatePrize", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject prize = prize(server, call.param("no"));
				boolean undo = "true".equals(call.param("force"));
				String result;
				if (prize == null) {
					result = "noPrize";
				} else if ("1".equals(text(prize, "c__status"))) {
					result = undo ? "updateSuccessAndUnWorkOffSuccess" : "isConfirmUnWorkOff";
				} else {
					result = undo ? "updateSuccessAndUnWorkOffFail" : "updateSuccessAndWorkOffSuccess";
				}
				if (result.endsWith("OffSuccess")) {
					prize.addProperty("c__status", undo ? "0" : "1");
					prize.addProperty("c__hexiaoshijian", undo ? "" : EntityHandlers.now());
				}
				JsonObject answer = new JsonObject();
				answer.addProperty("result", result);
				return answer;
			}
		});
		// key (the production step), txt (the scanned code) → {success} | {error} when that step already took the code
		server.handle("mobileProduce/scanCode", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				if (!server.data().has("produceScans")) {
					server.data().add("produceScans", new JsonArray());
				}
				for (JsonElement e : server.data().getAsJsonArray("produceScans")) {
					JsonObject scan = e.getAsJsonObject();
					if (call.param("key").equals(text(scan, "key")) && call.param("txt").equals(text(scan, "txt"))) {
						return CrmServer.error("该码已扫过: " + call.param("txt"));
					}
				}
				JsonObject scan = new JsonObject();
				scan.addProperty("key", call.param("key"));
				scan.addProperty("txt", call.param("txt"));
				scan.add("userName", call.user.get("userName"));
				scan.addProperty("scannedOn", EntityHandlers.now());
				server.data().getAsJsonArray("produceScans").add(scan);
				return CrmServer.success("扫码成功: " + call.param("txt"));
			}
		});
		// recordId (a 生产任务书, e__scrws) → {success: {c__hetonghao, c__kehumingcheng-label, c__pinzhong-label}}: its contract, customer, variety
		server.handle("mobileTBB/getEscrwsInfo", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject sheet = EntityHandlers.findRecord(server, "e__scrws", call.param("recordId"));
				if (sheet == null) {
					return CrmServer.error("该生产任务书不存在或已被删除");
				}
				JsonObject info = new JsonObject();
				info.addProperty("c__hetonghao", text(sheet, "c__hetonghao"));
				info.addProperty("c__kehumingcheng-label", text(sheet, "c__kehumingcheng"));
				info.addProperty("c__pinzhong-label", text(sheet, "c__pinzhong"));
				JsonObject answer = new JsonObject();
				answer.add("success", info);
				return answer;
			}
		});
		// id (a 生产任务书), type → {success}: viewCraft its craft steps (e__scgx) [{c__gongxumingcheng, c__gongyishixiang, privilege: the
		// user is the step's c__fuzeren}]; createTransferOrder {privilege: the user is in charge of its current step}; viewFinishedProduct
		// the e__lzd filter of its transfer orders
		server.handle("mobileApp/technologyWoodQRCode", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject sheet = EntityHandlers.findRecord(server, "e__scrws", call.param("id"));
				if (sheet == null) {
					return CrmServer.error("该生产任务书不存在或已被删除");
				}
				String id = call.param("id").replace("'", "''");
				JsonArray steps = new JsonArray();
				boolean inCharge = false;
				for (JsonObject step : new Criteria("c__scrws = '" + id + "'", null).filter(EntityHandlers.records(server, "e__scgx"))) {
					boolean own = Criteria.value(step, "c__fuzeren").equals(call.user.get("userId").getAsString());
					inCharge |= own && Criteria.value(step, "c__gongxumingcheng").equals(Criteria.value(sheet, "c__dangqiangongxu"));
					JsonObject craft = new JsonObject();
					craft.addProperty("c__gongxumingcheng", text(step, "c__gongxumingcheng"));
					craft.addProperty("c__gongyishixiang", text(step, "c__gongyishixiang"));
					craft.addProperty("privilege", own);
					steps.add(craft);
				}
				JsonObject answer = new JsonObject();
				if ("viewCraft".equals(call.param("type"))) {
					answer.add("success", steps);
				} else if ("createTransferOrder".equals(call.param("type"))) {
					JsonObject privilege = new JsonObject();
					privilege.addProperty("privilege", inCharge);
					answer.add("success", privilege);
				} else if ("viewFinishedProduct".equals(call.param("type"))) {
					answer.addProperty("success", "(c__scrws = '" + id + "')");
				} else {
					return CrmServer.error("未知的操作: " + call.param("type"));
				}
				return answer;
			}
		});
		// entityName, unitId (all units when empty), searchText, firstResult, maxResults → {data:[{userId, userName, mobilePhone,
		// myAvatar, businessUnitId (the unit's name), roleId (the role's name)}]}
		server.handle("mobileApp/tbbAssignUser", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonArray data = new JsonArray();
				int skip = EntityHandlers.intParam(call, "firstResult", 0);
				for (JsonElement e : server.data().getAsJsonArray("users")) {
					JsonObject user = e.getAsJsonObject();
					String unitId = Criteria.value(user, "businessUnitId");
					if ((call.param("unitId").isEmpty() || call.param("unitId").equals(unitId))
							&& user.get("userName").getAsString().contains(call.param("searchText")) && skip-- <= 0
							&& data.size() < EntityHandlers.intParam(call, "maxResults", 50)) {
						JsonObject row = new JsonObject();
						for (String key : new String[] { "userId", "userName", "mobilePhone", "myAvatar" }) {
							row.add(key, user.get(key));
						}
						row.add("businessUnitId", server.find("businessUnits", "businessUnitId", unitId).get("name"));
						row.add("roleId", server.data().getAsJsonObject("roles").getAsJsonObject(user.get("roleId").getAsString()).get("roleName"));
						data.add(row);
					}
				}
				JsonObject answer = new JsonObject();
				answer.add("data", data);
				return answer;
			}
		});
		// phoneNumber → [{c__kehu, c__kehu_value, c__dizhi}]: the accounts with that phone, as the sale form (e__sk) fills its customer
		server.handle("mobileApp/phoneNumberForAccount", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonArray answer = new JsonArray();
				for (JsonElement e : EntityHandlers.records(server, "Account")) {
					JsonObject account = e.getAsJsonObject();
					if (!call.param("phoneNumber").isEmpty() && call.param("phoneNumber").equals(text(account, "phone"))) {
						JsonObject row = new JsonObject();
						row.addProperty("c__kehu", text(account, "accountName"));
						row.addProperty("c__kehu_value", text(account, "accountId"));
						row.addProperty("c__dizhi", text(account, "address"));
						answer.add(row);
					}
				}
				return answer;
			}
		});
	}

	/**
	 * The card as the scan screens read it: flat, all strings; a code in the bare key and its label in "_value";
	 * DepositDetails (the sale's deposits) and DepositLayout (the deposit list view with its rows) as JSON text.
	 */
	static JsonObject card(CrmServer server, String number) {
		JsonObject xbk = null;
		for (JsonElement e : EntityHandlers.records(server, "e__xbk")) {
			if (number.equals(text(e.getAsJsonObject(), "c__kahao"))) {
				xbk = e.getAsJsonObject();
			}
		}
		if (xbk == null) {
			return null;
		}
		JsonObject sale = saleOf(server, text(xbk, "e__xbkId"));
		JsonObject card = new JsonObject();
		card.addProperty("c__xbkId", text(xbk, "e__xbkId"));
		card.addProperty("c__kahao", number);
		card.addProperty("c__zhuangtai", sale == null ? "0" : "1");
		card.addProperty("c__zhuangtai_value", sale == null ? "未售" : "已售");
		if (sale == null) {
			return card;
		}
		card.addProperty("c__skId", text(sale, "e__skId"));
		for (String key : new String[] { "c__shoukariqi", "c__qiandaoshijian", "c__dianhua" }) {
			card.addProperty(key, text(sale, key));
		}
		for (String key : new String[] { "c__xianchangqiandao", "c__kehu" }) {
			card.addProperty(key, text(sale, key + "-value"));
			card.addProperty(key + "_value", text(sale, key));
		}
		JsonArray details = new JsonArray();
		JsonArray dataList = new JsonArray();
		for (JsonElement e : deposits(server, sale)) {
			JsonObject deposit = e.getAsJsonObject();
			JsonObject detail = new JsonObject();
			detail.addProperty("c__djId", text(deposit, "e__djId"));
			for (String key : new String[] { "c__bianhao", "c__yushoudingjin", "c__dinggouriqi", "c__beizhu" }) {
				detail.addProperty(key, text(deposit, key));
			}
			detail.addProperty("c__zhuangtai", text(deposit, "c__zhuangtai-value"));
			detail.addProperty("c__zhuangtai_value", text(deposit, "c__zhuangtai"));
			detail.addProperty("c__chanpindalei_value", text(deposit, "c__chanpindalei"));
			details.add(detail);
			JsonObject row = FormHandlers.formRow(server, "e__dj", deposit);
			row.addProperty("c__djId", text(deposit, "e__djId"));
			dataList.add(row);
		}
		JsonObject layout = FormHandlers.layoutEntity(server, "e__dj");
		JsonObject list = new JsonObject();
		for (String key : new String[] { "entityName", "entityLabel", "idFieldName" }) {
			list.add(key, layout.get(key));
		}
		list.add("section", layout.getAsJsonObject("layout").getAsJsonArray("sections").get(0));
		list.add("dataList", dataList);
		card.addProperty("DepositDetails", details.toString());
		card.addProperty("DepositLayout", list.toString());
		return card;
	}

	/** The sale (e__sk) of the card with that id, or null when the card is unsold. */
	private static JsonObject saleOf(CrmServer server, String xbkId) {
		for (JsonElement e : EntityHandlers.records(server, "e__sk")) {
			if (xbkId.equals(text(e.getAsJsonObject(), "c__xbk-value"))) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private static JsonArray deposits(CrmServer server, JsonObject sale) {
		JsonArray out = new JsonArray();
		for (JsonElement e : EntityHandlers.records(server, "e__dj")) {
			if (text(sale, "e__skId").equals(text(e.getAsJsonObject(), "c__sk-value"))) {
				out.add(e);
			}
		}
		return out;
	}

	private static JsonObject prize(CrmServer server, String no) {
		for (JsonElement e : EntityHandlers.records(server, "e__hyjp")) {
			if (no.equals(text(e.getAsJsonObject(), "c__code"))) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** The label of a pick list code, or the code when the list has no such entry. */
	private static String label(CrmServer server, String entity, String fieldName, String code) {
		JsonObject field = EntityHandlers.field(server, entity, fieldName);
		for (JsonElement e : field == null ? new JsonArray() : field.getAsJsonArray("listEntries")) {
			if (code.equals(e.getAsJsonObject().get("value").getAsString())) {
				return e.getAsJsonObject().get("label").getAsString();
			}
		}
		return code;
	}

	private static void setPick(JsonObject record, String field, String code, String label) {
		record.addProperty(field, label);
		record.addProperty(field + "-value", code);
	}

	/** The record's own text of key ("" when absent), not its "-value" companion. */
	private static String text(JsonObject record, String key) {
		JsonElement v = record.get(key);
		return v == null || v.isJsonNull() ? "" : v.getAsString();
	}

	private static JsonObject info(String text) {
		JsonObject o = new JsonObject();
		o.addProperty("info", text);
		return o;
	}
}
