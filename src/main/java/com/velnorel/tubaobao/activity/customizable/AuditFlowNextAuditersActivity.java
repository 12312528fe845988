/*
 * Lets the user pick one or more users as next approvers and returns them to the caller. The user
 * list comes from mobileApp/queryListView and is reloaded on every change to the search text.
 * Users whose IDs arrive in the AuditersIdList extra are preselected both in selectedContacts and
 * through the selected flag. loadSequence lets only the most recent reload fill the list. Tapping
 * a row toggles that contact. The done button sends selectedContacts back as Gson JSON under
 * SelectedNextAuditers with RESULT_OK.
 */
package com.velnorel.tubaobao.activity.customizable;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.crm.account.QuickAlphabeticBar;
import com.velnorel.tubaobao.activity.rongcloud.adapter.RongContactsSendAdapter;
import com.velnorel.tubaobao.model.DynamicListViewJsonEntity;
import com.velnorel.tubaobao.model.MaterialIcon;
import com.velnorel.tubaobao.model.crm.account.ContactBean;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.PinyinUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.widget.ClearEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AuditFlowNextAuditersActivity extends BaseActivity {

    private ListView contactsListView;

    private List<ContactBean> allContacts;

    private QuickAlphabeticBar alphabeticBar;

    private RongContactsSendAdapter contactsAdapter;

    private ImageView doneButton;

    private ImageView returnButton;

    private TextView emptyTextView;

    /**
     * Kept across reloads: a search rebuilds allContacts but never clears this list, so picks made
     * before filtering are kept.
     */
    private List<ContactBean> selectedContacts = new ArrayList<ContactBean>();

    private String auditFlowFilterId;

    /**
     * Clear EditText component
     */
    private ClearEditText searchEdit;

    private List<Map<String, String>> userMaps;

    private TextView titleView;

    private TextView fastPositionView;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rong_contacts_to_send_activity);

        contactsListView = (ListView) findViewById(R.id.select_contacts_tosend_activity_listview);
        searchEdit = (ClearEditText) findViewById(R.id.select_contacts_tosend_activity_select_cet);
        titleView = (TextView) findViewById(R.id.topbar_title);
        emptyTextView = (TextView) findViewById(R.id.emptyText);
        fastPositionView = (TextView) findViewById(R.id.select_contacts_tosend_activity_fast_position);
        alphabeticBar = (QuickAlphabeticBar) findViewById(R.id.select_contacts_tosend_activity_fast_scroller);
        doneButton = (ImageView) findViewById(R.id.btn_done);
        returnButton = (ImageView) findViewById(R.id.select_contacts_btn_return);
        emptyTextView = (TextView) findViewById(R.id.empty_text);

        emptyTextView.setVisibility(View.GONE);
        returnButton.setOnClickListener(this);

        auditerIds = this.getIntent().getStringArrayListExtra("AuditersIdList");
        auditFlowFilterId = getIntent().getStringExtra("auditFlowFilterId");

        // The first load passes null, which queries all enabled users.
        loadUsers(null);

        doneButton.setImageDrawable(MaterialIcon.getDrawable(this, "ic_done",
                Color.parseColor("#ffffff"), 64));

        titleView.setText("选择下一审批人");

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At least one pick is required; otherwise a toast is shown and the screen stays
                // open.
                if (selectedContacts.size() > 0) {
                    String selectedContactsJson = new Gson().toJson(selectedContacts);
                    Intent i = new Intent();
                    i.putExtra("SelectedNextAuditers", selectedContactsJson);
                    AuditFlowNextAuditersActivity.this.setResult(Activity.RESULT_OK, i);
                    AuditFlowNextAuditersActivity.this.finish();
                } else {
                    Toast.makeText(AuditFlowNextAuditersActivity.this, "请选择至少一个审批人", Toast.LENGTH_SHORT).show();
                }

            }
        });

        searchEdit.setVisibility(View.VISIBLE);
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke starts a new request; only the last one started updates the list.
                loadUsers(s.toString());

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Only the return button is registered with this handler, so any click here closes the
        // screen with the exit transition.
        this.finish();
        ActivityTransitionUtils.applyExitTransition(this);
    }

    private void loadUsers(String searchKey) {
        // Each call gets a new number; its callback later compares it with loadSequence.
        final int requestSeq = ++loadSequence;
        RequestParams rp = new RequestParams();
        rp.put("firstResult", "0");
        // Asks for up to 5000 rows starting at the first, so results are not paged.
        rp.put("maxResults", "5000");
        rp.put("entityName", "User");
        rp.put("fieldNames", "userName@@@userId@@@myAvatar");
        // Null or empty text lists every enabled user, ordered by userName.
        if (searchKey == null || "".equals(searchKey)) {
            rp.put("criteria", " (1=1) AND isDisabled<>1 order by userName ");
        } else {
            // Double single quotes so the search text stays inside the string literal
            String escapedKey = searchKey.replace("'", "''");
            // Matches users whose name or mobile phone contains the text. For example, o'b becomes
            // o''b inside '%o''b%'.
            rp.put("criteria", "( userName like '%" + escapedKey + "%' or mobilePhone like '%"
                    + escapedKey + "%' ) AND isDisabled<>1 order by userName ");
        }

        rp.put("auditFlowFilterId", auditFlowFilterId);

        HttpUtils.request("mobileApp/queryListView", rp, new JsonResponseHandler() {

            @Override
            public void onSuccess(String result) {
                // Typing a then ab starts requests 1 and 2; if reply 1 arrives after request 2 was
                // started, it is dropped.
                if (requestSeq != loadSequence) {
                    return;
                }
                LogUtils.logError("AsyncHttpClient", result);
                if (JsonUtil.hasError(result)) {
                    Toast.makeText(AuditFlowNextAuditersActivity.this, "请求数据发生错误", Toast.LENGTH_LONG)
                            .show();
                } else {
                    DynamicListViewJsonEntity entity = JsonUtil.parseListViewEntity(result);
                    userMaps = entity.getData();
                    allContacts = new ArrayList<ContactBean>();
                    Long photoId = 0L;
                    for (Map<String, String> map : userMaps) {
                        ContactBean con = new ContactBean();
                        con.setHeadImg(map.get("myAvatar"));
                        con.setDisplayName(map.get("userName"));
                        con.setPhoneNum(map.get("mobilePhone"));
                        con.setUserId(map.get("userId"));
                        con.setPhotoId(photoId);
                        con.setSortKey(PinyinUtils.toPinyin(map.get("userName")).toUpperCase());
                        allContacts.add(con);

                        // a reload (search) must not add a preselected auditer again
                        boolean picked = false;
                        // Checks by userId, because each reload creates new ContactBean objects
                        // for the same users.
                        for (ContactBean selected : selectedContacts) {
                            picked |= selected.getUserId().equals(con.getUserId());
                        }
                        if(auditerIds.contains(map.get("userId")) && !picked){
                            selectedContacts.add(con);
                        }

                    }

                    if (allContacts.size() > 0) {
                        LogUtils.logDebug("list", allContacts.toString());
                        setupContactList(allContacts);
                    } else {
                        // When nothing matches, the empty view and a toast are shown, and no new
                        // adapter is set.
                        contactsListView.setEmptyView(emptyTextView);
                        ToastUtils.showToast(AuditFlowNextAuditersActivity.this,
                                AuditFlowNextAuditersActivity.this.getString(R.string.no_data));
                    }

                }

            }
        });
    }

    /**
     * isSelected is the row's current state; the method flips it in the adapter's shared position
     * map and adds or removes the bean to match.
     */
    private void toggleSelection(boolean isSelected, ContactBean bean, int position) {
        if (isSelected) {
            RongContactsSendAdapter.isSelected.put(position, false);
            selectedContacts.remove(bean);
        } else {
            RongContactsSendAdapter.isSelected.put(position, true);
            selectedContacts.add(bean);
        }
    }

    private void setupContactList(List<ContactBean> contacts) {
        // Flags are set before the adapter is built, so it sees the preselected users.
        markSelectedAuditers();

        contactsAdapter = new RongContactsSendAdapter(this, contacts, alphabeticBar,
                false,auditerIds,true);
        contactsListView.setAdapter(contactsAdapter);
        alphabeticBar.init(this);
        alphabeticBar.setListView(contactsListView);
        alphabeticBar.setHight(alphabeticBar.getHeight());
        alphabeticBar.setVisibility(View.VISIBLE);

        contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactBean bean = (ContactBean) contactsAdapter.getItem(position);
                // The current state is read by position from the adapter's static map, which
                // toggleSelection then flips.
                boolean isSelected = RongContactsSendAdapter.isSelected.get(position);

                toggleSelection(isSelected, bean, position);

                contactsAdapter.notifyDataSetChanged();
            }

        });


    }

    /**
     * Only sets the flag for IDs in auditerIds and never clears it; user clicks change only the
     * position map and selectedContacts.
     */
    private void markSelectedAuditers() {
        for(ContactBean con: allContacts){
            if(auditerIds.contains(con.getUserId())){
                con.setSelected(1);
            }
        }
    }

    /**
     * IDs from the AuditersIdList extra, read by loadUsers and markSelectedAuditers to preselect
     * users and passed to the adapter.
     */
    private ArrayList<String> auditerIds;

    /**
     * Counter of loadUsers calls; starts at zero and is compared in each response callback.
     */
    private int loadSequence;
}
