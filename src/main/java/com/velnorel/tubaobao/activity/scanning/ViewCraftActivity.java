/*
 * Shows a list of craft names passed in under the "CraftList" extra and opens the detail screen
 * for an entry only when its privilege flag is true. onCreate binds the views, then initData reads
 * the serialized list from the intent, splits each map into three parallel arrays indexed by list
 * position, and wires the adapter and item clicks. initListeners only hooks the back button.
 */
package com.velnorel.tubaobao.activity.scanning;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.widget.dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.Map;

public class ViewCraftActivity extends BaseActivity{
	private ImageView backButton;
	private TextView titleText;
	private ListView craftListView;
	
	/**
	 * Each map is expected to carry the c__gongxumingcheng, c__gongyishixiang and privilege keys,
	 * which are read below.
	 */
	private ArrayList<Map<String, Object>> craftList;
	private String[]craftNames; //工序名称
	private String[]craftContents; //工艺事项
	private boolean[]privileges; //是否是当前负责人
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_qrcode_view_craft_activity);
		initViews();
		initData();
		initListeners();
	}
	private void initViews(){
		backButton=(ImageView) findViewById(R.id.scan_qrcode_view_craft_activity_title_back_btn);
		titleText=(TextView)findViewById(R.id.scan_qrcode_view_craft_activity_title);
		craftListView=(ListView)findViewById(R.id.scan_qrcode_view_craft_activity_listview);
	}
	private void initData(){
		if(getIntent()!=null){
			craftList=(ArrayList<Map<String, Object>>) getIntent().getSerializableExtra("CraftList");
		}
		if(craftList!=null&&craftList.size()>0){
			// The three arrays share the list's indexes, so row i of the ListView maps to element
			// i of each. An empty or absent list leaves them null and the ListView without an
			// adapter or click listener.
			craftNames=new String[craftList.size()];
			craftContents=new String[craftList.size()];
			privileges=new boolean[craftList.size()];
			for(int index=0;index<craftList.size();index++){
				Map<String, Object> craftItem=craftList.get(index);
				craftNames[index]=(String) craftItem.get("c__gongxumingcheng");
				craftContents[index]=(String) craftItem.get("c__gongyishixiang");
				privileges[index]=(Boolean) craftItem.get("privilege");
			}
			// simple_list_item_1 shows only the names; the craft notes stay hidden until a
			// permitted entry is opened.
			ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, craftNames);
			craftListView.setAdapter(adapter);
			craftListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// position indexes the arrays directly because the adapter was built from
					// craftNames in list order. Otherwise a single-button dialog tells the user
					// they are not the current process lead and may not view the craft notes.
					if(privileges[position]){
						String craftName=craftNames[position];
						String craftContent=craftContents[position];
						Intent intent=new Intent(ViewCraftActivity.this,GongYiShiXiangActivity.class);
						intent.putExtra("Title", craftName);
						intent.putExtra("Content", craftContent);
						startActivity(intent);
					}else{
						ConfirmDialog.showSingleButtonDialog(ViewCraftActivity.this, "您不是当前工序负责人，无权查看该工艺事项！", "确定", 18,null);
					}
				}
			});
		}
	}
		
	private void initListeners(){
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
