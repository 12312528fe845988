/*
 * Exercises ZxingQRcodeScanActivity by feeding it generated QR bitmaps through the camera object
 * that CameraStandIn.getOpened() returns. With scanKey cardSale, the decoded text and the key go
 * back to the opener as the result, and the screen finishes. With mbPackage, each code is posted
 * to the server with a toast for the outcome, and the screen stays open for the next one.
 */
package com.velnorel.tubaobao.activity.scanning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.gson.JsonArray;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.widget.zxing.core.CameraStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ZxingQRcodeScanTest extends AppTestBase {

	/**
	 * Renders text as a 240x240 QR bitmap, one pixel per matrix cell. Pixel (x, y) sits at index y
	 * * 240 + x, so (5, 2) is at 485; it is opaque black when the cell is set and opaque white
	 * otherwise.
	 */
	private static Bitmap qrImage(String text) throws Exception {
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		int[] px = new int[240 * 240];
		for (int y = 0; y < 240; y++) {
			for (int x = 0; x < 240; x++) {
				px[y * 240 + x] = m.get(x, y) ? 0xff000000 : 0xffffffff;
			}
		}
		return Bitmap.createBitmap(px, 240, 240, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void decodedCodeGoesBackToTheOpener() throws Exception {
		Intent intent = new Intent(WiseApplication.getInstance(), ZxingQRcodeScanActivity.class)
				.putExtra("scanFromAction", "售卡扫码").putExtra("scanKey", "cardSale");
		ActivityController<ZxingQRcodeScanActivity> scan = Robolectric.buildActivity(ZxingQRcodeScanActivity.class, intent).setup();
		// One frame is enough: the screen is expected to have decoded it and finished by the
		// checks below.
		CameraStandIn.getOpened().handIn(qrImage("http://x/card?no=A1"));

		Activity screen = scan.get();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("http://x/card?no=A1", shadowOf(screen).getResultIntent().getStringExtra("result"));
		assertEquals("cardSale", shadowOf(screen).getResultIntent().getStringExtra("scanKey"));
		// Tearing the screen down must release the camera, so no opened one is left.
		scan.pause().stop().destroy();
		assertNull(CameraStandIn.getOpened());
	}

	@Test
	public void productionKeyPostsEachCodeAndKeepsScanning() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		Intent intent = new Intent(WiseApplication.getInstance(), ZxingQRcodeScanActivity.class)
				.putExtra("scanFromAction", "门板包装扫码").putExtra("scanKey", "mbPackage");
		ActivityController<ZxingQRcodeScanActivity> scan = Robolectric.buildActivity(ZxingQRcodeScanActivity.class, intent).setup();

		CameraStandIn.getOpened().handIn(qrImage("MB-0001"));
		// Each code waits for its toast before the next frame, so the posts reach the server in
		// order.
		waitForToast("扫码成功: MB-0001");
		CameraStandIn.getOpened().handIn(qrImage("MB-0002"));
		waitForToast("扫码成功: MB-0002");
		// the server refuses a code this step already took, and the screen shows why
		CameraStandIn.getOpened().handIn(qrImage("MB-0001"));
		waitForToast("该码已扫过: MB-0001");

		assertFalse(scan.get().isFinishing());
		JsonArray scans = server.data().getAsJsonArray("produceScans");
		// Only the two distinct codes are stored because the repeat was refused; each entry keeps
		// the scanKey as key and the code as txt.
		assertEquals(2, scans.size());
		assertEquals("mbPackage", scans.get(1).getAsJsonObject().get("key").getAsString());
		assertEquals("MB-0002", scans.get(1).getAsJsonObject().get("txt").getAsString());
	}
}
