/*
 * Describes one ECG attachment of a consultation: its analysis state, start time, duration, id and
 * the list of diseases found.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ConsultAttaEcgInfo {


    /**
     * analysis : 1解析完成 2解析中 0未解析
     */

    @SerializedName("analysis")
    public int analysis;
    @SerializedName("start_time")
    public String start_time;
    @SerializedName("duration")
    public int duration;
    @SerializedName("id")
    public String id;
    @SerializedName("disease")
    public ArrayList<Disease> disease;

}
