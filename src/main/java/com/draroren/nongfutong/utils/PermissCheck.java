/*
 * Requests the phone-state and coarse-location runtime permissions on API 23 and above. Each
 * request method checks the current grant first and asks the system only when it is missing. The
 * result arrives in the activity's onRequestPermissionsResult under request code 1 or 2. A runtime
 * failure during the check or request shows a short toast and logs the message. The private
 * constructor and getInstance keep one lazily created instance, though both request methods are
 * static.
 */
package com.draroren.nongfutong.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

/**
 * Android6.0+ 权限检查
 */


public class PermissCheck {

    public static final String TAG = PermissCheck.class.getSimpleName();

    private static PermissCheck checker;
    /**
     * Request codes echoed back in onRequestPermissionsResult, letting the activity tell the two
     * prompts apart.
     */
    public final static int READ_PHONE_STATE = 1;
    public final static int ACCESS_COARSE_LOCATION = 2;


    private PermissCheck() {
    }

    public static PermissCheck getInstance() {
        // Created on first call; the check is not synchronized.
        if (checker == null) checker = new PermissCheck();
        return checker;
    }

    /**
     * 请求手机状态相关权限
     *
     * @param activity
     */
    public static void requestReadPhoneState(Activity activity) {
        try {
            // Below API 23 permissions are granted at install time, so nothing is requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    // Asks asynchronously; the method returns before the user answers.
                    activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, READ_PHONE_STATE);
                }
            }
        } catch (RuntimeException e) {
            Toast.makeText(activity, "请打开手机权限", Toast.LENGTH_SHORT).show();
            Log.e(TAG, "RuntimeException:" + e.getMessage());
        }
    }

    /**
     * 请求访问位置相关权限
     *
     * @param activity
     */

    public static void requestLocationState(Activity activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Uses request code 2 so the location result can be told apart from the
                    // phone-state one.
                    activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, ACCESS_COARSE_LOCATION);
                }
            }
        } catch (RuntimeException e) {
            Toast.makeText(activity, "请打开手机权限", Toast.LENGTH_SHORT).show();
            Log.e(TAG, "RuntimeException:" + e.getMessage());
        }
    }

}
