/*
 * Parses server answers with org.json for checks and single values, and with one shared Gson for
 * typed entities. Most checks go through toJsonObject, which gives null for text that is not a
 * JSON object, so they answer false, null or a default instead of throwing. toMap, jsonToMap and
 * toJsonObjectList throw JSONException, and the Gson parsers throw on malformed JSON. Many public
 * methods are aliases that only forward.
 */
package com.velnorel.tubaobao.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velnorel.tubaobao.model.CustomizableListViewJsonEntity;
import com.velnorel.tubaobao.model.CustomizableLayoutJsonEntity;
import com.velnorel.tubaobao.model.DynamicListViewJsonEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads the server's JSON answers. An answer is an error when it is a JSON object with a
 * non-empty "error", whose value is the message.
 */
public class JsonUtil {

	/**
	 * Gson instances are thread-safe, so this one is shared by all calls.
	 */
	private static final Gson gson = new Gson();

	// 是否为JSON对象或数组
	public static boolean isValidJson(String text) {
		try {
			// nextValue reads only the first value, so text with more content after a complete
			// object still counts, while a bare string or number gives false.
			Object value = new JSONTokener(text).nextValue();
			return value instanceof JSONObject || value instanceof JSONArray;
		} catch (JSONException e) {
			return false;
		}
	}

	public static boolean isJson(String text) {
		return isValidJson(text);
	}

	public static boolean hasError(String text) {
		JSONObject json = toJsonObject(text);
		// optString gives "" for a missing key, so both {"error":""} and an answer with no error
		// key count as no error. A non-string value such as false still counts, because its text
		// is not empty.
		return json != null && json.optString("error").length() > 0;
	}

	public static boolean isErrorResponse(String text) {
		return hasError(text);
	}

	public static boolean isResponseError(String text) {
		return hasError(text);
	}

	public static String getErrorMessage(String text) {
		return getValue(text, "error");
	}

	public static boolean hasKey(String text, String key) {
		JSONObject json = toJsonObject(text);
		// has is true even when the key's value is JSON null.
		return json != null && json.has(key);
	}

	/**
	 * The value under key as text: a string as it is, an object or array as its JSON; null when
	 * the text is no JSON object or has no such key.
	 */
	public static String getValue(String text, String key) {
		JSONObject json = toJsonObject(text);
		// opt gives null for a missing key, while a JSON null value comes back as the text "null".
		Object value = json == null ? null : json.opt(key);
		return value == null ? null : value.toString();
	}

	// 成功的回复带"success"（其值为提示文字），见 getMessage
	public static boolean isSuccess(String text) {
		return hasKey(text, "success");
	}

	// 成功回复的提示文字（"success"的值），没有时为""
	public static String getMessage(String text) {
		String message = getValue(text, "success");
		return message == null ? "" : message;
	}

	// JSON对象中key的布尔值；不是JSON对象或没有该key时为defaultValue
	public static boolean checkPrivilege(boolean defaultValue, String text, String key) {
		JSONObject json = toJsonObject(text);
		// optBoolean also accepts the strings "true" and "false"; any other value gives
		// defaultValue.
		return json == null || !json.has(key) ? defaultValue : json.optBoolean(key, defaultValue);
	}

	public static <T> T fromJson(String json, TypeToken<T> type) {
		return gson.fromJson(json, type.getType());
	}

	public static <T> T parseJson(String json, TypeToken<T> type) {
		return fromJson(json, type);
	}

	public static String toJson(Object object) {
		return gson.toJson(object);
	}

	// JSON对象转为Map，值一律转为字符串（对象和数组为其JSON文本）
	public static Map<String, String> toMap(String text) throws JSONException {
		JSONObject json = new JSONObject(text);
		Map<String, String> map = new HashMap<String, String>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// getString turns numbers and booleans into text, and a JSON null value comes back as
			// "null".
			map.put(key, json.getString(key));
		}
		return map;
	}

	public static Map<String, String> jsonToMap(String text) throws JSONException {
		return toMap(text);
	}

	// 同toMap，不是JSON对象时返回null
	public static Map<String, String> parseToMap(String text) {
		try {
			return toMap(text);
		} catch (JSONException e) {
			return null;
		}
	}

	public static List<JSONObject> toJsonObjectList(JSONArray array) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			// getJSONObject throws when any element is not an object, so a mixed array gives no
			// list at all.
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	// 列表查询结果：{"fieldList":[...],"data":[...]}
	public static DynamicListViewJsonEntity parseDataCollection(String text) {
		// Gson returns null for empty text and throws JsonSyntaxException on malformed JSON.
		return gson.fromJson(text, DynamicListViewJsonEntity.class);
	}

	public static DynamicListViewJsonEntity parseListViewEntity(String text) {
		return parseDataCollection(text);
	}

	public static DynamicListViewJsonEntity parseDynamicList(String text) {
		return parseDataCollection(text);
	}

	// 自定义列表结果：{"entityName":...,"section":{...},"dataList":[...]}
	public static CustomizableListViewJsonEntity parseCustomizableListView(String text) {
		return gson.fromJson(text, CustomizableListViewJsonEntity.class);
	}

	// 自定义布局（queryCustomizableLayout、queryCustomizableEditListLayout）的结果
	public static CustomizableLayoutJsonEntity parseLayoutEntity(String text) {
		return gson.fromJson(text, CustomizableLayoutJsonEntity.class);
	}

	private static JSONObject toJsonObject(String text) {
		try {
			// Parses like isValidJson but keeps only an object, so a top-level array gives null
			// here.
			Object value = new JSONTokener(text).nextValue();
			return value instanceof JSONObject ? (JSONObject) value : null;
		} catch (JSONException e) {
			return null;
		}
	}
}
