/*
 * Holds one location fix as public fields that can also be filled through the setters; city may
 * stay null.
 */
package com.garvefen.hp.gps;

/**
 * 一次定位结果：经纬度和所在城市（城市可能为 null）
 */
public class GpsLocation {

    public double latitude;
    public double longitude;
    public String city;

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
