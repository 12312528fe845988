/*
 * Shows an array of photo URLs as a grid of fixed-height, center-cropped thumbnails loaded through
 * ImageLoader.
 */
package com.velnorel.tubaobao.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velnorel.tubaobao.utils.loader.ImageLoader;

/**
 * 照片网格：每个格子显示一张照片的缩略图（网络地址或服务器上的相对地址）
 */
public class EventListPhotoGridViewAdapter extends BaseAdapter {

	// 缩略图的高度（dp）
	private static final int THUMBNAIL_HEIGHT_DP = 90;

	private Context context;
	private String[] photoUrls;

	public EventListPhotoGridViewAdapter(Context context, String[] photoUrls) {
		this.context = context;
		this.photoUrls = photoUrls;
	}

	@Override
	public int getCount() {
		return photoUrls.length;
	}

	@Override
	public String getItem(int position) {
		return photoUrls[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell is reused and only gets a new image. Size and scale type are set once,
		// when the cell is first created.
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(context);
			// Converts dp to pixels. For example, at density 2.0 the height is 90 × 2 = 180 px.
			int height = (int) (THUMBNAIL_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
			imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		// Loading runs on every bind, so a recycled cell is pointed at its new position's URL.
		ImageLoader.loadImage(context, imageView, photoUrls[position], android.R.drawable.ic_menu_gallery,
				android.R.drawable.ic_menu_report_image);
		return imageView;
	}
}
