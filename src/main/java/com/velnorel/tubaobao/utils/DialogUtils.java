/*
 * Builds the app's dialogs: animated loading spinners, a deadline picker for events, confirm,
 * edit-text and input dialogs, a QR image dialog, and an alert that can force a new login, plus
 * the sign-out flows that unbind push and open the login screen. The loading helpers share the
 * static fields loadingAnimation and loadingDialog, and each show call overwrites them, so the
 * dismiss helpers and the 15-second timeout act on whichever spinner was created last. Most
 * builders inflate a layout, wire buttons that dismiss and then call back, and size the window
 * through setDialogWidth. They return the dialog unshown; only showProgressDialog calls show()
 * itself.
 */
package com.velnorel.tubaobao.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.addressbook.MyLoginActivity;
import com.velnorel.tubaobao.activity.crm.event.EventActivity;
import com.velnorel.tubaobao.activity.crm.event.EventEditActivity;
import com.velnorel.tubaobao.activity.crm.phone.VelnoRelCallReceiver;
import com.velnorel.tubaobao.activity.pushchat.core.util.PushChatSettings;
import com.velnorel.tubaobao.activity.rongcloud.RongCloudManager;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.utils.loader.DownloadSuccessListener;
import com.velnorel.tubaobao.utils.loader.FileDownloader;
import com.velnorel.tubaobao.utils.loader.ImageLoader;

import io.rong.imkit.RongIM;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Properties;

import org.apache.http.Header;

public class DialogUtils {
	/**
	 * Frame animation of the most recently built spinner; shared by every loading helper and by
	 * dismissDialog.
	 */
	private static AnimationDrawable loadingAnimation;
	/**
	 * Last dialog built by showLoadingWithTimeout, showLoadingDialog or
	 * showLoadingDialogWithMessage; showProgressDialog does not set it.
	 */
	private static Dialog loadingDialog;
	/**
	 * Deadline picked in showEventStatusDialog. It is static, so each call resets it to null
	 * before the picker can set it.
	 */
	private static String selectedTime = null;

	/**
	 * Same spinner as showLoadingDialog, but a queued message closes it after 15 seconds unless it
	 * was already dismissed.
	 */
	public static Dialog showLoadingWithTimeout(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.request_dialog, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.lay_dialog);
		ImageView iv = (ImageView) v.findViewById(R.id.dialog_img);
		// The animation is the ImageView's background, so request_dialog must give dialog_img an
		// animation-list background or this cast fails.
		loadingAnimation = (AnimationDrawable) iv.getBackground();
		loadingAnimation.start();

		loadingDialog = new Dialog(context, R.style.progress_dialog_style);
		// Only touches outside the dialog are ignored; the back key can still cancel it.
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.addContentView(layout, new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		// 15秒后自动关闭加载框
		DelayedDismissHandler delayedDialogHidden = new DelayedDismissHandler(
				context);
		// 15000 ms is 15 s. The handler uses the calling thread's Looper, so this method must run
		// on a thread that has one, normally the UI thread.
		delayedDialogHidden.sendEmptyMessageDelayed(0, 15000);
		return loadingDialog;

	}

	/**
	 * Static nested class holding the Context only weakly, so a pending message does not keep a
	 * finished Activity alive.
	 */
	static class DelayedDismissHandler extends Handler {
		WeakReference<Context> contextRef;

		DelayedDismissHandler(Context context) {
			this.contextRef = new WeakReference<Context>(context);
		}

		@Override
		public void handleMessage(Message msg) {
			// If the Context was already collected, the message does nothing and the spinner is
			// left as it is.
			final Context context = contextRef.get();
			if (context != null && DialogUtils.loadingAnimation != null) {
				if (DialogUtils.loadingAnimation.isRunning()) {
					DialogUtils.loadingAnimation.stop();
				}
				// Dismisses whatever loadingDialog holds when the 15 s run out, which may be a
				// newer spinner than the one that queued this message.
				DialogUtils.loadingDialog.dismiss();
			}
		}
	}

	/**
	 * Builds the spinner and stores it in the shared fields; the caller must call show() and later
	 * dismissLoadingDialog.
	 */
	public static Dialog showLoadingDialog(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.request_dialog, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.lay_dialog);
		ImageView iv = (ImageView) v.findViewById(R.id.dialog_img);
		loadingAnimation = (AnimationDrawable) iv.getBackground();
		loadingAnimation.start();

		loadingDialog = new Dialog(context, R.style.progress_dialog_style);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.addContentView(layout, new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		return loadingDialog;

	}

	/**
	 * 带内容的显示动画
	 */
	public static Dialog showLoadingDialogWithMessage(Context context,
			String msg) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.request_dialog, null);// 得到加载view
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.lay_dialog);// 加载布局
		ImageView iv = (ImageView) v.findViewById(R.id.dialog_img);// 动画
		// With a null or empty message the text view keeps its layout default visibility, and only
		// the animation shows.
		if (msg != null && !"".equals(msg)) {
			TextView warn = (TextView) v.findViewById(R.id.dialog_param_tv);
			warn.setText(msg);
			warn.setVisibility(View.VISIBLE);
		}

		loadingAnimation = (AnimationDrawable) iv.getBackground();
		loadingAnimation.start();

		loadingDialog = new Dialog(context, R.style.progress_dialog_style);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.addContentView(layout, new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		return loadingDialog;

	}

	/**
	 * Acts only on the shared fields, so just the last spinner built is closed; if no animation
	 * was ever started, the dialog is not dismissed either.
	 */
	public static void dismissLoadingDialog() {
		if (loadingAnimation != null) {
			if (loadingAnimation.isRunning()) {
				loadingAnimation.stop();
			}
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
		}

	}

	// 显示截止日期
	public static Dialog showEventStatusDialog(final Context context,
			final String title, String defaultDate,
			final StringCallback callback) {
		// Clears any choice left over from an earlier dialog, so OK falls back to defaultDate
		// until a valid time is picked.
		selectedTime = null;
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.event_list_inform_status_dialog,
				null); // 得到加载view
		LinearLayout layout = (LinearLayout) v
				.findViewById(R.id.event_list_inform_status_dialog_lay); // 设置布局
		TextView timeTv = (TextView) v
				.findViewById(R.id.event_list_infrom_status_time_warn_tv); // 日期
		TextView timeSetTv = (TextView) v
				.findViewById(R.id.event_list_infrom_status_time_set_tv); // 设置日期
		TextView sure = (TextView) v
				.findViewById(R.id.event_list_infrom_status_sure); // 确定
		TextView cancel = (TextView) v
				.findViewById(R.id.event_list_infrom_status_cancel); // 取消

		timeTv.setText(title);
		// The deadline label starts with defaultDate, which must satisfy setTimeText's length
		// rule.
		setTimeText(timeSetTv, defaultDate);
		final Dialog dialog = new Dialog(context,
				R.style.event_status_dialog_style);
		dialog.setCanceledOnTouchOutside(true); // 设置可以取消
		dialog.addContentView(layout, new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		timeSetTv.setOnClickListener(new OnClickListener() { // 选择时间
					@Override
					public void onClick(View v) {
						DateTimePickerHelper.showDatePicker(context, true,
								new DateTimePickerHelper.StringCallback() {
									@Override
									public void onResult(String dateTime) {

										// Chosen time and current time both become epoch
										// milliseconds; the current time goes through
										// DateUtil.parseDate, not parseDateTime.
										long selectedLongTime = DateUtil.parseDateTime(
												dateTime).getTime();
										long currentLongTime = DateUtil.parseDate(
												DateUtil.getCurrentDateTime()).getTime(); // 当前系统时间

										// For the title "完成时间" the pick must be earlier than now;
										// for any other title it must be later. For example, a
										// future time under "完成时间" shows the unfinished-time
										// warning and keeps the earlier choice.
										if (title.equals("完成时间")) {
											if (selectedLongTime < currentLongTime) {
												selectedTime = dateTime;
											} else {
												ToastUtils
												.showToast(context,
														R.string.event_activity_unfinishTime_warn);
												return;
											}
										}
										else {
											if (selectedLongTime > currentLongTime) {
												selectedTime = dateTime;
											} else {
												ToastUtils
												.showToast(context,
														R.string.event_activity_finishTime_warn);
												return;
											}
										}
										// Reached only after a valid pick, so selectedTime is
										// non-null here.
										setTimeText(timeSetTv, selectedTime);
									}

								});
					}
				});

		sure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// If nothing valid was picked, OK reports defaultDate, the time the dialog showed.
				if (selectedTime == null) {
					callback.onSelected(defaultDate);
				} else {
					callback.onSelected(selectedTime);
				}

				dialog.dismiss();
			}
		});

		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// The context must be an Activity or this cast throws; the window is 70% of the display
		// width, e.g. 1080 px gives 756 px.
		Activity activity = (Activity) context;
		int width = activity.getWindowManager().getDefaultDisplay().getWidth();

		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = (int) (width * 0.7);
		window.setAttributes(params);
		return dialog;
	}

	/**
	 * The time must be non-null and at least 11 characters long, or substring throws. The
	 * character at index 10 is passed to DateUtil as its third argument.
	 */
	private static void setTimeText(TextView timeTv, String time) {

		DateUtil.setDateTimeText(timeTv, time, time.substring(10, 11));
	}

	/**
	 * Unlike the other spinner builders, this one shows the dialog at once and keeps it in a local
	 * variable instead of loadingDialog. Cancelable is unused, so back behaves as in the others.
	 */
	public static Dialog showProgressDialog(Context context, boolean cancelable) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.request_dialog, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.lay_dialog);

		ImageView iv = (ImageView) v.findViewById(R.id.dialog_img);

		loadingAnimation = (AnimationDrawable) iv.getBackground();
		loadingAnimation.start();

		final Dialog dialog = new Dialog(context, R.style.progress_dialog_style);
		dialog.setCanceledOnTouchOutside(false);
		dialog.addContentView(layout, new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		dialog.show();
		return dialog;
	}

	/**
	 * Stops the shared animation, which belongs to the last spinner built, not necessarily to this
	 * dialog; the dialog must be non-null.
	 */
	public static void dismissDialog(Dialog dialog) {
		if (loadingAnimation != null && loadingAnimation.isRunning()) {
			loadingAnimation.stop();
		}
		dialog.dismiss();
	}

	/**
	 * Result callback for showEventStatusDialog; it receives the chosen time string, or
	 * defaultDate.
	 */
	public interface StringCallback {
		public void onSelected(String data);
	}

	/**
	 * The OK action is chosen by action, which must be non-null: "exit", "logoff", "download",
	 * "editEvent" or "createEvent"; other strings leave the dialog open. url is read only for
	 * "download".
	 */
	public static Dialog showExitDialog(final Context context, String str,
			final String action, final String url) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(
				com.velnorel.tubaobao.R.layout.app_exit_dialog, null);
		TextView warn = (TextView) v
				.findViewById(com.velnorel.tubaobao.R.id.app_eixt_warn_tv);
		LinearLayout layout = (LinearLayout) v
				.findViewById(com.velnorel.tubaobao.R.id.app_exit_lay);
		TextView cancel = (TextView) v
				.findViewById(com.velnorel.tubaobao.R.id.app_exit_cancle);
		TextView sure = (TextView) v
				.findViewById(com.velnorel.tubaobao.R.id.app_exit_sure);

		warn.setText(str);
		// 对话框
		final Dialog dialog = new Dialog(context, R.style.exit_dialog_style);
		dialog.setCanceledOnTouchOutside(true);// 设置可以取消
		// 取消操作
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// 确定操作
		sure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Local login data is cleared before the unbind request is sent, so it is gone
				// even if the request fails.
				if (action.equals("exit")) {
					LoginPreferences loginPrefs = new LoginPreferences(context);
					loginPrefs.clearAll();

					// 退出登录时解绑推送账号
					RequestParams rp = new RequestParams();
					rp.put("jpushUserId",
							WiseApplication.getInstance().getPushMsgPrefs().getJPushUserId());
					HttpUtils.sendRequest("pushChat/unbindUserId", rp,
							new JsonResponseHandler() {
								@Override
								public void onSuccess(String response) {
									LogUtils.logError("baiduPushChat==",response);
									// On an error response the user only sees a toast; the dialog
									// stays open and the app keeps running.
									if (JsonUtil.isErrorResponse(response)) {
										Toast.makeText(context, "请求数据发生错误",
												Toast.LENGTH_SHORT).show();
									} else {
										// 关闭推送开关
										WiseApplication.getInstance()
												.getPushMsgPrefs()
												.setPushOpen(false);
										PushChatSettings.setPushEnabled(
												WiseApplication.getInstance(),
												false);
										dialog.dismiss();
										WiseApplication.getInstance().exitApp();
									}
								}

								// On a network failure the app still exits, but the push switch is
								// not turned off.
								@Override
								public void onFailure(int statusCode,
										Header[] headers,
										byte[] responseBody, Throwable error) {
									dialog.dismiss();
									WiseApplication.getInstance().exitApp();
								}
							});
				} else if (action.equals("logoff")) {
					logoff(context, dialog);
				} else if (action.equals("download")) {
					// The dialog is dismissed only in the success callback, so it stays open while
					// the file downloads.
					FileDownloader.download(context, url, "tempAttachment",
							null, new DownloadSuccessListener() {
								@Override
								public void onSuccess(byte[] data,
													  String fileName) {
									Toast.makeText(context, "下载成功",
											Toast.LENGTH_SHORT).show();
									dialog.dismiss();
								}
							}, null, null, false, null);
				} else if (action.equals("editEvent")) {
					// Dismissed before finishing, so the dialog does not outlive its Activity;
					// context must be an EventEditActivity here.
					dialog.dismiss();
					EventEditActivity activity = (EventEditActivity) context;
					activity.finish();
					ActivityTransitionUtils.applyExitTransition(activity);
				} else if (action.equals("createEvent")) {
					dialog.dismiss();
					EventActivity activity = (EventActivity) context;
					// The extra is read before finish(). "hideAppWindow" tells
					// VelnoRelCallReceiver to handle going back from the event screen.
					String hideAppWindow = activity.getIntent()
							.getStringExtra("onBackKeyDownFlag");
					activity.finish();
					ActivityTransitionUtils.applyExitTransition(activity);
					if (hideAppWindow != null
							&& "hideAppWindow".equals(hideAppWindow)) {
						VelnoRelCallReceiver.handleBackFromEvent((EventActivity) context);
					}
				} else if (action.equals("NewPayAVisit")) {
				}
			}
		});
		dialog.addContentView(layout, new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		dialog.setCanceledOnTouchOutside(true);
		// Wide variant: 80% of the display width, which needs an Activity context.
		setDialogWidth(dialog, context, false);
		return dialog;
	}

	/**
	 * Signs out of the chat service and push, then restarts at the login screen; exitdialog is
	 * closed along the way.
	 */
	private static void logoff(final Context context, final Dialog exitdialog) {
		// 注销融云账号
		if (RongCloudManager.getInstance() != null) {
			// Overwrites the stored token with "default"; apply() writes to disk in the
			// background.
			SharedPreferences.Editor editor = RongCloudManager.getInstance().getSharedPreferences().edit();
			editor.putString("DEMO_TOKEN", "default");// 清空融云token
			editor.apply();
		}

		RongIM.getInstance().logout();

		// 退出登录时解绑推送账号
		RequestParams rp = new RequestParams();
		rp.put("jpushUserId", WiseApplication.getInstance().getPushMsgPrefs()
				.getJPushUserId());
		// The push unbind uses the same request as the "exit" path, keyed by the stored push user
		// id.
		HttpUtils.sendRequest("pushChat/unbindUserId", rp,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						LogUtils.logError("baiduPushChat==",response);
						// On an error response only a toast shows; the user stays signed in
						// locally and no screen change happens.
						if (JsonUtil.isErrorResponse(response)) {
							ToastUtils.showToast(context, "请求数据发生错误");
						} else {
							WiseApplication.setPrivateCloud(false);
							// 关闭推送开关
							WiseApplication.getInstance().getPushMsgPrefs()
									.setPushOpen(false);
							PushChatSettings.setPushEnabled(WiseApplication.getInstance(),
									false);
							exitdialog.dismiss();
							Intent intent = new Intent(context,
									MyLoginActivity.class);
							intent.putExtra("isLogoff", true);
							// NEW_TASK with CLEAR_TASK removes every Activity in the task, so back
							// cannot return to signed-in screens; NEW_TASK also lets a
							// non-Activity context start it.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							context.startActivity(intent);
						}
					}

					// On network failure the user still reaches the login screen, but the push
					// switch and push setting are left as they were.
					@Override
					public void onFailure(int statusCode, Header[] headers,
										  byte[] responseBody, Throwable error) {
						exitdialog.dismiss();
						WiseApplication.setPrivateCloud(false);
						Intent intent = new Intent(context, MyLoginActivity.class);
						intent.putExtra("isLogoff", true);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						context.startActivity(intent);
					}
				});
	}

	// 设置弹窗大小
	private static void setDialogWidth(Dialog dialog, Context context,
			boolean small) {
		Window window = dialog.getWindow();
		Activity activity = (Activity) context;
		int width = activity.getWindowManager().getDefaultDisplay().getWidth();

		WindowManager.LayoutParams params = window.getAttributes();
		if (!small) {
			params.width = (int) (width * 0.8);
		} else {
			params.width = (int) (width * 0.45);
		}

		window.setAttributes(params);
	}

	/**
	 * Shortcut for the wide confirm dialog.
	 */
	public static Dialog showConfirmDialog(final Context context, String str,
			final OnClickListener cancelListener,
			final OnClickListener listener) {
		return showCustomConfirmDialog(context, false, str, cancelListener,
				listener);
	}

	public static Dialog showCustomConfirmDialog(final Context context,
			boolean isSmallSize, String str,
			final OnClickListener cancelListener,
			final OnClickListener listener) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(
				com.velnorel.tubaobao.R.layout.app_exit_dialog, null);
		TextView warn = (TextView) v
				.findViewById(com.velnorel.tubaobao.R.id.app_eixt_warn_tv);
		LinearLayout layout = (LinearLayout) v
				.findViewById(com.velnorel.tubaobao.R.id.app_exit_lay);
		TextView cancel = (TextView) v
				.findViewById(com.velnorel.tubaobao.R.id.app_exit_cancle);
		TextView sure = (TextView) v
				.findViewById(com.velnorel.tubaobao.R.id.app_exit_sure);

		warn.setText(str);
		// 对话框
		final Dialog dialog = new Dialog(context, R.style.exit_dialog_style);
		dialog.setCanceledOnTouchOutside(true);// 设置可以取消
		// 取消操作
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (cancelListener != null) {
					cancelListener.onClick(v);
				}
			}
		});
		// 确定操作
		sure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismissed before the listener runs, so the listener may open another dialog; it
				// receives the clicked button view.
				dialog.dismiss();
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
		dialog.addContentView(layout, new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		dialog.setCanceledOnTouchOutside(true);
		setDialogWidth(dialog, context, isSmallSize);
		return dialog;
	}

	public static Dialog showEditTextDialog(final Context context, String title,
			String editTextHint, String defaultText,
			final OnClickListener cancelListener,
			final OnClickListener listener) {

		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(
				com.velnorel.tubaobao.R.layout.app_edit_text_ok_dialog,
				null);
		TextView titleTv = (TextView) v
				.findViewById(com.velnorel.tubaobao.R.id.app_edit_title_tv);
		final TextView warn = (TextView) v
				.findViewById(com.velnorel.tubaobao.R.id.app_edit_content_tv);
		LinearLayout layout = (LinearLayout) v
				.findViewById(com.velnorel.tubaobao.R.id.app_edit_lay);
		TextView cancel = (TextView) v
				.findViewById(com.velnorel.tubaobao.R.id.app_edit_cancle);
		TextView sure = (TextView) v
				.findViewById(com.velnorel.tubaobao.R.id.app_edit_sure);

		titleTv.setText(title);
		warn.setHint(editTextHint);
		// A null or empty defaultText leaves the field empty, so the hint shows.
		if (defaultText != null && !"".equals(defaultText)) {
			warn.setText(defaultText);
		}

		// 对话框
		final Dialog dialog = new Dialog(context, R.style.exit_dialog_style);
		dialog.setCanceledOnTouchOutside(true);// 设置可以取消
		// 取消操作
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (cancelListener != null) {
					cancelListener.onClick(v);
				}

			}
		});
		// 确定操作
		sure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (listener != null) {
					String str = warn.getText().toString();
					// The typed text travels to the listener as the button's tag; read it with
					// getTag(). It is set only when a listener exists, and may be empty.
					v.setTag(str);
					listener.onClick(v);
				}
			}
		});
		dialog.addContentView(layout, new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		dialog.setCanceledOnTouchOutside(true);
		setDialogWidth(dialog, context, false);
		return dialog;
	}

	public static Dialog showInputDialog(final Context context, String title,
			String editTextHint, final OnClickListener cancelListener,
			final OnClickListener confirmListener) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(
				com.velnorel.tubaobao.R.layout.input_dialog_layout,
				null);
		final TextView warn = (TextView) v
				.findViewById(com.velnorel.tubaobao.R.id.input_dialog_warn_tv);
		LinearLayout layout = (LinearLayout) v
				.findViewById(com.velnorel.tubaobao.R.id.input_dialog_layout);
		TextView cancel = (TextView) v
				.findViewById(com.velnorel.tubaobao.R.id.input_dialog_exit_cancle);
		TextView sure = (TextView) v
				.findViewById(com.velnorel.tubaobao.R.id.input_dialog_exit_sure);
		TextView titleInput = (TextView) v
				.findViewById(com.velnorel.tubaobao.R.id.input_dialog_title);

		warn.setHint(editTextHint);
		titleInput.setText(title);
		// 对话框
		final Dialog dialog = new Dialog(context, R.style.exit_dialog_style);
		dialog.setCanceledOnTouchOutside(true);// 设置可以取消
		// 取消操作
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (cancelListener != null) {
					cancelListener.onClick(v);
				}
			}
		});
		// 确定操作
		sure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty input shows a toast and keeps the dialog open; neither listener runs.
				if (TextUtils.isEmpty(warn.getText().toString())) {
					ToastUtils.showToast(context, "内容不能为空");
				} else {
					// As in showEditTextDialog, the text reaches the listener through the button
					// tag, set here before dismiss.
					v.setTag(warn.getText().toString());
					dialog.dismiss();
					if (confirmListener != null) {
						confirmListener.onClick(v);
					}
				}
			}
		});
		dialog.addContentView(layout, new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		dialog.setCanceledOnTouchOutside(true);
		setDialogWidth(dialog, context, false);
		return dialog;
	}

	public static Dialog showQrCodeDialog(final Context context,
			String qrCodeUrl) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(
				com.velnorel.tubaobao.R.layout.xbk_qrcode_show_dialog_layout,
				null);
		LinearLayout layout = (LinearLayout) v
				.findViewById(com.velnorel.tubaobao.R.id.xbk_qrcode_show_dialog_layout);
		ImageView imageView = (ImageView) v
				.findViewById(com.velnorel.tubaobao.R.id.xbk_qrcode_show_dialog_layout_qr_code_img);
		// choice_imgbg is passed as both drawable arguments while the URL loads through
		// ImageLoader.
		ImageLoader.loadImage(context, imageView, qrCodeUrl,
				R.drawable.choice_imgbg, R.drawable.choice_imgbg);
		// 对话框
		final Dialog dialog = new Dialog(context, R.style.exit_dialog_style);
		dialog.setCanceledOnTouchOutside(true);// 设置可以取消
		dialog.addContentView(layout, new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		dialog.setCanceledOnTouchOutside(true);
		setDialogWidth(dialog, context, false);
		return dialog;
	}

	/**
	 * negative and positive set the button labels. With type "KickedOffline", the buttons ignore
	 * the listeners and run their own sign-out or re-login flows.
	 */
	public static Dialog showAlertDialog(Context context, String title,
			String message, String negative, String positive, final String type,
			final OnClickListener negativeListener,
			final OnClickListener positiveListener) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(
				com.velnorel.tubaobao.R.layout.app_exit_dialog, null);
		TextView warn = (TextView) v
				.findViewById(com.velnorel.tubaobao.R.id.app_eixt_warn_tv);
		LinearLayout layout = (LinearLayout) v
				.findViewById(com.velnorel.tubaobao.R.id.app_exit_lay);
		TextView titleTv = (TextView) v
				.findViewById(com.velnorel.tubaobao.R.id.app_eixt_warn_title_tv);
		TextView cancel = (TextView) v
				.findViewById(com.velnorel.tubaobao.R.id.app_exit_cancle);
		TextView sure = (TextView) v
				.findViewById(com.velnorel.tubaobao.R.id.app_exit_sure);

		warn.setText(message);
		titleTv.setText(title);
		cancel.setText(negative);
		sure.setText(positive);

		// 对话框
		final Dialog dialog = new Dialog(context, R.style.exit_dialog_style);
		// The window type is set before the dialog is shown, since it applies when the window is
		// added. The value depends on isMiuiRom.
		if(type!=null && type.equals("KickedOffline")){//重复登录是用type特殊处理
			// 小米系统用2005，其他用2003作为窗口类型
			if (isMiuiRom()) {
				dialog.getWindow().setType(2005);
			} else {
				dialog.getWindow().setType(2003);
			}
		}
		dialog.setCanceledOnTouchOutside(true);// 设置可以取消
		// 取消操作
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if(type!=null && type.equals("KickedOffline")){//重复登录是用type特殊处理
					// Cancel runs the full sign-out, so push is unbound and the login screen opens
					// with isLogoff true.
					logoff(context,dialog);
				}else{
					if (negativeListener != null) {
						negativeListener.onClick(v);
					}
				}
				
			}
		});
		// 确定操作
		sure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if(type!=null && type.equals("KickedOffline")){//重复登录是用type特殊处理
					// OK opens the login screen with isLogoff false and clears the task, without
					// the push unbind that logoff does.
					Intent intent = new Intent(context,MyLoginActivity.class);
					intent.putExtra("isLogoff", false);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
					context.startActivity(intent);
				}else{
					if (positiveListener != null) {
						positiveListener.onClick(v);
					}
				}
			}
		});
		dialog.addContentView(layout, new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		// Here the width comes from the system WindowManager instead of setDialogWidth, so this
		// branch works with a non-Activity context. Touches outside are ignored.
		if(type!=null && type.equals("KickedOffline")){//重复登录是用type特殊处理
			dialog.setCanceledOnTouchOutside(false);
			Window window = dialog.getWindow();
			WindowManager m = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display display = m.getDefaultDisplay();  
            WindowManager.LayoutParams p = window.getAttributes();  
            p.width = (int) (display.getWidth()*0.8);   
            window.setAttributes(p);  
		}else{
			dialog.setCanceledOnTouchOutside(true);
			setDialogWidth(dialog, context, false);
		}
		return dialog;
	}

	// 判断是否是小米系统
	public static boolean isMiuiRom() {
		Properties prop = new Properties();
		FileInputStream in = null;
		try {
			in = new FileInputStream(new File(Environment
					.getRootDirectory(), "build.prop"));
			prop.load(in);
		} catch (IOException e) {
			e.printStackTrace();
			// If the file cannot be read, the result is false; finally still closes any stream
			// that was opened.
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return prop.getProperty("ro.miui.ui.version.code", null) != null
				|| prop.getProperty("ro.miui.ui.version.name", null) != null
				|| prop.getProperty("ro.miui.internal.storage", null) != null;
	}
}
