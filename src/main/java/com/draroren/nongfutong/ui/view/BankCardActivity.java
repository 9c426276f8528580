/*
 * Shows BankCardFragment, built with this activity, as the screen's content through switchContent.
 */
package com.draroren.nongfutong.ui.view;

import android.os.Bundle;

public class BankCardActivity extends BaseActivity {

    private BankCardFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = new BankCardFragment(this);
        switchContent(fragment);
    }
}
