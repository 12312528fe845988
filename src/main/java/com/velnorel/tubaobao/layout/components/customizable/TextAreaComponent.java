/*
 * Turns the single-line field of TextComponent into a fixed-height multi-line box by overriding
 * setInputStyle, which the parent's row-count constructor calls after building the label and
 * EditText. The height comes from the row count. Read-only boxes stay selectable but show no
 * keyboard. A touch listener stops a scrolling parent from taking drags while the text itself can
 * still scroll.
 */
package com.velnorel.tubaobao.layout.components.customizable;

import android.content.Context;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.utils.DensityUtils;

import java.lang.reflect.Method;

/**
 * 多行文本框组件
 */
public class TextAreaComponent extends TextComponent {

	/**
	 * Static, so every text area shares these two LayoutParams objects: editable boxes get weight
	 * 2.0 and read-only ones get 2.5 beside the label.
	 */
	public static final LinearLayout.LayoutParams TextArea_RIGHT_defaultLayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2.0f);
	public static final LinearLayout.LayoutParams TextArea_RIGHT_LayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2.5f);

	/**
	 * 构造函数--默认显示3行，也可指定行数
	 * 
	 * @param context
	 * @param entityName
	 * @param fieldLabel
	 * @param fieldValue
	 * @param isReadble
	 * @param isRequired
	 * @param fieldName
	 */
	public TextAreaComponent(Context context, String entityName,
							 String fieldLabel, String fieldValue, Boolean isReadble, Boolean isRequired,
							 String fieldName) {
		// This parent constructor never calls setInputStyle, so a component built this way keeps
		// single-line styling and none of the multi-line setup runs.
		super(context, entityName, fieldLabel, fieldValue, isReadble, isRequired,
				fieldName);
	}

	public TextAreaComponent(Context context, String entityName,
							 String fieldLabel, String fieldValue, int rows, Boolean isReadble,
							 Boolean isRequired, String fieldName) {
		// The parent stores rows, builds the children with no initial value, then calls
		// setInputStyle.
		super(context, entityName, fieldLabel, fieldValue, rows, isReadble,
				isRequired, fieldName); // 调用父类
	}

	// 设置多行输入框的样式 - 重载父类的方法
	@Override
	protected void setInputStyle(Context context, EditText input) {
		// Each row gets 30dp, so the default 3 rows make both the row and the label 90dp tall.
		int textareaPxHeight = DensityUtils.dpToPx(context, rows * 30);

		// 让控件占多行
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, textareaPxHeight);
		_layout.setLayoutParams(layoutParams);

		// 标签高度设置为整体高度
		_labelText.setHeight(textareaPxHeight);

		// 允许多行
		_fieldInput.setSingleLine(false);
		if(!getReadonly()){
			_fieldInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		}

		_fieldInput.setVerticalScrollBarEnabled(true);
		_fieldInput.setMovementMethod(ScrollingMovementMethod.getInstance());
		_fieldInput.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		_fieldInput.setMaxLines(rows);

		if (!getReadonly()) {
			_fieldInput.setLayoutParams(TextArea_RIGHT_defaultLayoutParams);
		} else {
			_fieldInput.setLayoutParams(TextArea_RIGHT_LayoutParams);
		}

		_fieldInput.setGravity(Gravity.CENTER_VERTICAL);
		_fieldInput.setTextColor(context.getResources().getColor(R.color.customizable_layout_value_color));
		_fieldInput.setHintTextColor(context.getResources().getColor(R.color.customizable_layout_hint_color));
		// The touch listener below checks for this exact tag before it blocks parent interception.
		_fieldInput.setTag("textarea_scroll");
		if (getRequired()) { // 必填项
			_fieldInput.setHint(R.string.please_input_and_mandatory);	// 请输入 (必填项)
		} else {
			_fieldInput.setHint(R.string.please_input);	// 请输入
		}
		if (getReadonly()) {
			_fieldInput.setKeyListener(null);// 文本不可编辑
			_fieldInput.setTextIsSelectable(true);// 文本可选
			// 隐藏键盘
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(_fieldInput.getWindowToken(), 0);

			// getMethod finds the public setShowSoftInputOnFocus; any exception is only printed
			// and styling continues.
			try {
				// 通过反射禁止获得焦点时弹出软键盘
				Class<EditText> cls = EditText.class;
				Method method = cls.getMethod("setShowSoftInputOnFocus",
						boolean.class);
				method.setAccessible(true);
				method.invoke(_fieldInput, false);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// Returning false lets the EditText's own long-press handling, such as selection, still
		// run.
		_fieldInput.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				_fieldInput.setVerticalScrollBarEnabled(false);
				_fieldInput.setTextIsSelectable(true);
				return false;
			}
		});

		// 多行文本框可滚动时，阻止父控件拦截触摸事件
		_fieldInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Set after the parent's listeners, so it replaces any city or tags touch listener
				// there. The parent is barred from intercepting only while the text can scroll,
				// and is allowed again on ACTION_UP.
				if (v.getTag() != null && v.getTag() instanceof String
						&& "textarea_scroll".equalsIgnoreCase((String) v.getTag())
						&& canVerticalScroll(_fieldInput)) {
					// Disallow the touch request for parent scroll on touch of
					// child view
					v.getParent().requestDisallowInterceptTouchEvent(true);
					if (event.getAction() == MotionEvent.ACTION_UP) {
						// Allow the touch request for parent scroll on touch of
						// child view
						v.getParent().requestDisallowInterceptTouchEvent(false);
					}
				}
				return false;
			}
		});

	}

	/**
	 *  判断editText是否可上下滑动
	 *
	 */
	private boolean canVerticalScroll(EditText editText) {
		//scrollY内容上移的位移距离
		int scrollY = editText.getScrollY();
		//内容的高度
		int scrollRange = editText.getLayout().getHeight();
		//可滚动的范围：内容高度 - (EditText的高度 - 上padding - 下padding)
		int scrollExtent = scrollRange - editText.getHeight() + editText.getCompoundPaddingTop() + editText.getCompoundPaddingBottom();
		// With 300px of text, a 120px view and 10px padding top and bottom, the extent is 300 -
		// 120 + 20 = 200, so every scrollY from 0 to 200 counts as scrollable. Text shorter than
		// the view gives a negative extent, and at scrollY 0 that returns false.
		boolean canScroll = scrollExtent != 0 && (scrollY > 0 || scrollY < scrollExtent - 1);
		return canScroll;
	}

}
