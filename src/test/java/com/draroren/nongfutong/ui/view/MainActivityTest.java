/*
 * Tests MainActivity for a user whose session loginAs has already stored. openMain builds the
 * activity and polls until version_info holds the server's version, which marks the
 * versionupdate/index reply as handled; each test calls it before checking requests or dialogs.
 * The tests cover the version check with no update dialog, the bottom bar showing one fragment and
 * hiding the last one, the two-press exit that finishes every open screen, and a session replaced
 * on another device, which clears the stored user data and push alias and opens LoginActivity with
 * the phone filled in.
 */
package com.draroren.nongfutong.ui.view;

import static com.draroren.nongfutong.AppTestSupport.click;
import static com.draroren.nongfutong.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.draroren.nongfutong.AppTestSupport;
import com.draroren.nongfutong.BackendTestRunner;
import com.draroren.nongfutong.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import backend.BackendServer;

/** The main screen: version check, the bottom bar, leaving the app, and a session replaced elsewhere. */
@RunWith(BackendTestRunner.class)
public class MainActivityTest {
	private static final String TEL = "13800000022";

	private BackendServer server;
	private MainActivity activity;

	@Before
	public void setUp() {
		server = AppTestSupport.server();
		// The stored session lets MainActivity start signed in without passing through the log-in
		// screen.
		AppTestSupport.loginAs(RuntimeEnvironment.getApplication(), TEL, "123456");
	}

	private void openMain() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// serverVersion is written only once the version reply is handled, so a match
				// means that request has finished.
				return server.version().version.equals(activity.getSharedPreferences("version_info", Context.MODE_PRIVATE).getString("serverVersion", null));
			}
		});
	}

	@Test
	public void showsHomeWithoutUpdateDialogAndSwitchesTabs() throws Exception {
		openMain();

		// The version check is sent with the token loginAs saved.
		assertEquals(server.user(TEL).token, server.lastCall("versionupdate/index").params.get("user_token"));
		// The update dialog is recognised by its title view; with no dialog shown at all the loop
		// passes too.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertNull(dialog.findViewById(R.id.update_version_layout_title));
		}
		assertTrue(activity.homeFragment.isVisible());

		click(activity, R.id.service);
		assertTrue(activity.serviceFragment.isVisible());
		assertTrue(activity.homeFragment.isHidden());

		click(activity, R.id.mine);
		assertTrue(activity.mineFragment.isVisible());
		assertTrue(activity.serviceFragment.isHidden());

		click(activity, R.id.home);
		assertTrue(activity.homeFragment.isVisible());
		assertTrue(activity.mineFragment.isHidden());
	}

	@Test
	public void twoBackPressesWithinTwoSecondsCloseEveryScreen() throws Exception {
		// A screen opened beforehand shows that exiting finishes the whole stack, not only the
		// main screen.
		Activity below = Robolectric.buildActivity(LoginActivity.class).setup().get();
		openMain();

		activity.onBackPressed();
		assertEquals(activity.getString(R.string.double_click_to_exit), ShadowToast.getTextOfLatestToast());
		// Waiting the full two seconds puts the next press outside the window, so it counts as a
		// first press and only repeats the warning.
		Thread.sleep(2000);
		int warnings = ShadowToast.shownToastCount();
		activity.onBackPressed();
		assertEquals(warnings + 1, ShadowToast.shownToastCount());
		assertEquals(activity.getString(R.string.double_click_to_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		// This press comes right after the last one, so it falls inside the window and the app
		// exits.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertTrue(below.isFinishing());
	}

	@Test
	public void replacedSessionSendsUserToLoginWithPhoneFilledIn() throws Exception {
		openMain();
		// A log-in elsewhere makes the server refuse the token stored on this device.
		server.newLogin(TEL);

		final int toasts = ShadowToast.shownToastCount();
		// Showing the Mine tab sends User/index, the first request made with the stale token.
		click(activity, R.id.mine);
		// The one-element array lets the anonymous Callable hand the found intent back to the
		// test.
		final Intent[] next = new Intent[1];
		AppTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				next[0] = shadowOf(activity).getNextStartedActivity();
				return next[0] != null;
			}
		});

		assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
		// The tab asks for User/index twice on its first show; the second refusal opens no other log-in screen.
		AppTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.shownToastCount() == toasts + 2;
			}
		});
		assertEquals("您的账号已在其他设备登录，请重新登录", ShadowToast.getTextOfLatestToast());
		// getNextStartedActivity consumed the first intent, so null here means the second refusal
		// queued no second screen.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.getSharedPreferences("user_info", Context.MODE_PRIVATE).getAll().isEmpty());
		// Logging out leaves the push alias as the empty string.
		assertEquals("", JPushInterface.getCurrentAlias());
		// Building LoginActivity from the received intent shows that the phone number travels in
		// that intent.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next[0]).setup().get();
		assertEquals(TEL, text(login, R.id.login_ed_account));
	}
}
