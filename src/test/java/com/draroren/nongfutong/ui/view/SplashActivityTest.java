/*
 * Tests of the launch sequence through SplashActivity. setUp pauses the Choreographer, and
 * frames() advances the main looper in 16 ms steps so the two-second fade runs on the clock.
 * start() only builds the screen; launch() also runs 2200 ms so the fade has finished. The tests
 * show the agreement is remembered across launches and declining is not. On a later launch the
 * login state decides between LoginActivity and MainActivity.
 */
package com.draroren.nongfutong.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.draroren.nongfutong.AppTestSupport;
import com.draroren.nongfutong.BackendTestRunner;
import com.draroren.nongfutong.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/** The launch: the splash fade, the privacy panel, agreeing or declining, and later launches. */
@RunWith(BackendTestRunner.class)
public class SplashActivityTest {

	@Before
	public void setUp() {
		AppTestSupport.server();
		// Frames follow the clock, so the fade takes its two seconds of it instead of running out at once.
		ShadowChoreographer.setPaused(true);
	}

	/** Lets the clock run frame by frame, as the screen draws the fade. */
	private static void frames(int millis) {
		// Steps of 16 ms, about one frame at 60 Hz. For frames(1800), t runs 0, 16, … 1792, which
		// is 113 steps or 1808 ms. frames(400) adds 25 steps, reaching 2208 ms.
		for (int t = 0; t < millis; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	/** Starts the splash screen as the launcher does. */
	private static SplashActivity start() {
		// Built with the launcher's MAIN action and LAUNCHER category, as a home-screen tap would
		// start it.
		return Robolectric.buildActivity(SplashActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
	}

	/** Starts the splash screen and lets the two-second fade run out. */
	private static SplashActivity launch() {
		SplashActivity splash = start();
		frames(2200);
		return splash;
	}

	@Test
	public void firstLaunchShowsThePanelAfterTheFadeAndAgreeingOpensTheLoginForm() {
		SplashActivity splash = start();
		View panel = splash.findViewById(R.id.splash_privacy_policy_layout);
		// At 1808 ms the fade has not finished, so the panel is still GONE. By 2208 ms it is
		// shown.
		frames(1800);
		assertEquals(View.GONE, panel.getVisibility());
		frames(400);
		assertTrue(panel.isShown());
		CharSequence policy = ((TextView) splash.findViewById(R.id.splash_privacy_policy)).getText();
		// The first clickable span in the policy text is expected to cover exactly the agreement
		// title.
		ClickableSpan[] links = ((Spanned) policy).getSpans(0, policy.length(), ClickableSpan.class);
		assertEquals("《用户协议及隐私政策》", policy.subSequence(((Spanned) policy).getSpanStart(links[0]),
				((Spanned) policy).getSpanEnd(links[0])).toString());

		splash.findViewById(R.id.splash_privacy_policy_agree).performClick();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// The login screen is built from the intent the splash started. A few frames (4 steps, 64
		// ms) run before the visibility checks.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		frames(50);
		for (int id : new int[] {R.id.login_ed_account, R.id.login_ed_pswd, R.id.login_btn_login,
				R.id.register_box_xieyi, R.id.login_btn_register, R.id.login_tv_forget_pass}) {
			assertTrue(login.findViewById(id).isShown());
		}
		assertEquals("请输入手机号", ((TextView) login.findViewById(R.id.login_ed_account)).getHint().toString());
	}

	@Test
	public void decliningFinishesAndTheNextLaunchAsksAgain() {
		SplashActivity splash = launch();
		// Declining finishes the splash without starting anything.
		splash.findViewById(R.id.splash_privacy_policy_unagree).performClick();
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());

		// A fresh launch shows the panel again, so declining was not stored.
		SplashActivity again = launch();
		assertEquals(View.VISIBLE, again.findViewById(R.id.splash_privacy_policy_layout).getVisibility());
	}

	@Test
	public void aLaunchAfterAgreeingSkipsThePanelToLoginOrToMainWhenLoggedIn() {
		// The first launch agrees, which later launches remember.
		launch().findViewById(R.id.splash_privacy_policy_agree).performClick();

		SplashActivity second = launch();
		assertEquals(View.GONE, second.findViewById(R.id.splash_privacy_policy_layout).getVisibility());
		assertEquals(LoginActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
		assertTrue(second.isFinishing());

		// Logging in between launches makes the third launch go to MainActivity instead of the
		// login form.
		AppTestSupport.loginAs(second, "13800000002", "123456");
		SplashActivity third = launch();
		assertEquals(MainActivity.class.getName(), shadowOf(third).getNextStartedActivity().getComponent().getClassName());
	}
}
