/*
 * Reports the device's connection state and kind from ConnectivityManager's active network. Each
 * query fetches the active NetworkInfo afresh through the application instance, and a missing
 * manager or no active network gives false or NETWORK_NO. getNetworkType first splits by
 * connection type. For mobile data it maps the radio subtype to 2G, 3G or 4G, and reports anything
 * unmatched as NETWORK_UNKNOWN.
 */
package com.garvefen.hp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.garvefen.hp.XJKApplication;

/**
 * 网络状态（需要 ACCESS_NETWORK_STATE 权限）
 */
public class NetworkUtils {

    /**
     * 联网方式，名称随请求日志上报
     */
    public enum NetworkType {
        /**
         * NETWORK_NO means no usable network. NETWORK_UNKNOWN means a network exists but its type
         * or subtype is not one of those matched below.
         */
        NETWORK_WIFI,
        NETWORK_ETHERNET,
        NETWORK_4G,
        NETWORK_3G,
        NETWORK_2G,
        NETWORK_UNKNOWN,
        NETWORK_NO
    }

    private NetworkUtils() {
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) XJKApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager yields null, which each caller treats the same as having no network.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * 当前网络可用：有活动网络、可用且已连接
     */
    public static boolean isWork() {
        NetworkInfo info = getActiveNetworkInfo();
        // isWork also requires isAvailable, so it is stricter than isConnected.
        return info != null && info.isAvailable() && info.isConnected();
    }

    /**
     * 当前活动网络已连接
     */
    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 当前活动网络是已连接的 Wi-Fi
     */
    public static boolean isWifi() {
        NetworkInfo info = getActiveNetworkInfo();
        // Connection is checked so that a Wi-Fi network that is still connecting does not count.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static NetworkType getNetworkType() {
        NetworkInfo info = getActiveNetworkInfo();
        // Checks availability but not connection, so a network that is available but still
        // connecting already reports its type, such as NETWORK_WIFI, while isWork would return
        // false.
        if (info == null || !info.isAvailable()) {
            return NetworkType.NETWORK_NO;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.NETWORK_WIFI;
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkType.NETWORK_ETHERNET;
            case ConnectivityManager.TYPE_MOBILE:
                // Mobile data is graded by its radio subtype; for example, NETWORK_TYPE_LTE gives
                // NETWORK_4G.
                return getMobileType(info.getSubtype());
            default:
                return NetworkType.NETWORK_UNKNOWN;
        }
    }

    private static NetworkType getMobileType(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NetworkType.NETWORK_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NetworkType.NETWORK_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN is grouped with LTE and reported as 4G.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return NetworkType.NETWORK_4G;
            // Any other subtype, including NETWORK_TYPE_UNKNOWN, falls through to NETWORK_UNKNOWN.
            default:
                return NetworkType.NETWORK_UNKNOWN;
        }
    }
}
