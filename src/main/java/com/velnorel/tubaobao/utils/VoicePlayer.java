/*
 * Plays one voice clip at a time across all instances, because the player, path and icon holder
 * live in static fields. Each play call stops the current clip first, and a repeat call for the
 * same path only stops it. Completion and any setup error both end in stop, which releases the
 * player and resets the icon.
 */
package com.velnorel.tubaobao.utils;

import android.media.MediaPlayer;
import android.widget.ImageView;

import java.io.IOException;

/**
 * 播放语音文件。全应用同时只播一段：开始新的一段会停掉正在播的；再点正在播的那段则停止。
 */
public class VoicePlayer {

	private static MediaPlayer mediaPlayer;
	private static String playingPath;
	private static ImageViewHolder playingHolder;

	private final ImageView icon;

	// icon: the clip's icon, shown as playing when play() gets no holder
	public VoicePlayer(ImageView icon) {
		this.icon = icon;
	}

	public void play(String path, ImageViewHolder holder) {
		// Read before stop() clears playingPath; read afterwards, the comparison would always be
		// false.
		boolean samePath = path.equals(playingPath);
		stop();
		if (samePath) {
			return;
		}
		playingPath = path;
		playingHolder = holder != null ? holder : new ImageViewHolder(icon);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stop();
			}
		});
		try {
			mediaPlayer.setDataSource(path);
			// prepare() loads the file synchronously, blocking the calling thread until it is
			// ready.
			mediaPlayer.prepare();
			mediaPlayer.start();
			playingHolder.startPlaying();
		} catch (IOException | RuntimeException e) {
			LogUtils.logError("VoicePlayer", "play failed: " + path + " " + e);
			stop();
		}
	}

	private static void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (playingHolder != null) {
			playingHolder.stopPlaying();
			playingHolder = null;
		}
		playingPath = null;
	}
}
