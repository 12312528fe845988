/*
 * Robolectric tests of the post composer NewFreshActivity, each opened with the dynamic_type a
 * given caller passes, after an admin login. One test sends a week report with a reviewer from the
 * chat and checks both the result intent and the Fresh record saved on the test server. One enters
 * a vote's multi-select ceiling in words and expects a refusal. One takes a camera photo across a
 * recreation of the screen, lets its upload fail while the server is stopped, then restarts the
 * server and saves the post.
 */
package com.velnorel.tubaobao.activity.crm.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.crm.event.EventBigImgsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

public class NewFreshActivityTest extends AppTestBase {

	@Test
	public void weekReportFromTheChatGoesToThisWeekWithItsReviewer() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		// as the chat's work-report plugin opens it: the reviewer is the conversation's user
		Intent intent = new Intent(WiseApplication.getInstance(), NewFreshActivity.class).putExtra("dynamic_type", 4)
				.putExtra("fromPageActivity", "RongIMWorkReport").putExtra("reportApproverId", "027-7d2e4c1a-5b3f-4e8a-9c61-0a1b2c3d4e02")
				.putExtra("reportApproverName", "zhangsan");
		final NewFreshActivity report = Robolectric.buildActivity(NewFreshActivity.class, intent).setup().get();
		Calendar monday = Calendar.getInstance();
		// Steps back to this week's Monday: DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so (day
		// + 5) % 7 is 0 on Monday (2), 2 on Wednesday (4) and 6 on Sunday (1), which makes Sunday
		// the last day of the week.
		monday.add(Calendar.DAY_OF_MONTH, -((monday.get(Calendar.DAY_OF_WEEK) + 5) % 7));
		final String weekStart = new SimpleDateFormat("yyyy-MM-dd").format(monday.getTime());
		final TextView period = (TextView) report.findViewById(R.id.dynamic_activity_report_time_tv);
		// Once set, the report's period text starts with the week's first day in yyyy-MM-dd form.
		waitFor(() -> period.getText().toString().startsWith(weekStart));

		report.findViewById(R.id.dynamic_activity_save_btn).performClick();
		// With both content fields empty the save is refused with a toast and the screen stays
		// open.
		assertEquals(report.getString(R.string.content_not_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(report.isFinishing());

		((EditText) report.findViewById(R.id.dynamic_activity_first_content_et)).setText("拜访客户5家");
		((EditText) report.findViewById(R.id.dynamic_activity_second_content_et)).setText("跟进两份合同");
		// Moves the main looper's clock two seconds on, so the second tap on save comes well after
		// the first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		report.findViewById(R.id.dynamic_activity_save_btn).performClick();
		waitFor(() -> report.isFinishing());
		// The result carries the week start as reportTime, 4 as systemType and the saved record's
		// activityId as entityId.
		assertEquals(5005, shadowOf(report).getResultCode());
		Intent result = shadowOf(report).getResultIntent();
		assertEquals(weekStart, result.getStringExtra("reportTime"));
		assertEquals(4, result.getIntExtra("systemType", 0));
		JsonArray posts = server.data().getAsJsonObject("records").getAsJsonArray("Fresh");
		// The new post is the last entry of the server's Fresh array.
		JsonObject saved = posts.get(posts.size() - 1).getAsJsonObject();
		assertEquals(saved.get("activityId").getAsString(), result.getStringExtra("entityId"));
		assertEquals("zhangsan", saved.get("reportApprover").getAsString());
		assertEquals(weekStart, saved.get("reportStartTime").getAsString());
		assertTrue(saved.get("content").getAsString().contains("跟进两份合同"));
	}

	@Test
	public void multiSelectCeilingThatIsNoNumberIsRefused() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		// as the home's 发布动态 opens a vote
		Intent intent = new Intent(WiseApplication.getInstance(), NewFreshActivity.class).putExtra("dynamic_type", 2);
		NewFreshActivity vote = Robolectric.buildActivity(NewFreshActivity.class, intent).setup().get();
		vote.findViewById(R.id.vote_type_layout).performClick();
		ListView types = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		// Row 1 of the vote type dialog opens the input dialog for the multi-select ceiling, which
		// then becomes the latest dialog.
		types.performItemClick(types.getAdapter().getView(1, null, types), 1, 1);
		Dialog ceiling = ShadowDialog.getLatestDialog();
		// an empty field is held back by the dialog itself; a ceiling written in words reaches the screen
		((EditText) ceiling.findViewById(R.id.input_dialog_warn_tv)).setText("三");
		ceiling.findViewById(R.id.input_dialog_exit_sure).performClick();
		waitForToast("多选上限不能少于2项");
		assertFalse(vote.isFinishing());
	}

	@Test
	public void photoUploadThatFailsAfterTheScreenWasRecreatedIsToldAndTheSaveGoesOn() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		// as on a device, the public folders (DCIM) lie in the external storage
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		Intent intent = new Intent(WiseApplication.getInstance(), NewFreshActivity.class).putExtra("dynamic_type", 0);
		ActivityController<NewFreshActivity> screen = Robolectric.buildActivity(NewFreshActivity.class, intent).setup();
		screen.get().findViewById(R.id.work_toolbar_photo).performClick();
		ListView items = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// Row 1 of the photo menu starts the camera, as the next assertion checks; the position
		// passed is 1 and the id 0.
		items.performItemClick(items.getAdapter().getView(1, null, items), 1, 0);
		Intent camera = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

		// the screen is recreated while the camera is open; the camera writes the photo and answers
		screen.recreate();
		// The output URI comes from the intent sent before the recreation, so the recreated screen
		// must look for the photo at that same path; four bytes are written there as the photo.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.write(new File(output.getPath()).toPath(), new byte[] { 1, 2, 3, 4 });
		// After recreate, screen.get() returns the new instance, so the camera and preview results
		// reach it rather than the screen that started the camera.
		shadowOf(screen.get()).receiveResult(camera, Activity.RESULT_OK, null);
		Intent preview = shadowOf(screen.get()).getNextStartedActivity();
		EventBigImgsActivity big = Robolectric.buildActivity(EventBigImgsActivity.class, preview).setup().get();
		((CheckBox) big.findViewById(R.id.event_big_imgs_original)).setChecked(true);
		big.findViewById(R.id.event_big_imgs_use).performClick();

		// the server is out of reach while the photo uploads: the failure is told
		int port = server.getPort();
		server.stop();
		shadowOf(screen.get()).receiveResult(preview, shadowOf(big).getResultCode(), shadowOf(big).getResultIntent());
		// A failed upload only shows upload_fail; the same screen is used for the save below.
		waitForToast(screen.get().getString(R.string.upload_fail));

		// back again, the post is saved
		server.start(port);
		final NewFreshActivity post = screen.get();
		((EditText) post.findViewById(R.id.dynamic_activity_first_content_et)).setText("门店新到样品");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		post.findViewById(R.id.dynamic_activity_save_btn).performClick();
		waitFor(() -> post.isFinishing());
		JsonArray posts = server.data().getAsJsonObject("records").getAsJsonArray("Fresh");
		assertEquals("门店新到样品", posts.get(posts.size() - 1).getAsJsonObject().get("content").getAsString());
	}
}
