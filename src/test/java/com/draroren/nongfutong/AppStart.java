/*
 * Drives the splash screen's first-launch path under Robolectric and writes the shown texts of
 * each screen to standard output; the two print methods walk the window's view tree depth first.
 * Nothing is asserted, so the test fails only when a step throws.
 */
package com.draroren.nongfutong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.draroren.nongfutong.ui.view.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.Duration;

import backend.BackendServer;

/**
 * Starts the app under Robolectric: the backend's stand-in, then SplashActivity as the launcher
 * starts it. Prints the screen after the fade, presses the privacy panel's agree button and prints
 * the screen that opens. Run with: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(BackendTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		BackendServer.start();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() runs create, start, post-create, resume and visible, so the view tree is laid
		// out before printing.
		Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		// The main looper is paused, so delayed work posted by the splash screen runs only when
		// its clock is advanced, here by 2.1 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		print(splash);

		splash.findViewById(R.id.splash_privacy_policy_agree).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric records the started intent instead of starting the activity, so the test
		// builds the next screen itself from that intent.
		Intent next = shadowOf(splash).getNextStartedActivity();
		// The target class is read from the intent, so the test follows whichever screen the
		// splash chose.
		Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity opened = Robolectric.buildActivity(screen, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		print(opened);
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getName());
		print(activity.getWindow().getDecorView());
		System.out.println();
	}

	/** Every shown text of the view tree in layout order; an empty field shows its hint in brackets. */
	private static void print(View view) {
		// False when this view or any ancestor is hidden, which skips the whole subtree.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Order matters: EditText and Button both extend TextView, and a plain TextView that
			// is not clickable counts as "text".
			String kind = view instanceof EditText ? "field" : view instanceof Button ? "button" : view.isClickable() ? "link" : "text";
			// Check boxes print their state even when they have no label.
			if (view instanceof CompoundButton) {
				System.out.println("check: " + (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + text.getText());
			} else if (!TextUtils.isEmpty(text.getText())) {
				System.out.println(kind + ": " + text.getText());
			} else if (!TextUtils.isEmpty(text.getHint())) {
				System.out.println(kind + ": [" + text.getHint() + "]");
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
