package com.draroren.nongfutong.ui.view;

import static com.draroren.nongfutong.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.draroren.nongfutong.AppTestSupport;
import com.draroren.nongfutong.BackendTestRunner;
import com.draroren.nongfutong.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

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
		requestCode(register, TEL);
		((EditText) register.findViewById(R.id.register_layout_verification)).setText(SMSSDK.lastCode(TEL));
		((EditText) register.findViewById(R.id.register_next_pass)).setText("abc123");
		register.findViewById(R.id.woman).performClick();
		submit(register);
		waitFor(finishing(register));

		BackendServer.User user = server.user(TEL);
		assertEquals(BackendServer.md5("abc123"), user.password);
		assertEquals("2", user.sex);
		assertEquals(MainActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
		SharedPreferences prefs = register.getSharedPreferences("user_info", 0);
		assertEquals(user.id, prefs.getString("user_id", null));
		assertEquals(user.token, prefs.getString("user_token", null));
		assertEquals(BackendServer.md5("abc123"), prefs.getString("password", null));
		assertEquals(user.id, JPushInterface.getCurrentAlias());
	}

	@Test
	public void passwordShorterThanSixIsRefused() {
		Activity register = openRegister();
		((EditText) register.findViewById(R.id.register_layout_phone)).setText(TEL);
		((EditText) register.findViewById(R.id.register_layout_verification)).setText("1234");
		((EditText) register.findViewById(R.id.register_next_pass)).setText("12345");
		submit(register);
		assertEquals("请输入6~16位的密码", ShadowToast.getTextOfLatestToast());
		SMSSDK.awaitPending();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(server.lastCall("user/register"));
	}

	@Test
	public void registeredNumberGetsNoCode() throws Exception {
		server.addUser(TEL, "123456");
		Activity register = openRegister();
		((EditText) register.findViewById(R.id.register_layout_phone)).setText(TEL);
		register.findViewById(R.id.register_layout_tocode).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "该电话已经注册".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals("获取验证码", ((TextView) register.findViewById(R.id.register_layout_tocode)).getText().toString());
	}

	@Test
	public void voiceLinkAsksForVoiceCode() throws Exception {
		Activity register = openRegister();
		((EditText) register.findViewById(R.id.register_layout_phone)).setText(TEL);
		final TextView voice = (TextView) register.findViewById(R.id.click_get_voice_r);
		voice.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				SMSSDK.awaitPending();
				return voice.getText().toString().endsWith("秒");
			}
		});
		assertEquals("语音验证倒计时：", ((TextView) register.findViewById(R.id.if_didnot_get_r)).getText().toString());
		assertFalse(register.findViewById(R.id.register_layout_tocode).isClickable());
		assertEquals(TEL, server.lastCall("user/tel").params.get("tel"));
	}

	/** The log-in screen's register link, and the screen it starts. */
	private static Activity openRegister() {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_btn_register).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
	}

	/** Asks for the SMS code and waits until the countdown shows. */
	private static void requestCode(Activity register, String tel) throws Exception {
		((EditText) register.findViewById(R.id.register_layout_phone)).setText(tel);
		final TextView tocode = (TextView) register.findViewById(R.id.register_layout_tocode);
		tocode.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				SMSSDK.awaitPending();
				return tocode.getText().toString().endsWith("秒");
			}
		});
	}

	private static void submit(Activity register) {
		register.findViewById(R.id.register_layout_verification_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Callable<Boolean> finishing(final Activity activity) {
		return new Callable<Boolean>() {
			public Boolean call() {
				SMSSDK.awaitPending();
				return activity.isFinishing();
			}
		};
	}
}
