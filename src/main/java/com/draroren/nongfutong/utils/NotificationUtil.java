/*
 * Answers whether the app may post notifications by reaching hidden framework methods through
 * reflection. Below API 26 it reads the OP_POST_NOTIFICATION operation code from AppOpsManager,
 * calls checkOpNoThrow with the app's uid and package, and treats only MODE_ALLOWED as enabled.
 * From API 26 on it takes NotificationManager's internal service object and asks
 * areNotificationsEnabledForPackage. A failure counts as disabled on the older path and as enabled
 * on the newer one.
 */
package com.draroren.nongfutong.utils;

import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class NotificationUtil {

    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

    /**
     * 判断是否有通知权限
     * @param context 上下文
     * @return 是否允许弹通知栏
     */

    public static boolean isNotifyEnabled(Context context) {
        // Picks the reflection path by API level, since the two checks use different hidden
        // members.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return isEnabledV26(context);
        } else {
            return isEnabledV19(context);
        }
    }

    /**
     * 版本低于8.0的判断
     * @param context
     * @return
     */
    private static boolean isEnabledV19(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        // The uid and package name together identify the app to the system check.
        int uid = appInfo.uid;


        try {
            @SuppressWarnings("rawtypes")
            Class appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, int.class,
                    int.class, String.class);
            // The field is read by name, so it must exist on the running platform's AppOpsManager
            // or the catch below returns false.
            Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

            // The field is static, so the object passed to get is ignored and only the integer
            // operation code is returned.
            int value = (int) opPostNotificationValue.get(Integer.class);
            // Any mode other than MODE_ALLOWED, such as ignored or errored, counts as disabled.
            return ((int) checkOpNoThrowMethod.invoke(appOps, value, uid, pkg) == AppOpsManager
                    .MODE_ALLOWED);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 版本8.0及以上的判断
     * @param context
     * @return
     */
    private static boolean isEnabledV26(Context context) {
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        try {

            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            Method getServiceMethod = notificationManager.getClass().getDeclaredMethod("getService");
            // setAccessible is needed because getService is not public; without it invoke throws
            // and the method returns true.
            getServiceMethod.setAccessible(true);
            Object notificationService = getServiceMethod.invoke(notificationManager);

            Method method = notificationService.getClass().getDeclaredMethod("areNotificationsEnabledForPackage",
                    String.class, int.class);
            method.setAccessible(true);
            // Returns the system's per-package answer for this uid, boxed as Boolean.
            return (Boolean) method.invoke(notificationService, pkg, uid);
        } catch (Exception e) {
            // On any reflection failure this path assumes notifications are allowed.
            return true;
        }
    }
}
