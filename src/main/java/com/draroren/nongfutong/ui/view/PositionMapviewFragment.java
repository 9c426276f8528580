/*
 * Shows a map with a marker at a destination taken from the hosting activity's intent, tracks the
 * device's location, and hands a driving route from the current position to the destination to an
 * installed map app. onActivityCreated reads the extras first, then initView builds the map,
 * geocoder and location client; each location fix becomes the route start, and the first fix also
 * starts a reverse geocode of the destination, whose result redraws the marker and centers the
 * map. The title-bar right button, the info window over the marker and the widget's navigation
 * callback all open the same chooser of installed map apps.
 */
package com.draroren.nongfutong.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.draroren.nongfutong.GlobalConstants;
import com.draroren.nongfutong.R;
import com.draroren.nongfutong.core.entity.AppInfoEntity;
import com.draroren.nongfutong.ui.adapter.AppListAdapter;
import com.draroren.nongfutong.ui.widget.TextButtonWidget;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * 地图导航
 */

public class PositionMapviewFragment extends BaseFragment implements OnGetGeoCoderResultListener,
		TextButtonWidget.NavigationOnClickListener{
	
	private MapView mapView;
	private BaiduMap baiduMap;
	private String positionName;
	/**
	 * Read from the "lat"/"lng" intent extras; both default to 0 when an extra is missing.
	 */
	private double endLng,endLat;//终点经纬度
	/**
	 * Overwritten by every location fix, so they stay 0 until the first fix arrives.
	 */
	private double startLat,startLng;//起点经纬度
	GeoCoder mSearch = null;
	LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * Cleared on the first fix so the reverse geocode in doLocation runs only once.
	 */
	private boolean isFirstLoc = true;
	private String city;
	private InfoWindow mInfoWindow;
	private String myPosition="我的位置";//起点名称
	
	public PositionMapviewFragment() {
	}
	
	/**
	 * The activity supplies the intent extras, the dialog context and the application context for
	 * the location client.
	 */
	public PositionMapviewFragment(Activity activity) {
		this.activity = activity ;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.position_mapview_layout, null);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must run before initView, because initOverlay places the marker at endLat/endLng.
		getValue();
		setTitle("地图导航");
		setRightBtnText("导航");
		setLeftBtnVisible();
		setRightBtnVisible();
		initView();
		setListener();
	}
	
	private void setListener() {
		// 地图marker的点击事件
		baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			public boolean onMarkerClick(final Marker marker) {
				// Returning true consumes the click, so the map does not run its own marker
				// handling.
				markPop(marker);
				return true;
			}
		});
	}
	
	private void markPop(Marker marker) {
		TextButtonWidget widget = new TextButtonWidget(activity);
		widget.setNavigationOnclick(this);
		widget.setContent(positionName);
		InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick() {
				navigation();
			}
		};
		LatLng ll = marker.getPosition();
		// Shifts the anchor 60 pixels up in screen space so the window sits above the icon; a
		// marker drawn at (300, 500) anchors the window at (300, 440), converted back to a LatLng.
		Point p = baiduMap.getProjection().toScreenLocation(ll);
		p.y -= 60;
		LatLng llInfo = baiduMap.getProjection().fromScreenLocation(p);
		// The y offset is 0 because the shift is already built into llInfo.
		mInfoWindow = new InfoWindow(widget, llInfo, 0);
		baiduMap.showInfoWindow(mInfoWindow);
	}
	
	private void initView() {
		// getView() only returns the layout after onCreateView, which is why this runs from
		// onActivityCreated.
		mapView = (MapView) getView().findViewById(R.id.bmapView);
		baiduMap = mapView.getMap();
		MapStatusUpdate update = MapStatusUpdateFactory.zoomTo(14);
		baiduMap.setMapStatus(update);
		baiduMap.setMyLocationEnabled(true);
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
		BaiduMapOptions option = new BaiduMapOptions();
		option.scaleControlEnabled(false);
		baiduMap.setMyLocationEnabled(true);
		
		mLocClient = new LocationClient(activity.getApplicationContext());
		mLocClient.registerLocationListener(myListener); //注册该监听函数
		LocationClientOption locOption = new LocationClientOption();
		locOption.setOpenGps(true);//定位使用gps
		// Asks for coordinates in the same bd09ll system the map uses, so fixes can be drawn and
		// put into route URIs without conversion.
		locOption.setCoorType("bd09ll");
		// Requests a fix about every 1000 ms, so the route start keeps following the device.
		locOption.setScanSpan(1000);//定位时间间隔
		mLocClient.setLocOption(locOption);
		mLocClient.start();
		
		BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.mipmap.icon_marka);
		initOverlay(bitmap);
	}
	
	public void initOverlay(BitmapDescriptor bitmap) {
		// add marker overlay
		LatLng llA = new LatLng(endLat, endLng);
		MarkerOptions ooA = new MarkerOptions().position(llA).icon(bitmap)
				.zIndex(9);
		baiduMap.addOverlay(ooA);
	}
	
	private void getValue() {
		Intent intent = activity.getIntent();
		positionName = intent.getStringExtra("position_name");
		// A missing extra leaves 0, which puts the marker at latitude 0, longitude 0.
		endLat = intent.getDoubleExtra("lat", 0);
		endLng = intent.getDoubleExtra("lng", 0);
		Log.d(TAG, "-----lat------->"+endLat);
		Log.d(TAG, "-----lng------->"+endLng);
	}
	
	private void doLocation() {
		LatLng point = new LatLng(endLat, endLng);
		// The answer arrives asynchronously in onGetReverseGeoCodeResult.
		ReverseGeoCodeOption option = new ReverseGeoCodeOption().location(point);
		mSearch.reverseGeoCode(option);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
	}
	
	@Override
	public void rightBtnOnclick() {
		super.rightBtnOnclick();
		navigation();
	}
	
	private void navigation() {
		// The adapter is backed by this same list, so the which index in the click handler selects
		// the tapped entry.
		final List<AppInfoEntity> list = getInstalledApps(activity, GlobalConstants.PACKAGE_NAMES);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("选择地图");
		builder.setCancelable(true);
		
		AppListAdapter adapter = new AppListAdapter(activity);
		adapter.setAppList(list);
		builder.setAdapter(adapter, new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//如果高德或者百度导航
				if (list.get(which).getPackageName().equals("com.baidu.BaiduMap")) {
					//调用百度地图服务
					Intent intent;
					try {
						// Intent.getIntent parses the intent: URI string; names, coordinates and
						// city are joined into it as they are.
						intent = Intent.getIntent
								("intent://map/direction?origin=latlng:"+startLat+","+startLng+"|name:"+myPosition+"&destination=latlng:"+endLat+","+endLng+"|name:"+positionName+"&mode=driving&region="+city+"&src=yourCompanyName|yourAppName#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
						Log.d(TAG, "intent://map/direction?origin=latlng:"+startLat+","+startLng+"|name:"+myPosition+
						"destination=latlng:"+endLat+","+endLng+"|name:"+positionName+"&mode=driving&region="+
						city+"&src=yourCompanyName|yourAppName#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
						startActivity(intent);
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
				} else if (list.get(which).getPackageName().equals("com.autonavi.minimap")) {
					//调用高德地图服务
					Intent intent =  new Intent(Intent.ACTION_VIEW,
							Uri.parse("androidamap://route?sourceApplication=softname"
							+"&slat="+startLat+"&slon="+startLng+
							"&sname="+myPosition+
							"&dlat="+endLat+"&dlon="+endLng+
							"&dname="+positionName+"&dev=0&m=0&t=2&showType=1"));
					// Restricts the intent to that package, so no other app can handle the route
					// URI.
					intent.setPackage("com.autonavi.minimap");
                    startActivity(intent);
				}
			}
		});
		builder.create();
		builder.show();
	}
	
	@Override
	public void onPause() {
		// The MapView has to be told of the fragment's lifecycle changes.
		mapView.onPause();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		mapView.onResume();
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		// Location updates stop before mapView is set to null; any late fix is dropped by the null
		// check in the listener.
		mLocClient.stop();
		baiduMap.setMyLocationEnabled(false);
		mapView.onDestroy();
		mapView = null;
		mSearch.destroy();
		super.onDestroy();
	}
	
	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		
	}
	
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// On a failed lookup the toast is shown and the original marker stays.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			showToast("抱歉，未能找到结果",activity);
			return;
		}
		// Removes every overlay, including the first marker and any open info window, before
		// drawing the geocoded marker.
		baiduMap.clear();
		baiduMap.addOverlay(new MarkerOptions().position(result.getLocation()).icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_marka)));
		baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(result.getLocation()));
	}
	
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// mapView is null after onDestroy, so fixes delivered after teardown are ignored.
			if (location == null || mapView == null) {
				return;
			}
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			baiduMap.setMyLocationData(locData);
			startLat = location.getLatitude();
			startLng = location.getLongitude();
			// The first fix triggers the reverse geocode of the destination.
			if (isFirstLoc) {
				isFirstLoc = false;
				doLocation();
			}
		}
		
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
	
	/**
	 * 判断用户安装了哪些给定包名的地图app
	 * @param context
	 * @param packageNames
	 * @return 已安装的app列表
	 */
	private List<AppInfoEntity> getInstalledApps(Context context,String[] packageNames) {
		PackageManager manager = context.getPackageManager();
		// The outer loop walks installed packages, so the result follows install-list order rather
		// than packageNames order. A name listed twice in packageNames adds the same app twice.
		List<PackageInfo> pinfo = manager.getInstalledPackages(0);
		List<AppInfoEntity> list = new ArrayList<AppInfoEntity>();
		if (pinfo != null) {
			for (int j = 0; j < pinfo.size(); j++) {
				for (int i = 0; i < packageNames.length; i++) {
					if (packageNames[i].equals(pinfo.get(j).packageName)) {
						AppInfoEntity app = new AppInfoEntity();
						app.setAppName(pinfo.get(j).applicationInfo.loadLabel(manager).toString());
						app.setAppIcon(pinfo.get(j).applicationInfo.loadIcon(manager));
						app.setPackageName(pinfo.get(j).packageName);
						list.add(app);
					}
				}
			}
		}
		return list;
	}

	@Override
	public void onNavigationClick() {
		navigation();
	}
}
