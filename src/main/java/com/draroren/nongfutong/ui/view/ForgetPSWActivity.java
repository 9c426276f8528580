/*
 * Hosts the forgot-password screen by showing a ForgetPSWFragment bound to this activity through
 * switchContent.
 */
package com.draroren.nongfutong.ui.view;

import android.os.Bundle;

/**
 * 类说明：忘记密码
 */

public class ForgetPSWActivity extends BaseActivity {
	private ForgetPSWFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragment = new ForgetPSWFragment(ForgetPSWActivity.this);
		switchContent(fragment);
	}
}
