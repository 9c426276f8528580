/*
 * The application object is reachable through the static instance that onCreate sets, so
 * getInstance returns null until onCreate has run. Requests are tagged and queued through one
 * queue built on first use, and cancelPendingRequests drops them by that tag. Activities passed to
 * addActivity are held until clearActivity closes them together.
 */
package com.draroren.nongfutong;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.MultiPartStack;
import com.android.volley.toolbox.Volley;

import java.util.LinkedList;
import java.util.List;

/**
 * The application: keeps the open activities so they can all be finished at once, and the one
 * Volley queue every request goes through.
 */
public class NFTApplication extends Application {
	public static final String TAG = NFTApplication.class.getSimpleName();

	private static NFTApplication instance;

	private RequestQueue mRequestQueue;
	private List<Activity> activityList = new LinkedList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static NFTApplication getInstance() {
		return instance;
	}

	/**
	 * Built on first use. MultiPartStack sends MultiPartRequest as multipart and hands every other
	 * request to HurlStack.
	 */
	public RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			// The queue is built on the Application context, so it is not tied to any single
			// activity.
			mRequestQueue = Volley.newRequestQueue(this, new MultiPartStack());
		}
		return mRequestQueue;
	}

	public <T> void addToRequestQueue(Request<T> req, String tag) {
		// An empty or null tag falls back to TAG, so cancelPendingRequests(NFTApplication.TAG)
		// cancels every request that was queued without a tag.
		req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
		getRequestQueue().add(req);
	}

	public void cancelPendingRequests(Object tag) {
		// Before the first request the queue does not exist and there is nothing to cancel, so it
		// is skipped rather than built here.
		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(tag);
		}
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * Finishes every activity added so far and forgets them.
	 */
	public void clearActivity() {
		for (Activity activity : activityList) {
			// Activities that are already finishing are skipped, so finish is not called on them
			// twice.
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
		activityList.clear();
	}
}
