/*
 * Browses the external storage directory and returns the path of the tapped file to the caller
 * with result code 1004. showDir rebuilds the entries list and the adapter for each folder, and
 * entries stays aligned with the list positions. currentDir tracks the folder shown, so back and
 * the back button move up until rootDir is reached.
 */
package com.velnorel.tubaobao.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 选择本地文件作附件：从存储卡根目录浏览，点文件夹进入、返回键回上一级，点文件后以
 * resultCode 1004 返回 {filepath}。
 */
public class LocalFilesActivity extends BaseActivity {

	/**
	 * Upper limit for navigation; back at this folder closes the screen instead of going up.
	 */
	private File rootDir;
	private File currentDir;
	private TextView pathText;
	private ListView listView;
	private List<File> entries = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_files_activity);
		pathText = (TextView) findViewById(R.id.local_files_activity_path);
		listView = (ListView) findViewById(R.id.local_files_activity_list);
		findViewById(R.id.local_files_activity_back).setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// entries is in the same order as the names given to the adapter, so the position
				// maps straight to the file.
				File file = entries.get(position);
				if (file.isDirectory()) {
					showDir(file);
				} else {
					Intent data = new Intent();
					data.putExtra("filepath", file.getAbsolutePath());
					// The picked file's absolute path is returned under "filepath".
					setResult(1004, data);
					finish();
					ActivityTransitionUtils.applyBackTransition(LocalFilesActivity.this);
				}
			}
		});
		rootDir = Environment.getExternalStorageDirectory();
		showDir(rootDir);
	}

	// 文件夹在前，各自按名称排序；隐藏文件不列出
	private void showDir(File dir) {
		currentDir = dir;
		pathText.setText(dir.getAbsolutePath());
		entries.clear();
		// listFiles returns null for a folder it cannot read, which then shows as an empty list.
		File[] files = dir.listFiles();
		List<File> dirs = new ArrayList<File>();
		List<File> plainFiles = new ArrayList<File>();
		if (files != null) {
			// All entries share one parent, so sorting Files orders them by name.
			Arrays.sort(files);
			for (File file : files) {
				// Names that start with "." are left out.
				if (file.getName().startsWith(".")) {
					continue;
				}
				(file.isDirectory() ? dirs : plainFiles).add(file);
			}
		}
		entries.addAll(dirs);
		entries.addAll(plainFiles);
		List<String> names = new ArrayList<String>();
		for (File file : entries) {
			// Folders are marked with a trailing "/" so they can be told apart from files.
			names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	public void onClick(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// Goes up one folder unless the current one is the root or has no parent.
		if (!currentDir.equals(rootDir) && currentDir.getParentFile() != null) {
			showDir(currentDir.getParentFile());
		} else {
			finish();
			ActivityTransitionUtils.applyBackTransition(this);
		}
	}
}
