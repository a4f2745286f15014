package com.garvefen.hp.http.bean.response;

/**
 * Today's weather (getWeather / queryWeather). tempHigh and tempLow are text like "高温 25℃":
 * three leading characters, the number, one unit character. type is the weather text.
 */
public class WeatherInfo {
    private String tempHigh;
    private String tempLow;
    private String type;

    public String getTempHigh() {
        return tempHigh;
    }

    public String getTempLow() {
        return tempLow;
    }

    public String getType() {
        return type;
    }
}
