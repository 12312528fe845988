// Stand-in for the app's CRM server: the login, system navigation, user, push binding and password paths.
package com.velnorel.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Handlers of the paths read by the start, login and my-center screens. */
class LoginHandlers {

	static void register(final CrmServer server) {
		// Params: userName | emailAddress | mobilePhone, password (also loginedIp, device, appv-ver, flag: not used).
		server.handle("mobileApp/login", false, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject user = null;
				if (!call.param("emailAddress").isEmpty()) {
					user = server.find("users", "email", call.param("emailAddress"));
				} else if (!call.param("mobilePhone").isEmpty()) {
					user = server.find("users", "mobilePhone", call.param("mobilePhone"));
				} else if (!call.param("userName").isEmpty()) {
					user = server.find("users", "userName", call.param("userName"));
				}
				if (user == null || !user.get("password").getAsString().equals(call.param("password"))) {
					return CrmServer.error("用户名或密码错误");
				}
				return loginAnswer(server, call, user);
			}
		});
		// Param: token, a user's signToken.
		server.handle("mobileApp/signLogin", false, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonObject user = call.param("token").isEmpty() ? null : server.find("users", "signToken", call.param("token"));
				if (user == null) {
					return CrmServer.error("登录凭证无效");
				}
				return loginAnswer(server, call, user);
			}
		});
		// {"data":[SystemNavigationMenu]}: the systems the user may open (all when the user lists none).
		server.handle("mobileTBB/getApplicationNav", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonArray allowed = call.user.getAsJsonArray("applications");
				JsonArray systems = new JsonArray();
				for (JsonElement app : server.data().getAsJsonArray("applications")) {
					if (allowed == null || allowed.contains(app.getAsJsonObject().get("key"))) {
						systems.add(app);
					}
				}
				JsonObject answer = new JsonObject();
				answer.add("data", systems);
				return answer;
			}
		});
		// Param ids: "027-<id>,...". A top-level array of {userName, userId, userAvatar}.
		server.handle("mobileApp/queryUsersInfo", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				JsonArray rows = new JsonArray();
				for (String id : call.param("ids").split(",")) {
					if (id.trim().isEmpty()) {
						continue;
					}
					JsonObject user = server.find("users", "userId", id.trim());
					JsonObject row = new JsonObject();
					row.addProperty("userName", user == null ? "该用户已删除" : user.get("userName").getAsString());
					row.addProperty("userId", id.trim());
					row.addProperty("userAvatar", user == null ? "" : user.get("myAvatar").getAsString());
					rows.add(row);
				}
				return rows;
			}
		});
		server.handle("pushChat/bindUserId", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				if (call.param("jpushUserId").isEmpty()) {
					return CrmServer.error("缺少推送标识");
				}
				call.user.addProperty("jpushUserId", call.param("jpushUserId"));
				return CrmServer.success("绑定成功");
			}
		});
		server.handle("pushChat/unbindUserId", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				call.user.remove("jpushUserId");
				return CrmServer.success("解除绑定成功");
			}
		});
		// Params oldPassword, newPassword, checked against the session's user.
		server.handle("usersetting/resetPassword", true, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				if (!call.user.get("password").getAsString().equals(call.param("oldPassword"))) {
					JsonObject mismatch = new JsonObject();
					mismatch.addProperty("mismatch", "Password_Mismatch");
					return mismatch;
				}
				if (call.param("newPassword").isEmpty()) {
					return CrmServer.error("新密码不能为空");
				}
				call.user.addProperty("password", call.param("newPassword"));
				return CrmServer.success("密码修改成功");
			}
		});
		// Params qrCodeStr, loginAccount (user name, email or mobile), password.
		server.handle("mobileApp/scanLoginConfirmSuccess", false, new CrmServer.Handler() {
			@Override
			public JsonElement handle(CrmServer.Call call) {
				String account = call.param("loginAccount");
				JsonObject user = server.find("users", "userName", account);
				if (user == null) {
					user = server.find("users", "email", account);
				}
				if (user == null) {
					user = server.find("users", "mobilePhone", account);
				}
				if (user == null || !user.get("password").getAsString().equals(call.param("password"))) {
					return CrmServer.error("用户名或密码错误");
				}
				if (call.param("qrCodeStr").isEmpty()) {
					return CrmServer.error("二维码无效");
				}
				return CrmServer.success("授权登录成功");
			}
		});
	}

	/** The keys read by MyLoginActivity/SplashActivity/OpenAppJumpActivity after a login; opens the session. */
	private static JsonObject loginAnswer(CrmServer server, CrmServer.Call call, JsonObject user) {
		JsonObject data = server.data();
		JsonObject unit = server.find("businessUnits", "businessUnitId", Criteria.value(user, "businessUnitId"));
		String sessionId = server.login(call, user);
		JsonObject menus = data.getAsJsonObject("menus");
		JsonObject token = new JsonObject();
		// the IM kit's user id (the user id without "027-") before '@', as the chat's connect reads it
		token.addProperty("token", user.get("userId").getAsString().replace("027-", "") + "@im-" + sessionId);

		JsonObject answer = new JsonObject();
		answer.addProperty("userName", user.get("userName").getAsString());
		answer.addProperty("userId", user.get("userId").getAsString());
		answer.addProperty("businessUnitName", unit == null ? "" : unit.get("businessUnitName").getAsString());
		answer.addProperty("imgBucketDomain", data.get("imgBucketDomain").getAsString());
		answer.addProperty("myAvatarUrl", user.get("myAvatar").getAsString());
		answer.addProperty("portraitUri", user.get("myAvatar").getAsString());
		answer.addProperty("roleId", user.get("roleId").getAsString());
		answer.addProperty("organizationId", data.getAsJsonObject("organization").get("organizationId").getAsString());
		answer.addProperty("sessionId", sessionId);
		// The client reads these with getString and parses the text, so they are sent as JSON strings.
		answer.addProperty("token", token.toString());
		answer.addProperty("navMenu", menus.get("navMenu").toString());
		answer.addProperty("allMenu", menus.get("allMenu").toString());
		// a user may have bottom menus of its own (its home page among them)
		answer.addProperty("navMenu3.1", (user.has("navMenu3.1") ? user : menus).get("navMenu3.1").toString());
		answer.add("public", data.getAsJsonObject("public"));
		return answer;
	}
}
