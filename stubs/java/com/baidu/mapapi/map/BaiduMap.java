/*
 * Stand-in for the Baidu map SDK (plain stand-in): keeps the overlays, info window, map status
 * and my-location data it is given, readable through its getters; clickMarker plays a tap on a
 * marker.
 */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final MapView mapView;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final Projection projection = new Projection(this);
	private MapStatus mapStatus = new MapStatus(null, 12);
	private InfoWindow infoWindow;
	private MyLocationData locationData;
	private OnMarkerClickListener markerClickListener;

	BaiduMap(MapView mapView) {
		this.mapView = mapView;
	}

	MapView getMapView() {
		return mapView;
	}

	public void setMapStatus(MapStatusUpdate update) {
		mapStatus = update.applyTo(mapStatus);
	}

	public MapStatus getMapStatus() {
		return mapStatus;
	}

	/**
	 * Ignored here, while the Baidu SDK draws the location layer only once this call enables it.
	 */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setMyLocationData(MyLocationData data) {
		locationData = data;
	}

	public MyLocationData getLocationData() {
		return locationData;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	/** Plays a tap on marker: returns what the marker click listener returns (false without one). */
	public boolean clickMarker(Marker marker) {
		return markerClickListener != null && markerClickListener.onMarkerClick(marker);
	}

	public Projection getProjection() {
		return projection;
	}

	public void showInfoWindow(InfoWindow window) {
		hideInfoWindow();
		// The view becomes a plain child of the map view, and unlike the SDK its map position does
		// not place it.
		infoWindow = window;
		if (window.getView() != null) {
			mapView.addView(window.getView());
		}
	}

	public void hideInfoWindow() {
		if (infoWindow != null && infoWindow.getView() != null) {
			mapView.removeView(infoWindow.getView());
		}
		infoWindow = null;
	}

	public InfoWindow getInfoWindow() {
		return infoWindow;
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.createOverlay();
		overlays.add(overlay);
		return overlay;
	}

	public List<Overlay> getOverlays() {
		return new ArrayList<Overlay>(overlays);
	}

	/** Removes every overlay and the info window. */
	public void clear() {
		overlays.clear();
		hideInfoWindow();
	}
}
