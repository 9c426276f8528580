/*
 * AppListAdapter draws the icon and label of each instance, and the package name is carried along
 * for the caller.
 */
package com.draroren.nongfutong.core.entity;

import android.graphics.drawable.Drawable;

/**
 * An installed app offered in the map chooser: label, icon and package name.
 */
public class AppInfoEntity {

	private String appName;
	/**
	 * The icon is held as a Drawable rather than a resource id, so the adapter can pass it
	 * straight to setImageDrawable.
	 */
	private Drawable appIcon;
	private String packageName;

	public AppInfoEntity() {
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public Drawable getAppIcon() {
		return appIcon;
	}

	public void setAppIcon(Drawable appIcon) {
		this.appIcon = appIcon;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
}
