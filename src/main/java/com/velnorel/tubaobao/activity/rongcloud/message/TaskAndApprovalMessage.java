/*
 * Carries a task or an approval in a chat message by adding isApproval to WorkReportMessage. The
 * JSON form adds one key to the parent's object, and the Parcel form writes one string after the
 * parent's fields. Each encode and decode pair must agree on key name and order. The flag stays a
 * string, so callers compare text rather than read a boolean.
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
 * A task or approval sent into a chat: WorkReportMessage's entityId, systemType, content and extra,
 * plus isApproval, "true" for an approval and "false" for a task.
 */
@MessageTag(value = "GTH:TaskAndApprovalMsg", flag = MessageTag.ISCOUNTED)
public class TaskAndApprovalMessage extends WorkReportMessage {

	private String isApproval;

	public TaskAndApprovalMessage(String entityId, String systemType, String content, String isApproval) {
		super(entityId, systemType, content);
		this.isApproval = isApproval;
	}

	/** Reads the parent's fields in its order, then isApproval. */
	protected TaskAndApprovalMessage(Parcel in) {
		super(in);
		// Read last, matching writeToParcel, which writes it after the parent's fields.
		isApproval = ParcelUtils.readFromParcel(in);
	}

	public TaskAndApprovalMessage(byte[] data) {
		super(data);
		try {
			// The parent has already parsed these bytes for its own fields. optString yields an
			// empty string when the key is absent.
			isApproval = new JSONObject(new String(data)).optString("isApproval");
		} catch (JSONException e) {
			// On malformed JSON isApproval stays null.
			Log.e("JSONException", e.getMessage());
		}
	}

	public static TaskAndApprovalMessage obtain(String entityId, String systemType, String content, String isApproval) {
		return new TaskAndApprovalMessage(entityId, systemType, content, isApproval);
	}

	@Override
	public byte[] encode() {
		try {
			// The parent's JSON is reused, so the payload holds the parent's keys plus isApproval.
			JSONObject jsonObj = new JSONObject(new String(super.encode(), "UTF-8"));
			jsonObj.put("isApproval", isApproval);
			return jsonObj.toString().getBytes("UTF-8");
		} catch (JSONException | UnsupportedEncodingException e) {
			Log.e("TaskAndApprovalMessage", e.getMessage());
			// Any failure yields an empty payload rather than an exception.
			return new byte[] {};
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		ParcelUtils.writeToParcel(dest, isApproval);
	}

	/**
	 * Parcelable needs this static CREATOR to rebuild the message as a TaskAndApprovalMessage from
	 * a Parcel.
	 */
	public static final Creator<TaskAndApprovalMessage> CREATOR = new Creator<TaskAndApprovalMessage>() {

		@Override
		public TaskAndApprovalMessage createFromParcel(Parcel source) {
			return new TaskAndApprovalMessage(source);
		}

		@Override
		public TaskAndApprovalMessage[] newArray(int size) {
			return new TaskAndApprovalMessage[size];
		}
	};

	public String getIsApproval() {
		return isApproval;
	}
}
