/*
 * Reports whether the system location service is switched on, choosing the check by Android
 * version.
 */
package com.garvefen.hp.gps;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

/**
 * 定位服务状态
 */
public class GpsUtils {

    /**
     * The class only holds a static helper, so it cannot be instantiated.
     */
    private GpsUtils() {
    }

    /**
     * 系统定位服务是否打开（GPS 或网络定位任一可用即可）。蓝牙扫描需要它。
     */
    public static boolean isEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // getSystemService can return null, and that case is reported as disabled.
        if (manager == null) {
            return false;
        }
        // From API 28 the master location switch is read directly; older versions count the
        // service as on if either the GPS or the network provider is enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return manager.isLocationEnabled();
        }
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
