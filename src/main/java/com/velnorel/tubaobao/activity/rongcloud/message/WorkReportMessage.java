/*
 * Defines a custom chat message type tagged "GTH:WorkReportMsg" that carries an entity id, system
 * type, text content, a free-form extra and optional sender user info. It has two serialized
 * forms. encode and the byte-array constructor handle the JSON wire format, while writeToParcel
 * and the Parcel constructor handle Android parceling. The two Parcel methods must keep the same
 * field order. encode also rewrites "[/uHEX]" tokens in the content into real characters, and
 * decoding does not reverse that.
 */
package com.velnorel.tubaobao.activity.rongcloud.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * ISCOUNTED makes the message stored and counted toward the conversation's unread total.
 */
@MessageTag(value = "GTH:WorkReportMsg", flag = MessageTag.ISCOUNTED)
public class WorkReportMessage extends MessageContent implements Parcelable {

	private String mEntityId;
	private String mSystemType;
	private String mContent;
	/**
	 * Starts as "" so messages built by the constructors or obtain still encode an extra key.
	 */
	private String extra = "";

	public WorkReportMessage() {

	}

	/**
	 * Reads in exactly the order writeToParcel writes: entityId, systemType, content, extra, then
	 * user info.
	 */
	protected WorkReportMessage(Parcel in) {

		mEntityId = ParcelUtils.readFromParcel(in);
		mSystemType = ParcelUtils.readFromParcel(in);
		mContent = ParcelUtils.readFromParcel(in);
		extra = ParcelUtils.readFromParcel(in);
		setUserInfo((UserInfo)ParcelUtils.readFromParcel(in, UserInfo.class));
	}

	public WorkReportMessage(String entityId, String systemType, String content) {
		this.mEntityId = entityId;
		this.mSystemType = systemType;
		this.mContent = content;
	}

	public WorkReportMessage(byte[] data) {

		// Uses the platform default charset, which is UTF-8 on Android and so matches encode.
		String jsonStr = new String(data);
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			// optString yields "" for absent keys, so decoded fields are empty strings rather than
			// null.
			mEntityId = jsonObject.optString("entityId");
			mSystemType = jsonObject.optString("systemType");
			mContent = jsonObject.optString("content");
			extra = jsonObject.optString("extra");
			if (jsonObject.has("user")) {
				setUserInfo(parseJsonToUserInfo(jsonObject.getJSONObject("user")));
			}
		} catch (JSONException e) {
			// On malformed JSON, fields read before the failure keep their values and the rest
			// stay null, except extra, which stays "".
			Log.e("JSONException", e.getMessage());
		}
	}

	public static WorkReportMessage obtain(String mEntityId, String mSystemType, String mContent) {
		return new WorkReportMessage(mEntityId, mSystemType, mContent);
	}

	public static WorkReportMessage obtain() {
		return new WorkReportMessage();
	}

	@Override
	public byte[] encode() {
		JSONObject jsonObj = new JSONObject();
		try {
			// JSONObject.put with a null value removes the key, so null fields are omitted and
			// decode back as "".
			jsonObj.put("entityId", getEntityId());
			// The stored content is left unchanged. Only the encoded copy has its "[/uHEX]" tokens
			// replaced.
			jsonObj.put("content", getExpression(getContent()));
			jsonObj.put("systemType", getSystemType());
			jsonObj.put("extra", getExtra());
			if (getJSONUserInfo() != null) {
				jsonObj.putOpt("user", getJSONUserInfo());
			}
		} catch (JSONException e) {
			Log.e("JSONException", e.getMessage());
		}
		try {
			return jsonObj.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// Only reached if UTF-8 were unsupported, which Java guarantees it is not, so an empty
			// payload is a fallback that should never occur.
			return new byte[] {};
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ParcelUtils.writeToParcel(dest, mEntityId);
		ParcelUtils.writeToParcel(dest, mSystemType);
		ParcelUtils.writeToParcel(dest, mContent);
		ParcelUtils.writeToParcel(dest, extra);
		// Written last to match the read order in the Parcel constructor.
		ParcelUtils.writeToParcel(dest, getUserInfo());
	}

	public static final Creator<WorkReportMessage> CREATOR = new Creator<WorkReportMessage>() {

		@Override
		public WorkReportMessage createFromParcel(Parcel source) {
			return new WorkReportMessage(source);
		}

		@Override
		public WorkReportMessage[] newArray(int size) {
			return new WorkReportMessage[size];
		}
	};

	private String getExpression(String str) {

		// Group 1 captures the hex digits. Each whole token is replaced and the text between
		// tokens is copied unchanged by appendReplacement and appendTail, so "a[/u41]b" becomes
		// "aAb".
		String regex = "\\[/u([0-9A-Fa-f]+)\\]";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(str);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			matcher.appendReplacement(sb, toExpressionChar(matcher.group(1)));
		}
		matcher.appendTail(sb);

		Log.d("getExpression--",sb.toString());
		return sb.toString();
	}

	private String toExpressionChar(String value) {
		// Parses the digits as a hexadecimal code point. For example, "41" gives 65, which is "A".
		// Values above FFFF produce a two-char surrogate pair, so "1F600" gives 128512 as two
		// chars.
		int x = Integer.parseInt(value, 16);
		return String.valueOf(Character.toChars(x));
	}

	public String getEntityId() {
		return mEntityId;
	}

	public void setEntityId(String entityId) {
		this.mEntityId = entityId;
	}

	public String getSystemType() {
		return mSystemType;
	}

	public void setSystemType(String systemType) {
		this.mSystemType = systemType;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		this.mContent = content;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}
}
