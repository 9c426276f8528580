/*
 * Tests QQ and WeChat log-in against BackendServer. ShareSDK.setAccount fixes the open id, avatar
 * and nickname the platform returns, and server.bind links such an id to an existing user.
 * LoginActivity posts the id as wc_token to index/qq_or_wechat. A bound id opens MainActivity with
 * the token and the password's MD5 stored in user_info. An unbound id opens ThirdBindTelActivity,
 * which must verify an SMS code before posting to index/relation. setUp unregisters all SMSSDK
 * event handlers so handlers left by earlier screens do not react.
 */
package com.draroren.nongfutong.ui.view;

import static com.draroren.nongfutong.AppTestSupport.finishing;
import static com.draroren.nongfutong.AppTestSupport.requestSmsCode;
import static com.draroren.nongfutong.AppTestSupport.text;
import static com.draroren.nongfutong.AppTestSupport.type;
import static com.draroren.nongfutong.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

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
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.smssdk.SMSSDK;

/** QQ/WeChat log-in (Index/qq_or_wechat) and binding a phone after a first one (Index/relation). */
@RunWith(BackendTestRunner.class)
public class ThirdLoginTest {
	private static final String TEL = "13800000043";
	/**
	 * Avatar URL given both to the platform account and to the binding. The bind screen must
	 * receive it as "headImage".
	 */
	private static final String ICON = BackendServer.FILE_HOST + "/avatar/third_43.jpg";

	private BackendServer server;

	@Before
	public void setUp() {
		server = AppTestSupport.server();
		SMSSDK.unregisterAllEventHandler();
	}

	@Test
	public void boundQqAccountLogsIn() throws Exception {
		server.addUser(TEL, "qq1234");
		server.bind(TEL, "2", "qq_open_43", "小明", ICON);
		ShareSDK.setAccount(QQ.NAME, "qq_open_43", ICON, "小明");
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.ll_qq_login).performClick();
		waitFor(finishing(login));

		// The platform's open id is sent as the wc_token parameter.
		assertEquals("qq_open_43", server.lastCall("index/qq_or_wechat").params.get("wc_token"));
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		SharedPreferences prefs = login.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		assertEquals(server.user(TEL).token, prefs.getString("user_token", null));
		// The password is stored as the MD5 of the plain text, matching the server's md5 helper.
		assertEquals(BackendServer.md5("qq1234"), prefs.getString("password", null));
	}

	@Test
	public void unboundWechatBindsNewNumberThenLogsInStraight() throws Exception {
		ShareSDK.setAccount(Wechat.NAME, "wx_union_43", ICON, "老王");
		Activity bind = openBindScreen(R.id.ll_wechat_login);
		// The greeting shows the platform nickname, with two spaces after "亲爱的".
		assertEquals("亲爱的  老王", text(bind, R.id.tv_type));
		// The password row is hidden until a code is requested. For a number the server doesn't
		// know it then appears; for a registered one it stays hidden.
		assertEquals(View.GONE, bind.findViewById(R.id.third_bind_tel_layout_pass_layout).getVisibility());
		requestCode(bind);
		assertEquals(View.VISIBLE, bind.findViewById(R.id.third_bind_tel_layout_pass_layout).getVisibility());
		assertEquals(View.GONE, bind.findViewById(R.id.register_layout_nickname).getVisibility());
		type(bind, R.id.register_next_pass, "pass88");
		// Choosing woman is stored on the server as sex "2".
		bind.findViewById(R.id.woman).performClick();
		next(bind);
		waitFor(finishing(bind));

		BackendServer.User user = server.user(TEL);
		assertEquals("wx_union_43", user.wechatToken);
		assertEquals(ICON, user.wechatImage);
		assertEquals(BackendServer.md5("pass88"), user.password);
		assertEquals("2", user.sex);
		assertEquals(MainActivity.class.getName(), shadowOf(bind).getNextStartedActivity().getComponent().getClassName());
		assertEquals(user.token, bind.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("user_token", null));

		// After binding, the same WeChat id logs in directly without the bind screen.
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.ll_wechat_login).performClick();
		waitFor(finishing(login));
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registeredNumberIsBoundAndItsPasswordStillChanges() throws Exception {
		server.addUser(TEL, "real99");
		ShareSDK.setAccount(QQ.NAME, "qq_open_43", ICON, "小明");
		Activity bind = openBindScreen(R.id.ll_qq_login);
		requestCode(bind);
		assertEquals(View.GONE, bind.findViewById(R.id.third_bind_tel_layout_pass_layout).getVisibility());
		next(bind);
		waitFor(finishing(bind));

		assertEquals("qq_open_43", server.user(TEL).qqToken);
		// No password is sent when binding an existing account, which keeps its old password.
		assertNull(server.lastCall("index/relation").params.get("password"));
		assertEquals(MainActivity.class.getName(), shadowOf(bind).getNextStartedActivity().getComponent().getClassName());

		// The old password "real99" must still work after binding, shown by the change to "next77"
		// succeeding.
		Activity update = Robolectric.buildActivity(UpdatePassActivity.class).setup().get();
		type(update, R.id.update_pass_layout_oldpsw, "real99");
		type(update, R.id.update_pass_layout_newpsw, "next77");
		type(update, R.id.update_pass_layout_renewpsw, "next77");
		ShadowToast.reset();
		update.findViewById(R.id.update_pass_layout_verification_btn).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
		assertEquals(BackendServer.md5("next77"), server.user(TEL).password);
	}

	@Test
	public void newNumberNeedsSixToSixteenPasswordAndTheRightCode() throws Exception {
		ShareSDK.setAccount(Wechat.NAME, "wx_union_43", ICON, "老王");
		Activity bind = openBindScreen(R.id.ll_wechat_login);
		requestCode(bind);
		EditText code = (EditText) bind.findViewById(R.id.third_bind_tel_layout_verification);
		// Five characters fail the 6 to 16 length rule locally, before any code check.
		type(bind, R.id.register_next_pass, "12345");
		next(bind);
		assertEquals("请输入6~16位的密码", ShadowToast.getTextOfLatestToast());

		type(bind, R.id.register_next_pass, "pass88");
		// Adds one modulo 10000 and pads to four digits, so the code always differs. For example,
		// "0420" becomes "0421" and "9999" becomes "0000".
		code.setText(String.format("%04d", (Integer.parseInt(code.getText().toString()) + 1) % 10000));
		next(bind);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Lets pending SMS verification finish before the toast is read.
				SMSSDK.awaitPending();
				return "验证码错误".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// A wrong code sends no index/relation call, creates no user and keeps the screen open.
		assertNull(server.lastCall("index/relation"));
		assertNull(server.user(TEL));
		assertFalse(bind.isFinishing());
	}

	/** A first QQ/WeChat log-in from the log-in screen, and the bind screen it starts. */
	private static Activity openBindScreen(int platformButton) throws Exception {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(platformButton).performClick();
		// The log-in screen starts the bind screen and finishes, which waitFor(finishing) detects.
		waitFor(finishing(login));
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(ThirdBindTelActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(ICON, intent.getStringExtra("headImage"));
		return Robolectric.buildActivity(ThirdBindTelActivity.class, intent).setup().get();
	}

	/** Types the number, asks for the SMS code, waits for the countdown and fills the code in. */
	private static void requestCode(Activity bind) throws Exception {
		type(bind, R.id.third_bind_tel_layout_phone, TEL);
		// requestSmsCode waits for the countdown. SMSSDK.lastCode then returns the code issued for
		// TEL.
		requestSmsCode(bind, R.id.third_bind_tel_layout_tocode);
		type(bind, R.id.third_bind_tel_layout_verification, SMSSDK.lastCode(TEL));
	}

	private static void next(Activity bind) {
		// Clears earlier toasts so a check after this click only sees the toast it caused. Idling
		// the looper runs the click's posted work.
		ShadowToast.reset();
		bind.findViewById(R.id.third_bind_tel_layout_verification_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
