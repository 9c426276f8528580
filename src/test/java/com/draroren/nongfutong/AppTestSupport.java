package com.draroren.nongfutong;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.concurrent.Callable;

import backend.BackendServer;

/** What the app's tests share: the backend's stand-in, waiting for replies and a logged-in user. */
public final class AppTestSupport {

	private AppTestSupport() {
	}

	/** The backend's stand-in, started once and emptied for each test. */
	public static BackendServer server() {
		BackendServer server = BackendServer.start();
		server.reset();
		return server;
	}

	/** Runs the main looper until the condition holds (replies arrive from Volley's threads). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** A user the server holds, logged in on this device as the log-in screen leaves it. */
	public static BackendServer.User loginAs(Context context, String tel, String password) {
		BackendServer server = BackendServer.get();
		BackendServer.User user = server.user(tel) != null ? server.user(tel) : server.addUser(tel, password);
		String token = server.newLogin(tel);
		context.getSharedPreferences("user_info", 0).edit()
				.putString("user_id", user.id)
				.putString("user_token", token)
				.putString("tel", tel)
				.putString("password", BackendServer.md5(password))
				.commit();
		return user;
	}
}
