/*
 * Stand-in for the JPush push service SDK (plain stand-in): no push connection; setAlias
 * records the alias so it can be read back with getCurrentAlias().
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	private static volatile String currentAlias;

	/**
	 * Reports success (0) at once here; real JPush answers asynchronously.
	 */
	public static void setAlias(Context context, String alias, TagAliasCallback callback) {
		currentAlias = alias;
		if (callback != null) {
			callback.gotResult(0, alias, null);
		}
	}

	/** The alias last given to setAlias, or null if it was never called. */
	public static String getCurrentAlias() {
		return currentAlias;
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
