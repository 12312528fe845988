/*
 * Backs the option list of one poll in the feed. getView draws each option as a checked row with
 * its vote count, and onItemClick edits the shared selectedIds list. onClick on the vote button
 * posts that selection; on a non-error reply it marks the adapter voted and asks the host listener
 * to reload the item. The isVoted flag, set at construction and after a successful vote, disables
 * the rows and makes taps on them do nothing.
 */
package com.velnorel.tubaobao.adapter.crm.fresh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.model.crm.fresh.FreshVoteOptionEntity;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态列表中一条投票的选项：每项显示内容和得票数。未投过票时点选项选中/取消（voteType "0" 单选，
 * "1" 多选且最多 voteMultLimit 项），再点投票按钮（其 tag 为动态的 activityId）提交；投票成功后请宿主
 * 重新加载这一条。
 */
public class FreshVoteListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	public interface VoteListListener {
		// 重新加载这条动态（投票之后）
		void refreshVoteItem(String activityId);

		// 从列表中去掉这条动态（它已不存在）
		void removeItem(String activityId);
	}

	private Context context;
	private List<FreshVoteOptionEntity> options;
	private boolean multiple;
	private int multLimit;
	private boolean isVoted;
	private VoteListListener listener;
	/**
	 * Picked option IDs in click order; getView ticks the rows found here and onClick joins them
	 * in this order.
	 */
	private List<String> selectedIds = new ArrayList<String>();

	public FreshVoteListAdapter(Context context, List<FreshVoteOptionEntity> options, String voteType,
			int voteMultLimit, boolean isVoted, VoteListListener listener) {
		this.context = context;
		this.options = options != null ? options : new ArrayList<FreshVoteOptionEntity>();
		// Any voteType other than "1", including null, gives single choice.
		this.multiple = "1".equals(voteType);
		this.multLimit = voteMultLimit;
		this.isVoted = isVoted;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return options.size();
	}

	@Override
	public Object getItem(int position) {
		return options.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckedTextView view = (CheckedTextView) convertView;
		if (view == null) {
			view = (CheckedTextView) LayoutInflater.from(context).inflate(
					multiple ? android.R.layout.simple_list_item_multiple_choice
							: android.R.layout.simple_list_item_single_choice, parent, false);
		}
		FreshVoteOptionEntity option = options.get(position);
		view.setText(option.getContent() + " (" + option.getVoteCount() + ")");
		view.setChecked(selectedIds.contains(option.getId()));
		view.setEnabled(!isVoted);
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (isVoted) {
			return;
		}
		String optionId = options.get(position).getId();
		// Tapping an option that is already picked deselects it, in both modes.
		if (selectedIds.contains(optionId)) {
			selectedIds.remove(optionId);
		} else if (!multiple) {
			selectedIds.clear();
			selectedIds.add(optionId);
		} else if (multLimit > 0 && selectedIds.size() >= multLimit) {
			ToastUtils.showToast(context, "最多选择" + multLimit + "项");
		} else {
			selectedIds.add(optionId);
		}
		notifyDataSetChanged();
	}

	// 投票按钮
	@Override
	public void onClick(View v) {
		// A tag that is not a String makes this cast throw.
		final String activityId = (String) v.getTag();
		if (selectedIds.isEmpty()) {
			ToastUtils.showToast(context, "请选择投票项");
			return;
		}
		// Builds a comma-separated list, e.g. picks "a" then "b" give "a,b".
		StringBuilder ids = new StringBuilder();
		for (String optionId : selectedIds) {
			if (ids.length() > 0) {
				ids.append(',');
			}
			ids.append(optionId);
		}
		// Disabled during the request so it cannot be submitted twice; only the error branch
		// enables it again.
		v.setEnabled(false);
		final View voteButton = v;
		RequestParams rp = new RequestParams();
		rp.put("activityId", activityId);
		rp.put("optionIds", ids.toString());
		HttpUtils.post("mobileFresh/vote", rp, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (JsonUtil.isErrorResponse(response)) {
					voteButton.setEnabled(true);
					ToastUtils.showToast(context, JsonUtil.getErrorMessage(response));
					return;
				}
				// No notifyDataSetChanged follows, so rows already on screen keep their enabled
				// state until they are redrawn.
				isVoted = true;
				listener.refreshVoteItem(activityId);
			}
		});
	}
}
