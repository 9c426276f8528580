/*
 * Exercises the Home tab hosted by MainActivity: the web view that loads the page, the no-network
 * layout shown when no connection is active, and the JS bridge handlers the page calls.
 * sendFromPage feeds a handler call into the BridgeWebView and returns the handler's reply.
 * messageToPage reads the last message the app sent back to the page, so each test checks both the
 * screen changes and what the page receives. Picture requests go through the photo picker, upload
 * each file to the server and report the list back. The jstojava interface is called directly as a
 * Java object. Tests that need user data log in through loginAs before opening the screen.
 */
package com.draroren.nongfutong.ui.view;

import static com.draroren.nongfutong.AppTestSupport.answerPhotoPicker;
import static com.draroren.nongfutong.AppTestSupport.countCalls;
import static com.draroren.nongfutong.AppTestSupport.messageToPage;
import static com.draroren.nongfutong.AppTestSupport.nextStartedActivity;
import static com.draroren.nongfutong.AppTestSupport.sendFromPage;
import static com.draroren.nongfutong.AppTestSupport.text;
import static com.draroren.nongfutong.AppTestSupport.toastIs;
import static com.draroren.nongfutong.AppTestSupport.writePicture;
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
import com.draroren.nongfutong.photopicker.PhotoPickerActivity;
import com.github.lzyzsd.jsbridge.BridgeWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import backend.BackendServer;

/** The Home tab: its page, the no-network view, the bridge handlers, pictures for the page and jstojava. */
@RunWith(BackendTestRunner.class)
public class HomeFragmentTest {
	private static final String TEL = "13800000061";
	/**
	 * The URL the fragment loads once a network is present; the offline test expects no load until
	 * then.
	 */
	private static final String PAGE = "https://subsidy.app.example/#/";

	private BackendServer server;
	private MainActivity activity;
	private BridgeWebView webView;

	@Before
	public void setUp() {
		server = AppTestSupport.server();
	}

	private void openHome() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs pending main-looper work so the fragment is attached and has loaded its page before
		// any view is read.
		shadowOf(Looper.getMainLooper()).idle();
		webView = (BridgeWebView) activity.findViewById(R.id.web_view);
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	@Test
	public void offlineShowsNoNetworkViewAndRefreshLoadsPage() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the test can restore the network after clearing it.
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, the fragment shows the no-network layout and its own title
		// instead of loading the page.
		shadowOf(cm).setActiveNetworkInfo(null);
		openHome();
		assertEquals(View.VISIBLE, visibility(R.id.no_network_layout));
		assertEquals(View.VISIBLE, visibility(R.id.home_layout_title));
		assertEquals("首页", text(activity, R.id.title_text));
		assertNull(shadowOf(webView).getLastLoadedUrl());

		activity.findViewById(R.id.no_network_layout_refresh).performClick();
		// Refreshing while still offline leaves the layout up and loads nothing.
		assertEquals(View.VISIBLE, visibility(R.id.no_network_layout));
		assertNull(shadowOf(webView).getLastLoadedUrl());

		shadowOf(cm).setActiveNetworkInfo(network);
		// With the network restored, refresh hides the no-network view and the title and loads
		// PAGE.
		activity.findViewById(R.id.no_network_layout_refresh).performClick();
		assertEquals(View.GONE, visibility(R.id.no_network_layout));
		assertEquals(View.GONE, visibility(R.id.home_layout_title));
		assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void toNextSetsTitleBottomAndBackAndBackGoesBackInPage() throws Exception {
		openHome();
		assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());

		// The reply here is the handler name. As the assertions show, hideHead false leaves the
		// native title gone, hideTab true keeps the bottom bar visible, and reBtn false hides the
		// left button.
		assertEquals("toNext", sendFromPage(webView, "toNext", "{\"hideHead\":false,\"headTex\":\"\",\"hideTab\":true,\"reBtn\":false}", "cb1"));
		assertEquals(View.GONE, visibility(R.id.home_layout_title));
		assertEquals(View.VISIBLE, visibility(R.id.bottom_layout));
		assertEquals(View.GONE, visibility(R.id.title_left_btn));
		// With no back button showing, back press gives the double-click-to-exit toast instead of
		// going back in the page; the page has also been answered for cb1.
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.double_click_to_exit), ShadowToast.getTextOfLatestToast());
		assertEquals("cb1", messageToPage(webView).getString("responseId"));

		// The second call flips every flag: the title shows the sent text, the bottom bar goes and
		// the back button appears.
		assertEquals("toNext", sendFromPage(webView, "toNext", "{\"hideHead\":true,\"headTex\":\"补贴申请\",\"hideTab\":false,\"reBtn\":true}", "cb2"));
		assertEquals(View.VISIBLE, visibility(R.id.home_layout_title));
		assertEquals("补贴申请", text(activity, R.id.title_text));
		assertEquals(View.GONE, visibility(R.id.bottom_layout));
		assertEquals(View.VISIBLE, visibility(R.id.title_left_btn));

		// With the back button showing, back press is forwarded to the page as a goBack call and
		// the activity stays open. Idling lets that posted call reach the web view.
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("goBack", messageToPage(webView).getString("handlerName"));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void handlersOpenScreensCallAndAnswerThePage() throws Exception {
		// Logging in first stores the id and token that getUserIdToken must return.
		BackendServer.User user = AppTestSupport.loginAs(RuntimeEnvironment.getApplication(), TEL, "123456");
		openHome();

		JSONObject info = new JSONObject(sendFromPage(webView, "getUserPhoneInfo", "", "cb1"));
		assertEquals(activity.getLocalVersion(), info.getString("version"));
		assertEquals(Build.MODEL, info.getString("phone_model"));
		assertEquals(Build.VERSION.RELEASE, info.getString("system_version"));
		JSONObject idToken = new JSONObject(sendFromPage(webView, "getUserIdToken", "", "cb2"));
		assertEquals(user.id, idToken.getString("user_id"));
		assertEquals(user.token, idToken.getString("user_token"));

		// Drains any activity started during setup, so the next read gets the one that
		// gotoContract starts.
		nextStartedActivity();
		// The page's contract fields reach the intent as a serialized ContractManagementEntity,
		// with type "1".
		assertEquals("gotoContract", sendFromPage(webView, "gotoContract", "{\"sign_address\":\"城关镇 - 南街村\",\"village_id\":\"1103\",\"sign_area\":\"8.5\"}", "cb3"));
		Intent contract = nextStartedActivity();
		assertEquals(ContractAddActivity.class.getName(), contract.getComponent().getClassName());
		assertEquals("1", contract.getStringExtra("type"));
		ContractManagementEntity entity = (ContractManagementEntity) contract.getSerializableExtra("contract");
		assertEquals("1103", entity.getVillage_id());
		assertEquals("8.5", entity.getSign_area());

		assertEquals("gotoIdentify", sendFromPage(webView, "gotoIdentify", "", "cb4"));
		assertEquals(IdentityAuthenticationActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

		assertEquals("gotoTel", sendFromPage(webView, "gotoTel", "{\"phone\":\"13900001111\"}", "cb5"));
		// gotoTel first asks for confirmation in a dialog that names the number.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要拨打电话：13900001111 吗？", shadowOf(dialog).getMessage().toString());

		// gotoLogin treats the session as taken over elsewhere: it opens the log-in screen, shows
		// a toast and clears the user_info preferences.
		assertEquals("gotoLogin", sendFromPage(webView, "gotoLogin", "", "cb6"));
		assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
		assertEquals("该账号在其他地方登录，您已下线!", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.getSharedPreferences("user_info", Context.MODE_PRIVATE).getAll().isEmpty());
	}

	@Test
	public void getPicUploadsEachPictureAndSendsThemToThePage() throws Exception {
		AppTestSupport.loginAs(RuntimeEnvironment.getApplication(), TEL, "123456");
		openHome();
		// picCount sets the picker's maximum selection, and type is echoed back with the result.
		// The picker is started in select mode 1.
		assertEquals("getPic", sendFromPage(webView, "getPic", "{\"picCount\":\"3\",\"type\":\"2\"}", "cb1"));
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoPickerActivity.class.getName(), picker.getComponent().getClassName());
		assertEquals(3, picker.getIntExtra("max_num", 0));
		assertEquals(1, picker.getIntExtra("select_mode", 0));

		// Two pictures come back although three were allowed, and each one is uploaded separately.
		answerPhotoPicker(activity, picker, writePicture(activity, "a.png", 0xff0000), writePicture(activity, "b.png", 0x00ff00));
		// The uploads finish asynchronously, so the test polls until the callBackPic message
		// reaches the page.
		AppTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return messageToPage(webView).optString("handlerName").equals("callBackPic");
			}
		});
		JSONObject data = new JSONObject(messageToPage(webView).getString("data"));
		assertEquals("2", data.getString("type"));
		JSONArray list = data.getJSONArray("list");
		assertEquals(2, list.length());
		assertEquals(2, countCalls("upload/picture"));
		for (int i = 0; i < 2; i++) {
			// Each returned img_id must name an image the server stored, with a matching url.
			BackendServer.Image image = server.image(list.getJSONObject(i).getString("img_id"));
			assertEquals(image.url, list.getJSONObject(i).getString("url"));
		}
		assertEquals("图片上传成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedUploadNamesThePicture() throws Exception {
		// a picture that cannot be read is not decoded (as on a device), so nothing is sent for it and the server refuses
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		AppTestSupport.loginAs(RuntimeEnvironment.getApplication(), TEL, "123456");
		openHome();
		// Without picCount, the picker allows up to 6 pictures.
		sendFromPage(webView, "getPic", "{\"type\":\"1\"}", "cb1");
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals(6, picker.getIntExtra("max_num", 0));

		// The second path names a file that was never written, so the failure toast names it by
		// its position, counting from 1.
		answerPhotoPicker(activity, picker, writePicture(activity, "a.png", 0xff0000), new File(activity.getCacheDir(), "gone.png").getPath());
		AppTestSupport.waitFor(toastIs("第2张图片上传失败"));
		// The page is still answered even though one upload failed.
		assertEquals("cb1", messageToPage(webView).getString("responseId"));
		// Two upload calls show the unreadable picture was still sent, and the server refused it.
		assertEquals(2, countCalls("upload/picture"));
	}

	@Test
	public void jstojavaOpensPagesCallsAndMap() {
		openHome();
		// The fragment itself is registered as the jstojava interface, so its methods are called
		// the way the page would call them.
		HomeFragment page = (HomeFragment) shadowOf(webView).getJavascriptInterface("jstojava");

		// The five arguments become the WebViewActivity extras url, title, name, summary and flag,
		// in that order.
		page.toActivity("https://news.example/a/1", "政策解读", "惠农补贴", "补贴发放说明", "share");
		Intent web = nextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("https://news.example/a/1", web.getStringExtra("url"));
		assertEquals("政策解读", web.getStringExtra("title"));
		assertEquals("惠农补贴", web.getStringExtra("name"));
		assertEquals("补贴发放说明", web.getStringExtra("summary"));
		assertEquals("share", web.getStringExtra("flag"));

		// An empty number gives a toast instead of a dial prompt.
		page.toCall("");
		assertEquals("亲！没有号码", ShadowToast.getTextOfLatestToast());

		// Latitude and longitude arrive as strings and are passed on as double extras.
		page.showPosition("南街村委会", "34.75", "113.62");
		Intent map = nextStartedActivity();
		assertEquals(PositionMapviewActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("南街村委会", map.getStringExtra("position_name"));
		assertEquals(34.75, map.getDoubleExtra("lat", 0), 0);
		assertEquals(113.62, map.getDoubleExtra("lng", 0), 0);
	}
}
