/*
 * Opens the system battery-optimization list so the user can exempt this app.
 */
package com.garvefen.hp.utils;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * 系统设置跳转
 */
public class SystemUtils {

    private SystemUtils() {
    }

    /**
     * 打开系统的电池优化（白名单）设置页，让用户把本应用设为不优化，以便后台保持蓝牙连接
     */
    public static void enterWhiteListSetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        // Lets a non-Activity context, such as the application context, start the screen. If no
        // screen handles the action, startActivity throws ActivityNotFoundException.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
