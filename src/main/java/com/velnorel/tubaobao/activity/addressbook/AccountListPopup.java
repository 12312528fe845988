/*
 * Shows a dropdown of saved login accounts read from the userLists preferences and reports choices
 * to an AccountListListener. Each entry holds an account and an encrypted password split on "&&&".
 * Picking an entry decrypts the password and passes both to the listener; deleting removes the
 * exact entry string, rewrites the preference with the rest and reports onHidden once none remain.
 * Entries are read from preferences again on every show and every delete, so nothing is cached
 * between calls.
 */
package com.velnorel.tubaobao.activity.addressbook;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velnorel.tubaobao.utils.CryptoUtil;
import com.velnorel.tubaobao.utils.loader.FileDownloader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 登录页的已保存账号列表（prefs userLists/users，"账号&&&加密的密码" 以 "|||" 相连）
 */
public class AccountListPopup {

	/**
	 * onHidden fires whenever no saved accounts remain, including at construction time.
	 */
	public interface AccountListListener {
		void onAccountSelected(String acc, String pwd);

		void onDismissed();

		void onAccountDeleted(String acc);

		void onHidden();
	}

	private final Context context;
	private final AccountListListener listener;
	private final SharedPreferences userList;

	public AccountListPopup(Context context, AccountListListener listener) {
		this.context = context;
		this.listener = listener;
		this.userList = context.getSharedPreferences("userLists", Context.MODE_PRIVATE);
		// An empty list is reported at once, before any show call.
		if (getAccounts().isEmpty()) {
			listener.onHidden();
		}
	}

	private List<String> getAccounts() {
		String users = userList.getString("users", "");
		List<String> accounts = new ArrayList<String>();
		// An empty preference gives an empty list rather than one blank entry.
		if (!TextUtils.isEmpty(users)) {
			accounts.addAll(Arrays.asList(users.split(FileDownloader.SEPARATOR_REGEX)));
		}
		return accounts;
	}

	public void show(View anchor) {
		List<String> accounts = getAccounts();
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setBackgroundColor(Color.WHITE);
		// Takes the anchor's width once it has been laid out, otherwise fills the parent; the
		// popup is focusable, so it takes touches and key events.
		final PopupWindow popup = new PopupWindow(list, anchor.getWidth() > 0 ? anchor.getWidth()
				: ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				listener.onDismissed();
			}
		});
		for (final String entry : accounts) {
			// Limit -1 keeps trailing empty parts, so "acc&&&" splits into "acc" and "", giving a
			// length of 2.
			final String[] parts = entry.split("&&&", -1);
			LinearLayout row = new LinearLayout(context);
			TextView accountText = new TextView(context);
			accountText.setText(parts[0]);
			accountText.setTextColor(Color.BLACK);
			accountText.setPadding(24, 24, 24, 24);
			row.addView(accountText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			TextView deleteText = new TextView(context);
			deleteText.setText("删除");
			deleteText.setTextColor(Color.RED);
			deleteText.setPadding(24, 24, 24, 24);
			row.addView(deleteText);
			accountText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An entry without "&&&" gives an empty password instead of being decrypted.
					listener.onAccountSelected(parts[0], parts.length > 1 ? CryptoUtil.decrypt(parts[1]) : "");
					popup.dismiss();
				}
			});
			deleteText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					List<String> rest = getAccounts();
					// Removes the first element equal to the full stored entry string.
					rest.remove(entry);
					// commit writes synchronously, so the change is saved before the listener
					// runs.
					userList.edit().putString("users", TextUtils.join("|||", rest)).commit();
					listener.onAccountDeleted(parts[0]);
					popup.dismiss();
					if (rest.isEmpty()) {
						listener.onHidden();
					}
				}
			});
			list.addView(row);
		}
		popup.showAsDropDown(anchor);
	}
}
