/*
 * Stand-in for the Baidu map SDK (plain stand-in): converts between map positions and view
 * pixels with a flat projection around the map's centre at its zoom level.
 */
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public class Projection {

	private final BaiduMap map;

	Projection(BaiduMap map) {
		this.map = map;
	}

	/**
	 * This is a linear scale on both axes: at zoom 12 it gives 256·4096/360 ≈ 2913 pixels per
	 * degree, whereas the Baidu SDK projects with Mercator.
	 */
	private double pixelsPerDegree() {
		return 256 * Math.pow(2, map.getMapStatus().zoom) / 360;
	}

	private LatLng center() {
		LatLng target = map.getMapStatus().target;
		return target != null ? target : new LatLng(0, 0);
	}

	public Point toScreenLocation(LatLng latLng) {
		LatLng center = center();
		double scale = pixelsPerDegree();
		int x = map.getMapView().getWidth() / 2 + (int) Math.round((latLng.longitude - center.longitude) * scale);
		int y = map.getMapView().getHeight() / 2 + (int) Math.round((center.latitude - latLng.latitude) * scale);
		return new Point(x, y);
	}

	public LatLng fromScreenLocation(Point point) {
		LatLng center = center();
		double scale = pixelsPerDegree();
		double lng = center.longitude + (point.x - map.getMapView().getWidth() / 2) / scale;
		double lat = center.latitude - (point.y - map.getMapView().getHeight() / 2) / scale;
		return new LatLng(lat, lng);
	}
}
