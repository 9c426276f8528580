/*
 * Drives LoginActivity against the in-process BackendServer from AppTestSupport. setUp clears the
 * push alias and builds a fresh activity, and each test fills the form through logIn. A good
 * password finishes the screen, starts MainActivity, saves the session to user_info and sets the
 * alias to the user id. A refused password or an unknown phone leaves the screen open with the
 * server's message as a toast. An incomplete form is refused locally and sends nothing. awaitToast
 * polls because the server's answer arrives after the call returns.
 */
package com.draroren.nongfutong.ui.view;

import static com.draroren.nongfutong.AppTestSupport.finishing;
import static com.draroren.nongfutong.AppTestSupport.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.jpush.android.api.JPushInterface;

import com.draroren.nongfutong.AppTestSupport;
import com.draroren.nongfutong.BackendTestRunner;
import com.draroren.nongfutong.utils.StringUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import backend.BackendServer;

/** Log-in with phone and password: the input checks, the server's answer and what is saved. */
@RunWith(BackendTestRunner.class)
public class LoginActivityTest {
	private static final String TEL = "13800000021";

	private BackendServer server;
	private LoginActivity activity;

	@Before
	public void setUp() {
		server = AppTestSupport.server();
		// Clearing the alias first means the later getCurrentAlias check passes only if this
		// log-in set it.
		JPushInterface.setAlias(null, null, null);
		activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/** Waits for the next toast after a request and returns its text. */
	private String awaitToast(final int before) throws Exception {
		// The caller passes the toast count from before its request, so an older toast cannot end
		// the wait: serverRefusalShowsItsInfo passes 0, then 1 for its second attempt.
		AppTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.shownToastCount() > before;
			}
		});
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void registeredUserLogsInAndGetsMainScreen() throws Exception {
		BackendServer.User user = server.addUser(TEL, "123456");

		logIn(activity, TEL, "123456", true);
		AppTestSupport.waitFor(finishing(activity));

		// The recorded index/login call carries the MD5 of the typed password, not the password
		// itself.
		assertEquals(StringUtils.md5("123456"), server.lastCall("index/login").params.get("password"));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		SharedPreferences info = activity.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		assertEquals(user.id, info.getString("user_id", null));
		assertEquals(user.token, info.getString("user_token", null));
		assertEquals(TEL, info.getString("tel", null));
		assertEquals(user.id, JPushInterface.getCurrentAlias());
	}

	@Test
	public void serverRefusalShowsItsInfo() throws Exception {
		server.addUser(TEL, "123456");

		logIn(activity, TEL, "654321", true);
		// First refusal: a registered number with the wrong password.
		assertEquals("密码错误", awaitToast(0));

		// Second refusal: a number never added to the server.
		logIn(activity, "13800000029", "123456", true);
		assertEquals("该用户不存在", awaitToast(1));

		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// A refused log-in stores no token.
		assertNull(activity.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("user_token", null));
	}

	@Test
	public void incompleteFormIsNotSent() {
		server.addUser(TEL, "123456");

		logIn(activity, "", "123456", true);
		assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
		// A password of only a space gets the same message as a missing one.
		logIn(activity, TEL, " ", true);
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		// With false as the last argument, the same valid phone and password are refused with the
		// agreement message.
		logIn(activity, TEL, "123456", false);
		assertEquals("您必须同意用户协议及隐私政策才可以登录软件", ShadowToast.getTextOfLatestToast());

		// None of the three refusals reached the server.
		assertTrue(server.calls().isEmpty());
	}
}
