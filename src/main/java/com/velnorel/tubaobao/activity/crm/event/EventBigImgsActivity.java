/*
 * Full-screen pager over the photoUrls extra that opens at the position extra and shows an n/total
 * counter. Each page decodes a local file when the path exists on disk, and otherwise loads it as
 * a remote image. In newTake mode the take bar is shown and tapping the image no longer closes the
 * screen. The use button then returns the original-size choice with result code 1114.
 */
package com.velnorel.tubaobao.activity.crm.event;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.utils.ImageUtils;
import com.velnorel.tubaobao.utils.loader.ImageLoader;

import java.io.File;

/**
 * 查看大图：photoUrls（本地路径或图片地址）左右滑动，从 position 张开始。
 * state 为 "newTake" 时是刚拍照片的预览：可选原图，点“使用照片”以 resultCode 1114 返回 {isOriginal}。
 */
public class EventBigImgsActivity extends BaseActivity {

	private String[] photoUrls;
	private TextView indexText;
	private CheckBox originalCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_big_imgs_activity);
		photoUrls = getIntent().getStringArrayExtra("photoUrls");
		// A missing extra gives an empty pager whose counter reads 1/0.
		if (photoUrls == null) {
			photoUrls = new String[0];
		}
		indexText = (TextView) findViewById(R.id.event_big_imgs_index);
		originalCheck = (CheckBox) findViewById(R.id.event_big_imgs_original);
		if ("newTake".equals(getIntent().getStringExtra("state"))) {
			findViewById(R.id.event_big_imgs_take_bar).setVisibility(View.VISIBLE);
			// Only the use button is wired to onClick, so onClick needs no id check.
			findViewById(R.id.event_big_imgs_use).setOnClickListener(this);
		}
		ViewPager pager = (ViewPager) findViewById(R.id.event_big_imgs_pager);
		pager.setAdapter(new PhotoPagerAdapter());
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndex(position);
			}
		});
		int position = getIntent().getIntExtra("position", 0);
		pager.setCurrentItem(position);
		// The counter is set directly for the starting page; later pages update it through
		// onPageSelected.
		showIndex(position);
	}

	private void showIndex(int position) {
		// Pages are zero-based, so page 0 of 3 shows 1/3.
		indexText.setText((position + 1) + "/" + photoUrls.length);
	}

	// 使用照片
	@Override
	public void onClick(View v) {
		Intent data = new Intent();
		data.putExtra("isOriginal", originalCheck.isChecked());
		setResult(1114, data);
		finish();
	}

	private class PhotoPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return photoUrls.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView image = new ImageView(EventBigImgsActivity.this);
			String url = photoUrls[position];
			// Existing paths are decoded and downsampled toward 1080x1920; anything else goes to
			// the image loader with placeholder and error drawables.
			if (new File(url).exists()) {
				image.setImageBitmap(ImageUtils.decodeSampledBitmap(url, 1080, 1920));
			} else {
				ImageLoader.loadImage(EventBigImgsActivity.this, image, url,
						android.R.drawable.ic_menu_gallery, android.R.drawable.ic_menu_report_image);
			}
			// The take bar's visibility works as the mode flag: in newTake mode a tap on the image
			// does nothing.
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 查看时点图片返回
					if (findViewById(R.id.event_big_imgs_take_bar).getVisibility() != View.VISIBLE) {
						finish();
					}
				}
			});
			// The image view is both added to the container and returned as the page key, which
			// isViewFromObject compares by identity.
			container.addView(image);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
