/*
 * Shows a user's profile inside a host screen. onCreateView reads userId and userName from the
 * fragment arguments and wires up the views. Later, bindData fills them from the first data row of
 * a DynamicListViewJsonEntity, and hides each field whose definition is unreadable or whose text
 * is empty, together with a separator. The send-message button opens a private RongIM conversation
 * unless the shown user is the current user. If the host supplies a DragTopLayout, touches on the
 * scroll view decide whether that layout may intercept the drag; bindData relies on the view
 * fields that initViews sets.
 */
package com.velnorel.tubaobao.activity.common.mycenter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.model.DynamicListViewJsonEntity;
import com.velnorel.tubaobao.model.ListViewField;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.ScrollViewUtils;
import com.velnorel.tubaobao.widget.DragTopLayout;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import java.util.List;
import java.util.Map;

public class MyHomeInfoFragment extends Fragment {

	public static final cn.a.a.a.b.a.b DEFAULT_INSTANCE = cn.a.a.a.c.a_2
			.a();

	/**
	 * Read from the arguments. It is compared with the current user to decide whether messaging is
	 * offered, and it becomes the conversation target once "027-" is removed.
	 */
	private String userId;

	/**
	 * Preferred display name for the conversation; when it is null or empty, the text shown in
	 * userNameView is used instead.
	 */
	private String userName;

	private TextView userNameView;

	private TextView userName2View;

	private TextView genderView;

	private TextView businessUnitIdView;

	private TextView jobTitleView;

	private TextView emailView;

	private TextView mobilePhoneView;

	private TextView workPhoneView;

	private TextView weiboView;

	private TextView qqView;

	private TextView descriptionView;

	private TextView birthdayView;

	private Button sendMessageButton;

	private ImageView cancelImage;

	/**
	 * Separator layouts that bindData hides together with a field. The pairing is fixed there, and
	 * a separator can be shared by two fields, as userName2SplitLayout and qqSplitLayout are.
	 */
	private RelativeLayout userName2SplitLayout;
	private RelativeLayout genderSplitLayout;
	private RelativeLayout businessUnitIdSplitLayout;
	private RelativeLayout jobTitleSplitLayout;
	private RelativeLayout workPhoneSplitLayout;
	private RelativeLayout emailSplitLayout;
	private RelativeLayout qqSplitLayout;
	private RelativeLayout weiboSplitLayout;
	private RelativeLayout mobilePhoneSplitLayout;
	/**
	 * Hidden only when all six contact fields checked at the end of bindData are gone.
	 */
	private TextView downTopSplitView;

	/**
	 * Stays null until setDragTopLayout is called; the touch handler skips interception while it
	 * is null.
	 */
	private DragTopLayout dragTopLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The fragment must be created with an arguments Bundle; the userId and userName values
		// are read once here.
		Bundle arguments = getArguments();
		userId = arguments.getString("userId");
		userName = arguments.getString("userName");
		// The view is inflated without a parent; the fragment manager attaches the returned view
		// itself.
		View inflate = inflater.inflate(R.layout.details_userdata_activity,
				null);
		initViews(inflate);
		return inflate;
	}

	private void initViews(View inflate) {
		RelativeLayout topbar = (RelativeLayout) inflate
				.findViewById(R.id.acbuwa_topbar);
		// This fragment hides the layout's own top bar, its button row and the three split lines
		// around that row.
		topbar.setVisibility(View.GONE);

		LinearLayout myButtonLayout = (LinearLayout) inflate
				.findViewById(R.id.lookup_personal_information_mybutton);
		TextView myButtonSplit = (TextView) inflate
				.findViewById(R.id.lookup_personal_information_mybutton_split);
		TextView topSplit = (TextView) inflate
				.findViewById(R.id.lookup_personal_information_top_split);
		TextView myButtonTopSplit = (TextView) inflate
				.findViewById(R.id.lookup_personal_information_mybutton_top_split);
		myButtonLayout.setVisibility(View.GONE);
		myButtonSplit.setVisibility(View.GONE);
		topSplit.setVisibility(View.GONE);
		myButtonTopSplit.setVisibility(View.GONE);

		final ScrollView scrollView = (ScrollView) inflate
				.findViewById(R.id.lookup_personal_information_scroll_view);
		ImageView myAvatarView = (ImageView) inflate
				.findViewById(R.id.lookup_personal_information$etMyAvatar);
		userNameView = (TextView) inflate
				.findViewById(R.id.lookup_personal_information$etUserName);
		userName2View = (TextView) inflate
				.findViewById(R.id.lookup_personal_information$etUserName2);
		genderView = (TextView) inflate
				.findViewById(R.id.lookup_personal_information$etGender);
		businessUnitIdView = (TextView) inflate
				.findViewById(R.id.lookup_personal_information$etBusinessUnitId);
		jobTitleView = (TextView) inflate
				.findViewById(R.id.lookup_personal_information$etJobTitle);
		emailView = (TextView) inflate
				.findViewById(R.id.lookup_personal_information$etEmail);
		workPhoneView = (TextView) inflate
				.findViewById(R.id.lookup_personal_information$etWorkPhone);
		weiboView = (TextView) inflate
				.findViewById(R.id.lookup_personal_information$etWeibo);
		qqView = (TextView) inflate
				.findViewById(R.id.lookup_personal_information$etQQ);
		descriptionView = (TextView) inflate
				.findViewById(R.id.lookup_personal_information$etDescription);
		birthdayView = (TextView) inflate
				.findViewById(R.id.lookup_personal_information$etBirthday);
		mobilePhoneView = (TextView) inflate
				.findViewById(R.id.lookup_personal_information$etMobilePhone);

		userName2SplitLayout = (RelativeLayout) inflate
				.findViewById(R.id.lookup_personal_information$etUserName2_split_layout);
		genderSplitLayout = (RelativeLayout) inflate
				.findViewById(R.id.lookup_personal_information$etGender_split_layout);
		businessUnitIdSplitLayout = (RelativeLayout) inflate
				.findViewById(R.id.lookup_personal_information$etBusinessUnitId_split_layout);
		jobTitleSplitLayout = (RelativeLayout) inflate
				.findViewById(R.id.lookup_personal_information$etJobTitle_split_layout);
		workPhoneSplitLayout = (RelativeLayout) inflate
				.findViewById(R.id.lookup_personal_information$etWorkPhone_split_layout);
		emailSplitLayout = (RelativeLayout) inflate
				.findViewById(R.id.lookup_personal_information$etEmail_split_layout);
		qqSplitLayout = (RelativeLayout) inflate
				.findViewById(R.id.lookup_personal_information$etQQ_split_layout);
		weiboSplitLayout = (RelativeLayout) inflate
				.findViewById(R.id.lookup_personal_information$etWeibo_split_layout);
		downTopSplitView = (TextView) inflate
				.findViewById(R.id.lookup_personal_information_down_top_split_layout);
		mobilePhoneSplitLayout = (RelativeLayout) inflate
				.findViewById(R.id.lookup_personal_information$etMobilePhone_split_layout);

		cancelImage = (ImageView) inflate
				.findViewById(R.id.lookup_personal_information_canclebtn);

		sendMessageButton = (Button) inflate
				.findViewById(R.id.personal_information_send_message_btn);
		// If userId is null the comparison is false, so the button stays visible and gets the
		// listener; the shown user's own profile hides the button instead.
		if (!WiseApplication.getCurrentUserId().equals(userId)) {
			sendMessageButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Falls back to the on-screen name, which is only meaningful after bindData
					// has filled userNameView.
					String name = (null == userName || "".equals(userName)) ? userNameView
							.getText().toString() : userName;
					RongIM.getInstance().startConversation(getActivity(),
							Conversation.ConversationType.PRIVATE,
							userId.replace("027-", ""), name);
					// The host activity closes once the conversation is opened.
					getActivity().finish();
				}
			});
		} else {
			sendMessageButton.setVisibility(View.GONE);
		}
		cancelImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
				ActivityTransitionUtils.applyBackTransition(getActivity());
			}
		});

		// Interception is recomputed on every touch from the scroll view's current position.
		// Returning false lets the scroll view still handle the event itself.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (null != dragTopLayout) {
					boolean intercept = ScrollViewUtils.shouldIntercept(scrollView);
					dragTopLayout.setIntercept(intercept);
				}
				return false;
			}
		});

	}

	/**
	 * May be called before or after onCreateView, because the touch handler reads the field only
	 * when a touch happens.
	 */
	public void setDragTopLayout(DragTopLayout dragTopLayout) {
		this.dragTopLayout = dragTopLayout;
	}

	/**
	 * 字段不可读或内容为空时隐藏该字段的视图
	 * 
	 * @param fields
	 *            字段集合
	 * @param fieldName
	 *            当前操作字段名称
	 * @param content
	 *            字段内容视图
	 * @param splitLayout
	 *            一并隐藏的分隔布局
	 */
	private void hideUnreadableField(List<ListViewField> fields,
			String fieldName, TextView content, View splitLayout) {
		// Fields are matched by name. If no definition matches, nothing is hidden, even when the
		// text is empty. A matching field that is readable and non-empty leaves the loop running,
		// so a later duplicate of the same name can still hide the view.
		for (ListViewField field : fields) {
			if (field.getFieldName().equals(fieldName)) {
				if (!field.isReadable()
						|| TextUtils.isEmpty(content.getText().toString())) {
					((View) content.getParent()).setVisibility(View.GONE);
					splitLayout.setVisibility(View.GONE);
					content.setVisibility(View.GONE);
					break;
				}
			}
		}
	}

	public void bindData(DynamicListViewJsonEntity entity) {
		List<ListViewField> fieldList = entity.getFieldList();
		// An empty data list leaves every view as it is, with no field hidden.
		if (entity.getData().size() > 0) {
			// The raw cast assumes each row is a map from field name to string value; only the
			// first row is shown.
			Map<String, String> map = (Map) entity.getData().get(0);
			// The user name goes into two views, but only userName2View is subject to hiding, so
			// the header name always stays visible.
			userNameView.setText(map.get("userName"));
			userName2View.setText(map.get("userName"));
			genderView.setText(map.get("gender"));
			businessUnitIdView.setText(map.get("businessUnitId"));
			jobTitleView.setText(map.get("jobTitle"));
			emailView.setText(map.get("email"));
			workPhoneView.setText(map.get("workPhone"));
			weiboView.setText(map.get("weibo"));
			qqView.setText(map.get("QQ"));
			descriptionView.setText(map.get("description"));
			birthdayView.setText(map.get("birthday"));
			mobilePhoneView.setText(map.get("mobilePhone"));
			hideUnreadableField(fieldList, "userName",
					userName2View, userName2SplitLayout);
			hideUnreadableField(fieldList, "businessUnitId",
					businessUnitIdView, userName2SplitLayout);
			hideUnreadableField(fieldList, "jobTitle",
					jobTitleView, businessUnitIdSplitLayout);
			hideUnreadableField(fieldList, "gender",
					genderView, jobTitleSplitLayout);
			hideUnreadableField(fieldList, "birthday",
					birthdayView, genderSplitLayout);
			hideUnreadableField(fieldList, "QQ",
					qqView, qqSplitLayout);
			hideUnreadableField(fieldList, "email",
					emailView, qqSplitLayout);
			hideUnreadableField(fieldList, "weibo",
					weiboView, emailSplitLayout);
			hideUnreadableField(fieldList, "mobilePhone",
					mobilePhoneView, weiboSplitLayout);
			hideUnreadableField(fieldList, "workPhone",
					workPhoneView, mobilePhoneSplitLayout);
			hideUnreadableField(fieldList, "description",
					descriptionView, workPhoneSplitLayout);
			// Gender, birthday, business unit and job title are not part of this test; the split
			// goes only when every contact and description field is gone.
			if (qqView.getVisibility() == View.GONE
					&& weiboView.getVisibility() == View.GONE
					&& descriptionView.getVisibility() == View.GONE
					&& emailView.getVisibility() == View.GONE
					&& mobilePhoneView.getVisibility() == View.GONE
					&& workPhoneView.getVisibility() == View.GONE) {
				downTopSplitView.setVisibility(View.GONE);
			}
		}
	}
}
