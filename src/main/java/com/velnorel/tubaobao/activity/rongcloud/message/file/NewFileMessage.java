/*
 * Carries one chat file message (name, byte size, download URL and optional sender info) through
 * two encodings. encode() and the byte[] constructor turn it into UTF-8 JSON and back.
 * writeToParcel and the Parcel constructor, reached through CREATOR, copy it between Android
 * components. Both pairs must read the fields in the same order they write them. Encoding or
 * decoding failures are only logged and never thrown.
 */
package com.velnorel.tubaobao.activity.rongcloud.message.file;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file shared in a chat: its name, size in bytes and download address. On the wire it is the JSON
 * {"name", "size", "fileUrl", "user"}.
 */
@MessageTag(value = "GTH:NewFileMsg", flag = MessageTag.ISCOUNTED)
public class NewFileMessage extends MessageContent implements Parcelable {

	private String name;
	private long size;
	private String fileUrl;

	public NewFileMessage(String name, long size, String fileUrl) {
		this.name = name;
		this.size = size;
		this.fileUrl = fileUrl;
	}

	/**
	 * Reads in exactly the order writeToParcel writes: name, size, fileUrl, then UserInfo. Adding
	 * or reordering a field on one side misaligns every later read.
	 */
	protected NewFileMessage(Parcel in) {
		name = ParcelUtils.readFromParcel(in);
		size = in.readLong();
		fileUrl = ParcelUtils.readFromParcel(in);
		setUserInfo(ParcelUtils.readFromParcel(in, UserInfo.class));
	}

	/**
	 * Missing keys do not fail: optString gives "" and optLong gives 0. If the bytes are not valid
	 * JSON, the exception is logged and every field keeps its default (null or 0).
	 */
	public NewFileMessage(byte[] data) {
		try {
			JSONObject jsonObject = new JSONObject(new String(data, "UTF-8"));
			name = jsonObject.optString("name");
			size = jsonObject.optLong("size");
			fileUrl = jsonObject.optString("fileUrl");
			// The sender is optional, so a payload without "user" leaves the user info unset.
			if (jsonObject.has("user")) {
				setUserInfo(parseJsonToUserInfo(jsonObject.getJSONObject("user")));
			}
		} catch (JSONException | UnsupportedEncodingException e) {
			Log.e("NewFileMessage", e.getMessage());
		}
	}

	@Override
	public byte[] encode() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("name", name);
			jsonObj.put("size", size);
			jsonObj.put("fileUrl", fileUrl);
			// putOpt drops the key when there is no user info, so the decoder's has("user") check
			// is false.
			jsonObj.putOpt("user", getJSONUserInfo());
			return jsonObj.toString().getBytes("UTF-8");
		} catch (JSONException | UnsupportedEncodingException e) {
			Log.e("NewFileMessage", e.getMessage());
			// An empty array stands in for a failed encoding, so callers get no exception.
			return new byte[] {};
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ParcelUtils.writeToParcel(dest, name);
		dest.writeLong(size);
		ParcelUtils.writeToParcel(dest, fileUrl);
		ParcelUtils.writeToParcel(dest, getUserInfo());
	}

	/**
	 * Parcelable requires this static CREATOR, and it rebuilds messages through the Parcel
	 * constructor.
	 */
	public static final Creator<NewFileMessage> CREATOR = new Creator<NewFileMessage>() {

		@Override
		public NewFileMessage createFromParcel(Parcel source) {
			return new NewFileMessage(source);
		}

		@Override
		public NewFileMessage[] newArray(int size) {
			return new NewFileMessage[size];
		}
	};

	public String getName() {
		return name;
	}

	public long getSize() {
		return size;
	}

	public String getFileUrl() {
		return fileUrl;
	}
}
