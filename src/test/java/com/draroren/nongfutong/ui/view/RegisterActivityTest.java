/*
 * Tests RegisterActivity as opened from LoginActivity's register link through openRegister. The
 * full path checks that the phone is first sent to user/tel, that the code read back through
 * SMSSDK.lastCode and the password are accepted by user/register, and that the app then logs in
 * and opens MainActivity with the session stored. The other tests cover a password refused locally
 * for length, a registered number that gets no code, and the voice-code link. setUp removes every
 * SMSSDK event handler, so only the handlers of the activity built in this test get its events.
 */
package com.draroren.nongfutong.ui.view;

import static com.draroren.nongfutong.AppTestSupport.click;
import static com.draroren.nongfutong.AppTestSupport.finishing;
import static com.draroren.nongfutong.AppTestSupport.openFrom;
import static com.draroren.nongfutong.AppTestSupport.requestSmsCode;
import static com.draroren.nongfutong.AppTestSupport.text;
import static com.draroren.nongfutong.AppTestSupport.toastIs;
import static com.draroren.nongfutong.AppTestSupport.type;
import static com.draroren.nongfutong.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.draroren.nongfutong.AppTestSupport;
import com.draroren.nongfutong.BackendTestRunner;
import com.draroren.nongfutong.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import cn.jpush.android.api.JPushInterface;
import cn.smssdk.SMSSDK;

/** Register from the log-in screen: User/tel, the SMS code, User/register, then index/Login. */
@RunWith(BackendTestRunner.class)
public class RegisterActivityTest {
	private static final String TEL = "13800000041";

	private BackendServer server;

	@Before
	public void setUp() {
		server = AppTestSupport.server();
		SMSSDK.unregisterAllEventHandler();
	}

	@Test
	public void registersAndOpensMainLoggedIn() throws Exception {
		Activity register = openRegister();
		// the app names every new user itself, so the form shows no nickname field
		assertEquals(View.GONE, register.findViewById(R.id.register_layout_nickname).getVisibility());
		type(register, R.id.register_layout_phone, TEL);
		requestSmsCode(register, R.id.register_layout_tocode);
		// The code issued for this number is typed back in, as a user would.
		type(register, R.id.register_layout_verification, SMSSDK.lastCode(TEL));
		type(register, R.id.register_next_pass, "abc123");
		// The choice is sent as sex "2", as the server record shows below.
		register.findViewById(R.id.woman).performClick();
		click(register, R.id.register_layout_verification_btn);
		waitFor(finishing(register));

		BackendServer.User user = server.user(TEL);
		// The server holds the MD5 of the password, so the app hashes it before sending.
		assertEquals(BackendServer.md5("abc123"), user.password);
		assertEquals("2", user.sex);
		assertEquals(MainActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
		SharedPreferences prefs = register.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		assertEquals(user.id, prefs.getString("user_id", null));
		assertEquals(user.token, prefs.getString("user_token", null));
		// The hash, not the typed password, is what is saved on the device.
		assertEquals(BackendServer.md5("abc123"), prefs.getString("password", null));
		assertEquals(user.id, JPushInterface.getCurrentAlias());
	}

	@Test
	public void passwordShorterThanSixIsRefused() {
		Activity register = openRegister();
		type(register, R.id.register_layout_phone, TEL);
		// The code is not requested here, because the five-character password is refused before it
		// matters.
		type(register, R.id.register_layout_verification, "1234");
		type(register, R.id.register_next_pass, "12345");
		click(register, R.id.register_layout_verification_btn);
		// Five characters is one below the six-to-sixteen range.
		assertEquals("请输入6~16位的密码", ShadowToast.getTextOfLatestToast());
		// Letting SMSSDK work and main-thread tasks finish means a register request queued behind
		// them would be recorded before the null check.
		SMSSDK.awaitPending();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(server.lastCall("user/register"));
	}

	@Test
	public void registeredNumberGetsNoCode() throws Exception {
		server.addUser(TEL, "123456");
		Activity register = openRegister();
		type(register, R.id.register_layout_phone, TEL);
		register.findViewById(R.id.register_layout_tocode).performClick();
		// user/tel reports the number as taken, so no countdown starts and the button keeps its
		// idle label.
		waitFor(toastIs("该电话已经注册"));
		assertEquals("获取验证码", text(register, R.id.register_layout_tocode));
	}

	@Test
	public void voiceLinkAsksForVoiceCode() throws Exception {
		Activity register = openRegister();
		type(register, R.id.register_layout_phone, TEL);
		requestSmsCode(register, R.id.click_get_voice_r);
		// The voice link starts its own countdown label and disables the SMS code button while it
		// runs.
		assertEquals("语音验证倒计时：", text(register, R.id.if_didnot_get_r));
		assertFalse(register.findViewById(R.id.register_layout_tocode).isClickable());
		// The voice path also checks the number through user/tel first.
		assertEquals(TEL, server.lastCall("user/tel").params.get("tel"));
	}

	/** The log-in screen's register link, and the screen it starts. */
	private static Activity openRegister() {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		return openFrom(login, R.id.login_btn_register, RegisterActivity.class);
	}
}
