/*
 * Inflates a layout into this frame that holds a thumbnail and a delete button. The caller fills
 * the thumbnail from a bitmap or a URL and attaches a click handler to the delete button. Both
 * child views are looked up once in the constructor, so every setter relies on the layout
 * supplying both ids.
 */
package com.velnorel.tubaobao.widget.multimedia;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.utils.loader.ImageLoader;

/**
 * 附件中的一张照片：缩略图和右上角的删除按钮（删除按钮在本视图下两层）
 */
public class PhotoView extends FrameLayout {

	private ImageView image;
	private ImageView deleteButton;

	public PhotoView(Context context) {
		super(context);
		// Passing this with attachToRoot true makes the inflated tree a child of the frame, so the
		// findViewById calls below search it.
		LayoutInflater.from(context).inflate(R.layout.multimedia_photo_view, this, true);
		image = (ImageView) findViewById(R.id.multimedia_photo_img);
		deleteButton = (ImageView) findViewById(R.id.multimedia_photo_delete);
	}

	public void setImageBitmap(Bitmap bitmap) {
		image.setImageBitmap(bitmap);
	}

	// 网络图片（或服务器上的相对地址）
	public void setImageUrl(String url) {
		// The URL and the two platform drawables go straight to ImageLoader together with the
		// thumbnail view, so the loader fills that view itself.
		ImageLoader.loadImage(getContext(), image, url, android.R.drawable.ic_menu_gallery,
				android.R.drawable.ic_menu_report_image);
	}

	public void setOnDeleteClickListener(OnClickListener listener) {
		deleteButton.setOnClickListener(listener);
	}
}
