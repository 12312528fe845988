package com.velnorel.tubaobao.activity.crm.account;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class VCardInfoTest extends AppTestBase {

	@Test
	public void showsTheCardAndSavesItAsAContact() throws Exception {
		File card = new File(WiseApplication.getInstance().getCacheDir(), "card.vcf");
		Files.write(card.toPath(), ("BEGIN:VCARD\nVERSION:3.0\nFN:吴磊\nORG:杭州云帆科技;销售部\nTITLE:经理\n"
				+ "TEL;TYPE=CELL:13900000006\nTEL;TYPE=WORK:0571-1234\nEMAIL:wu@yunfan.example\nEND:VCARD\n").getBytes(StandardCharsets.UTF_8));
		waitForStarted(typeAndLogin("admin", "admin123"));
		Intent intent = new Intent(WiseApplication.getInstance(), VCardInfoActivity.class).putExtra("path", card.getPath());
		final VCardInfoActivity info = Robolectric.buildActivity(VCardInfoActivity.class, intent).setup().get();
		assertEquals("杭州云帆科技 销售部", ((TextView) info.findViewById(R.id.vcard_info_org_tv)).getText().toString());
		assertEquals("13900000006", ((TextView) info.findViewById(R.id.vcard_info_tel_tv)).getText().toString());
		info.findViewById(R.id.vcard_info_save_tv).performClick();
		waitFor(info::isFinishing);
		JsonObject saved = server.data().getAsJsonObject("records").getAsJsonArray("Contact").get(23).getAsJsonObject();
		assertEquals("吴磊", saved.get("contactName").getAsString());
		assertEquals("13900000006", saved.get("mobilePhone").getAsString());
		assertEquals("经理", saved.get("jobTitle").getAsString());
	}
}
