/*
 * Hosts the contract list by creating a ContractManagementFragment bound to this activity and
 * showing it through switchContent.
 */
package com.draroren.nongfutong.ui.view;

import android.os.Bundle;

/**
 * 类说明：合同管理
 */

public class ContractManagementActivity extends BaseActivity {
	private ContractManagementFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragment = new ContractManagementFragment(ContractManagementActivity.this);
		switchContent(fragment);
	}

}
