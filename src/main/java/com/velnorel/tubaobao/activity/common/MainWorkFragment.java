/*
 * Shows the work tab's four tappable rows and, for whichever row is tapped, opens one shared work
 * activity that is told which screen to show through a string extra. onCreateView inflates the
 * layout and calls initViews, which registers this fragment as each row's listener, so onClick
 * only runs once that wiring is done.
 */
package com.velnorel.tubaobao.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velnorel.tubaobao.R;

/**    
 * 工作Fragment
 */

public class MainWorkFragment extends Fragment implements View.OnClickListener {

	/**
	 * These four fields are filled only in initViews and are used there to attach the click
	 * listener.
	 */
	private RelativeLayout genjinLayout = null;
	private RelativeLayout renwuLayout = null;
	private RelativeLayout dongtaiLayout = null;
	private RelativeLayout shenpiLayout = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.work_fragment_view, null);
		initViews(view);
		return view;
	}

	private void initViews(View view) {
		genjinLayout = (RelativeLayout)view.findViewById(R.id.work_fragment_genjin_rl);
		renwuLayout = (RelativeLayout)view.findViewById(R.id.work_fragment_renwu_rl);
		dongtaiLayout = (RelativeLayout)view.findViewById(R.id.work_fragment_dongtai_rl);
		shenpiLayout = (RelativeLayout)view.findViewById(R.id.work_fragment_shenpi_rl);
		
		genjinLayout.setOnClickListener(this);
		renwuLayout.setOnClickListener(this);
		dongtaiLayout.setOnClickListener(this);
		shenpiLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(getActivity(),MainWorkActivity.class);
		// Each row id maps to one "fragment" extra value; for example, tapping the renwu row
		// starts MainWorkActivity with fragment=Task. Any other id still starts the activity, but
		// with no extra.
		switch (v.getId()) {
		case R.id.work_fragment_genjin_rl:
			intent.putExtra("fragment", "EventListInformation");
			break;
		case R.id.work_fragment_renwu_rl:
			intent.putExtra("fragment", "Task");
			break;
		case R.id.work_fragment_dongtai_rl:
			intent.putExtra("fragment", "FeedList");
			break;
		case R.id.work_fragment_shenpi_rl:
			intent.putExtra("fragment", "Approval");
			break;
		default:
			break;
		}
		startActivity(intent);
	}
	
}
