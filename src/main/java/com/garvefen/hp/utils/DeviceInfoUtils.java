/*
 * Reports whether Build.MANUFACTURER, upper-cased, contains vendor substrings. A null manufacturer
 * is replaced by a placeholder that matches neither check, so both methods then return false.
 */
package com.garvefen.hp.utils;

import android.os.Build;

public class DeviceInfoUtils {

    public static boolean isXiaomi() {
        String manufacturer = Build.MANUFACTURER;
        manufacturer = manufacturer != null ? manufacturer.toUpperCase() : "unkown";
        return manufacturer.contains("MIUI") || manufacturer.contains("XIAOMI");
    }

    public static boolean isHuawei() {
        String manufacturer = Build.MANUFACTURER;
        manufacturer = manufacturer != null ? manufacturer.toUpperCase() : "unkown";
        return manufacturer.contains("HUAWEI") || manufacturer.contains("EMUI");
    }
}
