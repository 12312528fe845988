package com.velnorel.tubaobao.activity.crm.dynamic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FreshEditActivityTest extends AppTestBase {

	@Test
	public void editingAnOlderWeekReportKeepsItsWeek() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		Intent intent = new Intent(WiseApplication.getInstance(), FreshEditActivity.class).putExtra("activityId", "016-0003");
		final FreshEditActivity edit = Robolectric.buildActivity(FreshEditActivity.class, intent).setup().get();
		final EditText plan = (EditText) edit.findViewById(R.id.dynamic_activity_second_content_et);
		waitFor(() -> "整理报价".equals(plan.getText().toString()));
		assertEquals("完成三次客户拜访", ((EditText) edit.findViewById(R.id.dynamic_activity_first_content_et)).getText().toString());

		plan.setText("整理报价并发给客户");
		edit.findViewById(R.id.dynamic_activity_save_btn).performClick();
		waitFor(() -> edit.isFinishing());
		assertEquals(5007, shadowOf(edit).getResultCode());
		JsonObject saved = server.data().getAsJsonObject("records").getAsJsonArray("Fresh").get(2).getAsJsonObject();
		assertEquals("{\"sumUp\":\"完成三次客户拜访\",\"plan\":\"整理报价并发给客户\"}", saved.get("content").getAsString());
		assertEquals("2026-12-07", saved.get("reportStartTime").getAsString());
		assertEquals("zhangsan", saved.get("reportApprover").getAsString());
	}
}
