/*
 * Lets the user pick people to share a record with or, when started with isAssignRelated, to
 * assign it to, and hands the choice back to the caller as an activity result. onCreate reads the
 * entity id and name from the intent and relabels the screen for assign mode. It then fetches the
 * related entity types in the background and builds one collapsible checklist section per mode.
 * Two picker screens report back through onActivityResult: contacts under request code 2040 fill
 * selectedIds, and business units under 2060 fill bizUnitId. Item clicks update checkStates and
 * selectedRelations together, and submit joins the selected keys into comma-separated extras.
 */
package com.velnorel.tubaobao.activity.crm.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.c.a.a.b.a_2;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.addressbook.SelectAddressBookContactActivity;
import com.velnorel.tubaobao.activity.addressbook.SelectAssignBusinessUnitActivity;
import com.velnorel.tubaobao.model.crm.BizList;
import com.velnorel.tubaobao.model.crm.account.ContactBean;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * 记录分享界面
 * 
 */
public class AssignAndShareInitDataActivity extends BaseActivity {
	private TextView topTitleView;
	private TextView companyView;
	private TextView noteView;
	private RelativeLayout assignBizUnitLayout;
	private TextView assignBizUnitView;
	private EditText assignBizUnitEdit;
	private ImageView assignBizUnitRemove;
	private EditText contactEdit;
	private TextView submitButton;
	private ImageView backButton;
	private RadioGroup sendMessageGroup;
	private RadioButton sendMessageYesButton;
	private RadioButton sendMessageNoButton;
	private LinearLayout contentLayout;
	// 保存所有选择项信息
	private Map<String, Map<Integer, Boolean>> checkStates = new HashMap<String, Map<Integer, Boolean>>();
	// 标记当前选项的勾选状态
	private boolean currentChecked = false;
	// 是否发送消息
	private boolean sendMessage = false;
	// 分享人Ids
	private String selectedIds = "";
	/**
	 * True when the caller passed isAssignRelated. It adds the "isAssign" section, scopes contact
	 * picking to a business unit and makes submit also send relationAssignEntities.
	 */
	private boolean assignRelated = false;
	/**
	 * Set from the business unit picker result (request 2060) and reset to "" by the remove icon.
	 * It is null until a unit is picked, and that value is passed on as unitId to the contact
	 * picker.
	 */
	private String bizUnitId;
	/**
	 * Replaced in onCreate by the intent extra. It is forwarded to the pickers only when
	 * entityName is e__wlyy or e__tqdj.
	 */
	private String entityId = "";
	private String entityName;
	// 关联共享实体选择
	private Map<String, Set<String>> selectedRelations = new HashMap<String, Set<String>>();
	/**
	 * Entity key to display label, as returned by the server; stays null until loadEntities gets a
	 * successful response.
	 */
	private Map<String, String> entityLabels;
	private ArrayList<BizList> bizLists = new ArrayList<BizList>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.assign_and_share_init_data_activity);
		contentLayout = (LinearLayout) findViewById(R.id.assign_and_share_activity_content);
		sendMessageGroup = (RadioGroup) findViewById(R.id.assign_and_share_send_message_rg);
		sendMessageYesButton = (RadioButton) findViewById(R.id.assign_and_share_send_message_yes_rb);
		sendMessageNoButton = (RadioButton) findViewById(R.id.assign_and_share_send_message_no_rb);
		assignBizUnitLayout = (RelativeLayout) findViewById(R.id.assign_and_share_init_data_activity_assign_bizunit_layoyt);
		assignBizUnitView = (TextView) findViewById(R.id.assign_and_share_init_data_activity_assign_bizunit_tv);
		assignBizUnitEdit = (EditText) findViewById(R.id.assign_and_share_init_data_activity_assign_bizunit_et);
		assignBizUnitRemove = (ImageView) findViewById(R.id.assign_and_share_init_data_activity_assign_bizunit_remove);
		contactEdit = (EditText) findViewById(R.id.assign_and_share_init_data_activity_share_at_et);
		submitButton = (TextView) findViewById(R.id.assign_and_share_init_data_activity_phone_submit_btn);
		backButton = (ImageView) findViewById(R.id.account_home_page_back_img);
		topTitleView = (TextView) findViewById(R.id.assign_and_share_init_data_activity_top_title_tv);
		companyView = (TextView) findViewById(R.id.assign_and_share_init_data_activity_company_tv);
		noteView = (TextView) findViewById(R.id.assign_and_share_activity_note_title);
		// These extras must be read before loadEntities, because the request sends entityName.
		entityId = getIntent().getStringExtra("entityId");
		entityName = getIntent().getStringExtra("entityName");
		assignRelated = getIntent().getBooleanExtra("isAssignRelated", false);
		if (assignRelated) {
			assignBizUnitLayout.setVisibility(View.VISIBLE);
			submitButton.setText("分配");
			topTitleView.setText("记录分配");
			companyView.setText("分配给");
			noteView.setText("注: '分配'是将记录分配到他人名下(改变记录所属用户),'共享'不更改记录所属用户,但可让其他人查看到此记录");
		}
		// The request is asynchronous, so the checklist sections appear only after the response
		// arrives, while the listeners below are already active.
		loadEntities();
		bindListeners();
	}


	private void bindListeners() {
		sendMessageGroup
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// sendMessage changes only when a radio button is picked, so it stays
						// false if the user never touches the group.
						switch (checkedId) {
						case R.id.assign_and_share_send_message_yes_rb:
							sendMessage = true;
							break;
						case R.id.assign_and_share_send_message_no_rb:
							sendMessage = false;
							break;
						default:
							break;
						}
					}
				});
		// With TYPE_NULL the field cannot be typed into; a tap only opens the picker, and
		// hideKeyboard closes any keyboard left open.
		assignBizUnitEdit.setInputType(InputType.TYPE_NULL);
		assignBizUnitEdit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideKeyboard(v);
				Intent i = new Intent(AssignAndShareInitDataActivity.this,SelectAssignBusinessUnitActivity.class);
				i.putExtra("entityName", entityName);
				i.putExtra("userId", WiseApplication.getCurrentUserId());
				// Only these two entity names pass the record id on to the unit picker.
				if("e__wlyy".equals(entityName)||"e__tqdj".equals(entityName)){
					i.putExtra("ids", entityId);
				}
				// The result comes back in onActivityResult under request code 2060.
				startActivityForResult(i, 2060);
			}
		});
		contactEdit.setInputType(InputType.TYPE_NULL);
		contactEdit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideKeyboard(v);
				Intent i = new Intent(AssignAndShareInitDataActivity.this,
						SelectAddressBookContactActivity.class);
				// In assign mode the contact picker gets the chosen unit, which may be null or ""
				// when none was picked or it was removed.
				if (assignRelated) {
					i.putExtra("selectParam", "IsAssignSelect");
					i.putExtra("entityName", entityName);
					i.putExtra("unitId", bizUnitId);
					if("e__wlyy".equals(entityName)||"e__tqdj".equals(entityName)){
						i.putExtra("fromEntityId", entityId);
						i.putExtra("fromEntity", entityName);
					}
				}else{
					i.putExtra("selectParam", "MultiSelect");
				}
				i.putExtra("selectfromActivity", "EventActivity");
				// Request code 2040 is matched in onActivityResult, which fills contactEdit and
				// selectedIds.
				startActivityForResult(i, 2040);
			}

		});
		submitButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Validation checks the displayed names rather than selectedIds.
				if (TextUtils.isEmpty(contactEdit.getText().toString())) {
					Toast.makeText(AssignAndShareInitDataActivity.this,
							"负责人不能为空！", Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent();
					String assignIds = "";
					String shareIds = "";
					StringBuffer sb = null;
					// Each section's key set becomes one string; for example, {"isShare":
					// {"A","B"}} gives shareIds "A,B" (or "B,A", since HashSet order is
					// unspecified). Sections never clicked are absent and give "".
					for (String assignKey : selectedRelations.keySet()) {
						sb = new StringBuffer();
						for (String key : selectedRelations.get(assignKey)) {
							sb.append(key).append(",");
						}
						// Removes the trailing comma; an empty set leaves an empty buffer with
						// nothing to cut.
						if (sb.length() > 1) {
							sb.delete(sb.length() - 1, sb.length());
						}
						// Any section key other than "isAssign" is taken as the share section.
						if ("isAssign".equals(assignKey)) {
							assignIds = sb.toString();
						} else {
							shareIds = sb.toString();
						}
					}

					// Carries the ids from the most recent contact pick, or "" if none was made.
					intent.putExtra("ids", selectedIds);
					intent.putExtra("hasSendMessage", sendMessage);
					intent.putExtra("relationShareEntities", shareIds);
					if (assignRelated) {
						intent.putExtra("relationAssignEntities", assignIds);
					}
					AssignAndShareInitDataActivity.this.setResult(RESULT_OK,
							intent);
					AssignAndShareInitDataActivity.this.finish();
				}
			}
		});
		assignBizUnitRemove.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				assignBizUnitEdit.setText("");
				// Clearing gives bizUnitId "" rather than null, and that value reaches the contact
				// picker as unitId.
				bizUnitId = "";
				assignBizUnitRemove.setVisibility(View.INVISIBLE);
			}
		});
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AssignAndShareInitDataActivity.this.finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2040 && resultCode == RESULT_OK) {
			String jsonStr = data.getStringExtra("list");
			// Gson returns null for a null string, which the null check below covers.
			List<ContactBean> list = new Gson().fromJson(jsonStr,
					new TypeToken<List<ContactBean>>() {
					}.getType());
			StringBuffer contactIds = new StringBuffer();
			StringBuffer contactNames = new StringBuffer();
			// An empty or missing list keeps the previous selection unchanged.
			if (list != null && list.size() > 0) {
				for (ContactBean contactBean : list) {
					String id = contactBean.getUserId();
					String contactName = contactBean.getDisplayName();
					contactIds.append(id + ",");
					contactNames.append(contactName + ",");
				}
				// Cuts the trailing comma from each buffer; for example, "u1,u2," becomes "u1,u2",
				// and the names are trimmed the same way.
				contactIds.delete(contactIds.length() - 1, contactIds.length());
				contactNames.delete(contactNames.length() - 1,
						contactNames.length());
				contactEdit.setText(contactNames.toString());
				selectedIds = contactIds.toString();
			}
		}else if(requestCode == 2060 && resultCode == RESULT_OK){
			String assignBizName = data.getStringExtra("bizName");
			String assignBizId = data.getStringExtra("bizId");
			// Both extras are needed; if either is missing, the earlier unit stays selected.
			if (assignBizId!=null&&assignBizName!=null) {
				assignBizUnitEdit.setText(assignBizName);
				bizUnitId = assignBizId;
				assignBizUnitRemove.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 初始化过滤条件
	 */
	private void loadEntities() {
		// The server is asked for the entity types related to entityName and returns a map from
		// key to label.
		RequestParams params = new RequestParams();
		params.add("entityName", entityName);
		HttpUtils.sendRequest("mobileApp/queryAllEntityies", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String jsonData) {
						// On an error response only a toast is shown and no sections are built.
						if (JsonUtil.hasError(jsonData)) {
							ToastUtils.showToast(AssignAndShareInitDataActivity.this,
									R.string.backend_data_request_fail);
						} else {
							entityLabels = JsonUtil.fromJson(jsonData,
									new TypeToken<Map<String, String>>() {
									});
							// 去掉发件箱、短信发件箱和通话记录
							Iterator<String> it = entityLabels.keySet()
									.iterator();
							// Entries are removed through the iterator so the map can change while
							// it is being walked.
							while (it.hasNext()) {
								String key = it.next();
								if ("EmailOutbox".equals(key)
										|| "SmsOutbox".equals(key)
										|| "CallRecord".equals(key)) {
									it.remove();
								}
							}
							// The assign section is added first, so it sits above the share
							// section in contentLayout.
							if (assignRelated) {
								
								addFilterSection("同时分配相关", entityLabels,
										"isAssign");
							}
							addFilterSection("同时共享相关", entityLabels, "isShare");
						}
					}

				});
	}

	/**
	 * 逐个生成大的过滤条件
	 * 
	 * @param sectionTitle
	 *            大的过滤条件名
	 * @param entityLabels
	 *            entityname 实际值与显示名称
	 * @param sectionKey
	 *            分配或共享的标识
	 */
	private void addFilterSection(final String sectionTitle,
			final Map<String, String> entityLabels, final String sectionKey) {
		// A header view for one section is inflated and appended to contentLayout; its items go
		// into contentLay inside that view.
		LayoutInflater inflater = LayoutInflater
				.from(AssignAndShareInitDataActivity.this);
		final View view = inflater
				.inflate(
						R.layout.generic_list_fragment_filter_picklist_build_layout,
						null);
		TextView tv = (TextView) view
				.findViewById(R.id.generic_filter_activity_type_tv);
		ImageView arrowUpDown = (ImageView) view
				.findViewById(R.id.generic_filter_activity_type_arrow);
		LinearLayout contentLay = (LinearLayout) view
				.findViewById(R.id.generic_filter_activity_type_content_lay);
		TextView contentTxt = (TextView) view
				.findViewById(R.id.generic_filter_activity_type_content);
		tv.setText(sectionTitle);
		setIconDrawable(arrowUpDown, a_2.fa_angle_down);
		contentLayout.addView(view);
		// Items get positions 0..n-1 in keySet order. The same index keys checkMap and is passed
		// to addFilterItem, which is how toggleItem finds each item's flag.
		int i = 0;
		Map<Integer, Boolean> checkMap = new HashMap<Integer, Boolean>();
		for (String key : entityLabels.keySet()) {
			checkMap.put(i, false);
			addFilterItem(key, entityLabels.get(key), contentLay, i, sectionKey);
			i++;
		}
		// 保存当前分配或共享的的所有选项的状态
		checkStates.put(sectionKey, checkMap);
		// Tapping the section header shows or hides its item list.
		view.setOnClickListener(new FilterToggleListener(contentLay, arrowUpDown));
	}

	/**
	 * 点击收缩item
	 *
	 */
	class FilterToggleListener implements OnClickListener {
		private LinearLayout contentLayout;
		private ImageView arrowView;
		/**
		 * Starts false, so the first header click makes the list VISIBLE and swaps the arrow icon.
		 */
		private boolean expanded = false;

		public FilterToggleListener(LinearLayout contentLayout,
				ImageView arrowView) {
			this.contentLayout = contentLayout;
			this.arrowView = arrowView;

		}

		@Override
		public void onClick(View v) {
			// Visibility and the arrow icon change together, so the icon always matches the list's
			// state.
			if (expanded) {
				contentLayout.setVisibility(View.GONE);
				setIconDrawable(arrowView, a_2.fa_angle_down);
				expanded = false;
			} else {
				contentLayout.setVisibility(View.VISIBLE);
				setIconDrawable(arrowView, a_2.fa_angle_up);
				expanded = true;
			}
		}
	}

	/**
	 * 逐个添加过滤条件项
	 * 
	 * @param key
	 *            item的查询key值
	 * @param name
	 *            item的显示名称
	 */
	private void addFilterItem(final String key, final String name,
			LinearLayout layout, final int position, final String sectionKey) {
		LayoutInflater inflater = LayoutInflater
				.from(AssignAndShareInitDataActivity.this);
		// Each row is tagged "key,name", and the click handler reads that tag back.
		final View itemView = inflater.inflate(
				R.layout.account_filter_item_view, null);
		final TextView iteTextView = (TextView) itemView
				.findViewById(R.id.account_filter_item_tv);
		final ImageView iteImageView = (ImageView) itemView
				.findViewById(R.id.account_filter_item_btn);
		iteTextView.setText(name);
		setIconDrawable(iteImageView, a_2.fa_square_o);
		// The key and name are joined with a comma here, and the click handler splits the tag on
		// that comma.
		itemView.setTag(key + "," + name);
		layout.addView(itemView);
		itemView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String astISKey = (String) v.getTag();
				String astISName = astISKey.split(",")[1];// item的名称显示
				Set<String> set = selectedRelations.get(sectionKey);
				// A new set is made when the section has none yet; it is stored back after the
				// toggle.
				if (set == null || set.size() <= 0) {
					set = new HashSet<String>();
				}
				String tagKey = astISKey.split(",")[0];// item的查询key值
				if (tagKey.equals(key)) {
					// toggleItem flips the stored flag and returns the new state, and the key is
					// added to or removed from the section's set to match.
					boolean checked = toggleItem(v, key, position, sectionKey);
					if (checked) {
						set.add(key);
					} else {
						set.remove(key);
					}
					selectedRelations.put(sectionKey, set);
				}

			}
		});

	}

	/**
	 * @param view
	 *            item项
	 * @param cKey
	 * @param position
	 * @param sectionKey
	 * @return true 表示选中，false未选中
	 */
	private boolean toggleItem(final View view, final String cKey,
			final int position, String sectionKey) {
		ImageView rightImg = (ImageView) view
				.findViewById(R.id.account_filter_item_btn);
		// The flag at this position in the section's map is read; checkStates must already hold
		// sectionKey, which addFilterSection ensures before any row exists.
		currentChecked = checkStates.get(sectionKey).get(position);
		// Flips and stores the flag; for example, position 2 in "isShare" goes false to true with
		// the checked icon, and a second click returns it to false.
		if (!currentChecked) {
			setIconDrawable(rightImg, a_2.fa_check_square_o);
			currentChecked = true;
			checkStates.get(sectionKey).put(position, currentChecked);
		} else {
			setIconDrawable(rightImg, a_2.fa_square_o);
			currentChecked = false;
			checkStates.get(sectionKey).put(position, currentChecked);
		}
		return currentChecked;
	}

	// 为图标按钮设置样式
	private void setIconDrawable(final ImageView imageView, a_2 icon) {
		// The icon constant is wrapped with this context, given the R.color.dark_gray_noalpha
		// color, the value 32 and alpha 200, then set as the view's background.
		com.c.a.a.a_2 btn = new com.c.a.a.a_2(this, icon);
		btn.c(R.color.dark_gray_noalpha).a(
				32).setAlpha(200);
		imageView.setBackgroundDrawable(btn);
	}

	private void hideKeyboard(View view) {
		// The keyboard is hidden for the window holding the tapped view, so the picker opens with
		// no keyboard over it.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
