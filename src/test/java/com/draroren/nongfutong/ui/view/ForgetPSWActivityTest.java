/*
 * Drives the forgotten-password screen end to end against the in-process backend. It opens the
 * screen from the log-in screen's link, types a phone number, requests an SMS code, reads that
 * code back from the SMS stub and submits a new password. One test then logs in again to show the
 * old password is refused and the new one reaches MainActivity. The other shows that an
 * unregistered number gets a toast and no code. Each test starts from the shared server and clears
 * SMS event handlers first.
 */
package com.draroren.nongfutong.ui.view;

import static com.draroren.nongfutong.AppTestSupport.finishing;
import static com.draroren.nongfutong.AppTestSupport.logIn;
import static com.draroren.nongfutong.AppTestSupport.openFrom;
import static com.draroren.nongfutong.AppTestSupport.requestSmsCode;
import static com.draroren.nongfutong.AppTestSupport.text;
import static com.draroren.nongfutong.AppTestSupport.toastIs;
import static com.draroren.nongfutong.AppTestSupport.type;
import static com.draroren.nongfutong.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.draroren.nongfutong.AppTestSupport;
import com.draroren.nongfutong.BackendTestRunner;
import com.draroren.nongfutong.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import cn.smssdk.SMSSDK;

/** Forgotten password from the log-in screen: User/tel, the SMS code, user/forget. */
@RunWith(BackendTestRunner.class)
public class ForgetPSWActivityTest {
	/**
	 * The same number is registered in one test and absent in the other, so the outcome turns only
	 * on whether addUser ran.
	 */
	private static final String TEL = "13800000042";

	private BackendServer server;

	@Before
	public void setUp() {
		server = AppTestSupport.server();
		// Drops SMS event handlers left by earlier activities, so a stale screen cannot react to
		// this test's code requests.
		SMSSDK.unregisterAllEventHandler();
	}

	@Test
	public void newPasswordIsStoredAndLogsIn() throws Exception {
		server.addUser(TEL, "old123");
		Activity forget = openForget();
		type(forget, R.id.forget_psw_phone, TEL);
		requestSmsCode(forget, R.id.forget_psw_tocode);
		// This is the code the SMS stub last issued for this number, so this step must come after
		// the request.
		type(forget, R.id.forget_psw_verification, SMSSDK.lastCode(TEL));
		type(forget, R.id.forget_psw_next_pass, "new456");
		forget.findViewById(R.id.forget_psw_verification_btn).performClick();
		waitFor(finishing(forget));
		// The server keeps the MD5 of the password, so the check compares digests, not the typed
		// text.
		assertEquals(BackendServer.md5("new456"), server.user(TEL).password);

		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Resetting before each log-in attempt means the toast wait sees only toasts raised by
		// that attempt.
		ShadowToast.reset();
		// The old password must now fail: the error toast appears and the log-in screen stays
		// open.
		logIn(login, TEL, "old123", true);
		waitFor(toastIs("密码错误"));
		assertFalse(login.isFinishing());
		ShadowToast.reset();
		logIn(login, TEL, "new456", true);
		waitFor(finishing(login));
		// A successful log-in shows as the log-in screen finishing after it has started
		// MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unregisteredNumberGetsNoCode() throws Exception {
		Activity forget = openForget();
		type(forget, R.id.forget_psw_phone, TEL);
		// Clicks the button directly rather than calling requestSmsCode, because no code is
		// expected to arrive.
		forget.findViewById(R.id.forget_psw_tocode).performClick();
		waitFor(toastIs("该电话号没有注册"));
		// The button keeps its idle label, which shows that no countdown started.
		assertEquals("获取验证码", text(forget, R.id.forget_psw_tocode));
	}

	/** The log-in screen's forgotten-password link, and the screen it starts. */
	private static Activity openForget() {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		return openFrom(login, R.id.login_tv_forget_pass, ForgetPSWActivity.class);
	}
}
