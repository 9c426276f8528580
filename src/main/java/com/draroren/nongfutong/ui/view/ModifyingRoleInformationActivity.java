/*
 * Hosts a ModifyingRoleInformationFragment built with this activity and shows it through the base
 * class's switchContent on creation.
 */
package com.draroren.nongfutong.ui.view;

import android.os.Bundle;

/**
 * 修改角色信息活动页
 */

public class ModifyingRoleInformationActivity extends BaseActivity{

    private ModifyingRoleInformationFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = new ModifyingRoleInformationFragment(this);
        switchContent(fragment);
    }
}
