/*
 * Hosts SeePhotoFragment, passing itself as the fragment's activity, as the screen's only content.
 */
package com.draroren.nongfutong.ui.view;

import android.os.Bundle;

public class SeePhotoActivity extends BaseActivity {
	private SeePhotoFragment fragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragment=new SeePhotoFragment(this);
		switchContent(fragment);
	}

}
