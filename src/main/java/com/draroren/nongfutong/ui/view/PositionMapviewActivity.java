/*
 * Screen for the position map: on creation it builds a PositionMapviewFragment bound to this
 * activity and shows it through switchContent.
 */
package com.draroren.nongfutong.ui.view;

import android.os.Bundle;

/**
 * 地图界面
 */
public class PositionMapviewActivity extends BaseActivity {

	private PositionMapviewFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragment = new PositionMapviewFragment(this);
		switchContent(fragment);
	}

}
