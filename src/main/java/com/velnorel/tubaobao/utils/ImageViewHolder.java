/*
 * Makes an ImageView blink while a sound plays, by running an endless alpha animation, and stops
 * it with clearAnimation.
 */
package com.velnorel.tubaobao.utils;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * 语音图标：播放期间闪烁，停止后复原
 */
public class ImageViewHolder {

	private final ImageView imageView;

	public ImageViewHolder(ImageView imageView) {
		this.imageView = imageView;
	}

	public void startPlaying() {
		AlphaAnimation blink = new AlphaAnimation(1f, 0.3f);
		blink.setDuration(500);
		// REVERSE with INFINITE fades from 1 to 0.3 and back, 500 ms each way, until stopPlaying
		// clears the animation.
		blink.setRepeatMode(Animation.REVERSE);
		blink.setRepeatCount(Animation.INFINITE);
		imageView.startAnimation(blink);
	}

	public void stopPlaying() {
		imageView.clearAnimation();
	}
}
