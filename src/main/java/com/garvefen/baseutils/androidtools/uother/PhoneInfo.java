/*
 * Static getters that return the device brand, the model and the Android release string straight
 * from android.os.Build fields, with no formatting.
 */
package com.garvefen.baseutils.androidtools.uother;

import android.os.Build;

/**
 * 手机信息
 */
public class PhoneInfo {

    /**
     * 手机厂商，例如 "Xiaomi"
     */
    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * 手机型号
     */
    public static String getSystemModel() {
        return Build.MODEL;
    }

    /**
     * Android 系统版本，例如 "10"
     */
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }
}
