/*
 * Two Robolectric tests send a small file as multipart to the BackendServer and check that it
 * stored exactly those bytes. Task records Volley's reply or error, and await polls the paused
 * main looper until one arrives. The first test goes through VolleyTask.postFile with login
 * fields; the second builds a PUT MultiPartStringRequest itself and queues it on the application.
 */
package com.draroren.nongfutong.core.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.MultiPartStringRequest;
import com.draroren.nongfutong.NFTApplication;
import com.draroren.nongfutong.AppTestSupport;
import com.draroren.nongfutong.BackendTestRunner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

/** VolleyTask's multipart upload through MultiPartStack's DefaultHttpClient to the backend's stand-in over TLS. */
@RunWith(BackendTestRunner.class)
public class VolleyTaskTest {
	private static final String TEL = "13800000001";
	private static final String BASE = "https://api.example/nongfutong/index.php?s=/Jmobile/";

	/**
	 * Set again for each test by setUp.
	 */
	private BackendServer server;
	private Activity activity;

	/**
	 * Only stores the outcome, so the assertions run after await.
	 */
	private class Task extends VolleyTask<JSONObject> {
		JSONObject reply;
		VolleyError error;

		Task() {
			super(VolleyTaskTest.this.activity);
		}

		@Override
		public JSONObject parJson(JSONObject json) {
			// Returns its input, so onSuccess gets the whole JSON reply, including its data
			// object.
			return json;
		}

		@Override
		public void onSuccess(JSONObject data) {
			reply = data;
		}

		@Override
		public void onFailed(VolleyError volleyError) {
			error = volleyError;
		}

		Task await() throws Exception {
			// A 20 second wall-clock limit, since Volley works on its own threads.
			long end = System.currentTimeMillis() + 20000;
			while (reply == null && error == null) {
				if (System.currentTimeMillis() > end) {
					fail("no reply from the server");
				}
				// Volley delivers results on the main thread; idling runs those posted callbacks.
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			return this;
		}
	}

	@Before
	public void setUp() {
		server = AppTestSupport.server();
		server.addUser(TEL, "123456");
		// A bare Activity gives VolleyTask its context and a cache directory for the file.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void uploadsPictureAsMultipart() throws Exception {
		// A token, so the upload is accepted as this user's.
		String token = server.newLogin(TEL);
		byte[] bytes = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, 4, (byte) 0xff, (byte) 0xd9};
		File file = new File(activity.getCacheDir(), "photo.jpg");
		AppTestSupport.writeFile(file, bytes);
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", server.user(TEL).id);
		params.put("user_token", token);
		Task task = new Task();
		// One file path plus the form fields.
		task.postFile(BASE + "Upload/picture", Collections.singletonList(file.getPath()), params);
		task.await();

		// Checked first, so a failure shows up as the error rather than as a null reply.
		assertNull(task.error);
		JSONObject data = task.reply.getJSONObject("data");
		assertArrayEquals(bytes, server.image(data.getString("img_id")).bytes);
		// The returned url serves the same bytes back.
		InputStream in = new URL(data.getString("url")).openStream();
		assertArrayEquals(bytes, in.readAllBytes());
		in.close();
	}

	@Test
	public void putsPictureAsMultipart() throws Exception {
		byte[] bytes = {1, 2, 3};
		File file = new File(activity.getCacheDir(), "put.jpg");
		AppTestSupport.writeFile(file, bytes);
		Task task = new Task();
		// Uses the task's own listeners, so await sees the reply just as with postFile.
		MultiPartStringRequest put = new MultiPartStringRequest(Request.Method.PUT, BASE + "Upload/picture",
				task.mResponseListenerString, task.mErrorListener);
		// The file list is filled after construction; no login fields are sent.
		put.getFileUploads().add(file.getPath());
		// Queued on the app's shared queue with no tag.
		NFTApplication.getInstance().addToRequestQueue(put, null);
		task.await();

		assertNull(task.error);
		assertArrayEquals(bytes, server.image(task.reply.getJSONObject("data").getString("img_id")).bytes);
	}
}
