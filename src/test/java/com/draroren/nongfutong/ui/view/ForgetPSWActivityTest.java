package com.draroren.nongfutong.ui.view;

import static com.draroren.nongfutong.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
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
import cn.smssdk.SMSSDK;

/** Forgotten password from the log-in screen: User/tel, the SMS code, user/forget. */
@RunWith(BackendTestRunner.class)
public class ForgetPSWActivityTest {
	private static final String TEL = "13800000042";

	private BackendServer server;

	@Before
	public void setUp() {
		server = AppTestSupport.server();
		SMSSDK.unregisterAllEventHandler();
	}

	@Test
	public void newPasswordIsStoredAndLogsIn() throws Exception {
		server.addUser(TEL, "old123");
		Activity forget = openForget();
		((EditText) forget.findViewById(R.id.forget_psw_phone)).setText(TEL);
		final TextView tocode = (TextView) forget.findViewById(R.id.forget_psw_tocode);
		tocode.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				SMSSDK.awaitPending();
				return tocode.getText().toString().endsWith("秒");
			}
		});
		((EditText) forget.findViewById(R.id.forget_psw_verification)).setText(SMSSDK.lastCode(TEL));
		((EditText) forget.findViewById(R.id.forget_psw_next_pass)).setText("new456");
		forget.findViewById(R.id.forget_psw_verification_btn).performClick();
		waitFor(finishing(forget));
		assertEquals(BackendServer.md5("new456"), server.user(TEL).password);

		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		logIn(login, "old123");
		waitFor(toastIs("密码错误"));
		assertFalse(login.isFinishing());
		logIn(login, "new456");
		waitFor(finishing(login));
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unregisteredNumberGetsNoCode() throws Exception {
		Activity forget = openForget();
		((EditText) forget.findViewById(R.id.forget_psw_phone)).setText(TEL);
		forget.findViewById(R.id.forget_psw_tocode).performClick();
		waitFor(toastIs("该电话号没有注册"));
		assertEquals("获取验证码", ((TextView) forget.findViewById(R.id.forget_psw_tocode)).getText().toString());
	}

	/** The log-in screen's forgotten-password link, and the screen it starts. */
	private static Activity openForget() {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_tv_forget_pass).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(ForgetPSWActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ForgetPSWActivity.class, intent).setup().get();
	}

	private static void logIn(Activity login, String password) {
		((EditText) login.findViewById(R.id.login_ed_account)).setText(TEL);
		((EditText) login.findViewById(R.id.login_ed_pswd)).setText(password);
		((CheckBox) login.findViewById(R.id.register_box_xieyi)).setChecked(true);
		ShadowToast.reset();
		login.findViewById(R.id.login_btn_login).performClick();
	}

	private static Callable<Boolean> toastIs(final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		};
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
