/*
 * Overrides the click handling of the filter picker to keep a sort direction in each added field's
 * label. A click on a field below the header adds it with a descending arrow. A click on an added
 * field opens a popup whose choice rewrites the arrow or removes the field.
 */
package com.velnorel.tubaobao.activity.dragsort;

import android.view.View;
import android.widget.AdapterView;

import com.popup.menu.listener.OperItemClickListener;
import com.velnorel.tubaobao.model.CustomizableLayoutField;
import com.velnorel.tubaobao.widget.popup.PopupMenuHelper;

import java.util.ArrayList;

/**
 * 设置列表的排序字段：同筛选项的选择，已添加字段的显示名以 ↑（升序）或 ↓（降序）结尾。
 * 添加的字段默认降序；点已添加的字段可改为升序、降序或移除。extras 及返回同 CustomAddFilterItemsActivity
 * （另有 topTitle 为标题）
 */
public class GenericSettingSortByItemsActivity extends CustomAddFilterItemsActivity {

	private static final String ASC = "\u2191";
	private static final String DESC = "\u2193";

	@Override
	protected void onFieldClick(View view, final int position) {
		final CustomizableLayoutField field = adapter.getItem(position);
		// The header itself ignores clicks.
		if ("noAdded".equals(field.getFieldType())) {
			return;
		}
		// With 2 fields added, the header is at position 2, so positions 3 and up are not added
		// and positions 0–1 are added.
		if (position > adapter.getSelectedFieldsList().size()) {
			// 未添加的字段：按降序加入
			field.setDisplayLabel(stripArrow(field.getDisplayLabel()) + DESC);
			adapter.addAndremove(field, position);
			return;
		}
		final ArrayList<String> actions = new ArrayList<String>();
		actions.add("升序" + ASC);
		actions.add("降序" + DESC);
		actions.add("移除");
		// The popup title is the label without its arrow.
		PopupMenuHelper.show(this, view, actions, stripArrow(field.getDisplayLabel()), new OperItemClickListener() {
			@Override
			public void onOperItemClick(AdapterView<?> parent, View v, int which, long id) {
				String label = stripArrow(field.getDisplayLabel());
				// Choices 0 and 1 only relabel in place and refresh. Any other choice strips the
				// arrow and moves the field back below the header.
				if (which == 0) {
					field.setDisplayLabel(label + ASC);
					adapter.notifyDataSetChanged();
				} else if (which == 1) {
					field.setDisplayLabel(label + DESC);
					adapter.notifyDataSetChanged();
				} else {
					field.setDisplayLabel(label);
					adapter.addAndremove(field, position);
				}
			}
		});
	}

	/**
	 * Removes every up or down arrow anywhere in the label, so relabeling never stacks two arrows.
	 */
	private static String stripArrow(String label) {
		return label.replace(ASC, "").replace(DESC, "");
	}
}
