/*
 * Static helpers that forward each call to the matching android.util.Log level, plus getTag for a
 * per-class tag.
 */
package com.draroren.nongfutong.utils;

/**
 * Thin wrapper over android.util.Log. The one-argument forms log under the app's tag; a null
 * message is logged as "null".
 */
public class Log {
	public static final String TAG = "nongfutong";

	public static String getTag(Class<?> cls) {
		// Simple name without the package, so a nested class Outer.Inner logs as "Inner".
		return cls.getSimpleName();
	}

	public static void i(String msg) {
		android.util.Log.i(TAG, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, String.valueOf(msg), tr);
	}
}
