/*
 * Stand-in for the ShareSDK sign-in and share service (plain stand-in): the signed-in account of
 * one platform.
 */
package cn.sharesdk.framework;

import org.json.JSONObject;

import java.util.HashMap;

public class PlatformDb {

	private final HashMap<String, String> data = new HashMap<String, String>();

	public synchronized void put(String key, String value) {
		data.put(key, value);
	}

	public synchronized String get(String key) {
		return data.get(key);
	}

	public String getUserId() {
		return get("userID");
	}

	public String getUserIcon() {
		return get("icon");
	}

	public String getUserName() {
		return get("nickname");
	}

	public synchronized String exportData() {
		return new JSONObject(data).toString();
	}

	public synchronized void removeAccount() {
		data.clear();
	}
}
