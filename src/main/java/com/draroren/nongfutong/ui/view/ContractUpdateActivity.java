/*
 * Hosts the contract edit screen by showing a ContractUpdateFragment bound to this activity
 * through switchContent.
 */
package com.draroren.nongfutong.ui.view;

import android.os.Bundle;

/**
 * 类说明：合同更新
 */

public class ContractUpdateActivity extends BaseActivity {
	private ContractUpdateFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragment = new ContractUpdateFragment(ContractUpdateActivity.this);
		switchContent(fragment);
	}
}
