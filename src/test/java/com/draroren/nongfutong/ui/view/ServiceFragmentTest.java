/*
 * Robolectric tests that drive MainActivity's service tab through its BridgeWebView and the
 * fragment's "jstojava" interface. Each test calls openService first, because tab and webView are
 * only set there. Bridge handlers are invoked with AppTestSupport.sendFromPage. Its result is
 * compared with the handler name or parsed as the JSON answer, and messageToPage reads what the
 * app sends back to the page. Connectivity, dialogs, toasts and started activities are read
 * through Robolectric shadows. loginAs seeds a backend user where a handler needs the user's id
 * and token.
 */
package com.draroren.nongfutong.ui.view;

import static com.draroren.nongfutong.AppTestSupport.messageToPage;
import static com.draroren.nongfutong.AppTestSupport.nextStartedActivity;
import static com.draroren.nongfutong.AppTestSupport.sendFromPage;
import static com.draroren.nongfutong.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import com.draroren.nongfutong.AppTestSupport;
import com.draroren.nongfutong.BackendTestRunner;
import com.draroren.nongfutong.R;
import com.draroren.nongfutong.core.entity.ContractManagementEntity;
import com.github.lzyzsd.jsbridge.BridgeWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** The Service tab: its page, the no-network view, the bridge handlers and jstojava. */
@RunWith(BackendTestRunner.class)
public class ServiceFragmentTest {
	/**
	 * Phone number of the account that loginAs creates for the tests needing a logged-in user.
	 */
	private static final String TEL = "13800000062";
	/**
	 * Exact URL the tab is expected to load once it is online. The origin test varies its scheme,
	 * host and port against this.
	 */
	private static final String PAGE = "https://h5.example/#/service";

	/**
	 * activity, tab and webView stay null until openService runs, so every test must call it
	 * before reading views.
	 */
	private MainActivity activity;
	private View tab;
	private BridgeWebView webView;

	@Before
	public void setUp() {
		AppTestSupport.server();
	}

	private void openService() {
		// setup() takes the activity through create, start and resume, so the tab bar exists to be
		// clicked.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.service).performClick();
		// Runs work posted to the main looper, such as the fragment switch, so getView returns the
		// service fragment's view rather than null.
		shadowOf(Looper.getMainLooper()).idle();
		tab = activity.serviceFragment.getView();
		webView = (BridgeWebView) tab.findViewById(R.id.web_view);
	}

	/**
	 * Looks the id up inside the fragment's view only, which is why bottom_layout, an activity
	 * view, is read from activity instead.
	 */
	private int visibility(int id) {
		return tab.findViewById(id).getVisibility();
	}

	@Test
	public void offlineShowsNoNetworkViewAndRefreshLoadsPage() {
		// The active network is saved before it is cleared, so the same NetworkInfo can be
		// restored later.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network when the fragment is created, it shows the no-network layout and
		// the native title "服务" and loads no URL.
		shadowOf(cm).setActiveNetworkInfo(null);
		openService();
		assertEquals(View.VISIBLE, visibility(R.id.no_network_layout));
		assertEquals(View.VISIBLE, visibility(R.id.home_layout_title));
		assertEquals("服务", text(tab, R.id.title_text));
		assertNull(shadowOf(webView).getLastLoadedUrl());

		// Connectivity is restored before the refresh click, because the refresh checks the
		// network again and would otherwise stay on the offline view.
		shadowOf(cm).setActiveNetworkInfo(network);
		tab.findViewById(R.id.no_network_layout_refresh).performClick();
		assertEquals(View.GONE, visibility(R.id.no_network_layout));
		assertEquals(View.GONE, visibility(R.id.home_layout_title));
		assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void toNextSetsTitleBottomAndBackAndBackGoesBackInPage() throws Exception {
		openService();
		assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());

		// Per these two calls, hideHead false leaves the native title GONE and hideHead true shows
		// it with headTex. hideTab true keeps bottom_layout VISIBLE and false hides it. reBtn
		// shows or hides title_left_btn directly.
		assertEquals("toNext", sendFromPage(webView, "toNext", "{\"hideHead\":false,\"hideTab\":true,\"reBtn\":false}", "cb1"));
		assertEquals(View.GONE, visibility(R.id.home_layout_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_layout).getVisibility());
		assertEquals(View.GONE, visibility(R.id.title_left_btn));

		assertEquals("toNext", sendFromPage(webView, "toNext", "{\"hideHead\":true,\"headTex\":\"农资服务\",\"hideTab\":false,\"reBtn\":true}", "cb2"));
		assertEquals(View.VISIBLE, visibility(R.id.home_layout_title));
		assertEquals("农资服务", text(tab, R.id.title_text));
		assertEquals(View.GONE, activity.findViewById(R.id.bottom_layout).getVisibility());
		assertEquals(View.VISIBLE, visibility(R.id.title_left_btn));

		// Back is passed to the page as a "goBack" message instead of finishing the activity,
		// which the isFinishing check confirms.
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("goBack", messageToPage(webView).getString("handlerName"));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void handlersOpenScreensCallAndAnswerThePage() throws Exception {
		BackendServer.User user = AppTestSupport.loginAs(RuntimeEnvironment.getApplication(), TEL, "123456");
		openService();

		// getUserPhoneInfo answers with the app's local version, Build.MODEL and
		// Build.VERSION.RELEASE.
		JSONObject info = new JSONObject(sendFromPage(webView, "getUserPhoneInfo", "", "cb1"));
		assertEquals(activity.getLocalVersion(), info.getString("version"));
		assertEquals(Build.MODEL, info.getString("phone_model"));
		assertEquals(Build.VERSION.RELEASE, info.getString("system_version"));
		// getUserIdToken answers with the id and token of the user that loginAs created.
		JSONObject idToken = new JSONObject(sendFromPage(webView, "getUserIdToken", "", "cb2"));
		assertEquals(user.id, idToken.getString("user_id"));
		assertEquals(user.token, idToken.getString("user_token"));

		// Consumes any activity already started, so the next call returns exactly the one
		// gotoContract starts.
		nextStartedActivity();
		// The JSON fields become a ContractManagementEntity passed as the "contract" extra, and
		// type "1" is set on the intent.
		assertEquals("gotoContract", sendFromPage(webView, "gotoContract", "{\"sign_address\":\"城关镇 - 南街村\",\"village_id\":\"1103\",\"sign_area\":\"8.5\"}", "cb3"));
		Intent contract = nextStartedActivity();
		assertEquals(ContractAddActivity.class.getName(), contract.getComponent().getClassName());
		assertEquals("1", contract.getStringExtra("type"));
		assertEquals("1103", ((ContractManagementEntity) contract.getSerializableExtra("contract")).getVillage_id());

		assertEquals("gotoIdentify", sendFromPage(webView, "gotoIdentify", "", "cb4"));
		assertEquals(IdentityAuthenticationActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

		// gotoTel asks for confirmation in an AlertDialog quoting the number instead of dialling
		// at once.
		assertEquals("gotoTel", sendFromPage(webView, "gotoTel", "{\"phone\":\"13900002222\"}", "cb5"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要拨打电话：13900002222 吗？", shadowOf(dialog).getMessage().toString());

		// gotoLogin acts as a forced log-out: a toast, an empty user_info preference file and a
		// started LoginActivity.
		assertEquals("gotoLogin", sendFromPage(webView, "gotoLogin", "", "cb6"));
		assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
		assertEquals("该账号在其他地方登录，您已下线!", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.getSharedPreferences("user_info", Context.MODE_PRIVATE).getAll().isEmpty());
	}

	@Test
	public void userIdTokenOnlyToTheServicePage() throws Exception {
		AppTestSupport.loginAs(RuntimeEnvironment.getApplication(), TEL, "123456");
		openService();
		// Each URL differs from PAGE in exactly one of host, scheme or port.
		String[] others = {"https://evil.example/#/service", "http://h5.example/#/service", "https://h5.example:8443/#/service"};
		for (String other : others) {
			webView.loadUrl(other);
			// The last evaluated script is recorded before the handler runs. If it is unchanged
			// afterwards, no answer reached the page. The URL is the failure message.
			String before = shadowOf(webView).getLastEvaluatedJavascript();
			webView.handleMessage("getUserIdToken", "", "cb_" + other);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(other, before, shadowOf(webView).getLastEvaluatedJavascript());
		}
		// Same scheme, host and port as PAGE with another route after the #, so the token is still
		// returned.
		webView.loadUrl("https://h5.example/#/service/detail");
		assertTrue(sendFromPage(webView, "getUserIdToken", "", "cb_own").contains("user_token"));
	}

	@Test
	public void jstojavaOpensPagesCallsAndMap() {
		openService();
		// The object registered as "jstojava" is the ServiceFragment itself, so its methods are
		// called directly here.
		ServiceFragment page = (ServiceFragment) shadowOf(webView).getJavascriptInterface("jstojava");

		page.toActivity("https://news.example/s/2", "农机补贴", "share");
		Intent web = nextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("https://news.example/s/2", web.getStringExtra("url"));
		assertEquals("农机补贴", web.getStringExtra("title"));
		assertEquals("share", web.getStringExtra("flag"));

		// An empty number only shows a toast; nothing is started.
		page.toCall("");
		assertEquals("亲！没有号码", ShadowToast.getTextOfLatestToast());

		// Latitude and longitude arrive as strings and leave as double extras. A delta of 0
		// requires exact parsing.
		page.showPosition("农资店", "34.7", "113.6");
		Intent map = nextStartedActivity();
		assertEquals(PositionMapviewActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("农资店", map.getStringExtra("position_name"));
		assertEquals(34.7, map.getDoubleExtra("lat", 0), 0);
		assertEquals(113.6, map.getDoubleExtra("lng", 0), 0);
	}
}
