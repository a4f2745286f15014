/*
 * Carries a device's system version, a time value and a security string as public fields, and
 * prints all three for logging.
 */
package com.garvefen.hp.http.bean.response;

public class DeviceSystemInfo {

    public String version;
    public long time;
    public String security;

    @Override
    public String toString() {
        return "DeviceSystemInfo{" +
                "version='" + version + '\'' +
                ", time=" + time +
                ", security='" + security + '\'' +
                '}';
    }
}
