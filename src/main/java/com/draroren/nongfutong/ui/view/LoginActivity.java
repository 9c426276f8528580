/*
 * Hosts LoginFragment and turns back presses into a two-press exit.
 */
package com.draroren.nongfutong.ui.view;

import android.os.Bundle;
import android.widget.Toast;

import com.draroren.nongfutong.R;

/**
 * 登录
 */
public class LoginActivity extends BaseActivity {

    private LoginFragment fragment;

    /**
     * Time of the last back press that showed the exit toast; 0 until the first press.
     */
    long touchTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = new LoginFragment(this);
        switchContent(fragment);
    }

    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        // A second press within 2000 ms exits the app; a slower press shows the toast again and
        // restarts the window.
        if ((currentTime - touchTime) >= 2000) {
            Toast.makeText(this, getString(R.string.double_click_to_exit), Toast.LENGTH_SHORT).show();
            touchTime = currentTime;
        } else {
            exitApp();
        }
    }

}
