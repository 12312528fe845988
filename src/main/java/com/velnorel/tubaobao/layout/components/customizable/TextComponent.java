/*
 * Builds one labelled form field: the parent's label plus an EditText, set up according to the
 * constructor used, read-only state, and entity and field names. Each constructor runs the parent
 * constructor, then initChildrenView, then adds label and input to _layout. The row-count
 * constructor calls the overridable setInputStyle in between. Editable fields get a keyboard type,
 * advisory format checks on focus loss and change tracking against the initial value. setHint can
 * mark the data hidden so that setValue stops writing text.
 */
package com.velnorel.tubaobao.layout.components.customizable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.crm.account.SelectTagActivity;
import com.velnorel.tubaobao.utils.CityPickerHelper;
import com.velnorel.tubaobao.utils.DensityUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.widget.GoogleIconTextView;

import java.lang.reflect.Method;

/**
 * TextComponent是由一个TextView和一个EditText控件组成的
 *
 */
public class TextComponent extends MobileBaseLayoutComponent {

	protected int rows = 3; // 默认为3行，如需设置请使用带行数的构造函数

	protected EditText _fieldInput; // 处理用户输入的编辑框

	/**
	 * Starts true and only setHint clears it; once false, setValue no longer writes text.
	 */
	private boolean isReadable = true;	// 数据是否可见（没有权限则不可见）

	/**
	 * Read by initChildrenView for read-only inputs: true keeps the text selectable, false makes
	 * the input unfocusable, so it must be set before that call.
	 */
	private boolean _isCopyData = true; // 数据可否复制

	private String _fieldType = ""; // field 类型

	public static final String EMAIL_REGEXP = "^[A-Za-z0-9]+([-_.%][A-Za-z0-9]+)*@([A-Za-z0-9]+[-.])+[A-Za-z0-9]{2,5}$" ;
	public static final String MOBILE_PHONE_REGEXP = "^(13[0-9]|14[0-9]|15[0-9]|16[0-9]|17[0-9]|18[0-9]|19[0-9])\\d{8}$" ;
	/**
	 * Accepts forms such as 010-62345678: an area code starting with 0, a local number of 7 or 8
	 * digits starting with 2 to 9, an optional extension, and an optional 86 or (+86) prefix.
	 */
	public static final String FIXED_PHONE_REGEXP = "(?:(\\(\\+?86\\))(0[0-9]{2,3}\\-?)+([2-9][0-9]{6,7})+(\\-[0-9]{1,4})?)|(?:(86-?)?(0[0-9]{2,3}\\-?)+([2-9][0-9]{6,7})+(\\-[0-9]{1,4})?)" ;
	private static final String QQ_NUMBER_REG = "[1-9][0-9]{4,11}";
	private static final String URL_REG = "((http|ftp|https|ftps):\\/\\/)?(([a-zA-Z0-9\\._-]+\\.(com|cn|net|co|cc|org|name|info|tv|so|asia|software|lawyer|me|biz|mobi|link|wang|site|online|website|live|tech|video|trade|science|wiki|vip|store|xin|game|mom|work|pub|club|ren|shop|ltd|news))|([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}))(:[0-9]{1,5})*(\\/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?";

	/**
	 * Created only for editable Account accountName fields, otherwise null, which getRepeatIcon
	 * then returns.
	 */
	private GoogleIconTextView googleTv;
	/**
	 * 供多行文本组件使用的构造函数
	 *
	 * @param context
	 * @param entityName
	 * @param fieldLabel
	 * @param fieldValue
	 * @param rows
	 * @param isReadable
	 * @param isRequired
	 * @param fieldName
	 */
	public TextComponent(Context context, String entityName, String fieldLabel,
						 String fieldValue, int rows, Boolean isReadable, Boolean isRequired,
						 String fieldName) {
		// 调用父类
		super(context, entityName, fieldLabel, fieldValue, isReadable, isRequired,
				fieldName);

		// rows is stored for setInputStyle overrides. _isCopyData is cleared so a read-only input
		// becomes unfocusable. Passing a null value skips length-based sizing, leaving the height
		// to setInputStyle.
		this.rows = rows;
		_isCopyData = false;
		// 生成内部EditText
		initChildrenView(context, isReadable, null);

		// 设置EditText样式
		setInputStyle(context, _fieldInput);

		// 把子组件加入到控件中
		_layout.addView(_labelText);

		_layout.addView(_fieldInput);
	}

	/*
	 * 可指定数据是否可复制的构造方法
	 */
	public TextComponent(Context context, String entityName, String fieldLabel,
						 String fieldValue, Boolean isReadable, Boolean isRequired,
						 Boolean isCopyData, String fieldName) {

		super(context, entityName, fieldLabel, fieldValue, isReadable, isRequired, fieldName);

		// Stored before initChildrenView reads it; this constructor never adds the accountName
		// icon.
		this._isCopyData = isCopyData;

		initChildrenView(context, isReadable, fieldValue);

		// 把子组件加入到控件中
		_layout.addView(_labelText);
		_layout.addView(_fieldInput);
	}

	/**
	 * @param context
	 * @param entityName
	 * @param fieldLabel
	 * @param fieldValue
	 * @param isReadable
	 * @param isRequired
	 * @param fieldName
	 */
	public TextComponent(Context context, String entityName, String fieldLabel,
						 String fieldValue, Boolean isReadable, Boolean isRequired,
						 String fieldName) {
		// 调用父类
		super(context, entityName, fieldLabel, fieldValue, isReadable, isRequired,
				fieldName);

		// 生成内部EditText
		initChildrenView(context, isReadable, fieldValue);

		// 把子组件加入到控件中
		_layout.addView(_labelText);

		_layout.addView(_fieldInput);

		// isReadable here is the constructor argument, not the field; initChildrenView creates
		// googleTv under the same condition, so it is non-null here.
		if(!isReadable && _entityName.equals("Account") && _fieldName.equals("accountName")){
			_layout.addView(googleTv);
		}

	}

	public TextComponent(Context context, String entityName, String fieldLabel,
						 String fieldValue, String fieldType, Boolean isReadable, Boolean isRequired,
						 String fieldName) {
		super(context, entityName, fieldLabel, fieldValue, isReadable, isRequired,
				fieldName);

		// Assigned before initChildrenView so setFieldType sees it; the other constructors leave
		// it empty.
		_fieldType = fieldType;

		// 生成内部EditText
		initChildrenView(context, isReadable, fieldValue);

		// 把子组件加入到控件中
		_layout.addView(_labelText);
		_layout.addView(_fieldInput);

		if(!isReadable && _entityName.equals("Account") && _fieldName.equals("accountName")){
			_layout.addView(googleTv);
		}
	}


	/*
	 * 需要重载的方法 此方法用于设置组件中TextView和EditText的样式 在多行文本组件的构造函数中调用
	 */
	protected void setInputStyle(Context context, EditText editText) {

	}

	/**
	 * 生成内部EditText
	 */
	private void initChildrenView(Context context, Boolean isReadonly,
								  String fieldValue) {
		// 标签
		buildFieldLabelTV(context);

		// 输入/输出控件创建
		_fieldInput = new EditText(context);
		_fieldInput.setGravity(Gravity.CENTER_VERTICAL);
		_fieldInput.setLayoutParams(RIGHT_defaultLayoutParams);
		_fieldInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// 设置单行
		_fieldInput.setSingleLine(true);

		//设置键盘类型
		if(!getReadonly()){
			// Keyboard type, validation and change tracking are installed only for editable
			// fields.
			setFieldType();
		}

		//设置背景颜色与文字颜色
		_fieldInput.setBackgroundColor(Color.WHITE);
		_fieldInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		_fieldInput.setTextColor(context.getResources().getColor(R.color.customizable_layout_value_color));
		_fieldInput.setHintTextColor(context.getResources().getColor(R.color.customizable_layout_hint_color));
		if (getRequired()) { // 必填项
			_fieldInput.setHint(R.string.please_input_and_mandatory); // 请输入(必填)
		} else {
			_fieldInput.setHint(R.string.please_input); // 请输入
		}
		// Lines are counted as one per 5 characters when read-only and one per 7 when editable,
		// rounded up, at 30dp each. A 12-character read-only value gives 12 / 5 + 1 = 3 lines and
		// a 90dp row, while editable gives 2 lines and 60dp. Row height and max lines change only
		// above one line.
		if (!(fieldValue == null || "".equals(fieldValue))) {
			int fieldValueLength = fieldValue.length();
			int length;
			if (getReadonly()) { // 如果不可点击
				if (fieldValueLength % 5 == 0) {
					length = fieldValueLength / 5;
				} else {
					length = (fieldValueLength / 5) + 1;
				}
			} else {
				if (fieldValueLength % 7 == 0) {
					length = fieldValueLength / 7;
				} else {
					length = (fieldValueLength / 7) + 1;
				}
			}
			int pxHeight = DensityUtils.dpToPx(context, length * 30);
			int pxHeightImg = DensityUtils.dpToPx(context, 40f) * length;
			if (!getReadonly()) {
				_fieldInput.setLayoutParams(RIGHT_defaultLayoutParams);
			} else {
				_fieldInput.setLayoutParams(RIGHT_haveImgLayoutParams);
			}
			if (length > 1) {
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, pxHeight);
				_layout.setLayoutParams(layoutParams);
				_fieldInput.setMaxLines(length);
				_fieldInput.setGravity(Gravity.CENTER_VERTICAL);
			}
		}
		// Uses the passed flag, while the branches above use getReadonly().
		if (isReadonly) {
			if (!_isCopyData) {
				// 不可获得focus(EditText不可编辑)
				_fieldInput.setFocusable(false);
			} else {
				_fieldInput.setKeyListener(null);// 文本不可编辑

				_fieldInput.setTextIsSelectable(true);// 文本可选
				// 隐藏键盘
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(_fieldInput.getWindowToken(), 0);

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

		} else {

			// Each ACTION_DOWN switches to TYPE_NULL so no keyboard opens and hands the EditText
			// to CityPickerHelper. Returning false keeps normal touch handling.
			if ((_entityName.equals("Account") || _entityName.equals("Contact")) && _fieldName.equals("city")) {
				_fieldInput.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							_fieldInput.setInputType(InputType.TYPE_NULL);
							CityPickerHelper.show(v.getContext(), _fieldInput, null);
						}
						return false;
					}
				});
			}
			// Starts SelectTagActivity with the current text and entity name under request code
			// 2004; context must be an Activity or the cast throws.
			if ((_entityName.equals("Account") || _entityName.equals("Contact")) && _fieldName.equals("tags")) {
				_fieldInput.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							_fieldInput.setInputType(InputType.TYPE_NULL);
							Intent intentTag = new Intent(context,SelectTagActivity.class);
							intentTag.putExtra("tags", TextComponent.this.getValue());
							intentTag.putExtra("entityName",_entityName);
							((Activity)context).startActivityForResult(intentTag,2004);
						}

						return false;
					}
				});
			}
			// Margins are in pixels and text size in sp; the input switches to
			// RIGHT_haveImgLayoutParams to share the row with the icon.
			if(_entityName.equals("Account") && _fieldName.equals("accountName")) {
				googleTv = new GoogleIconTextView(context);
				googleTv.setIconValue("E040");
				LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params2.setMargins(10, 10, 10, 10);
				googleTv.setLayoutParams(params2);
				googleTv.setTextSize(22);
				googleTv.setTextColor(Color.parseColor("#8F8F8F"));

				_fieldInput.setLayoutParams(RIGHT_haveImgLayoutParams);
			}
		}

	}

	private void setFieldType() {
		// Names compare case-insensitively; an empty or unknown type keeps the default input type.
		if (!"".equals(_fieldType)) {
			if ("phone".equalsIgnoreCase(_fieldType)) {
				_fieldInput.setInputType(InputType.TYPE_CLASS_PHONE);
			} else if ("qq".equalsIgnoreCase(_fieldType)) {
				_fieldInput.setInputType(InputType.TYPE_CLASS_NUMBER);
			} else if ("url".equalsIgnoreCase(_fieldType)) {
				_fieldInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			} else if ("email".equalsIgnoreCase(_fieldType)) {
				_fieldInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			}
		}

		// A failed check only shows a toast and never rejects the text. Empty text fails every
		// pattern, so leaving a typed field blank also shows the toast.
		_fieldInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String fieldText = _fieldInput.getText().toString();
					if ("phone".equalsIgnoreCase(_fieldType)) {	// 电话号码
						if (!(fieldText.toString().matches(MOBILE_PHONE_REGEXP) || fieldText.toString().matches(FIXED_PHONE_REGEXP))) {
							ToastUtils.show(_context, "请确认输入的电话号码是否正确，若正确请忽略");
						} else {
							if ("e__sk".equals(_entityName) && getShouKaOnGetAccountDataListener() != null) {
								getShouKaOnGetAccountDataListener().onValue(_entityName, _fieldName, _fieldLabel, fieldText);
							}
						}
					} else if ("qq".equalsIgnoreCase(_fieldType)) {
						if (!(fieldText.toString().matches(QQ_NUMBER_REG))) {
							ToastUtils.show(_context, "请确认输入的QQ号是否正确，若正确请忽略");
						}
					} else if ("url".equalsIgnoreCase(_fieldType)) {
						if (!(fieldText.toString().matches(URL_REG))) {
							ToastUtils.show(_context, "请确认输入的网址是否正确，若正确请忽略");
						}
					} else if ("email".equalsIgnoreCase(_fieldType)) {
						if (!(fieldText.toString().matches(EMAIL_REGEXP))) {
							ToastUtils.show(_context, "请确认输入的邮箱是否正确，若正确请忽略");
						}
					}
				}
			}
		});

		_fieldInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				String initValue = getInitialValue();
				// text is never null here, so a null initial value makes any text count as
				// changed; typing back to the initial value clears the flag.
				if(text != null && !text.equals(initValue)) {
					setIsChangeValue(true);
				}  else {
					setIsChangeValue(false);
				}

			}
		});
	}

	@Override
	public void requestFocus() {
		// The cursor goes after the last character.
		if (!getReadonly()) {
			_fieldInput.requestFocus();
			_fieldInput.setSelection((_fieldInput.getText().length()));
		}
	}

	@Override
	public boolean bindOnGetFocusListener(final OnGetFocusListener getFocusListener) {
		boolean hasListener = false;
		if (getFocusListener != null) {
			// True only for a non-null listener on an editable field. This replaces the city, tags
			// or text-area touch listener, and onFocus fires on every touch event, not once per
			// tap.
			if (!getReadonly()) {
				hasListener = true;
				_fieldInput.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						getFocusListener.onFocus(_fieldInput, _fieldName);
						return false;
					}
				});
			}
		}
		return hasListener;
	}

	/**
	 * 获取输入的值
	 * @return 输入值
	 */
	@Override
	public String getValue() {
		return _fieldInput.getText().toString();
	}

	/**
	 * 设置值
	 * 
	 * @param value
	 */
	@Override
	public void setValue(String value) {
		// The changed flag is updated even when text is not written; a null value counts as
		// unchanged.
		if(isReadable) {
			_fieldInput.setText(value);
		}
		String initValue = getInitialValue();
		if(value != null && !value.equals(initValue)) {
			setIsChangeValue(true);
		} else {
			setIsChangeValue(false);
		}
	}

	public EditText getEditText() {
		return _fieldInput;
	}

	public boolean isReadable() {
		return isReadable;
	}

	@Override
	public void setHint(String hint) {
		// Hints that start with isReadable and contain 权限内不可见 hide the data and show only that
		// phrase; call this before setValue so the value is not written.
		if(hint.startsWith("isReadable")&&hint.contains("权限内不可见")) {
			isReadable = false;

			_fieldInput.setHint("权限内不可见");
		} else {
			_fieldInput.setHint(hint);
		}
	}

	public GoogleIconTextView getRepeatIcon(){
		return googleTv;
	}
}
