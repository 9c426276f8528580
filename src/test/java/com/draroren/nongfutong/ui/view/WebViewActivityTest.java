/*
 * Robolectric tests that drive WebViewActivity through its launch intent and through bridge
 * messages sent as if from the loaded page. Every test goes through open, which builds and resumes
 * the activity, drains the main looper and then picks up the BridgeWebView. Results are read back
 * from Robolectric shadows (last loaded URL, latest dialog, alert and toast), from
 * started-activity intents and from the ShareSDK stub's last shown OnekeyShare. setUp calls
 * AppTestSupport.server() before each test, and the handler test also logs in first so the page
 * can ask for the user's id and token.
 */
package com.draroren.nongfutong.ui.view;

import static com.draroren.nongfutong.AppTestSupport.nextStartedActivity;
import static com.draroren.nongfutong.AppTestSupport.sendFromPage;
import static com.draroren.nongfutong.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;

import com.draroren.nongfutong.AppTestSupport;
import com.draroren.nongfutong.BackendTestRunner;
import com.draroren.nongfutong.R;
import com.draroren.nongfutong.core.entity.ContractManagementEntity;
import com.draroren.nongfutong.ui.widget.WaitDialog;
import com.github.lzyzsd.jsbridge.BridgeWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import backend.BackendServer;

/** The in-app web page: title, url, share, reload on a cancelled wait, and its bridge handlers. */
@RunWith(BackendTestRunner.class)
public class WebViewActivityTest {
	private static final String TEL = "13800000063";
	/**
	 * Every test loads this page; the share test expects the share link to be exactly this string
	 * with /is_share/1 appended.
	 */
	private static final String URL = "https://news.example/article/7";

	/**
	 * Each open call replaces both fields, so after a second open they refer to the new activity.
	 */
	private WebViewActivity activity;
	private BridgeWebView webView;

	@Before
	public void setUp() {
		AppTestSupport.server();
	}

	private void open(Intent intent) {
		// setup() takes the activity through create, start and resume; idling the main looper
		// afterwards runs work posted during that, so the loaded URL and title are in place before
		// any assertion.
		activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		webView = (BridgeWebView) activity.findViewById(R.id.web_view);
	}

	private static Intent page(String title) {
		return new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
				.putExtra("url", URL).putExtra("title", title);
	}

	@Test
	public void loadsUrlAndCutsLongTitle() {
		// A ten-character title is the longest one shown whole.
		open(page("十个字的标题正好十个"));
		assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
		assertEquals("十个字的标题正好十个", text(activity, R.id.title_text));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.title_left_btn).getVisibility());
		// Without the "share" flag, the right-hand share button stays hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.title_right_img_btn).getVisibility());

		// A secure page may show plain-http images, but its plain-http scripts are blocked.
		assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.getSettings().getMixedContentMode());

		// A twelve-character title is cut to its first nine characters plus "...".
		open(page("十一个字的标题超过了十个"));
		assertEquals("十一个字的标题超过...", text(activity, R.id.title_text));
		activity.findViewById(R.id.title_left_btn).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shareHandsNameSummaryAndLinkToShare() {
		// The "share" flag makes the share button visible; name and summary become the shared
		// title and text.
		open(page("政策解读").putExtra("flag", "share").putExtra("name", "惠农补贴").putExtra("summary", "补贴发放说明"));
		View share = activity.findViewById(R.id.title_right_img_btn);
		assertEquals(View.VISIBLE, share.getVisibility());
		share.performClick();
		// getLastShown is only set once the stub's show() has run, so the click must reach show()
		// for this to be non-null.
		OnekeyShare shown = OnekeyShare.getLastShown();
		assertEquals("惠农补贴", shown.getTitle());
		assertEquals("补贴发放说明", shown.getText());
		assertEquals(URL + "/is_share/1", shown.getUrl());
		assertEquals(URL + "/is_share/1", shown.getTitleUrl());
		assertEquals(activity.getString(R.string.app_name), shown.getSite());
	}

	@Test
	public void cancellingTheWaitLoadsReloadPage() {
		open(page("政策解读"));
		// Reporting 30 percent progress straight to the chrome client mimics a page that is still
		// loading, which makes the activity show its WaitDialog.
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 30);
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait instanceof WaitDialog);
		assertTrue(wait.isShowing());
		wait.cancel();
		// Idling lets work posted by the cancel run before the check; the page is then replaced by
		// the bundled reload.html asset.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("file:///android_asset/reload.html", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void handlersOpenScreensCallAndAnswerThePage() throws Exception {
		// Logging in first gives getUserIdToken a user whose id and token it must answer with.
		BackendServer.User user = AppTestSupport.loginAs(RuntimeEnvironment.getApplication(), TEL, "123456");
		open(page("政策解读"));

		// sendFromPage returns what the named handler answered; each message here carries its own
		// callback id.
		JSONObject info = new JSONObject(sendFromPage(webView, "getUserPhoneInfo", "", "cb1"));
		assertEquals(Build.MODEL, info.getString("phone_model"));
		assertEquals(Build.VERSION.RELEASE, info.getString("system_version"));
		JSONObject idToken = new JSONObject(sendFromPage(webView, "getUserIdToken", "", "cb2"));
		assertEquals(user.id, idToken.getString("user_id"));
		assertEquals(user.token, idToken.getString("user_token"));
		// toNext answers with its own name. With hideHead true the title bar stays visible,
		// headTex becomes the title, and reBtn false hides the back button.
		assertEquals("toNext", sendFromPage(webView, "toNext", "{\"hideHead\":true,\"headTex\":\"申报进度查询\",\"reBtn\":false}", "cb3"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.title_layout).getVisibility());
		assertEquals("申报进度查询", text(activity, R.id.title_text));
		assertEquals(View.GONE, activity.findViewById(R.id.title_left_btn).getVisibility());
		// With the flags reversed, hideHead false hides the whole title bar and reBtn true shows
		// the back button again.
		sendFromPage(webView, "toNext", "{\"hideHead\":false,\"reBtn\":true}", "cb8");
		assertEquals(View.GONE, activity.findViewById(R.id.title_layout).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.title_left_btn).getVisibility());

		// gotoContract opens ContractAddActivity with type "1" and a ContractManagementEntity
		// built from the JSON, carrying sign_area "8.5" as a string; village_id is sent but not
		// checked.
		assertEquals("gotoContract", sendFromPage(webView, "gotoContract", "{\"village_id\":\"1103\",\"sign_area\":\"8.5\"}", "cb4"));
		Intent contract = nextStartedActivity();
		assertEquals(ContractAddActivity.class.getName(), contract.getComponent().getClassName());
		assertEquals("1", contract.getStringExtra("type"));
		assertEquals("8.5", ((ContractManagementEntity) contract.getSerializableExtra("contract")).getSign_area());

		assertEquals("gotoIdentify", sendFromPage(webView, "gotoIdentify", "", "cb5"));
		assertEquals(IdentityAuthenticationActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

		// gotoTel does not dial at once; it shows a confirmation alert whose message contains the
		// number.
		assertEquals("gotoTel", sendFromPage(webView, "gotoTel", "{\"phone\":\"13900003333\"}", "cb6"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要拨打电话：13900003333 吗？", shadowOf(dialog).getMessage().toString());

		// gotoLogin acts as a forced logout: it opens LoginActivity, toasts that the account
		// signed in elsewhere and empties the user_info preferences.
		assertEquals("gotoLogin", sendFromPage(webView, "gotoLogin", "", "cb7"));
		assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
		assertEquals("该账号在其他地方登录，您已下线!", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.getSharedPreferences("user_info", Context.MODE_PRIVATE).getAll().isEmpty());
	}
}
