/*
 * Covers the home screens and the web pages they lead to. It tests the old home's card scan and
 * privilege buttons, the tech-wood scan sheet, the H5 home's session cookies and its JavaScript
 * bridge, the message screen, the My tab's scan login, the H5 record detail's bottom bar, and the
 * business analysis page. Scan results are delivered straight to the fragment's onActivityResult
 * with the request code the fragment expects. Bridge calls are run on a separate thread through
 * onBridgeThread, so the test can check that the work reaches the main looper. Several helpers
 * share the latest-dialog lookups, and the bottom bar's menus are retried until the page's menus
 * and rights are in.
 */
package com.velnorel.tubaobao.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.common.mycenter.AuthorizedLoginActivity;
import com.velnorel.tubaobao.activity.customizable.GenericActivity;
import com.velnorel.tubaobao.activity.pushchat.MessageNotifyActivity;
import com.velnorel.tubaobao.activity.scanning.ViewTechnologyWoodQRCodeActivity;
import com.velnorel.tubaobao.activity.scanning.ZxingQRcodeScanActivity;
import com.velnorel.tubaobao.layout.components.customizable.LocationComponent;
import com.velnorel.tubaobao.layout.components.customizable.LookupComponent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class HomeScreensTest extends AppTestBase {

	/** The home the main screen hosts for this login and system. */
	private static <T> T home(MainGroupActivity main, Class<T> type) {
		// The main screen tags each home fragment with its class name. The result is null when
		// that home is not hosted, and the cast throws if the tag holds another type.
		return type.cast(main.getSupportFragmentManager().findFragmentByTag(type.getName()));
	}

	private static Intent scanResult(String text) {
		// The scanner hands back the scanned text under the result extra, so the test builds the
		// same intent without running the scanner.
		return new Intent().putExtra("result", text);
	}

	@Test
	public void oldHomeSellCardScanOpensTheSaleOfAnUnsoldCardWherePhoneFillsTheCustomer() throws Exception {
		// XBK-0002 is unsold: no sale record holds it
		// lisi's one system has no panels: the old home
		MainGroupActivity main = openMainScreen("lisi", "lisi1234");
		HomePageFragment home = home(main, HomePageFragment.class);
		// lisi holds 3320: once the privileges arrive the scan buttons show, and 售卡 opens the scanner
		waitFor(() -> main.findViewById(R.id.homepage_fragment_have_access_scanning_card_lay).getVisibility() == View.VISIBLE);
		main.findViewById(R.id.homepage_fragment_record_card_scanning_btn).performClick();
		assertEquals(ZxingQRcodeScanActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The scan's result goes straight to the home fragment with request code 8010; the card
		// number is taken from the URL's no parameter.
		home.onActivityResult(8010, Activity.RESULT_OK, scanResult("https://card.example/xbk?no=XBK-0002"));
		Intent sale = waitForStarted(main);
		assertEquals(GenericActivity.class.getName(), sale.getComponent().getClassName());
		assertEquals("e__sk", sale.getStringExtra("entityName"));
		// relativeId is the record of the scanned card, so the sale form opens linked to it.
		assertEquals("801-0002", sale.getStringExtra("relativeId"));

		home.onActivityResult(8010, Activity.RESULT_OK, scanResult("https://card.example/xbk?no=XBK-9999"));
		waitForToast("没有找到该卡(XBK-9999)");
		// A URL with no card number gets the not-a-card message rather than the not-found one.
		home.onActivityResult(8010, Activity.RESULT_OK, scanResult("https://card.example/other"));
		waitForToast(main.getString(R.string.scan_is_not_xunbaoka));

		// on the sale form, a phone fills the customer that has it
		GenericActivity form = Robolectric.buildActivity(GenericActivity.class, sale).setup().get();
		waitFor(() -> field(form, "c__dianhua") != null);
		assertEquals("新建售卡", ((TextView) form.findViewById(R.id.customizable_layout_header_title_tv)).getText().toString());
		type(field(form, "c__dianhua"), "021-60000001");
		// The lookup by phone runs when the field loses focus, so clearing the focus is what sends
		// it.
		find(field(form, "c__dianhua").getView(), EditText.class).clearFocus();
		LookupComponent customer = (LookupComponent) field(form, "c__kehu");
		waitFor(() -> "002-0001".equals(customer.getIdValue()));
		assertEquals("上海远航贸易", customer.getValue());
		assertEquals("上海市浦东新区世纪大道100号", ((LocationComponent) field(form, "c__dizhi")).getEditText().getText().toString());

		// a phone of no account clears it: the walk-in customer's name is typed, and the sale is saved with it
		type(field(form, "c__dianhua"), "13700000009");
		find(field(form, "c__dianhua").getView(), EditText.class).clearFocus();
		// A phone that matches no customer empties the customer field rather than keeping the
		// earlier match.
		waitFor(() -> customer.getValue().isEmpty());
		type(customer, "刘先生");
		assertTrue(customer.getLookupBox().isFocused());
		form.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
		com.google.gson.JsonArray sales = server.data().getAsJsonObject("records").getAsJsonArray("e__sk");
		// The server held one sale before, so a size of 2 means the new sale has been stored.
		waitFor(() -> sales.size() == 2);
		// The walk-in customer is stored as the typed name, while the card link keeps its record
		// id.
		assertEquals("刘先生", sales.get(1).getAsJsonObject().get("c__kehu").getAsString());
		assertEquals("801-0002", sales.get(1).getAsJsonObject().get("c__xbk-value").getAsString());
	}

	@Test
	public void techWoodScanShowsTheSheetAndItsActions() throws Exception {
		MainGroupActivity main = openMainScreen("admin", "admin123");
		final android.widget.LinearLayout content = (android.widget.LinearLayout) main.findViewById(R.id.new_homepage_fragment_content_layout);
		waitFor(() -> findText(content, "科技木生产") != null);
		((View) findText(content, "科技木生产").getParent()).performClick();
		assertEquals("techWoodQRcode", shadowOf(main).getNextStartedActivity().getStringExtra("scanKey"));
		// The tech-wood home is found by type among the hosted fragments; when more than one
		// matches, the last one is kept.
		NewHomePageFragment home = null;
		for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
			home = f instanceof NewHomePageFragment ? (NewHomePageFragment) f : home;
		}
		// The sheet's record id rides in the URL's id parameter; 8016 is the request code this
		// home answers to.
		home.onActivityResult(8016, Activity.RESULT_OK, scanResult("https://wood.example/hd/technologyWoodQRcodeview?id=963-0001"));
		final ViewTechnologyWoodQRCodeActivity sheet = Robolectric.buildActivity(ViewTechnologyWoodQRCodeActivity.class, waitForStarted(main))
				.setup().get();
		// The sheet is filled in once the server answers, and the contract number is the first
		// thing the test waits for.
		waitFor(() -> findText(sheet.getWindow().getDecorView(), "HT-2026-0018") != null);
		assertTrue(findText(sheet.getWindow().getDecorView(), "上海远航贸易") != null && findText(sheet.getWindow().getDecorView(), "科技木饰面") != null);

		sheet.findViewById(R.id.view_technology_wood_qrcode_view_activity_view_craft).performClick();
		// CraftList carries the sheet's craft steps, two of them here.
		assertEquals(2, ((java.util.List<?>) waitForStarted(sheet).getSerializableExtra("CraftList")).size());
		// admin is in charge of the sheet's current step (开料)
		sheet.findViewById(R.id.view_technology_wood_qrcode_view_activity_create_transfer_order).performClick();
		Intent order = waitForStarted(sheet);
		assertEquals(GenericActivity.class.getName(), order.getComponent().getClassName());
		assertEquals("963-0001", order.getStringExtra("relativeId"));
		sheet.findViewById(R.id.view_technology_wood_qrcode_view_activity_view_finished_product).performClick();
		// The finished-product list opens filtered by this sheet's id through homeFilterSql.
		assertEquals("(c__scrws = '963-0001')", waitForStarted(sheet).getStringExtra("homeFilterSql"));
	}

	@Test
	public void oldHomeCardButtonsFollowTheUsersPrivileges() throws Exception {
		MainGroupActivity main = openMainScreen("lisi", "lisi1234");
		assertTrue(home(main, HomePageFragment.class).isVisible());
		// lisi holds 3320 (the scan buttons show); sales may sell cards (3321) but not close deals (3324)
		waitFor(() -> main.findViewById(R.id.homepage_fragment_have_access_scanning_card_lay).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, main.findViewById(R.id.homepage_fragment_no_access_scanning_card_lay).getVisibility());
		main.findViewById(R.id.homepage_fragment_record_card_scanning_btn).performClick();
		assertEquals("售卡扫码", shadowOf(main).getNextStartedActivity().getStringExtra("scanFromAction"));
		main.findViewById(R.id.homepage_fragment_scanning_clinch_deal_btn).performClick();
		assertEquals("无成交操作权限", ShadowToast.getTextOfLatestToast());
		// The refused deal button shows a toast and starts no screen, so nothing else is queued
		// after the scanner.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void h5HomeLoadsTheProfilePageWithTheSessionAndServesTheBridge() throws Exception {
		// zhangsan's home menu names the H5 home page
		MainGroupActivity main = openMainScreen("zhangsan", "zhang123");
		NewHomePageH5Fragment h5 = home(main, NewHomePageH5Fragment.class);
		WebView web = (WebView) h5.getView().findViewById(R.id.new_home_page_h5_fragment_layout_webview);
		String url = server.getBaseUrl() + "/h5tbb/profileView";
		// The page loads only after the login, so the H5 home must have fetched its URL by the
		// time the main screen is set up.
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		String cookie = CookieManager.getInstance().getCookie(url);
		// The cookie is passed as the assertion message, so a failure shows what the WebView held.
		assertTrue(cookie, cookie != null && cookie.contains("JSESSIONID="));

		// tbbcrm is the name the page's script uses to reach the bridge.
		NewHomePageH5Fragment.JsBridge bridge = (NewHomePageH5Fragment.JsBridge) shadowOf(web).getJavascriptInterface("tbbcrm");
		bridge.startAttendance();
		Intent attendance = shadowOf(main).getNextStartedActivity();
		assertEquals(FragmentsStorageActivity.class.getName(), attendance.getComponent().getClassName());
		// Attendance opens the fragments host with flag 2.
		assertEquals("2", attendance.getStringExtra("flag"));
		// a newer build: "不更新" leaves the app
		bridge.checkNewVersionAndDownload("http://127.0.0.1/dl/app.apk", "9.9.9", "99999");
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		// The finish runs after the dialog's click returns, so the main looper is idled before
		// checking.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	/** Calls the bridge the way the page's script does: on the WebView's bridge thread, not the main one. */
	private static void onBridgeThread(Runnable call) throws Exception {
		// A lambda cannot assign a local, so the failure is kept in a one-element array.
		final Throwable[] failure = new Throwable[1];
		Thread bridge = new Thread(() -> {
			try {
				call.run();
			} catch (Throwable t) {
				failure[0] = t;
			}
		}, "JavaBridge");
		bridge.start();
		// join makes the call finish before the test goes on, but anything it posts to the main
		// looper stays queued until the looper is idled.
		bridge.join();
		if (failure[0] != null) {
			// Failures from the bridge thread are rethrown on the test thread, since a throw there
			// alone would not fail the test.
			throw new AssertionError(failure[0]);
		}
	}

	@Test
	public void h5HomeVersionCheckFromThePageShowsTheUpdateDialog() throws Exception {
		MainGroupActivity main = openMainScreen("zhangsan", "zhang123");
		WebView web = (WebView) home(main, NewHomePageH5Fragment.class).getView().findViewById(R.id.new_home_page_h5_fragment_layout_webview);
		final NewHomePageH5Fragment.JsBridge bridge = (NewHomePageH5Fragment.JsBridge) shadowOf(web).getJavascriptInterface("tbbcrm");
		onBridgeThread(() -> bridge.checkNewVersionAndDownload("http://127.0.0.1/dl/app.apk", "9.9.9", "99999"));
		// The bridge posts the dialog to the main looper, so nothing shows until the looper runs.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(dialog != null && dialog.isShowing());
	}

	/** The session cookie the login left in the app's store, with another cookie of the same server beside it. */
	private static org.apache.http.cookie.Cookie addServerCookieBesideTheSession() {
		org.apache.http.cookie.Cookie session = null;
		// When the store holds more than one JSESSIONID, the last one found is kept.
		for (org.apache.http.cookie.Cookie c : com.velnorel.tubaobao.utils.HttpUtils.getCookieStore().getCookies()) {
			if ("JSESSIONID".equals(c.getName())) {
				session = c;
			}
		}
		// e.g. the sticky-session one a load balancer in front of the server sets
		org.apache.http.impl.cookie.BasicClientCookie other = new org.apache.http.impl.cookie.BasicClientCookie("route", "node1");
		// The extra cookie gets the session's domain and path, so the store sends both cookies to
		// the same URLs.
		other.setDomain(session.getDomain());
		other.setPath(session.getPath());
		com.velnorel.tubaobao.utils.HttpUtils.getCookieStore().addCookie(other);
		return session;
	}

	@Test
	public void h5HomeHandsTheWebViewEachStoredCookieUnderItsOwnName() throws Exception {
		MainGroupActivity main = openMainScreen("zhangsan", "zhang123");
		org.apache.http.cookie.Cookie session = addServerCookieBesideTheSession();
		// the main screen opened again loads its H5 home with the cookies
		Robolectric.buildActivity(MainGroupActivity.class, main.getIntent()).setup().visible().get();
		String cookie = CookieManager.getInstance().getCookie(server.getBaseUrl() + "/h5tbb/profileView");
		assertTrue(cookie, cookie.contains("JSESSIONID=" + session.getValue()) && cookie.contains("route=node1"));
	}

	@Test
	public void h5HomeUploadAsksForStorageThroughTheMainScreenThenPicksImages() throws Exception {
		MainGroupActivity main = openMainScreen("zhangsan", "zhang123");
		NewHomePageH5Fragment h5 = home(main, NewHomePageH5Fragment.class);
		WebView web = (WebView) h5.getView().findViewById(R.id.new_home_page_h5_fragment_layout_webview);
		// The callback cannot assign a local, so the picked URIs go into a one-element outer
		// array.
		final android.net.Uri[][] picked = new android.net.Uri[1][];
		// the page's <input type=file accept=image/*>
		shadowOf(web).getWebChromeClient().onShowFileChooser(web, new android.webkit.ValueCallback<android.net.Uri[]>() {
			@Override
			public void onReceiveValue(android.net.Uri[] value) {
				picked[0] = value;
			}
		}, fileInput("image/*", new Intent(Intent.ACTION_GET_CONTENT)));
		android.widget.ListView choices = find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.ListView.class);
		choices.performItemClick(null, indexOf(choices, "文件上传"), 0);
		// storage is asked of the main screen, which hands the grant back to the page
		assertEquals(android.Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		// Robolectric records the permission request as a started activity with this action; null
		// next means nothing else was started before the grant.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		// Request code 1 answers the storage request made through the main screen.
		main.onRequestPermissionsResult(1, new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE },
				new int[] { android.content.pm.PackageManager.PERMISSION_GRANTED });
		Intent gallery = shadowOf(main).getNextStartedActivity();
		assertEquals(com.velnorel.tubaobao.activity.crm.event.EventImgFileListActivity.class.getName(), gallery.getComponent().getClassName());

		java.io.File photo = java.io.File.createTempFile("photo", ".jpg");
		java.util.ArrayList<String> files = new java.util.ArrayList<String>();
		files.add(photo.getPath());
		// 1111 and 1112 are the codes the image list answers with, and the file paths come in the
		// files extra.
		h5.onActivityResult(1111, 1112, new Intent().putStringArrayListExtra("files", files).putExtra("isOriginal", false));
		// The page's callback gets the chosen file as a file URI.
		assertEquals(android.net.Uri.fromFile(photo), picked[0][0]);
	}

	@Test
	public void messagesShowTheUnreadMarkAndOpenTheirScreens() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		// no mark kept from before: the screen asks the server
		com.velnorel.tubaobao.activity.WiseApplication.updateMessageTag(com.velnorel.tubaobao.activity.WiseApplication.getInstance(), "0");
		MyMessageActivity messages = Robolectric.buildActivity(MyMessageActivity.class).setup().get();
		waitFor(() -> messages.findViewById(R.id.my_message_activity_message_tag).getVisibility() == View.VISIBLE);

		messages.findViewById(R.id.my_message_inform).performClick();
		assertEquals(MessageNotifyActivity.class.getName(), shadowOf(messages).getNextStartedActivity().getComponent().getClassName());
		messages.findViewById(R.id.my_message__team).performClick();
		Intent team = shadowOf(messages).getNextStartedActivity();
		MyMessageWebViewActivity web = Robolectric.buildActivity(MyMessageWebViewActivity.class, team).setup().get();
		assertEquals("https://portal.example/pub/announcement/",
				shadowOf((WebView) web.findViewById(R.id.my_message_team_webview_main)).getLastLoadedUrl());
	}

	@Test
	public void myTabScanLogsInTheWebSessionOrShowsTheServerRefusal() throws Exception {
		MainGroupActivity main = openMainScreen("admin", "admin123");
		((android.widget.LinearLayout) main.findViewById(R.id.main_group_tab_lay)).getChildAt(2).performClick();
		// The tab switch commits its fragment through the main looper, so it is idled before the
		// fragment is looked up.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		MyFragment my = (MyFragment) main.getSupportFragmentManager().findFragmentByTag(MyFragment.class.getName());
		main.findViewById(R.id.my_fragment_title_scaning_login_iv).performClick();
		assertEquals(ZxingQRcodeScanActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// 8001 is the request code of the My tab's scan; a login code opens the confirmation
		// screen with the scanned value.
		my.onActivityResult(8001, Activity.RESULT_OK, scanResult("wisecrm://login/a1b2c3"));
		Intent confirm = waitForStarted(main);
		assertEquals(AuthorizedLoginActivity.class.getName(), confirm.getComponent().getClassName());
		assertTrue(confirm.getBooleanExtra("isAuthorizedLogin", false));
		assertEquals("wisecrm://login/a1b2c3", confirm.getStringExtra("qrCodeValue"));

		// The scheme and path with nothing after them count as an invalid code.
		my.onActivityResult(8001, Activity.RESULT_OK, scanResult("wisecrm://login/"));
		waitForToast("二维码无效");
	}

	/** The H5 detail page of the furniture-factory survey 806-0001, opened from its row on the 家居厂调研 tile's list. */
	private NewH5WebViewActivity openSurveyPage() throws Exception {
		CustomizeActivity list = ModulePanelTest.openList(ModulePanelTest.openPanel("模块面板"), "家居厂调研", 1);
		final NewH5WebViewActivity page = Robolectric.buildActivity(NewH5WebViewActivity.class, ModulePanelTest.tapRow(list, 0)).setup().get();
		// The page URL joins the entity, the user and the record id.
		String url = com.velnorel.tubaobao.utils.HttpUtils.getAbsoluteUrl("jjcdy/visitView?type=e__jjcty&userId=" + ADMIN_ID + "&id=806-0001");
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.new_h5_webview_activity_webview_main)).getLastLoadedUrl());
		// The relate button shows for this record, which pickFromBar later uses.
		assertEquals(View.VISIBLE, page.findViewById(R.id.new_h5_webview_activity_relate_btn).getVisibility());
		return page;
	}

	/** Taps the bottom bar's button until its menu offers the item (once the page's menus and rights are in), then picks it. */
	private static void pickFromBar(final NewH5WebViewActivity page, final int button, final String item) throws Exception {
		final android.widget.ListView[] menu = new android.widget.ListView[1];
		waitFor(() -> {
			// Each try taps the button again, since its menu may lack the item until the page's
			// menus and rights arrive.
			page.findViewById(button).performClick();
			android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
			menu[0] = d == null ? null : find(d.getWindow().getDecorView(), android.widget.ListView.class);
			boolean found = menu[0] != null && indexOf(menu[0], item) >= 0;
			// A menu without the item is dismissed, so the next try reads a fresh dialog rather
			// than the stale one.
			if (!found && d != null) {
				d.dismiss();
			}
			return found;
		});
		int at = indexOf(menu[0], item);
		// The row's view is built and passed along, so a listener that reads the clicked view gets
		// a real one.
		menu[0].performItemClick(menu[0].getAdapter().getView(at, null, menu[0]), at, at);
	}

	@Test
	public void h5RecordDetailDeletesThroughTheBottomBar() throws Exception {
		final NewH5WebViewActivity page = openSurveyPage();
		pickFromBar(page, R.id.new_h5_webview_activity_more_btn, page.getString(R.string.event_view_graph_activity_edit_delete));
		// The delete asks for confirmation first; its sure button sends the delete.
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.app_exit_sure).performClick();
		waitFor(() -> page.isFinishing());
		// The page closes with code 3106 and the deleted record's id for the list that opened it.
		assertEquals(3106, shadowOf(page).getResultCode());
		assertEquals("806-0001", shadowOf(page).getResultIntent().getStringExtra("entityId"));
		// The record is gone from the server's stored e__jjcty list.
		assertEquals(0, server.data().getAsJsonObject("records").getAsJsonArray("e__jjcty").size());
	}

	@Test
	public void h5RecordDetailCountsAndCreatesItsRelatedRecords() throws Exception {
		NewH5WebViewActivity page = openSurveyPage();
		// The related menu shows each related list with its record count, such as (2).
		pickFromBar(page, R.id.new_h5_webview_activity_relate_btn, "家具厂已合作跟进(2)");
		assertEquals("e__jjctygj", shadowOf(page).getNextStartedActivity().getStringExtra("entityName"));
		pickFromBar(page, R.id.new_h5_webview_activity_new_btn, "本区域合作家具厂备案");
		Intent form = waitForStarted(page);
		assertEquals(GenericActivity.class.getName(), form.getComponent().getClassName());
		assertEquals("e__bqyhzjjcba", form.getStringExtra("entityName"));
		// The new record's form opens linked to the survey through relativeId.
		assertEquals("806-0001", form.getStringExtra("relativeId"));
	}

	@Test
	public void h5RecordDetailClearsTheWebCacheOnTheMainThreadWhenThePageAsks() throws Exception {
		NewH5WebViewActivity page = openSurveyPage();
		WebView web = (WebView) page.findViewById(R.id.new_h5_webview_activity_webview_main);
		final NewH5WebViewActivity.JsBridge bridge = (NewH5WebViewActivity.JsBridge) shadowOf(web).getJavascriptInterface("tbbcrm");
		onBridgeThread(() -> bridge.clearWebCache());
		// a WebView takes calls on the main thread only (on a device it throws on the bridge thread)
		assertFalse(shadowOf(web).wasClearCacheCalled());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Idling runs the posted clear, and it must include the disk files.
		assertTrue(shadowOf(web).wasClearCacheCalled() && shadowOf(web).didClearCacheIncludeDiskFiles());
	}

	@Test
	public void h5RecordDetailHandsTheWebViewEachStoredCookieUnderItsOwnName() throws Exception {
		CustomizeActivity list = ModulePanelTest.openList(ModulePanelTest.openPanel("模块面板"), "家居厂调研", 1);
		// The extra cookie is added before the page is built, so the page's copy at creation must
		// carry it.
		org.apache.http.cookie.Cookie session = addServerCookieBesideTheSession();
		NewH5WebViewActivity page = Robolectric.buildActivity(NewH5WebViewActivity.class, ModulePanelTest.tapRow(list, 0)).setup().get();
		String url = shadowOf((WebView) page.findViewById(R.id.new_h5_webview_activity_webview_main)).getLastLoadedUrl();
		String cookie = CookieManager.getInstance().getCookie(url);
		assertTrue(cookie, cookie.contains("JSESSIONID=" + session.getValue()) && cookie.contains("route=node1"));
	}

	@Test
	public void h5RecordDetailUploadOffersTheFileChooserForADocument() throws Exception {
		NewH5WebViewActivity page = openSurveyPage();
		WebView web = (WebView) page.findViewById(R.id.new_h5_webview_activity_webview_main);
		// the page's <input type=file accept=application/pdf>
		shadowOf(web).getWebChromeClient().onShowFileChooser(web, new android.webkit.ValueCallback<android.net.Uri[]>() {
			@Override
			public void onReceiveValue(android.net.Uri[] value) {
			}
		}, fileInput("application/pdf", new Intent(Intent.ACTION_GET_CONTENT).setType("application/pdf")));
		android.widget.ListView choices = find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.ListView.class);
		int upload = indexOf(choices, "文件上传");
		assertTrue(upload >= 0);
		choices.performItemClick(choices.getAdapter().getView(upload, null, choices), upload, upload);
		// Here the page itself asks for storage, unlike the H5 home, which asks through the main
		// screen.
		assertEquals(android.Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
		page.onRequestPermissionsResult(1, new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE },
				new int[] { android.content.pm.PackageManager.PERMISSION_GRANTED });
		org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(page).getNextStartedActivityForResult();
		// Intents for a result other than the page's GET_CONTENT chooser, such as the permission
		// request, are skipped until it is found.
		while (chooser != null && !Intent.ACTION_GET_CONTENT.equals(chooser.intent.getAction())) {
			chooser = shadowOf(page).getNextStartedActivityForResult();
		}
		// the page's own chooser, for the document it accepts
		assertEquals(4, chooser.requestCode);
		assertEquals("application/pdf", chooser.intent.getType());
	}

	/** A page's file input that accepts the given type, opening the given chooser. */
	private static android.webkit.WebChromeClient.FileChooserParams fileInput(final String acceptType, final Intent chooser) {
		// A page's file input as the chooser receives it: single-file open mode, one accept type,
		// no capture, and createIntent returns the given intent.
		return new android.webkit.WebChromeClient.FileChooserParams() {
			public int getMode() {
				return MODE_OPEN;
			}
			public String[] getAcceptTypes() {
				return new String[] { acceptType };
			}
			public boolean isCaptureEnabled() {
				return false;
			}
			public CharSequence getTitle() {
				return null;
			}
			public String getFilenameHint() {
				return null;
			}
			public Intent createIntent() {
				return chooser;
			}
		};
	}

	private static int indexOf(android.widget.ListView list, String item) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are matched with equals against the adapter's own items, so the menus must
			// hold strings; -1 means the item is absent.
			if (item.equals(list.getAdapter().getItem(i))) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void businessAnalysisPageGetsTheSessionCookieWhenTheServerKeepsAnotherBesideIt() throws Exception {
		Intent intent = ModulePanelTest.tapRow(ModulePanelTest.openList(ModulePanelTest.openPanel("模块面板"), "经营分析", 1), 0);
		org.apache.http.cookie.Cookie session = addServerCookieBesideTheSession();
		Activity page = Robolectric.buildActivity(com.velnorel.tubaobao.activity.customizable.JyfxWebViewActivity.class, intent).setup().get();
		String url = shadowOf((WebView) page.findViewById(R.id.jyfx_webview_activity_webview)).getLastLoadedUrl();
		String cookie = CookieManager.getInstance().getCookie(url);
		// The analysis page is expected to get exactly the session cookie, so the extra route
		// cookie must not reach its WebView.
		assertEquals("JSESSIONID=" + session.getValue(), cookie);
	}

	@Test
	public void businessAnalysisDisallowanceSendsThePendingAnalysisBack() throws Exception {
		// the 经营分析 tile's list: its row opens the analysis page
		Intent intent = ModulePanelTest.tapRow(ModulePanelTest.openList(ModulePanelTest.openPanel("模块面板"), "经营分析", 1), 0);
		String url = com.velnorel.tubaobao.utils.HttpUtils.getAbsoluteUrl("businessAnalysis/showBusinessAnalysisView")
				+ "?isMobile=true&entity=e__jyfx&id=805-0001";
		final Activity page = Robolectric.buildActivity(com.velnorel.tubaobao.activity.customizable.JyfxWebViewActivity.class, intent)
				.setup().get();
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.jyfx_webview_activity_webview)).getLastLoadedUrl());
		// The sendback button shows only after the server confirms the analysis is pending, so the
		// test waits for it.
		waitFor(() -> page.findViewById(R.id.jyfx_webview_activity_disallowance_btn).getVisibility() == View.VISIBLE);
		page.findViewById(R.id.jyfx_webview_activity_disallowance_btn).performClick();
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.app_exit_sure).performClick();
		waitForToast("已驳回");
		// After the sendback the record's state-value is 2.
		assertEquals("2", server.data().getAsJsonObject("records").getAsJsonArray("e__jyfx").get(0).getAsJsonObject()
				.get("state-value").getAsString());

		// sent back: no button the next time
		final Activity again = Robolectric.buildActivity(com.velnorel.tubaobao.activity.customizable.JyfxWebViewActivity.class, intent)
				.setup().get();
		// The page's check runs off the main thread, so the test sleeps and then idles the looper
		// before reading the button.
		Thread.sleep(500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(View.GONE, again.findViewById(R.id.jyfx_webview_activity_disallowance_btn).getVisibility());
	}
}
