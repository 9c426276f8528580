/*
 * Stand-in for the ShareSDK OneKeyShare module (plain stand-in): keeps what it is given, and
 * show(context) shares it to WeChat without a picker and reports to the callback on a worker
 * thread. The last shown instance is readable through getLastShown().
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

public class OnekeyShare {

	private static volatile OnekeyShare lastShown;

	private final HashMap<String, Object> params = new HashMap<String, Object>();
	private PlatformActionListener callback;

	public static OnekeyShare getLastShown() {
		return lastShown;
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	/**
	 * Empty here; in OneKeyShare it makes authorization skip the client app.
	 */
	public void disableSSOWhenAuthorize() {
	}

	public void setTitle(String title) {
		params.put("title", title);
	}

	public void setTitleUrl(String titleUrl) {
		params.put("titleUrl", titleUrl);
	}

	public void setText(String text) {
		params.put("text", text);
	}

	public void setImageUrl(String imageUrl) {
		params.put("imageUrl", imageUrl);
	}

	public void setUrl(String url) {
		params.put("url", url);
	}

	public void setComment(String comment) {
		params.put("comment", comment);
	}

	public void setSite(String site) {
		params.put("site", site);
	}

	public void setSiteUrl(String siteUrl) {
		params.put("siteUrl", siteUrl);
	}

	public String getTitle() {
		return (String) params.get("title");
	}

	public String getTitleUrl() {
		return (String) params.get("titleUrl");
	}

	public String getText() {
		return (String) params.get("text");
	}

	public String getImageUrl() {
		return (String) params.get("imageUrl");
	}

	public String getUrl() {
		return (String) params.get("url");
	}

	public String getSite() {
		return (String) params.get("site");
	}

	/**
	 * The context argument is not used here.
	 */
	public void show(Context context) {
		lastShown = this;
		Platform platform = ShareSDK.getPlatform(Wechat.NAME);
		platform.setPlatformActionListener(callback);
		platform.share(new HashMap<String, Object>(params));
	}
}
