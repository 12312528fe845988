/*
 * Carries a gold award in a chat message by adding targetId and userName to WorkReportMessage in
 * each of its forms. encode and the byte[] constructor extend the parent's JSON object with two
 * keys. writeToParcel and the Parcel constructor append the two strings after the parent's fields.
 * Each writer and reader pair must keep the same order and key names, or a received message loses
 * these fields.
 */
package com.velnorel.tubaobao.activity.rongcloud.message;

import android.os.Parcel;
import android.util.Log;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A gold reward sent into a chat: WorkReportMessage's fields, with the reward reason as content and
 * the gold amounts in extra, plus the rewarded user's id ("027-...") and name.
 */
@MessageTag(value = "GTH:GoldAwardMsg", flag = MessageTag.ISCOUNTED)
public class GoldAwardMessage extends WorkReportMessage {

	private String targetId;
	private String userName;

	public GoldAwardMessage(String entityId, String systemType, String content, String targetId, String userName) {
		super(entityId, systemType, content);
		this.targetId = targetId;
		this.userName = userName;
	}

	/** Reads the parent's fields in its order, then targetId and userName. */
	protected GoldAwardMessage(Parcel in) {
		super(in);
		targetId = ParcelUtils.readFromParcel(in);
		userName = ParcelUtils.readFromParcel(in);
	}

	public GoldAwardMessage(byte[] data) {
		super(data);
		try {
			// The parent constructor has already read its keys from the same bytes; this parses
			// them again only for the two added keys.
			JSONObject jsonObject = new JSONObject(new String(data));
			// optString gives an empty string, not null, when a key is absent, such as in JSON
			// that lacks these keys.
			targetId = jsonObject.optString("targetId");
			userName = jsonObject.optString("userName");
		} catch (JSONException e) {
			// On malformed JSON both fields stay null.
			Log.e("JSONException", e.getMessage());
		}
	}

	public static GoldAwardMessage obtain(String entityId, String systemType, String content, String targetId, String userName) {
		return new GoldAwardMessage(entityId, systemType, content, targetId, userName);
	}

	@Override
	public byte[] encode() {
		try {
			// Starts from the parent's JSON so its keys stay as written, and adds the two keys
			// beside them.
			JSONObject jsonObj = new JSONObject(new String(super.encode(), "UTF-8"));
			jsonObj.put("targetId", targetId);
			jsonObj.put("userName", userName);
			return jsonObj.toString().getBytes("UTF-8");
		} catch (JSONException | UnsupportedEncodingException e) {
			Log.e("GoldAwardMessage", e.getMessage());
			// Any failure yields an empty payload rather than an exception.
			return new byte[] {};
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Written after the parent's fields, the order in which the Parcel constructor reads them.
		ParcelUtils.writeToParcel(dest, targetId);
		ParcelUtils.writeToParcel(dest, userName);
	}

	/**
	 * Parcelable needs this static CREATOR to rebuild the message as a GoldAwardMessage from a
	 * Parcel.
	 */
	public static final Creator<GoldAwardMessage> CREATOR = new Creator<GoldAwardMessage>() {

		@Override
		public GoldAwardMessage createFromParcel(Parcel source) {
			return new GoldAwardMessage(source);
		}

		@Override
		public GoldAwardMessage[] newArray(int size) {
			return new GoldAwardMessage[size];
		}
	};

	/** The reason the sender gave for the reward. */
	public String getGoldRewardReson() {
		return getContent();
	}
}
