// Stand-in for the Rong IM message content base (io.rong.imlib.model): not served as a plain jar.
// A content encodes itself to JSON bytes and may carry its sender's user info, which goes on the
// wire as {"id", "name", "portrait"}.
package io.rong.imlib.model;

import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MessageContent implements Parcelable {

	private UserInfo userInfo;

	public abstract byte[] encode();

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	/** Null when there is no user info to send. */
	public JSONObject getJSONUserInfo() {
		if (userInfo == null || userInfo.getUserId() == null) {
			return null;
		}
		JSONObject json = new JSONObject();
		try {
			json.put("id", userInfo.getUserId());
			json.putOpt("name", userInfo.getName());
			if (userInfo.getPortraitUri() != null) {
				json.put("portrait", userInfo.getPortraitUri().toString());
			}
		} catch (JSONException e) {
			Log.e("MessageContent", e.getMessage());
		}
		return json;
	}

	public UserInfo parseJsonToUserInfo(JSONObject json) {
		String portrait = json.optString("portrait");
		return new UserInfo(json.optString("id"), json.optString("name"), TextUtils.isEmpty(portrait) ? null : Uri.parse(portrait));
	}
}
