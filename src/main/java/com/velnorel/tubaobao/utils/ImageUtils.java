package com.velnorel.tubaobao.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片处理：按显示尺寸解码，上传前压缩
 */
public class ImageUtils {

	// 压缩后图片的最长边（像素）和JPEG质量
	private static final int MAX_SIDE = 1280;
	private static final int QUALITY = 80;

	public interface ImageCallback {
		void onImageReady(String imagePath);
	}

	/**
	 * Decodes the image at path scaled down by a power of two so that it still covers
	 * reqWidth x reqHeight; null when the file is no image.
	 */
	public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= reqWidth
				&& options.outHeight / (sampleSize * 2) >= reqHeight) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Writes a JPEG copy of the image at path, at most MAX_SIDE pixels on its longer side, into
	 * the app dir's "tempImage" as name, off the main thread, and hands its path to the callback
	 * on the main thread. When the image can't be read or written the callback gets the original
	 * path.
	 */
	public static void compressImage(final String path, final String name,
			final ImageCallback callback) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String result = compress(path, name);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onImageReady(result);
					}
				});
			}
		}).start();
	}

	/**
	 * Like compressImage, but at once on the calling thread: returns the path of the compressed
	 * copy to upload, or the original path when it can't be made.
	 */
	public static String prepareUpload(String path, String name) {
		return compress(path, name);
	}

	private static String compress(String path, String name) {
		Bitmap bitmap = decodeSampledBitmap(path, MAX_SIDE, MAX_SIDE);
		if (bitmap == null) {
			return path;
		}
		float scale = Math.min(1f, (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		if (scale < 1f) {
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
					Math.round(bitmap.getHeight() * scale), true);
		}
		File dir = new File(SdCardHelper.getAppDir() + File.separator + "tempImage");
		dir.mkdirs();
		File out = new File(dir, name);
		try {
			FileOutputStream fos = new FileOutputStream(out);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, fos);
			} finally {
				fos.close();
			}
			return out.getAbsolutePath();
		} catch (IOException e) {
			LogUtils.logError("ImageUtils", "compress failed: " + path + " " + e);
			return path;
		}
	}
}
