/*
 * Backs a drag-sortable list that splits layout fields into an added block and a not-added block.
 * Rows whose fieldType is hasAdded or noAdded are drawn as section titles; other rows show a label
 * with an add or remove icon. hasAddedNum marks the boundary: getSelectedFieldsList returns the
 * first hasAddedNum items. isSelected flags, by position, whether a row counts as added.
 * addAndremove and insert move items across the boundary and update both values.
 */
package com.velnorel.tubaobao.activity.dragsort;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.model.CustomizableLayoutField;
import com.velnorel.tubaobao.model.MaterialIcon;

import java.util.ArrayList;
import java.util.HashMap;

public class AddFilterDragSortAdapter extends BaseAdapter {
	/**
	 * 上下文对象
	 */
	private Context context;

	/**
	 * 对应的数据内容，引用
	 */
	private ArrayList<CustomizableLayoutField> items = null;

	/**
	 * 对应的Boolean值，引用
	 */
	private HashMap<Integer, Boolean> isSelected;

	/**
	 * 已添加字段的数量
	 */
	private int hasAddedNum = 0;

	/**
	 * Positions 0 through hasAddedNum inclusive start selected and later ones start unselected;
	 * with hasAddedNum 3 and six items, positions 0-3 are true and 4-5 false.
	 */
	public AddFilterDragSortAdapter(Context context,
			ArrayList<CustomizableLayoutField> items, int hasAddedNum) {
		this.context = context;
		this.items = items;
		this.hasAddedNum = hasAddedNum;
		isSelected = new HashMap<Integer, Boolean>();
		for (int i = 0; i < items.size(); i++) {
			isSelected.put(i, true);
			if (i > hasAddedNum) {
				isSelected.put(i, false);
			}
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public CustomizableLayoutField getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public ArrayList<CustomizableLayoutField> getItems() {
		return items;
	}

	// 已添加的字段列表
	public ArrayList<CustomizableLayoutField> getSelectedFieldsList() {
		ArrayList<CustomizableLayoutField> selectedItems = new ArrayList<CustomizableLayoutField>();
		// Takes positions 0 to hasAddedNum-1 in their current order, after any drags.
		for (int i = 0; i < hasAddedNum; i++) {
			selectedItems.add(items.get(i));
		}
		return selectedItems;
	}

	/**
	 * @param item
	 *            : 点击的那一项

	 */
	public void addAndremove(CustomizableLayoutField item, int position) {
		// Only the row labelled 未添加 with type noAdded is ignored.
		if ("未添加".equals(item.getDisplayLabel())
				&& "noAdded".equals(item.getFieldType())) {
			return;
		}
		// The tapped item moves to index hasAddedNum, and its old flag decides the direction. From
		// an unselected position the count grows and the flag at the new count becomes true.
		// Otherwise the flag at the old count is cleared and the count shrinks. For example, with
		// count 3, tapping position 5 gives count 4 and sets isSelected[4] to true.
		items.remove(position);
		notifyDataSetChanged();
		items.add(hasAddedNum, item);
		if (!isSelected.get(position)) {
			hasAddedNum++;
			isSelected.put(hasAddedNum, true);
		} else {
			isSelected.put(hasAddedNum, false);
			hasAddedNum--;
		}
		notifyDataSetChanged();
	}

	/**
	 * 相应拖动后的放置事件：items和hasAddedNum、isSelected
	 * 
	 * @param droppedItem
	 *            : 放置的这一项
	 * @param initPosition
	 *            : 原先的位置（拖放开始的位置）

	 */
	public void insert(CustomizableLayoutField droppedItem, int initPosition,
			int dropPosition) {
		if ("noAdded".equals(droppedItem.getFieldType())){
			return;
		}
		items.remove(initPosition);
		notifyDataSetChanged();
		// Dropping an item from a selected position onto the boundary index or an unselected
		// position moves it out of the added block: the flag at the old count is cleared and the
		// count shrinks before the item is reinserted.
		if (hasAddedNum == dropPosition || !isSelected.get(dropPosition)) {
			if (isSelected.get(initPosition)) {
				isSelected.put(hasAddedNum, false);
				hasAddedNum--;
			}
		}
		items.add(dropPosition, droppedItem);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		CustomizableLayoutField item = getItem(position);

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.am_rate_drag_item, null);
			holder.titleView = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.removeIconView = (ImageView) convertView
					.findViewById(R.id.click_remove);
			holder.dragHandleView = (ImageView) convertView
					.findViewById(R.id.drag_handle);
			holder.firstLetterView = (TextView) convertView
					.findViewById(R.id.firstLetter);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// A recycled row is first reset to the default visibility, because the branches below
			// change only some views and a title row would otherwise leave them hidden.
			holder.titleView.setVisibility(View.VISIBLE);
			holder.removeIconView.setVisibility(View.VISIBLE);
			holder.dragHandleView.setVisibility(View.GONE);
			holder.firstLetterView.setVisibility(View.GONE);
		}

		// 设置内容,以及根据item内容控制样式
		if ("hasAdded".equals(item.getFieldType())
				|| "noAdded".equals(item.getFieldType())) {
			holder.titleView.setVisibility(View.GONE);
			holder.removeIconView.setVisibility(View.GONE);
			holder.dragHandleView.setVisibility(View.GONE);
			holder.firstLetterView.setVisibility(View.VISIBLE);
			holder.firstLetterView.setText(item.getDisplayLabel());
		} else {
			// Unselected rows show a green add icon and no drag handle; selected rows show the
			// handle and a red remove icon.
			if (!isSelected.get(position)) {
				holder.dragHandleView.setVisibility(View.GONE);
				holder.removeIconView.setImageDrawable(MaterialIcon.getDrawable(context,"ic_add",Color.parseColor("#00FF00"),60));
			} else {
				holder.dragHandleView.setVisibility(View.VISIBLE);
				holder.removeIconView.setImageDrawable(MaterialIcon.getDrawable(context,"ic_remove",Color.parseColor("#FF0000"),60));
			}
			holder.titleView.setText(item.getDisplayLabel());
		}
		return convertView;
	}

	/**
	 * 相关组件
	 */
	class ViewHolder {
		/**
		 * 字段名
		 */
		TextView titleView;

		/**
		 * 分组标题
		 */
		TextView firstLetterView;

		/**
		 * "+" | "—"
		 */
		ImageView removeIconView;

		/**
		 * 拖拽图标
		 */
		ImageView dragHandleView;
	}

}
