/*
 * Stand-in for the Baidu map SDK (plain stand-in): a map view that draws no tiles; it holds the
 * BaiduMap and shows the info window's view as its child.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private final BaiduMap map = new BaiduMap(this);

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public BaiduMap getMap() {
		return map;
	}

	/**
	 * Empty here, while the Baidu SDK's MapView resumes the map in this call.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		removeAllViews();
	}
}
