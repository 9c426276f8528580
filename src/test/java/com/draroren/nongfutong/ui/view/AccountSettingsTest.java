/*
 * Robolectric tests of the account screens against the shared BackendServer. setUp resets the
 * server, clears SMSSDK handlers and logs a user in through the preferences; each test then drives
 * UserInfoActivity, UpdateTelActivity, SettingActivity, UpdatePassActivity, LoginActivity or
 * AccountBindActivity and checks both the screen and the server's user record. A refusal is
 * checked by its toast and by the server never getting the call.
 */
package com.draroren.nongfutong.ui.view;

import static com.draroren.nongfutong.AppTestSupport.click;
import static com.draroren.nongfutong.AppTestSupport.finishing;
import static com.draroren.nongfutong.AppTestSupport.logIn;
import static com.draroren.nongfutong.AppTestSupport.loginAs;
import static com.draroren.nongfutong.AppTestSupport.openFrom;
import static com.draroren.nongfutong.AppTestSupport.requestSmsCode;
import static com.draroren.nongfutong.AppTestSupport.text;
import static com.draroren.nongfutong.AppTestSupport.toastIs;
import static com.draroren.nongfutong.AppTestSupport.type;
import static com.draroren.nongfutong.AppTestSupport.userInfoPref;
import static com.draroren.nongfutong.AppTestSupport.waitFor;
import static com.draroren.nongfutong.AppTestSupport.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.smssdk.SMSSDK;

import com.draroren.nongfutong.AppTestSupport;
import com.draroren.nongfutong.BackendTestRunner;
import com.draroren.nongfutong.R;
import com.draroren.nongfutong.utils.StringUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import backend.BackendServer;

/** Changing the phone number (SMS code, User/update_personal_tel), the password and the QQ/WeChat bindings. */
@RunWith(BackendTestRunner.class)
public class AccountSettingsTest {
	private static final String TEL = "13800000031";
	private static final String NEW_TEL = "13900000031";

	private BackendServer server;
	private BackendServer.User user;

	@Before
	public void setUp() {
		server = AppTestSupport.server();
		// Drops SMSSDK handlers left by earlier screens, so they do not receive this test's
		// events.
		SMSSDK.unregisterAllEventHandler();
		// Logs in through the preferences, not through the log-in screen.
		user = loginAs(RuntimeEnvironment.getApplication(), TEL, "123456");
	}

	@Test
	public void changesPhoneNumberWithSmsCode() throws Exception {
		final Activity profile = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		// openFrom also checks that the profile row opens UpdateTelActivity.
		final Activity form = openFrom(profile, R.id.user_info_tel_layout, UpdateTelActivity.class);
		type(form, R.id.update_tel_layout_tel, NEW_TEL);
		requestSmsCode(form, R.id.update_tel_layout_get_verify_code);
		// The code SMSSDK last issued for the new number.
		type(form, R.id.update_tel_layout_verify_code, SMSSDK.lastCode(NEW_TEL));
		click(form, R.id.update_tel_layout_btn);
		// Lets the SDK deliver its verification before waiting.
		SMSSDK.awaitPending();
		// Both conditions: the form closed and the profile shows the new number, so the profile
		// has refreshed.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return form.isFinishing() && NEW_TEL.equals(text(profile, R.id.user_info_tel));
			}
		});

		// The server record and the saved preferences both changed.
		assertEquals(NEW_TEL, user.tel);
		assertEquals(NEW_TEL, userInfoPref("tel"));
	}

	@Test
	public void refusesRegisteredNumberAndWrongCode() throws Exception {
		server.addUser("13900000032", "abcdef");
		Activity form = Robolectric.buildActivity(UpdateTelActivity.class).setup().get();
		// Ten digits fails the format check before any request, so the toast is there at once.
		type(form, R.id.update_tel_layout_tel, "1390000003");
		click(form, R.id.update_tel_layout_get_verify_code);
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

		type(form, R.id.update_tel_layout_tel, "13900000032");
		// A registered number gets as far as the server, hence waitFor.
		click(form, R.id.update_tel_layout_get_verify_code);
		waitFor(toastIs("该电话已经注册"));
		// No SMS code was issued for the registered number.
		assertNull(SMSSDK.lastCode("13900000032"));

		type(form, R.id.update_tel_layout_tel, NEW_TEL);
		requestSmsCode(form, R.id.update_tel_layout_get_verify_code);
		// Picks a code that differs from the one issued.
		String wrong = SMSSDK.lastCode(NEW_TEL).equals("0000") ? "1111" : "0000";
		type(form, R.id.update_tel_layout_verify_code, wrong);
		click(form, R.id.update_tel_layout_btn);
		SMSSDK.awaitPending();
		// The SDK's verdict is posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		// A wrong code stops the flow before the update request.
		assertNull(server.lastCall("user/update_personal_tel"));
		assertEquals(TEL, user.tel);
	}

	@Test
	public void changesPasswordAndLogsInWithTheNewOne() throws Exception {
		Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		Activity form = openFrom(settings, R.id.setting_layout_update_pass, UpdatePassActivity.class);
		type(form, R.id.update_pass_layout_oldpsw, "123456");
		type(form, R.id.update_pass_layout_newpsw, "654321");
		type(form, R.id.update_pass_layout_renewpsw, "654321");
		click(form, R.id.update_pass_layout_verification_btn);
		// Waits until the form finishes, which follows a successful save.
		waitFor(finishing(form));
		assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
		// The new password is saved as its MD5.
		assertEquals(StringUtils.md5("654321"), userInfoPref("password"));

		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Agreement ticked, so only the password decides.
		logIn(login, TEL, "654321", true);
		waitFor(finishing(login));
		// A successful log-in starts MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void passwordChecksComeBeforeTheRequest() throws Exception {
		Activity form = Robolectric.buildActivity(UpdatePassActivity.class).setup().get();
		// Each row is old, new, repeated new and the expected toast; each breaks one rule while
		// the rules before it pass.
		String[][] cases = {
				{"111111", "654321", "654321", "原密码错误"},
				{"123456", "65432", "65432", "请输入6~16位的新密码"},
				{"123456", "123456", "123456", "新密码不可以与原密码相同"},
				{"123456", "654321", "654322", "两次输入密码不一致"}};
		for (String[] c : cases) {
			type(form, R.id.update_pass_layout_oldpsw, c[0]);
			type(form, R.id.update_pass_layout_newpsw, c[1]);
			type(form, R.id.update_pass_layout_renewpsw, c[2]);
			// No wait is needed: the checks run during the click.
			click(form, R.id.update_pass_layout_verification_btn);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		// None of the cases reached the server, and the password is unchanged.
		assertNull(server.lastCall("user/savepassword"));
		assertEquals(BackendServer.md5("123456"), user.password);
	}

	private Activity openBindings() throws Exception {
		final Activity bind = Robolectric.buildActivity(AccountBindActivity.class).setup().get();
		// The bound number appearing means the binding info has loaded.
		waitForText(bind, R.id.account_bind_layout_bind_tel, TEL);
		return bind;
	}

	@Test
	public void showsBindingsAndUnbindsThroughDialog() throws Exception {
		// Seeds a QQ binding for this user before the screen loads.
		server.bind(TEL, "2", "qq_openid_31", "张QQ", "");
		final Activity bind = openBindings();
		assertEquals("已绑定", text(bind, R.id.account_bind_layout_qq_bind_status));
		assertEquals("张QQ", text(bind, R.id.account_bind_layout_qq_bind_name));
		assertEquals("未绑定", text(bind, R.id.account_bind_layout_wechat_bind_status));
		assertEquals(View.GONE, bind.findViewById(R.id.account_bind_layout_wechat_bind_name).getVisibility());

		click(bind, R.id.account_bind_qq_layout);
		// Cancelling the dialog sends nothing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(server.lastCall("user/unbind_type"));

		click(bind, R.id.account_bind_qq_layout);
		// Confirming sends the unbind request, after which the row resets.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForText(bind, R.id.account_bind_layout_qq_bind_status, "未绑定");
		// The server cleared the QQ token.
		assertEquals("", user.qqToken);
		assertEquals(View.GONE, bind.findViewById(R.id.account_bind_layout_qq_bind_name).getVisibility());
	}

	@Test
	public void rowsDoNothingWhileTheBindStateIsUnknown() throws Exception {
		// A second login issues a new token, so the one setUp saved is stale and the screen gets
		// the logged-elsewhere reply.
		server.newLogin(TEL);
		Activity bind = Robolectric.buildActivity(AccountBindActivity.class).setup().get();
		waitFor(toastIs("您的账号已在其他设备登录，请重新登录"));
		// Taps made while the binding state never loaded.
		click(bind, R.id.account_bind_wechat_layout);
		click(bind, R.id.account_bind_qq_layout);
		// Gives any started sign-in a chance to finish.
		ShareSDK.awaitPending();
		shadowOf(Looper.getMainLooper()).idle();

		// Neither a dialog nor a bind request followed.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(server.lastCall("index/relation"));
	}

	@Test
	public void bindsWechatThroughSignIn() throws Exception {
		// The WeChat sign-in will return this account.
		ShareSDK.setAccount(Wechat.NAME, "wx_openid_31", "", "张微信");
		final Activity bind = openBindings();
		click(bind, R.id.account_bind_wechat_layout);
		// Lets the sign-in deliver its result before waiting.
		ShareSDK.awaitPending();
		waitForText(bind, R.id.account_bind_layout_wechat_bind_status, "已绑定");

		assertEquals("张微信", text(bind, R.id.account_bind_layout_wechat_bind_name));
		assertEquals("wx_openid_31", user.wechatToken);
		// The bind request carried this user's number.
		assertEquals(TEL, server.lastCall("index/relation").params.get("tel"));
	}

	@Test
	public void qqAccountOfAnotherPhoneIsNotBound() throws Exception {
		server.addUser("13900000033", "abcdef");
		// The QQ account is already bound to another user.
		server.bind("13900000033", "2", "qq_openid_33", "别人", "");
		ShareSDK.setAccount(QQ.NAME, "qq_openid_33", "", "别人");
		final Activity bind = openBindings();
		click(bind, R.id.account_bind_qq_layout);
		ShareSDK.awaitPending();
		waitFor(toastIs("该账号已绑定其他手机号"));

		// Both the row and the server record stay unbound.
		assertEquals("未绑定", text(bind, R.id.account_bind_layout_qq_bind_status));
		assertEquals("", user.qqToken);
	}
}
