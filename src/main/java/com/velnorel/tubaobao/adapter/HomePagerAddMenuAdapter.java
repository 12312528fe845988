/*
 * Backs a drag-sort list of home menus split by a divider row. Items before dividerIndex are the
 * added menus and items after it are not added. insert handles drags and recomputes the divider's
 * position by scanning. addAndremove moves an item across the divider and adjusts dividerIndex
 * directly. getSelectedFieldsList returns the added part. getView chooses a minus icon with a drag
 * handle above the divider, and a plus icon without one below it.
 */
package com.velnorel.tubaobao.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.model.MaterialIcon;
import com.velnorel.tubaobao.model.MobileNavMenu;

import java.util.ArrayList;

/**
 * 首页菜单的拖动排序列表：分隔行"未添加"(menuName "noAdded")之上是已添加的菜单，之下是未添加的。
 * 已添加的可拖动排序；点"+"/"—"在两组间移动。
 */
public class HomePagerAddMenuAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<MobileNavMenu> items;
	/**
	 * 分隔行的位置，即已添加菜单的数量
	 */
	private int dividerIndex;

	public HomePagerAddMenuAdapter(Context context, ArrayList<MobileNavMenu> items, int dividerIndex) {
		this.context = context;
		this.items = items;
		this.dividerIndex = dividerIndex;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public MobileNavMenu getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private boolean isDivider(MobileNavMenu item) {
		return "noAdded".equals(item.getMenuName());
	}

	// 已添加的菜单，按列表顺序
	public ArrayList<MobileNavMenu> getSelectedFieldsList() {
		// Returns a copy, so later drags do not change the list the caller received.
		return new ArrayList<MobileNavMenu>(items.subList(0, dividerIndex));
	}

	/**
	 * 拖放：把from处的一项移到to处，分隔行不能拖动
	 */
	public void insert(MobileNavMenu item, int from, int to) {
		// The divider itself never moves, so the added/not-added boundary can only shift through
		// other items.
		if (isDivider(item)) {
			return;
		}
		// "to" is an index into the list after the removal.
		items.remove(from);
		items.add(to, item);
		// A drag can carry an item across the divider, so its position is found again by scanning
		// rather than adjusted.
		dividerIndex = indexOfDivider();
		notifyDataSetChanged();
	}

	/**
	 * 点"+"/"—"：已添加的移到未添加的最前面，未添加的移到已添加的最后面
	 */
	public void addAndremove(MobileNavMenu item, int position) {
		if (isDivider(item)) {
			return;
		}
		// Trace with [A, B, div, C] and dividerIndex 2. Removing A gives [B, div, A, C] with index
		// 1, so A becomes the first not-added item. Adding C instead gives [A, B, C, div] with
		// index 3.
		items.remove(position);
		if (position < dividerIndex) {
			dividerIndex--;
			items.add(dividerIndex + 1, item);
		} else {
			items.add(dividerIndex, item);
			dividerIndex++;
		}
		notifyDataSetChanged();
	}

	private int indexOfDivider() {
		for (int i = 0; i < items.size(); i++) {
			if (isDivider(items.get(i))) {
				return i;
			}
		}
		// With no divider in the list, every item counts as added.
		return items.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated without a parent, so the root's layout params are not applied.
			convertView = LayoutInflater.from(context).inflate(R.layout.am_rate_drag_item, null);
		}
		MobileNavMenu item = getItem(position);
		TextView titleView = (TextView) convertView.findViewById(R.id.tvTitle);
		TextView dividerView = (TextView) convertView.findViewById(R.id.firstLetter);
		ImageView removeIconView = (ImageView) convertView.findViewById(R.id.click_remove);
		ImageView dragHandleView = (ImageView) convertView.findViewById(R.id.drag_handle);
		// The divider row shows only its label and returns early, so it has no icon and no handle.
		if (isDivider(item)) {
			dividerView.setVisibility(View.VISIBLE);
			dividerView.setText(item.getMenuLabel());
			titleView.setVisibility(View.GONE);
			removeIconView.setVisibility(View.GONE);
			dragHandleView.setVisibility(View.GONE);
			return convertView;
		}
		dividerView.setVisibility(View.GONE);
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(item.getMenuLabel());
		removeIconView.setVisibility(View.VISIBLE);
		// Only added items get a drag handle. The icon switches between red remove and green add
		// according to the side of the divider.
		if (position < dividerIndex) {
			dragHandleView.setVisibility(View.VISIBLE);
			removeIconView.setImageDrawable(MaterialIcon.getDrawable(context, "ic_remove", Color.parseColor("#FF0000"), 60));
		} else {
			dragHandleView.setVisibility(View.GONE);
			removeIconView.setImageDrawable(MaterialIcon.getDrawable(context, "ic_add", Color.parseColor("#00FF00"), 60));
		}
		return convertView;
	}
}
