/*
 * Tests the Mine tab of MainActivity against data seeded on BackendServer. Each test logs in
 * through loginAs, sets profile, verification, binding, contract and card data on the server, then
 * openMineTab builds the activity, clicks the tab and waits until user/index has been called and
 * the contract count starting with "共" is shown, which marks the reply as drawn. text reads a
 * label, and clickAndGetStarted reports which activity a row click started, or null when none. The
 * last test checks that the update broadcast costs exactly one more user/index call and redraws
 * the labels.
 */
package com.draroren.nongfutong.ui.view;

import static com.draroren.nongfutong.AppTestSupport.countCalls;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.draroren.nongfutong.AppTestSupport;
import com.draroren.nongfutong.BackendTestRunner;
import com.draroren.nongfutong.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import backend.BackendServer;

/** The Mine tab: the profile summary from User/index and the rows that open the account screens. */
@RunWith(BackendTestRunner.class)
public class MineFragmentTest {
	private static final String TEL = "13800000011";

	private BackendServer server;
	private MainActivity activity;

	@Before
	public void setUp() {
		server = AppTestSupport.server();
	}

	private void openMineTab() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.mine).performClick();
		// Running queued main-thread work lets the tab switch finish before the wait for the
		// network reply.
		shadowOf(Looper.getMainLooper()).idle();
		AppTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The call alone is not enough, because the labels change only once its reply is
				// parsed, and the count label is the one waited on.
				return server.lastCall("user/index") != null && text(R.id.mine_how_many).startsWith("共");
			}
		});
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private Class<?> clickAndGetStarted(int id) {
		activity.findViewById(id).performClick();
		// The click handler has run once the main looper is idle.
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity consumes the intent, so each call sees only what this click
		// started.
		Intent started = shadowOf(activity).getNextStartedActivity();
		return started == null ? null : classOf(started);
	}

	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			// An unknown class fails the test instead of returning null, which means nothing was
			// started.
			throw new AssertionError(e);
		}
	}

	@Test
	public void showsProfileAndOpensEachRow() throws Exception {
		AppTestSupport.loginAs(RuntimeEnvironment.getApplication(), TEL, "123456");
		BackendServer.User user = server.user(TEL);
		user.nickname = "老张";
		user.photo = server.addImage("head.jpg", new byte[]{1, 2, 3}).url;
		server.setExamine(TEL, "3");
		server.bind(TEL, "1", "wx_token_1", "张微信", "");
		// Two contracts with different amounts give "共2份", so the label counts contracts, not the
		// sum of their amounts.
		server.addContract(TEL, "101", "12.5");
		server.addContract(TEL, "101", "3");
		server.addCard(TEL, "张三", "6222020000000000", "工商银行", "1");

		openMineTab();

		assertEquals("老张", text(R.id.mine_name));
		assertEquals("共2份", text(R.id.mine_how_many));
		assertEquals("已认证", text(R.id.mine_authentication));
		assertEquals("微信", text(R.id.mine_thirdBind));
		// The photo URL from user/index is also saved to user_info under "url".
		assertEquals(user.photo, activity.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("url", null));

		assertEquals(UserInfoActivity.class, clickAndGetStarted(R.id.mine_title_layout));
		assertEquals(AccountBindActivity.class, clickAndGetStarted(R.id.mine_third_bind_layout));
		assertEquals(IdentityAuthenticationInfoActivity.class, clickAndGetStarted(R.id.identify_authentication));
		assertEquals(RoleManagementActivity.class, clickAndGetStarted(R.id.role_management_layout));
		assertEquals(SettingActivity.class, clickAndGetStarted(R.id.mine_setting_layout));

		// This row is clicked directly because its intent extra must be read, and
		// clickAndGetStarted keeps only the class.
		activity.findViewById(R.id.mine_bank_card_layout).performClick();
		Intent cards = shadowOf(activity).getNextStartedActivity();
		assertEquals(CardManagementActivity.class, classOf(cards));
		// The status is passed to the cards screen as the bank_card_status extra; here it matches
		// the "1" given to the seeded card.
		assertEquals("1", cards.getStringExtra("bank_card_status"));

		// The contract row starts nothing and only shows a toast.
		assertEquals(null, clickAndGetStarted(R.id.mine_contract_management_layout));
		assertEquals("功能优化中，敬请期待", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unverifiedUserIsSentToVerificationNotToCards() throws Exception {
		AppTestSupport.loginAs(RuntimeEnvironment.getApplication(), TEL, "123456");
		// An empty nickname is shown as a placeholder rather than a blank label.
		server.user(TEL).nickname = "";

		openMineTab();

		assertEquals("无昵称", text(R.id.mine_name));
		assertEquals("共0份", text(R.id.mine_how_many));
		assertEquals("未认证", text(R.id.mine_authentication));
		assertEquals("未绑定", text(R.id.mine_thirdBind));
		// Without verification the bank-card row starts nothing and explains why in a toast.
		assertEquals(null, clickAndGetStarted(R.id.mine_bank_card_layout));
		assertEquals("您尚未通过身份认证，无法添加银行卡", ShadowToast.getTextOfLatestToast());
		// The same row that opened the info screen for a verified user opens the verification form
		// here.
		assertEquals(IdentityAuthenticationActivity.class, clickAndGetStarted(R.id.identify_authentication));
	}

	@Test
	public void reloadsOnUserInfoUpdate() throws Exception {
		AppTestSupport.loginAs(RuntimeEnvironment.getApplication(), TEL, "123456");
		openMineTab();
		// The tab asks for user/index twice on first show; waiting for both keeps a late
		// first-show call from being counted as the reload.
		AppTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return countCalls("user/index") >= 2;
			}
		});
		final int before = countCalls("user/index");
		server.user(TEL).nickname = "新昵称";
		server.bind(TEL, "2", "qq_token_1", "张QQ", "");

		// The fragment reloads on this broadcast action.
		activity.sendBroadcast(new Intent("action.UpdateUserInfoAfterLogin"));
		AppTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "新昵称".equals(text(R.id.mine_name));
			}
		});
		assertEquals("QQ", text(R.id.mine_thirdBind));
		// Exactly one more call: one broadcast, one reload.
		assertEquals(before + 1, countCalls("user/index"));
	}
}
