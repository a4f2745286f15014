/*
 * Holds one calendar day from JSON, as day, month and year, together with a count for that day.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;

public class ECGCalendar {
    @SerializedName("day")
    public int day;
    @SerializedName("month")
    public int month;
    @SerializedName("year")
    public int year;
    @SerializedName("number")
    public int number;
}
