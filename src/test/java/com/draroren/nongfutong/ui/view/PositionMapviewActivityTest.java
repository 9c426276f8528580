/*
 * Tests PositionMapviewActivity, which puts a place given by the extras position_name, lat and lng
 * on a Baidu map. deviceAt grants fine location and plants a last-known GPS fix, install registers
 * fake packages, and open builds the activity with a fixed place and idles the main looper before
 * reading the map. The first test checks the single marker, the device location, the camera centre
 * and the info window a marker click opens. The second checks that navigation, from the title
 * button or the info window's button, lists only installed map apps and starts a route intent in
 * the chosen one.
 */
package com.draroren.nongfutong.ui.view;

import static com.draroren.nongfutong.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.draroren.nongfutong.AppTestSupport;
import com.draroren.nongfutong.BackendTestRunner;
import com.draroren.nongfutong.R;
import com.draroren.nongfutong.core.entity.AppInfoEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The map: the marker at the place given, the device location, the info window and the route in a map app. */
@RunWith(BackendTestRunner.class)
public class PositionMapviewActivityTest {

	private PositionMapviewActivity activity;
	private BaiduMap map;

	@Before
	public void setUp() {
		// The backend is set up, though these tests check no request.
		AppTestSupport.server();
	}

	private void open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PositionMapviewActivity.class)
				.putExtra("position_name", "南街村委会").putExtra("lat", 34.75).putExtra("lng", 113.62);
		activity = Robolectric.buildActivity(PositionMapviewActivity.class, intent).setup().get();
		// Idling runs the map setup the activity posted, so the overlays and location data exist
		// before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		// The map is read from the activity's own MapView, so the assertions see what the screen
		// drew.
		map = ((MapView) activity.findViewById(R.id.bmapView)).getMap();
	}

	private static void deviceAt(double lat, double lng) {
		// Without this permission the activity cannot read the planted fix.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(12);
		fix.setTime(System.currentTimeMillis());
		// Calls made after this read the fix from the GPS provider's last-known location.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	private static void install(String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// The chooser shows this label as the app name, as the getAppName checks below confirm.
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	private Marker marker() {
		// The place marker is the only overlay; the device position is shown through location
		// data, not as a second overlay.
		assertEquals(1, map.getOverlays().size());
		return (Marker) map.getOverlays().get(0);
	}

	@Test
	public void marksPlaceShowsDeviceAndNamesPlace() {
		deviceAt(30.5, 114.3);
		open();
		assertEquals("地图导航", text(activity, R.id.title_text));
		// A delta of 0: the marker takes the lat and lng extras unchanged.
		assertEquals(34.75, marker().getPosition().latitude, 0);
		assertEquals(113.62, marker().getPosition().longitude, 0);
		// The device location comes from the planted fix and is compared with a small tolerance.
		assertEquals(30.5, map.getLocationData().latitude, 1e-9);
		assertEquals(114.3, map.getLocationData().longitude, 1e-9);
		// The camera centres on the place, not on the device.
		assertEquals(34.75, map.getMapStatus().target.latitude, 0);
		assertEquals(113.62, map.getMapStatus().target.longitude, 0);

		// No info window until the marker is clicked.
		assertNull(map.getInfoWindow());
		assertTrue(map.clickMarker(marker()));
		TextView name = (TextView) map.getInfoWindow().getView().findViewById(R.id.content);
		assertEquals("南街村委会", name.getText().toString());
		// A larger latitude puts the info window above the marker.
		assertTrue(map.getInfoWindow().getPosition().latitude > 34.75);
	}

	@Test
	public void navigationListsInstalledMapAppsAndStartsRoute() {
		install("com.autonavi.minimap", "高德地图");
		// A package that is not a map app, which must stay out of the chooser.
		install("com.example.notes", "便签");
		install("com.baidu.BaiduMap", "百度地图");
		deviceAt(30.5, 114.3);
		open();

		TextView navigate = (TextView) activity.findViewById(R.id.title_right_btn);
		assertEquals("导航", navigate.getText().toString());
		navigate.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter apps = dialog.getListView().getAdapter();
		// Two rows from three installs: only the two map packages are offered.
		assertEquals(2, apps.getCount());
		// The test does not fix the row order, so amap finds the row for the first map package and
		// 1 - amap is the other.
		int amap = "com.autonavi.minimap".equals(((AppInfoEntity) apps.getItem(0)).getPackageName()) ? 0 : 1;
		assertEquals("高德地图", ((AppInfoEntity) apps.getItem(amap)).getAppName());
		assertEquals("百度地图", ((AppInfoEntity) apps.getItem(1 - amap)).getAppName());

		shadowOf(dialog).clickOnItem(amap);
		Intent route = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, route.getAction());
		assertEquals("com.autonavi.minimap", route.getPackage());
		// The route starts at the device fix, named "我的位置", and ends at the extras' place and
		// name.
		assertEquals("androidamap://route?sourceApplication=softname&slat=30.5&slon=114.3&sname=我的位置"
				+ "&dlat=34.75&dlon=113.62&dname=南街村委会&dev=0&m=0&t=2&showType=1", route.getData().toString());

		map.clickMarker(marker());
		// The info window's button opens the same chooser as the title button.
		map.getInfoWindow().getView().findViewById(R.id.navigation).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1 - amap);
		route = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.baidu.BaiduMap", route.getPackage());
		assertEquals("bdapp", route.getScheme());
		// startsWith lets the URI carry more parameters after mode=driving, and the message
		// argument shows the full URI on failure.
		assertTrue(route.getDataString(), route.getDataString().startsWith(
				"bdapp://map/direction?origin=latlng:30.5,114.3|name:我的位置&destination=latlng:34.75,113.62|name:南街村委会&mode=driving"));
	}
}
