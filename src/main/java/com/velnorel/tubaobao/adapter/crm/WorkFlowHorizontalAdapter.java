/*
 * Renders workflow steps as cells holding a step name and an arrow image. Each step is styled as
 * finished or unfinished from its state. The optional WorkFlow settings can fix the step width and
 * hide every arrow, and the last cell never shows an arrow.
 */
package com.velnorel.tubaobao.adapter.crm;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.model.crm.WorkFlow;
import com.velnorel.tubaobao.model.crm.WorkFlowBean;
import com.velnorel.tubaobao.utils.DensityUtils;

import java.util.List;

public class WorkFlowHorizontalAdapter extends BaseAdapter {

	private Context mContext;
	
	private List<WorkFlowBean> workFlowBeanList;
	
	/**
	 * Null when the two-argument constructor is used, in which case the step width and arrow
	 * settings keep their layout defaults.
	 */
	private WorkFlow workFlow;
	
	public WorkFlowHorizontalAdapter(Context mContext, List<WorkFlowBean> workFlowBeanList) {
		this.mContext = mContext;
		this.workFlowBeanList = workFlowBeanList;
	}
	
	public WorkFlowHorizontalAdapter(Context mContext, List<WorkFlowBean> workFlowBeanList,
			WorkFlow workFlow) {
		this.mContext = mContext;
		this.workFlowBeanList = workFlowBeanList;
		this.workFlow = workFlow;
	}

	@Override
	public int getCount() {
		return this.workFlowBeanList.size();
	}

	@Override
	public WorkFlowBean getItem(int position) {
		return this.workFlowBeanList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		WorkFlowHorizontalViewHolder holder;
		if (convertView == null) {
			holder = new WorkFlowHorizontalViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.work_flow_horizontal_list_item_view, null);
			
			holder.arrowImage = (ImageView) convertView.findViewById(R.id.work_flow_horizontal_list_item_view_show_content_img);
			holder.stepText = (TextView) convertView.findViewById(R.id.work_flow_horizontal_list_item_view_show_content);
			
			convertView.setTag(holder);
		} else {
			holder = (WorkFlowHorizontalViewHolder) convertView.getTag();
		}

		WorkFlowBean steps = this.workFlowBeanList.get(position);
		
		// Visibility is reset on every bind, so a recycled cell that was last before shows its
		// arrow again. The last cell hides its arrow because no step follows it.
		if(position == (getCount()-1)){
			holder.arrowImage.setVisibility(View.GONE);
		}else{
			holder.arrowImage.setVisibility(View.VISIBLE);
		}
		
		if(this.workFlow != null){
			boolean showArrow = this.workFlow.getShowArrow();
			this.workFlow.getButtonNumMobile();
			this.workFlow.getOverflowStyleMobile();
			
			int stepButtonWidthMobile = this.workFlow.getStepButtonWidthMobile();
			
			// A positive width in dp fixes the step text at that width and 30 dp high; zero or
			// less leaves the view's current layout params.
			if(stepButtonWidthMobile>0){
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DensityUtils.dpToPx(mContext,stepButtonWidthMobile),DensityUtils.dpToPx(mContext,30));
				holder.stepText.setLayoutParams(lp);
			}
			
			// Applied after the last-item rule, so a false flag hides the arrows on all cells.
			if(!showArrow){
				holder.arrowImage.setVisibility(View.GONE);
			}
		}
		
		holder.stepText.setText(steps.getStepName());
		
		// State 1 counts as finished and gets the finished background, the finished arrow and
		// white text. Any other state gets the unfinished background, the unfinished arrow and
		// another fixed text color.
		if(steps.getState()==1){
			holder.stepText.setBackgroundResource(R.drawable.work_flow_step_bg_finished_shape);
			holder.arrowImage.setImageResource(R.drawable.work_flow_right_finished);
			holder.stepText.setTextColor(Color.parseColor("#"+"FFFFFF"));
		}else{
			holder.stepText.setBackgroundResource(R.drawable.work_flow_step_bg_shape);
			holder.arrowImage.setImageResource(R.drawable.work_flow_right_unfinished);						
			holder.stepText.setTextColor(Color.parseColor("#"+"336FAB"));			
		}
		
		return convertView;
	}

	private class WorkFlowHorizontalViewHolder{
		ImageView arrowImage;
		TextView	stepText;
	}
	
}
