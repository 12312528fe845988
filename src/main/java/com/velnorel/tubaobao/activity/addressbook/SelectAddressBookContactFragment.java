/*
 * Fragment inside EventShareActivity that shows up to 80 users matching a criteria string from its
 * arguments, leaving out the current user. Users named in the "alreadySelected" argument start
 * checked. Each tap toggles a row and reports the change to the host activity. A separate "all
 * users" row only flips a flag on the host and leaves the row checks unchanged. Picks are held in
 * the adapter's static isSelected map and in this fragment's selectedContacts list.
 */
package com.velnorel.tubaobao.activity.addressbook;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.c.a.a.b;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.crm.account.QuickAlphabeticBar;
import com.velnorel.tubaobao.activity.crm.event.EventShareActivity;
import com.velnorel.tubaobao.adapter.crm.account.SelectContactsToSendAdapter;
import com.velnorel.tubaobao.model.DynamicListViewJsonEntity;
import com.velnorel.tubaobao.model.crm.account.ContactBean;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.PinyinUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectAddressBookContactFragment extends Fragment {

	private SelectContactsToSendAdapter contactAdapter;
	private ListView listView;
	private QuickAlphabeticBar alphabeticBar;
	/**
	 * Raw user rows from the last response.
	 */
	private List<Map<String, String>> userMaps; //全部人员信息
	/**
	 * Contacts built from userMaps, without the current user.
	 */
	private List<ContactBean> allContacts; //List 排序类
	/**
	 * Contacts checked in this fragment. The full list goes to the host as JSON each time one is
	 * added.
	 */
	private List<ContactBean> selectedContacts = new ArrayList<ContactBean>();//已选择的所有
	private EventShareActivity eventShareActivity;
	/**
	 * State of the "all users" row, mirrored to the host through setAllSelected.
	 */
	private boolean allSelected = false;
	/**
	 * User names to pre-check, from the "alreadySelected" argument.
	 */
	private ArrayList<String> alreadySelected; //已选择数据
	private RelativeLayout allUserInfoLayout;
	private ImageView checkImage;


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		// The host must be an EventShareActivity, otherwise this cast throws.
		eventShareActivity = (EventShareActivity)activity; 
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.select_contacts_to_send_frg, null);
		listView = (ListView) v.findViewById(R.id.select_contacts_tosend_activity_listview);
		listView.setEmptyView(v.findViewById(R.id.emptyText));
		alphabeticBar = (QuickAlphabeticBar) v.findViewById(R.id.select_contacts_tosend_activity_fast_scroller);
		// Arguments must be set before the view is created, because criteria and alreadySelected
		// are read from them here.
		Bundle bundle = getArguments();
		String criteria = bundle.getString("criteria");
		alreadySelected = bundle.getStringArrayList("alreadySelected");
		LinearLayout allUserInfoLay = (LinearLayout) v.findViewById(R.id.select_contacts_tosend_activity_all_user_lay);
		allUserInfoLayout = (RelativeLayout) v.findViewById(R.id.select_contacts_tosend_activity_all_user_info_lay);
		allUserInfoLay.setVisibility(View.VISIBLE);
		checkImage = (ImageView) v.findViewById(R.id.select_contacts_tosend_activity_all_user_check);
		// The all-users check image starts with the fa_square_o icon, matching allSelected being
		// false.
		com.c.a.a.a_2 icon1 = new com.c.a.a.a_2(eventShareActivity, b.a_2.fa_square_o);
		icon1.c(R.color.dark_gray_noalpha).a(26).setAlpha(222);
		checkImage.setImageDrawable(icon1);
		allUserInfoLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Swaps the icon between fa_square_o and fa_check_square_o and passes the new flag
				// to the host. Individual rows are not checked or unchecked.
				if (allSelected) {
					com.c.a.a.a_2 icon2 = new com.c.a.a.a_2(eventShareActivity, b.a_2.fa_square_o);
					icon2.c(R.color.dark_gray_noalpha).a(26).setAlpha(222);
					checkImage.setImageDrawable(icon2);
					allSelected = false;
					eventShareActivity.setAllSelected(false);
				} else {
					com.c.a.a.a_2 icon2 = new com.c.a.a.a_2(eventShareActivity, b.a_2.fa_check_square_o);
					icon2.c(R.color.dark_gray_noalpha).a(26).setAlpha(222);
					checkImage.setImageDrawable(icon2);
					allSelected = true;
					eventShareActivity.setAllSelected(true);
				}
			}
		});
		loadUsers(criteria);
		return v;
	}

	/**
	 * A single request for the first 80 users. There is no paging, and criteria is passed on
	 * unchanged from the arguments.
	 */
	private void loadUsers(String criteria) {
			RequestParams params = new RequestParams();
			params.put("firstResult", "0");
			params.put("maxResults", "80");
			params.put("entityName", "User");
			params.put("fieldNames","userName@@@mobilePhone@@@userId@@@myAvatar");
			params.put("criteria",criteria);
			HttpUtils.post("mobileApp/queryListView", params,new JsonResponseHandler() {

																								
										@Override
										public void onSuccess(String json) {
											// The fragment may be detached by the time the reply
											// arrives. Without an activity there is nothing to
											// show, so the reply is ignored.
											if (getActivity() == null) {
												return;
											}
											LogUtils.logError(
													"AsyncHttpClient", json);
											// An error reply only shows a toast, and the list
											// stays empty.
											if(JsonUtil.hasError(json)){
												Toast.makeText(
														getActivity(),
														"请求数据发生错误",
														Toast.LENGTH_SHORT)
														.show();
											}else {
												DynamicListViewJsonEntity loadedDataEntity = JsonUtil.parseListViewEntity(json);
												userMaps = loadedDataEntity.getData();
												allContacts = new ArrayList<ContactBean>();
												for(Map<String, String> user : userMaps){
													// The current user is never listed.
													if(WiseApplication.getCurrentUserId().equals(user.get("userId"))){
														continue;
													}
													ContactBean contact = new ContactBean();
													contact.setHeadImg(user.get("myAvatar"));
													contact.setDisplayName(user.get("userName"));
													contact.setPhoneNum(user.get("mobilePhone"));
													contact.setUserId(user.get("userId"));
													contact.setPhotoId(new Long(0));
													// The sort key is the pinyin of userName, used by
													// the adapter and the alphabetic bar.
													contact.setSortKey(PinyinUtils.toPinyin(user.get("userName")));
													allContacts.add(contact);
												}
												// With no other users, no adapter is created and the
												// empty view stays visible.
												if(allContacts.size()>0){
													LogUtils.logDebug("list",""+allContacts.toString());
													showContacts(allContacts);
												}
											}
										}
								
								});

	}
	
	// 多选，
	private void updateContactSelection(boolean isSelectedPar,
			ContactBean contact, int position) {
		if (isSelectedPar) {
			// 从选择状态改成未选择状态
			SelectContactsToSendAdapter.isSelected.put(position, false);
			selectedContacts.remove(contact);
			eventShareActivity.removeSelectedContact(contact);
		}else {
			// 从原来的状态改成选择状态
			SelectContactsToSendAdapter.isSelected.put(position, true);
			selectedContacts.add(contact);
			String selectedcontactsjson = new Gson().toJson(selectedContacts);
			eventShareActivity.setSelectedContactsJson(selectedcontactsjson);
		}
	}
	
	/**
	 * Creates the adapter and alphabetic bar, then pre-checks alreadySelected names. allNameIndex
	 * maps a name to its row index. Pre-checked rows are only flagged and not added to
	 * selectedContacts, so a first tap on one takes the deselect path and calls
	 * removeSelectedContact.
	 */
	private void showContacts(final List<ContactBean> myContactsCpy) {
		contactAdapter = new SelectContactsToSendAdapter(
				getActivity(), myContactsCpy, alphabeticBar);
		listView.setAdapter(contactAdapter);
		alphabeticBar.init(getActivity());
		alphabeticBar.setListView(listView);
		alphabeticBar.setHight(alphabeticBar.getHeight());
		alphabeticBar.setVisibility(View.VISIBLE);
		if(alreadySelected!=null && alreadySelected.size()>0){
			for(String userName : alreadySelected){
				if(SelectContactsToSendAdapter.allNameIndex.containsKey(userName)){
					int index = SelectContactsToSendAdapter.allNameIndex.get(userName);
					SelectContactsToSendAdapter.isSelected.put(index, true);
				}
			}
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Plain ListView positions are used directly as adapter indexes and isSelected
				// keys.
				ContactBean item = (ContactBean) contactAdapter
						.getItem(position);
				boolean isSelected = (Boolean) SelectContactsToSendAdapter.isSelected
						.get(position);
				updateContactSelection(isSelected, item, position);
				contactAdapter.notifyDataSetChanged();
			}
		});
	}
	
	
}
