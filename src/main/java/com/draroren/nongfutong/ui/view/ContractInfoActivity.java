/*
 * Shows a ContractInfoFragment through switchContent once the base class has set up the shared
 * layout.
 */
package com.draroren.nongfutong.ui.view;

import android.os.Bundle;

public class ContractInfoActivity extends BaseActivity{


    private ContractInfoFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = new ContractInfoFragment(this);
        switchContent(fragment);
    }

}
