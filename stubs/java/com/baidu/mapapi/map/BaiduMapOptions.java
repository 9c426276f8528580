/*
 * Stand-in for the Baidu map SDK (plain stand-in): map view options.
 */
package com.baidu.mapapi.map;

public class BaiduMapOptions {

	private boolean scaleControlEnabled = true;

	public BaiduMapOptions scaleControlEnabled(boolean enabled) {
		scaleControlEnabled = enabled;
		return this;
	}

	public boolean isScaleControlEnabled() {
		return scaleControlEnabled;
	}
}
