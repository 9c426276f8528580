/*
 * Hosts the bottom-tab screen, swapping the home, service and mine fragments when the RadioGroup
 * selection changes. onCreate stores the screen size globally, runs a version check, binds the
 * tabs and shows home first. currShow records the active tab for Back: when the bottom bar is
 * hidden, Back goes to that tab's leftBtnOnclick, otherwise two presses within two seconds exit.
 */
package com.draroren.nongfutong.ui.view;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.draroren.nongfutong.GlobalConstants;
import com.draroren.nongfutong.R;
import com.draroren.nongfutong.utils.Log;

public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    private final String        TAG       = Log.getTag(MainActivity.class);
    /**
     * Time of the last Back press that showed the exit toast; starting at 0 means the first press
     * always shows it.
     */
    long                        touchTime = 0;
    private String              currShow  = "home";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen size is written to shared constants for other code to read.
        GlobalConstants.WINDOW_W = dm.widthPixels;
        GlobalConstants.WINDOW_H = dm.heightPixels;
        checkVersion("main");
        initView();
        setListener();
        initFragment();
        showBottom();
    }

    private void initView() {
        rbGroup = (RadioGroup) findViewById(R.id.bottom);
    }

    private void initFragment() {
        homeFragment = new HomeFragment(this);
        switchContent(homeFragment);
    }

    private void setListener() {
        rbGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.home:// 首页
                currShow = "home";
                // Home and service fragments are created once and reused, while mine is rebuilt on
                // every selection.
                if (null == homeFragment) {
                    homeFragment = new HomeFragment(this);
                }
                switchContent(homeFragment);
                // When the fragment's firstShow flag is set, onHiddenChanged(true) is called right
                // after switching.
                if (((HomeFragment) homeFragment).firstShow) {
                    homeFragment.onHiddenChanged(true);
                }
                break;
            case R.id.service:// 服务
                currShow = "service";
                if (null == serviceFragment) {
                    serviceFragment = new ServiceFragment(this);
                }
                switchContent(serviceFragment);
                if (((ServiceFragment) serviceFragment).firstShow) {
                    serviceFragment.onHiddenChanged(true);
                }
                break;

            case R.id.mine:// 我的
                mineFragment = new MineFragment(this);
                switchContent(mineFragment);
                if (((MineFragment) mineFragment).firstShow) {
                    mineFragment.onHiddenChanged(true);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // With the bottom bar hidden, Back goes to the current tab's leftBtnOnclick; the mine tab
        // has no such case.
        if (bottomLayout.getVisibility() == View.GONE) {
            if (null != homeFragment && "home".equals(currShow)) {
                ((HomeFragment) homeFragment).leftBtnOnclick();
            }
            if (null != serviceFragment && "service".equals(currShow)) {
                ((ServiceFragment) serviceFragment).leftBtnOnclick();
            }

        } else {
            long currentTime = System.currentTimeMillis();
            // Example: a press at 10000 ms with touchTime 0 shows the toast and stores 10000; a
            // press at 11500 differs by 1500 and exits, while one at 12500 shows the toast again.
            if ((currentTime - touchTime) >= 2000) {
                Toast.makeText(MainActivity.this,
                                      getString(R.string.double_click_to_exit), Toast.LENGTH_SHORT
                ).show();
                touchTime = currentTime;
            } else {
                exitApp();
            }
        }
    }
}
