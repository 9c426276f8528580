/*
 * Static values shared across screens. None of them is final, so any code may overwrite them.
 */
package com.draroren.nongfutong;

public class GlobalConstants {
	// 屏幕宽高，MainActivity启动时写入
	public static int WINDOW_W;
	public static int WINDOW_H;

	// 可用于导航的地图应用包名：百度地图、高德地图
	public static String[] PACKAGE_NAMES = {"com.baidu.BaiduMap", "com.autonavi.minimap"};
}
