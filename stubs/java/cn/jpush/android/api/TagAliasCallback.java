/*
 * Stand-in for the JPush push service SDK (plain stand-in): the alias/tag result callback.
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	void gotResult(int responseCode, String alias, Set<String> tags);
}
