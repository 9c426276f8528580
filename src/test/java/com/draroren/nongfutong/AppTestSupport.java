/*
 * Static helpers shared by the Robolectric tests: they reach the BackendServer running in this
 * JVM, poll the paused main looper until replies from worker threads land, seed a logged-in user
 * in the "user_info" preferences and replay the taps, typing, dialogs, pickers and gestures the
 * screens need. Helpers that act on a view mostly idle the looper afterwards, so posted work has
 * run before the caller asserts. Every wait goes through waitFor and its 20 second limit.
 */
package com.draroren.nongfutong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draroren.nongfutong.photopicker.PhotoPickerActivity;
import com.github.lzyzsd.jsbridge.BridgeWebView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import backend.BackendServer;
import cn.sharesdk.framework.ShareSDK;
import cn.smssdk.SMSSDK;

/** What the app's tests share: the backend's stand-in, waiting for replies, a logged-in user and the steps screens repeat. */
public final class AppTestSupport {

	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private AppTestSupport() {
	}

	/** The backend's stand-in, started once and emptied for each test. */
	public static BackendServer server() {
		// start() hands back the running server; reset() clears whatever earlier tests left in it.
		BackendServer server = BackendServer.start();
		server.reset();
		return server;
	}

	/** Runs the main looper until the condition holds (replies arrive from Volley's threads). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// A wall-clock deadline, because replies come from real worker threads and not from the
		// paused looper's clock.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idle first, so callbacks already posted by worker threads run before the condition
			// is read.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// fail throws an AssertionError, which ends the loop.
				fail("timed out waiting");
			}
			// Gives the worker threads time to post their replies.
			Thread.sleep(20);
		}
	}

	/** A user the server holds, logged in on this device as the log-in screen leaves it. */
	public static BackendServer.User loginAs(Context context, String tel, String password) {
		BackendServer server = BackendServer.get();
		// Reuses an existing account so its id stays the same; otherwise creates it with this
		// password.
		BackendServer.User user = server.user(tel) != null ? server.user(tel) : server.addUser(tel, password);
		// A new token for this number, issued by the server.
		String token = server.newLogin(tel);
		// Same keys the app reads, with the password saved as its MD5 hash; commit writes
		// synchronously, so a screen built right after sees them.
		context.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
				.putString("user_id", user.id)
				.putString("user_token", token)
				.putString("tel", tel)
				.putString("password", BackendServer.md5(password))
				.commit();
		return user;
	}

	/** How many requests the server took on a route such as "upload/picture" (case-insensitive). */
	public static int countCalls(String route) {
		int n = 0;
		for (BackendServer.Call call : BackendServer.get().calls()) {
			// The route match ignores case, so "upload/picture" also counts calls made to
			// "Upload/picture".
			if (call.route.equalsIgnoreCase(route)) {
				n++;
			}
		}
		return n;
	}

	/** The img_id of the picture the server took last. */
	private static String newestImageId() {
		String id = null;
		// Looks up ids 1 to 49 and keeps the highest the server holds; null when it holds none.
		for (int i = 1; i < 50; i++) {
			if (BackendServer.get().image(String.valueOf(i)) != null) {
				id = String.valueOf(i);
			}
		}
		return id;
	}

	/** Whether the latest dialog (the wait dialog while a request runs) is still showing. */
	public static boolean latestDialogShowing() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// False when no dialog was ever shown.
		return dialog != null && dialog.isShowing();
	}

	/** For waitFor: the activity is finishing, once the SMS and sign-in stand-ins have delivered what they queued. */
	public static Callable<Boolean> finishing(final Activity activity) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Runs on every poll, so work the SDKs queue after an earlier check is still
				// waited for.
				ShareSDK.awaitPending();
				SMSSDK.awaitPending();
				return activity.isFinishing();
			}
		};
	}

	/** For waitFor: the latest toast shows this text. */
	public static Callable<Boolean> toastIs(final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Written this way round so that a null latest toast, when none was shown, gives
				// false.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		};
	}

	/** Waits until the view shows this text. */
	public static void waitForText(final Activity activity, final int id, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Reads the view afresh on each poll.
				return text.equals(text(activity, id));
			}
		});
	}

	public static String text(Activity activity, int id) {
		// The id must name a TextView or a subclass such as Button or EditText.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Unlike click, this does not idle the looper.
	 */
	public static void type(Activity activity, int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
	}

	/** Clicks the view and runs the main looper. */
	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the list's item at position and runs the main looper. */
	public static void clickItem(AdapterView<?> list, int position) {
		// performItemClick needs a row view, so one is made from the adapter; the id is read
		// through the list's own adapter.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A value of the user_info preferences. */
	public static String userInfoPref(String key) {
		// null when the key was never written.
		return RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE).getString(key, null);
	}

	/** The next activity the app started, from any screen. */
	public static Intent nextStartedActivity() {
		// Reads starts recorded on the application, so a screen started from any context is seen;
		// each call takes one intent off the queue.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Clicks the view that opens a screen, checks that screen was started and starts it. */
	public static <T extends Activity> T openFrom(Activity from, int id, Class<T> screen) {
		click(from, id);
		// Only sees intents this activity started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails with both class names when a different screen opened.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// The screen is built with the real intent, so its extras reach it.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Fills the log-in form, ticks the agreement as given and presses log-in. */
	public static void logIn(Activity login, String account, String password, boolean agreed) {
		// Typing and ticking only set state; only the final click idles the looper.
		type(login, R.id.login_ed_account, account);
		type(login, R.id.login_ed_pswd, password);
		((CheckBox) login.findViewById(R.id.register_box_xieyi)).setChecked(agreed);
		click(login, R.id.login_btn_login);
	}

	/** Clicks the view that asks for an SMS or voice code and waits until it counts the seconds down. */
	public static void requestSmsCode(Activity activity, int id) throws Exception {
		final TextView button = (TextView) activity.findViewById(id);
		// No idle after the click itself; waitFor idles on every poll.
		button.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				SMSSDK.awaitPending();
				// Done once the button text ends in "秒", the countdown form.
				return button.getText().toString().endsWith("秒");
			}
		});
	}

	/** Opens the date picker behind the row and sets the date with its button. Month from 0. */
	public static void pickDate(Activity activity, int row, int year, int month, int day) {
		click(activity, row);
		// The row's click must open a DatePickerDialog or this cast fails.
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month counts from 0, so March is 2.
		dialog.updateDate(year, month, day);
		// The positive button hands the date to the screen's listener; idle then runs the updates
		// it posted.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A picture of one colour, encoded. */
	public static byte[] pictureBytes(int width, int height, int color, Bitmap.CompressFormat format) {
		// ARGB_8888 keeps the colour's alpha channel.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 90 matters for lossy formats such as JPEG; PNG ignores it.
		bitmap.compress(format, 90, out);
		return out.toByteArray();
	}

	public static void writeFile(File file, byte[] bytes) throws Exception {
		// Creates missing parent folders first, such as the cache directory.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
	}

	/** A real 8x8 PNG of the colour in the app's cache; returns its path. */
	public static String writePicture(Context context, String name, int color) throws Exception {
		File file = new File(context.getCacheDir(), name);
		// OR-ing in 0xff000000 makes the colour opaque: 0x336699 becomes 0xff336699.
		writeFile(file, pictureBytes(8, 8, 0xff000000 | color, Bitmap.CompressFormat.PNG));
		return file.getPath();
	}

	/** A real JPEG in the app's cache; returns its path. */
	public static String writeJpeg(Context context, String name) throws Exception {
		// Encoded with javax.imageio on the JVM rather than through Bitmap.
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		image.setRGB(3, 4, 0xff8800);
		File file = new File(context.getCacheDir(), name);
		ImageIO.write(image, "jpg", file);
		return file.getPath();
	}

	/** Returns the picked files to the screen as the photo picker does. */
	public static void answerPhotoPicker(Activity activity, Intent picker, String... paths) {
		ArrayList<String> picked = new ArrayList<String>(Arrays.asList(paths));
		// receiveResult calls the screen's onActivityResult with RESULT_OK and the paths under
		// "picker_result".
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("picker_result", picked));
	}

	/** Taps a photo slot, answers the picker with a real picture and waits for its upload; returns its img_id. */
	public static String pickAndUpload(Activity screen, int slot) throws Exception {
		// Counted before the tap, so the wait sees only this upload.
		final int before = countCalls("upload/picture");
		click(screen, slot);
		Intent picker = shadowOf(screen).getNextStartedActivity();
		assertEquals(PhotoPickerActivity.class.getName(), picker.getComponent().getClassName());
		// Named after the slot, so each slot gets its own file.
		answerPhotoPicker(screen, picker, writePicture(screen, "photo" + slot + ".png", 0x336699));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A new upload reached the server and the wait dialog has closed, so the screen
				// has handled the reply.
				return countCalls("upload/picture") > before && !latestDialogShowing();
			}
		});
		return newestImageId();
	}

	/** The items of an XListView's rows (its adapter is wrapped for the header and footer). */
	public static <T> List<T> rows(ListView list, Class<T> type) {
		// Unwraps the HeaderViewListAdapter that header and footer views add; a list without one
		// makes the cast fail.
		ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<T> rows = new ArrayList<T>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(type.cast(adapter.getItem(i)));
		}
		return rows;
	}

	/** How many rows an XListView shows, without its header and footer. */
	public static int rowCount(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	public static void waitForRows(final ListView list, final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// An exact count, not a minimum.
				return rowCount(list) == count;
			}
		});
	}

	/** A finger drags the list down from its top and lets go. */
	public static void pullDown(ListView list) {
		// One down time shared by every event marks them as a single gesture.
		long t = SystemClock.uptimeMillis();
		// Finger down at x 100, y 50.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		// Nine moves from y 100 to 500 in steps of 50, the event time rising with y.
		for (int y = 100; y <= 500; y += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		// Lift at y 500, 600 ms after the down.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 100, 500, 0));
		// Runs what the release posted, such as a refresh request.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The page sends a message to handlerName; returns the reply it gets. */
	public static String sendFromPage(BridgeWebView webView, String handlerName, String data, String callbackId) throws Exception {
		// Feeds the message in as if the page had called the handler.
		webView.handleMessage(handlerName, data, callbackId);
		shadowOf(Looper.getMainLooper()).idle();
		JSONObject message = messageToPage(webView);
		// The reply must carry the page's callbackId as its responseId.
		assertEquals(callbackId, message.getString("responseId"));
		return message.getString("responseData");
	}

	/** The last message the app sent to the page. */
	public static JSONObject messageToPage(BridgeWebView webView) throws Exception {
		// The bridge answers the page by evaluating JavaScript that wraps the message in a
		// function call.
		String js = shadowOf(webView).getLastEvaluatedJavascript();
		// Takes the text between the first '(' and the last ')', e.g. f({"a":1}) gives {"a":1}.
		return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
	}
}
