/*
 * Inflates a row with a speaker icon, a duration label and a delete button, and keeps a voice file
 * address that the caller can read back later. The view never plays or loads that address itself.
 * Callers reach the icon through getIconImg to animate it, and register deletion through
 * setDeleteOnClickListener.
 */
package com.velnorel.tubaobao.widget.multimedia;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnorel.tubaobao.R;

/**
 * 附件中的一段语音：喇叭图标、时长（秒）和删除按钮（删除按钮在本视图下两层）
 */
public class VoiceView extends LinearLayout {

	private ImageView iconImg;
	private TextView durationText;
	private ImageView deleteButton;
	/**
	 * Only stored here and returned by getVoiceUrl; it stays null until setVoiceUrl is called.
	 */
	private String voiceUrl;

	public VoiceView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.multimedia_voice_view, this, true);
		iconImg = (ImageView) findViewById(R.id.multimedia_voice_icon);
		durationText = (TextView) findViewById(R.id.multimedia_voice_duration);
		deleteButton = (ImageView) findViewById(R.id.multimedia_voice_delete);
	}

	public void setVoiceDuration(String seconds) {
		// Appends two apostrophes as a seconds mark, so "12" is shown as 12''. The argument is not
		// checked, so null is shown as null''.
		durationText.setText(seconds + "''");
	}

	// 语音文件的地址（本地路径或服务器地址）
	public void setVoiceUrl(String url) {
		voiceUrl = url;
	}

	public String getVoiceUrl() {
		return voiceUrl;
	}

	// 播放时闪烁的图标
	public ImageView getIconImg() {
		return iconImg;
	}

	public void setDeleteOnClickListener(OnClickListener listener) {
		deleteButton.setOnClickListener(listener);
	}
}
