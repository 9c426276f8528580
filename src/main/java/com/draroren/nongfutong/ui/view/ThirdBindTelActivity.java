/*
 * Hosts a ThirdBindTelFragment, built with this activity and passed to switchContent when the
 * activity is created.
 */
package com.draroren.nongfutong.ui.view;

import android.os.Bundle;

public class ThirdBindTelActivity extends BaseActivity {
  private ThirdBindTelFragment fragment;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      switchContent(fragment = new ThirdBindTelFragment(this));
  }

   
}
