/*
 * Returns the phone model and the Android release string straight from android.os.Build.
 */
package com.garvefen.hp.utils;

import android.os.Build;

/**
 * 手机信息
 */
public class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * 手机型号，如 "MI 8"
     */
    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * 系统版本名，如 "10"
     */
    public static String getSdkVersionName() {
        return Build.VERSION.RELEASE;
    }
}
