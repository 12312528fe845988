/*
 * Shows the company phone book as two swipeable tabs: one lists users sorted by name with a letter
 * bar for jumping, the other groups them by business unit. onCreateView inflates the header and
 * the pager. onActivityCreated inflates both pages, wires the listeners and sends one query per
 * tab. Each response handled in loadContacts either builds that tab's adapter on first load or
 * replaces or extends its list. Paging offsets, the current keyword and the active tab are kept in
 * fields shared by the text watcher, the pull listener and the response handlers.
 */
package com.velnorel.tubaobao.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.popup.menu.listener.OperItemClickListener;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.addressbook.AddBookQuickAlphabeticBar;
import com.velnorel.tubaobao.activity.common.mycenter.MyHomePageActivity;
import com.velnorel.tubaobao.activity.crm.listview.XListView;
import com.velnorel.tubaobao.adapter.DynamicListViewAdapter;
import com.velnorel.tubaobao.adapter.FieldComparator;
import com.velnorel.tubaobao.adapter.ItemClickListener;
import com.velnorel.tubaobao.adapter.ItemViewBinder;
import com.velnorel.tubaobao.adapter.SortLetterDrawer;
import com.velnorel.tubaobao.model.DynamicListViewJsonEntity;
import com.velnorel.tubaobao.model.MaterialIcon;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.DateFormatUtil;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.utils.loader.FileDownloader;
import com.velnorel.tubaobao.utils.loader.ImageLoader;
import com.velnorel.tubaobao.widget.ClearEditText;
import com.velnorel.tubaobao.widget.RoundedImageView;
import com.velnorel.tubaobao.widget.popup.PopupMenuHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Serves as the text watcher for both search boxes, the item click handler and pull listener for
 * both lists, and the row binder for both adapters, so each callback picks its tab from
 * currentPage.
 */
public class AddressBookFragment extends Fragment implements TextWatcher,
		AdapterView.OnItemClickListener, XListView.PullListener, ItemViewBinder {

	/**
	 * Host activity captured in onAttach; the cast fails if the fragment is attached to any other
	 * activity type.
	 */
	private FragmentsStorageActivity activity;

	// 导航条
	private ImageView backButton;
	private ImageView refreshButton;
	private RelativeLayout onePageLayout;
	private RelativeLayout twoPageLayout;
	private TextView onePageUnderline;
	private TextView twoPageUnderline;
	private ViewPager viewPager;
	/**
	 * The two inflated tab pages, with the name page at index 0 and the department page at index
	 * 1, matching the tab indices used by the click, pager and load code.
	 */
	private List<View> pageViews;
	// 第一页面(分页标签) - 姓名
	private XListView nameListView;
	private AddBookQuickAlphabeticBar alphabeticBar;
	private ClearEditText nameSearchEdit;
	// 第二页面(分页标签) - 部门
	private XListView departmentListView;
	private ClearEditText departmentFilterEdit;
	// name adapter & list data
	private DynamicListViewAdapter nameAdapter;
	/**
	 * The same list object the name adapter was built on; load-more appends to it and re-sorts,
	 * while a pull refresh replaces it.
	 */
	private List<Map<String, String>> userList;
	// department adapter & list data
	private DynamicListViewAdapter departmentAdapter;
	private List<Map<String, String>> departmentUserList;
	// 页面切换标签
	private int currentPage = 0;
	// 拨打电话
	private Map<String, String> phoneMap; // 存储电话、手机
	/**
	 * Menu labels for the dial popup, rebuilt on every dial-button tap; phoneMap holds the
	 * matching numbers under the keys "phoneCall"+i and "phoneSms"+i.
	 */
	private ArrayList<String> phoneItems; // 存储电话、手机
	// index
	private int nameOffset;
	/**
	 * Row index of the next page for the department tab, with nameOffset as the name-tab
	 * counterpart; both move in steps of 100, the page size sent in each query.
	 */
	private int departmentOffset;

	/**
	 * Keyword last typed on each tab; a response whose keyword differs from it is ignored, so only
	 * the latest search fills the list. Starts empty to match the two initial loads.
	 */
	private String nameFilter = "";
	private String departmentFilter = "";
	// 宿主 - 快速检索显示显示按下的字母
	private TextView fastPositionText;

	/**
	 * Pager adapter over a fixed list of prebuilt views: each view is its own key, is added to the
	 * pager when shown and removed when destroyed, and no state is saved.
	 */
	public class PageAdapter extends PagerAdapter {

		public List<View> pages;

		public PageAdapter(List<View> views) {
			pages = views;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pages.get(position));
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pages.get(position), 0);
			return pages.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

	}

	public class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageSelected(int arg0) {
			// The underlines swap only when the selection really moves from the other tab;
			// currentPage is updated afterwards so the comparison sees the previous tab. Tapping a
			// tab header also ends up here through setCurrentItem.
			switch (arg0) {
			case 0:
				if (currentPage == 1) {
					// 显示名称标签颜色
					showNameUnderline();
				}
				break;
			case 1:
				if (currentPage == 0) {
					// 显示部门标签颜色
					showDepartmentUnderline();
				}
				break;
			}
			currentPage = arg0;
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after onCreateView, so the header views used here are already found; each list gets
		// pull-to-refresh, load-more and this fragment as its listener.
		super.onActivityCreated(savedInstanceState);

		// 默认显示名称标签颜色
		showNameUnderline();
		// 添加事件监听
		onePageLayout.setOnClickListener(new TabClickListener(0));
		twoPageLayout.setOnClickListener(new TabClickListener(1));
		pageViews = new ArrayList<View>();
		LayoutInflater lf = activity.getLayoutInflater();
		View layout1 = lf.inflate(R.layout.address_book_byname_activity, null);
		nameListView = (XListView) layout1
				.findViewById(R.id.addbScros_activity_list_byname);
		alphabeticBar = (AddBookQuickAlphabeticBar) layout1
				.findViewById(R.id.addbScros_activity_fast_scroller_byname);
		nameSearchEdit = (ClearEditText) layout1
				.findViewById(R.id.addbScros_activity_search_edit_byname);
		// Both search boxes share this watcher; onTextChanged picks the tab from currentPage, not
		// from which box changed.
		nameSearchEdit.addTextChangedListener(this);
		nameListView.setPullLoadEnable(true);
		nameListView.setPullRefreshEnable(true);
		nameListView.setXListViewListener(this);

		View layout2 = lf.inflate(
				R.layout.address_book_bydepartment_activity, null);
		departmentListView = (XListView) layout2
				.findViewById(R.id.addbScros_activity_list_bydepartment);
		departmentFilterEdit = (ClearEditText) layout2
				.findViewById(R.id.addbScros_activity_filter_edit_bydepartment);
		departmentFilterEdit.addTextChangedListener(this);
		departmentListView.setPullLoadEnable(true);
		departmentListView.setPullRefreshEnable(true);
		departmentListView.setXListViewListener(this);

		pageViews.add(layout1);
		pageViews.add(layout2);
		viewPager.setAdapter(new PageAdapter(pageViews));
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(new PageChangeListener());

		// 异步调用查询通讯录数据
		loadContacts(true, false, "", 0);
		loadContacts(true, false, "", 1);
	}

	/**
	 * 显示部门标签的下划线
	 */
	private void showDepartmentUnderline() {
		onePageUnderline.setVisibility(View.INVISIBLE);
		twoPageUnderline.setVisibility(View.VISIBLE);
	}

	/**
	 * 显示名称标签的下划线
	 */
	private void showNameUnderline() {
		onePageUnderline.setVisibility(View.VISIBLE);
		twoPageUnderline.setVisibility(View.INVISIBLE);
	}

	/**
	 * 标签单击事件
	 * 
	 */
	public class TabClickListener implements View.OnClickListener {
		private int tabIndex = 0;

		public TabClickListener(int index) {
			this.tabIndex = index;
		}

		@Override
		public void onClick(View v) {
			viewPager.setCurrentItem(tabIndex);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		this.activity = (FragmentsStorageActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without a parent, so the XML root's layout params are not resolved against the
		// container.
		View root = inflater.inflate(R.layout.address_book_scros_activity,
				null);

		fastPositionText = (TextView) root
				.findViewById(R.id.addbScros_activity_fast_position_name);

		backButton = (ImageView) root
				.findViewById(R.id.addbScros_activity_backbtn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddressBookFragment.this.getActivity().finish();
				ActivityTransitionUtils.applyExitTransition(AddressBookFragment.this.getActivity());
			}
		});

		refreshButton = (ImageView) root
				.findViewById(R.id.addbScros_activity_btn_refresh);
		refreshButton.setImageDrawable(MaterialIcon.getDrawable(activity,
				"ic_cached", Color.parseColor("#ffffff")));
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		onePageLayout = (RelativeLayout) root
				.findViewById(R.id.addbScros_activity_tvOnePage_rl);
		twoPageLayout = (RelativeLayout) root
				.findViewById(R.id.addbScros_activity_tvTwoPage_rl);

		onePageUnderline = (TextView) root
				.findViewById(R.id.addbScros_activity_tvOnePage_underline);
		twoPageUnderline = (TextView) root
				.findViewById(R.id.addbScros_activity_tvTwoPage_underline);

		viewPager = (ViewPager) root
				.findViewById(R.id.addbScros_activity_view_pager);

		return root;
	}

	/**
	 * 绑定拨打电话事件，点击拨打电话按钮
	 * 
	 * @param adapter
	 */
	private void bindDialClick(DynamicListViewAdapter adapter) {

		Map<String, ItemClickListener> itemClickListenList = new HashMap<String, ItemClickListener>();

		// Registered under the control key "AddressBook$ivDial"; the listener receives the tapped
		// view and that row's field map.
		itemClickListenList.put("AddressBook$ivDial",
				new ItemClickListener() {

					@Override
					public void onClick(View view, Map<String, String> item) {

						// 拨打电话
						String mobilePhoneNumber = (String) item
								.get("mobilePhone");
						String workPhoneNumber = (String) item
								.get("workPhone");
						// Spaces are stripped so "138 0000 0000" becomes "13800000000", which then
						// matches the mobile pattern and deduplicates against the same number
						// written without spaces.
						mobilePhoneNumber = mobilePhoneNumber == null ? null : mobilePhoneNumber
								.replace(" ", "");
						workPhoneNumber = workPhoneNumber == null ? null : workPhoneNumber.replace(" ",
								"");

						// 无电话，ToastUtils提示
						if (((mobilePhoneNumber == null) || ""
								.equals(mobilePhoneNumber))
								&& ((workPhoneNumber == null) || ""
										.equals(workPhoneNumber))) {
							ToastUtils.showRes(view.getContext(), R.string.contact_has_not_phone_number);
							return;
						}

						// 有电话，调出popup选择拨打电话的方式
						phoneMap = new HashMap<String, String>();
						phoneItems = new ArrayList<String>();

						String[] phones = buildPhoneItems(
								mobilePhoneNumber, workPhoneNumber);

						showPhoneActionDialog(phoneItems, phones, phoneMap, view);

					}

				});

		adapter.setOnItemControlClickListenerMap(itemClickListenList);

	}

	/**
	 * Joins the work numbers and then the mobile numbers into one comma list, turning each
	 * separator in the character class (comma, full-width comma, 、, backslash, slash, |) into a
	 * comma, then splits and deduplicates. Numbers matching the 11-digit mobile pattern (1, a
	 * digit 3–9, nine digits) get a call and an SMS item, and others get only a call item.
	 * Example: work "0571-1234/13800000000" with mobile "13800000000" gives two numbers and three
	 * menu items.
	 */
	private String[] buildPhoneItems(String mobilePhoneNumber,
	        String workPhoneNumber) {
        // 处理workPhone, 如果存在
        String phoneNums = "";
        if ((workPhoneNumber != null) && !"".equals(workPhoneNumber)) {
        	workPhoneNumber = workPhoneNumber.replaceAll("[,|，|、|\\\\|\\/]", ",");
            phoneNums = ("" + (phoneNums.equals("") ? workPhoneNumber : ("," + workPhoneNumber)));
        }

        // 处理mobilePhone, 如果存在
        if ((mobilePhoneNumber != null) && !"".equals(mobilePhoneNumber)) {
        	mobilePhoneNumber = mobilePhoneNumber.replaceAll("[,|，|、|\\\\|\\/]", ",");
            phoneNums = (phoneNums + (phoneNums.equals("") ? mobilePhoneNumber : ("," + mobilePhoneNumber)));
        }

        // 去重
        String[] phones = phoneNums.toString().split(",");
        List<String> phoneList = Arrays.asList(phones);
        // HashSet gives no fixed order, so the indices in phoneMap follow the set's order, not the
        // input order; the returned array is what the popup uses to map labels back to those
        // indices.
        phones = new HashSet<String>(phoneList).toArray(new String[0]);
        // Writes into the phoneItems and phoneMap fields, so the caller must create them before
        // calling.
        for (int i = 0; i < phones.length; i++) {
        	if (phones[i].matches("^[1][3|4|5|6|7|8|9]\\d{9}$")) {
    			phoneItems.add(phones[i] + "  打电话");
    			phoneItems.add(phones[i] + "  发短信");
    			phoneMap.put("phoneCall" + i, phones[i]);
    			phoneMap.put("phoneSms" + i, phones[i]);
    		} else {
    			phoneItems.add(phones[i] + "  打电话");
    			phoneMap.put("phoneCall" + i, phones[i]);
    		}
	    }
	    
	    return phones;
    }

	/**
	 * 点击拨打电话按钮，显示弹出菜单
	 * 
	 * @param phoneItems
	 * @param phoneMap
	 * @param parent
	 */
	private void showPhoneActionDialog(ArrayList<String> phoneItems,
			String[] phones, Map<String, String> phoneMap,
			View parent) {

		// Shows the labels as a popup anchored on the tapped control. On selection the label is
		// matched to a number by its prefix, and its suffix picks either an ACTION_SENDTO smsto:
		// intent or an ACTION_DIAL tel: intent, with the number looked up in phoneMap by that
		// index.
		PopupMenuHelper.show(parent.getContext(), parent,
				phoneItems, null, new OperItemClickListener() {

					@Override
					public void onOperItemClick(AdapterView<?> arg0,
							View arg1, int pos, long arg3) {
						String itemText = phoneItems.get(pos);
						if (itemText.equals("mobilePhoneCall")) {
							Intent dialIntent = new Intent(
									Intent.ACTION_DIAL,
									Uri.parse("tel:"
											+ phoneMap
													.get("mobilePhoneCall")));
							arg1.getContext().startActivity(
									dialIntent);
							return;
						} else if (itemText
								.equals("mobilePhoneSms")) {
							Intent smsIntent = new Intent(
									Intent.ACTION_SENDTO,
									Uri.parse("smsto:"
											+ phoneMap
													.get("mobilePhoneSms")));
							arg1.getContext().startActivity(
									smsIntent);
							return;
						} else if (itemText.equals("phoneCall")) {
							Intent dialIntent = new Intent(
									Intent.ACTION_DIAL,
									Uri.parse("tel:"
											+ phoneMap
													.get("phoneCall")));
							arg1.getContext().startActivity(
									dialIntent);
							return;
						} else if (itemText.equals("phoneSms")) {
							Intent smsIntent = new Intent(
									Intent.ACTION_SENDTO,
									Uri.parse("smsto:"
											+ phoneMap
													.get("phoneSms")));
							arg1.getContext().startActivity(
									smsIntent);
							return;
						}
						for (int i = 0; i < phones.length; i++) {
							// The prefix includes the two spaces so that a number which begins
							// another, such as "1234" and "12345", does not match the other's
							// label.
							if (!itemText.startsWith(phones[i] + "  ")) continue; // 只处理所选号码
							if (itemText.endsWith("发短信")) {
								Intent smsIntent = new Intent(
										Intent.ACTION_SENDTO,
										Uri.parse("smsto:"
												+ phoneMap
														.get("phoneSms" + i)));
								arg1.getContext().startActivity(
										smsIntent);
							} else if (itemText
									.endsWith("打电话")) {
								Intent dialIntent = new Intent(
										Intent.ACTION_DIAL,
										Uri.parse("tel:"
												+ phoneMap
														.get("phoneCall"
																+ i)));
								arg1.getContext().startActivity(
										dialIntent);
							}
						}

					}
				});

	}

	/**
	 * 载入头像.
	 * 
	 * @param avatarImgUrl
	 * @param contactPortrait
	 * @param userName
	 */
	private void loadAvatar(String avatarImgUrl,
			ImageView contactPortrait, String userName) {

		LogUtils.logError("avatarImgUrl.......", avatarImgUrl + "");

		// An empty URL leaves whatever image the view already shows.
		if ((avatarImgUrl == null) || "".equals(avatarImgUrl)) {
			return;
		}

		// The view's tag holds the requested URL, while bindView tags rows without an avatar as
		// "NoImage", so a recycled row's tag reflects its current content.
		contactPortrait.setTag(avatarImgUrl);
		ImageLoader.loadImage(activity, contactPortrait, avatarImgUrl,Integer.valueOf(R.drawable.default_avatar),Integer.valueOf(R.drawable.default_avatar));
	}

	/**
	 * query the contact list.
	 * 
	 * @param filter
	 */
	private void loadContacts(final boolean isFirstLoad,
			final boolean isLoadMore, final String filter, final int tabIndex) {

		// 转义单引号后再拼接查询条件
		String escapedFilter = filter.replace("'", "''");

		// Posts one page query for a tab: up to 100 users, with the field names joined by "@@@".
		// Single quotes in the keyword are doubled before being placed in the criteria, so
		// "O'Neil" becomes "O''Neil". Load-more advances that tab's offset by 100 before sending,
		// and any other call resets it to 0. Both tabs match the keyword against userName or
		// mobilePhone and skip disabled users; the name tab orders by userName and the department
		// tab by &businessUnitId.
		RequestParams params = new RequestParams();
		params.put("maxResults", 100);
		params.put("entityName", "User");
		params.put("phonebook", "true");
		params.put("fieldNames", "userName@@@mobilePhone@@@jobTitle@@@businessUnitId@@@workPhone@@@myAvatar");
		if (tabIndex == 0) {
			if (isLoadMore) {
				nameOffset += 100;
			} else {
				nameOffset = 0;
			}
			params.put("firstResult", nameOffset);
			params.put(
					"criteria",
					"( userName like '%" + escapedFilter + "%' or mobilePhone like '%"
							+ escapedFilter + "%' ) AND isDisabled<>1 order by userName ");
		} else {
			if (isLoadMore) {
				departmentOffset += 100;
			} else {
				departmentOffset = 0;
			}
			params.put("firstResult", departmentOffset);
			params.put(
					"criteria",
					"( userName like '%" + escapedFilter + "%' or mobilePhone like '%"
							+ escapedFilter + "%' ) AND isDisabled<>1 order by &businessUnitId ");
		}
		
		HttpUtils.post(this.getActivity(), "mobileApp/queryListView", params,
		        new JsonResponseHandler() {

			        @Override
			        public void onSuccess(String content) {
				        LogUtils.logDebug("AsyncHttpClient", content);

				        // Responses for a keyword that is no longer current are dropped.
				        if (!filter.equals(tabIndex == 0 ? nameFilter : departmentFilter)) {
					        return;
				        }

				        // On error the indicator stops and a load-more offset steps back by 100,
				        // floored at 0, so the next load-more asks for the same page again.
				        // Example: a failed third page at offset 200 returns the offset to 100.
				        if (JsonUtil.isErrorResponse(content)) {
					        Toast.makeText(activity, "请求数据发生错误", Toast.LENGTH_SHORT)
					                .show();
					        stopListRefresh(tabIndex == 0 ? nameListView : departmentListView);
					        if (isLoadMore) {
						        if (tabIndex == 0) {
							        nameOffset = Math.max(0, nameOffset - 100);
						        } else {
							        departmentOffset = Math.max(0, departmentOffset - 100);
						        }
					        }
					        return;
				        }

				        DynamicListViewJsonEntity headInfo = JsonUtil
				                .parseListViewEntity(content);

				        // 是否刷新或者加载更多
				        if (tabIndex == 0) {// 分页名称
					        // 停止获取列表数据
					        stopListRefresh(nameListView);
					        if (isLoadMore) {
						        // An empty page marks the end, while any non-empty page keeps
						        // load-more available, even a short one.
						        if (headInfo.getData().size() < 1) {
							        ToastUtils
							                .showRes(AddressBookFragment.this.getActivity(), R.string.event_list_inform_more_data);
							        nameListView.showNoMoreData();
						        } else {
							        nameListView.showLoadMore();
                                }
							    userList.addAll(headInfo.getData());  
							    Collections.sort(userList, new FieldComparator("userName"));
						        nameAdapter.setNewData(userList);
					        } else {
						        if (!isFirstLoad) {
							        ToastUtils
							                .showRes(AddressBookFragment.this.getActivity(), R.string.is_new_already);
							        userList = headInfo.getData();  
                                    Collections.sort(userList, new FieldComparator("userName"));
                                    nameAdapter.setNewData(userList);
						        } else {
                                    setupNameList(headInfo);
						        }
						        // A full page of exactly 100 leaves load-more on, and fewer ends
						        // paging; if the last page holds exactly 100 rows, the next
						        // load-more returns empty and shows the no-more state.
						        if (headInfo.getData().size() == 100) {
							        nameListView.showLoadMore();
						        } else {
							        nameListView.showNoMoreData();
                                }
				            }
				        } else {
					        // 停止获取列表数据
					        stopListRefresh(departmentListView);
					        // Same handling as the name tab, with the list sorted by
					        // businessUnitId through the comparator's two-argument form.
					        if (isLoadMore) {
						        if (headInfo.getData().size() < 1) {
							        ToastUtils
							                .showRes(AddressBookFragment.this.getActivity(), R.string.event_list_inform_more_data);
							        departmentListView.showNoMoreData();
						        } else {
							        departmentListView.showLoadMore();
                                }
							    departmentUserList.addAll(headInfo.getData());  
							    Collections.sort(departmentUserList, new FieldComparator(
		                                "businessUnitId", true));
							    departmentAdapter.setNewData(departmentUserList);

						    } else {
						        if (!isFirstLoad) {
							        ToastUtils
							                .showRes(AddressBookFragment.this.getActivity(), R.string.is_new_already);
							        departmentUserList = headInfo.getData();  
							        Collections.sort(departmentUserList, new FieldComparator(
		                                    "businessUnitId", true));
							        departmentAdapter.setNewData(departmentUserList);
						        } else {
                                    setupDepartmentList(headInfo);
						        }
						        if (headInfo.getData().size() == 100) {
							        departmentListView.showLoadMore();
						        } else {
							        departmentListView.showNoMoreData();
                                }
				            }
				        }
			        }
		        });
		  
	}

	/**
	 * Sorts the first page by userName and builds the name adapter on it, with this fragment as
	 * row binder. userList is kept pointing at that same list, and the dial button, the default
	 * sort-letter headers, the letter bar and row clicks are then wired.
	 */
	private void setupNameList(DynamicListViewJsonEntity headInfo) {
		List<Map<String, String>> ls = headInfo.getData();  
        Collections.sort(ls, new FieldComparator("userName"));
        headInfo.setData(ls);
		nameAdapter = new DynamicListViewAdapter(activity, headInfo,
				"AddressBook$", R.layout.address_book_list_item_view,
				"userName", "AddressBookUserName", this);

		userList = headInfo.getData();
		nameAdapter.setSortLetterDisplayer(nameAdapter.new DefaultSortLetterDisplayer());
		bindDialClick(nameAdapter);
		nameListView.setAdapter(nameAdapter);

		// 名称右侧的过滤条
		alphabeticBar.setVisibility(View.VISIBLE);
		// The letter bar writes the pressed letter into the overlay text view found in the host
		// layout.
		alphabeticBar.setTextView(fastPositionText);
		alphabeticBar
				.setOnTouchingEndChangeListener(new AddBookQuickAlphabeticBar.OnTouchingEndChangeListener() {
					
					@Override
					public void onTouchingEnd(String s) {
						// A letter maps to the first row of its section, counted after the list's
						// header rows. "#" always jumps to the top, and -1 (no row for that letter)
						// leaves the list where it is. s must be non-empty because its first char is read.
						int position = nameAdapter.getPositionForSection(s
								.charAt(0));
						if (s.equals("#")) {
							position = 0;
						}
						if (position != -1) {
							nameListView.setSelection(position + nameListView.getHeaderViewsCount());
						}
					}
				});
		nameListView.setOnItemClickListener(this);
	}

	/**
	 * Department version: rows grouped by businessUnitId, each group headed by the unit's name, and no
	 * alphabet bar.
	 */
	private void setupDepartmentList(DynamicListViewJsonEntity headInfo) {
		List<Map<String, String>> ls = headInfo.getData();  
        Collections.sort(ls, new FieldComparator("businessUnitId", true));
        headInfo.setData(ls);
		departmentAdapter = new DynamicListViewAdapter(activity,
				headInfo, "AddressBook$",
				R.layout.address_book_list_item_view, "businessUnitId",
				"AddressBook$tvBusinessUnitId", this);
		departmentUserList = headInfo.getData();
		// Rows with a null or empty unit all share the "#" header.
		departmentAdapter.setSortLetterDrawer(new SortLetterDrawer() {
			@Override
			public String getSortLetter(String value) {
				// 按部门分组：标题是部门名本身
				return value == null || value.length() == 0 ? "#" : value;
			}
		});
		departmentAdapter.setSortLetterDisplayer(departmentAdapter.new DefaultSortLetterDisplayer());
		bindDialClick(departmentAdapter);
		departmentListView.setAdapter(departmentAdapter);
		departmentListView.setOnItemClickListener(this);
	}

	@Override
	public void onRefresh() {
		if (currentPage == 0) {
			// isFirstLoad is true only while that tab has no adapter yet, so a refresh sent before
			// the initial response arrives still builds the adapter rather than updating one that
			// does not exist.
			loadContacts(nameAdapter == null, false, nameFilter, currentPage);
		} else {
			loadContacts(departmentAdapter == null, false, departmentFilter, currentPage);
		}
	}

	@Override
	public void onLoadMore() {
		if (currentPage == 0) {
			// With no adapter yet, load-more turns into a first load at offset 0 rather than
			// appending to a list that does not exist.
			loadContacts(nameAdapter == null, nameAdapter != null, nameFilter, currentPage);
		} else {
			loadContacts(departmentAdapter == null, departmentAdapter != null, departmentFilter, currentPage);
		}
	}

	/**
	 * stop refresh the list.
	 */
	private void stopListRefresh(XListView listView) {
		// Both indicators are stopped because this helper ends refreshes and load-mores alike; the
		// header then shows the completion time.
		listView.stopRefresh();
		listView.stopLoadMore();
		String time_str = DateFormatUtil.formatDateTime(new Date());
		listView.setRefreshTime(time_str);
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		// Fires on every keystroke. Resetting the offset and recording the keyword before the
		// request lets loadContacts discard responses to earlier keystrokes. isFirstLoad true
		// makes each response rebuild that tab's adapter from scratch.
		String keyword = arg0.toString();
		if (currentPage == 0) {
			nameOffset = 0;
			nameFilter = keyword;
			loadContacts(true, false, keyword, 0);
		} else {
			departmentOffset = 0;
			departmentFilter = keyword;
			loadContacts(true, false, keyword, 1);
		}
	}

	@Override
	public void afterTextChanged(Editable arg0) {
	}

	@Override
	public void bindView(int position, View view, ViewGroup parent,
			Map<String, String> itemViewsMap) {

		// Called by both adapters for every row to fill what the generic binding leaves out: the
		// unit name, the separator between unit and job title, and the avatar.
		RoundedImageView myAvatar = (RoundedImageView) view
				.findViewById(R.id.address_book_my_avatar);
		TextView unitIdView = (TextView) view
				.findViewById(R.id.address_book_business_unit);
		TextView line = (TextView) view
				.findViewById(R.id.AddressBook$tvLine);
		TextView tvJobTitle = (TextView) view
				.findViewById(R.id.AddressBook$tvJobTitle);

		String myAvatarImgUrl = itemViewsMap.get("myAvatar");
		String userName = itemViewsMap.get("userName");

		String bunitName = itemViewsMap.get("businessUnitId");
		String jobTitle = itemViewsMap.get("jobTitle");
		unitIdView.setText(bunitName);

		// The separator appears only when both the unit and the job title are non-empty.
		if (TextUtils.isEmpty(bunitName) || TextUtils.isEmpty(jobTitle)) {
			line.setVisibility(View.GONE);
		} else {
			line.setVisibility(View.VISIBLE);
		}

		// Blank or whitespace-only URLs show the default avatar directly; others are made absolute
		// through HttpUtils before loading.
		if ((myAvatarImgUrl == null) || "".equals(myAvatarImgUrl.trim())) {
			myAvatar.setTag("NoImage");
			myAvatar.setImageDrawable(getResources().getDrawable(
					R.drawable.default_avatar));
		} else {
			myAvatarImgUrl = HttpUtils.getAbsoluteUrl(myAvatarImgUrl);
			loadAvatar(myAvatarImgUrl, myAvatar, userName);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter follows currentPage, since only the visible tab's list can be tapped; one is
		// subtracted from position to account for the list's header row before indexing the
		// adapter data.
		DynamicListViewAdapter adapter = currentPage == 0 ? nameAdapter : departmentAdapter;
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>) adapter
				.getItem(position - 1);

		Intent intent = new Intent(activity, MyHomePageActivity.class);
		Bundle bundle = new Bundle();   
		bundle.putString("userId", map.get("userId"));  
		bundle.putString("userName", map.get("userName"));  
		intent.putExtras(bundle);
		// Opens the tapped user's home page with userId and userName taken from the row map.
		startActivity(intent);
		adapter.notifyDataSetChanged();
	}

}
