// Stand-in for the device's camera (a device, not rebuilt): frames are handed in from outside.
package com.velnorel.tubaobao.widget.zxing.core;

import android.graphics.Bitmap;

/**
 * Stand-in for the device's back camera (a device: not rebuilt). It shows no preview; the frames
 * it "captures" are handed in from outside with handIn(Bitmap) and passed on, as an NV21 preview
 * frame would be, to the view that opened it. Only one view can hold it at a time.
 */
public class CameraStandIn {

	public interface FrameCallback {
		void onPreviewFrame(byte[] data, int width, int height);
	}

	private static CameraStandIn opened;

	private final FrameCallback callback;
	private boolean flashlightOn;

	private CameraStandIn(FrameCallback callback) {
		this.callback = callback;
	}

	/** null when another view holds the camera */
	static synchronized CameraStandIn open(FrameCallback callback) {
		if (opened != null) {
			return null;
		}
		opened = new CameraStandIn(callback);
		return opened;
	}

	/** The camera now open, or null. */
	public static synchronized CameraStandIn getOpened() {
		return opened;
	}

	synchronized void release() {
		if (opened == this) {
			opened = null;
		}
		flashlightOn = false;
	}

	void setFlashlight(boolean on) {
		flashlightOn = on;
	}

	public boolean isFlashlightOn() {
		return flashlightOn;
	}

	/**
	 * Hands in one captured picture: its pixels become the luminance (Y) plane of an NV21 frame,
	 * with neutral chroma, and go to the view as a preview frame.
	 */
	public void handIn(Bitmap picture) {
		int width = picture.getWidth();
		int height = picture.getHeight();
		int[] pixels = new int[width * height];
		picture.getPixels(pixels, 0, width, 0, 0, width, height);
		byte[] frame = new byte[width * height * 3 / 2];
		for (int i = 0; i < pixels.length; i++) {
			int r = (pixels[i] >> 16) & 0xff;
			int g = (pixels[i] >> 8) & 0xff;
			int b = pixels[i] & 0xff;
			frame[i] = (byte) ((r * 77 + g * 150 + b * 29) >> 8);
		}
		for (int i = pixels.length; i < frame.length; i++) {
			frame[i] = (byte) 128;
		}
		callback.onPreviewFrame(frame, width, height);
	}
}
