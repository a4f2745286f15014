package com.garvefen.hp.entity;

/**
 * 空气质量指数 (getAqiByCity / getAqiByLocation). aqi is sent as text and parsed to int before it
 * goes to the watch; dataTime is the time of the reading.
 */
public class AqiInfo {
    private String aqi;
    private String cityName;
    private long dataTime;

    public String getAqi() {
        return aqi;
    }

    public String getCityName() {
        return cityName;
    }

    public long getDataTime() {
        return dataTime;
    }

    @Override
    public String toString() {
        return "AqiInfo{" +
                "aqi='" + aqi + '\'' +
                ", cityName='" + cityName + '\'' +
                ", dataTime=" + dataTime +
                '}';
    }
}
