/*
 * Lets the user pick device images in a grid and returns the choice with result code 1112, with
 * the caller's photolists already selected at the start. Image paths are read once from the media
 * store, newest first. Tapping a cell toggles it in the selected list and refreshes the grid and
 * the done button's count. On done, a selected path found at index i of photolists is replaced by
 * the i-th address of the split photobuffer when that address exists; all other selections are
 * returned as paths.
 */
package com.velnorel.tubaobao.activity.crm.event;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.ImageUtils;
import com.velnorel.tubaobao.utils.loader.FileDownloader;

import java.util.ArrayList;
import java.util.List;

/**
 * 从相册选择图片：列出手机里的图片（新的在前），已选的（extra photolists）预先勾上；
 * 点完成以 resultCode 1112 返回 {files: 全部已选, isOriginal: 是否原图}。已选项中已上传的
 * （photolists 第 i 项对应 photobuffer 中第 i 个地址）以其地址返回，调用页不再上传；
 * 不在相册里的已选项原样留在结果里。
 */
public class EventImgFileListActivity extends BaseActivity {

	private List<String> imagePaths = new ArrayList<String>();
	/**
	 * Prior picks come first, then new ones in tap order; this is also the order of the returned
	 * files.
	 */
	private ArrayList<String> selected;
	/**
	 * The caller's list, left unchanged so its indexes line up with uploadedUrls.
	 */
	private ArrayList<String> photoList;
	private String[] uploadedUrls = new String[0];
	private ImageAdapter adapter;
	private CheckBox originalCheck;
	private Button doneButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_img_file_list_activity);
		photoList = getIntent().getStringArrayListExtra("photolists");
		if (photoList == null) {
			photoList = new ArrayList<String>();
		}
		// A copy, so toggling never shifts photoList's indexes, which are still needed on done.
		selected = new ArrayList<String>(photoList);
		String photoBuffer = getIntent().getStringExtra("photobuffer");
		if (photoBuffer != null && photoBuffer.length() > 0) {
			// Split on the downloader's item separator; an absent or empty buffer leaves no
			// addresses, so every selection is returned as a path.
			uploadedUrls = photoBuffer.split(FileDownloader.ITEM_REGEX);
		}
		originalCheck = (CheckBox) findViewById(R.id.event_img_file_list_original);
		doneButton = (Button) findViewById(R.id.event_img_file_list_done);
		findViewById(R.id.event_img_file_list_back).setOnClickListener(this);
		doneButton.setOnClickListener(this);
		loadImagePaths();
		GridView grid = (GridView) findViewById(R.id.event_img_file_list_grid);
		adapter = new ImageAdapter();
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = imagePaths.get(position);
				// remove returns false when the path was not selected, so one tap adds it and the
				// next removes it.
				if (!selected.remove(path)) {
					selected.add(path);
				}
				adapter.notifyDataSetChanged();
				showSelectedCount();
			}
		});
		showSelectedCount();
	}

	private void loadImagePaths() {
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		// A null cursor leaves the grid empty.
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			imagePaths.add(cursor.getString(0));
		}
		cursor.close();
	}

	private void showSelectedCount() {
		// With three selections, for example, the done label is followed by (3).
		doneButton.setText(getString(R.string.event_imgs_done) + "(" + selected.size() + ")");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.event_img_file_list_done) {
			ArrayList<String> files = new ArrayList<String>();
			for (String path : selected) {
				// Example: with photolists [a, b] and a buffer holding one address u, selecting b
				// and c returns [b, c], because index 1 has no address; selecting a would return
				// u.
				int index = photoList.indexOf(path);
				files.add(index >= 0 && index < uploadedUrls.length ? uploadedUrls[index] : path);
			}
			Intent data = new Intent();
			data.putStringArrayListExtra("files", files);
			data.putExtra("isOriginal", originalCheck.isChecked());
			setResult(1112, data);
		}
		// The back button skips setResult, so the caller receives the canceled default with no
		// data.
		finish();
		ActivityTransitionUtils.applyBackTransition(this);
	}

	private class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return imagePaths.size();
		}

		@Override
		public Object getItem(int position) {
			return imagePaths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.event_img_file_list_item, parent, false);
			}
			// Every bind decodes the file again toward 200x200, and the check mirrors membership
			// in selected.
			String path = imagePaths.get(position);
			((ImageView) convertView.findViewById(R.id.event_img_file_list_item_img))
					.setImageBitmap(ImageUtils.decodeSampledBitmap(path, 200, 200));
			((CheckBox) convertView.findViewById(R.id.event_img_file_list_item_check))
					.setChecked(selected.contains(path));
			return convertView;
		}
	}
}
