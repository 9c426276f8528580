/*
 * Shows a ContractAddFragment through switchContent once the base class has set up the shared
 * layout.
 */
package com.draroren.nongfutong.ui.view;

import android.os.Bundle;

public class ContractAddActivity extends BaseActivity{

    private ContractAddFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = new ContractAddFragment(this);
        switchContent(fragment);
    }

}
