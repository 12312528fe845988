package com.velnorel.tubaobao.utils.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows placeholderResId at once, fetches the image on a background thread and shows it, or
 * errorResId when the url is empty or the image can't be had. A relative url is on the server.
 */
public class ImageLoader {

	// Latest url asked of each view; touched only on the main thread.
	private static final Map<ImageView, String> currentUrls = new WeakHashMap<ImageView, String>();

	public static void loadImage(Context context, final ImageView imageView, final String url,
			int placeholderResId, final int errorResId) {
		if (url == null || url.length() == 0) {
			currentUrls.remove(imageView);
			imageView.setImageResource(errorResId);
			return;
		}
		imageView.setImageResource(placeholderResId);
		currentUrls.put(imageView, url);
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = fetch(HttpUtils.getAbsoluteUrl(url));
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!url.equals(currentUrls.get(imageView))) {
							return;
						}
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
						} else {
							imageView.setImageResource(errorResId);
						}
					}
				});
			}
		}).start();
	}

	private static Bitmap fetch(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			LogUtils.logError("ImageLoader", "load failed: " + url + " " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
