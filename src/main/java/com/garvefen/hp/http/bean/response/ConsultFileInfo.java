/*
 * Describes one ECG file offered for a consultation, with its name, type, path, logo, times, order
 * item, checksum, price and detected diseases.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 心电文件Bean
 */

public class ConsultFileInfo {
    //    文件id
    @SerializedName("fileId")
    public String fileId;
    //   心电名称
    @SerializedName("fileName")
    public String fileName;
    //  心电显示时间
    @SerializedName("dateTime")
    public String dateTime;
    //    类别
    @SerializedName("fileType")
    public int fileType;
    //    心电路径
    @SerializedName("filePath")
    public String filePath;
    /**
     * endTime and startTime are numeric longs while dateTime is a display string, so the two kinds
     * of time come in different formats.
     */
    @SerializedName("endTime")
    public long endTime;
    //    logo路径
    @SerializedName("fileLogo")
    public String fileLogo;
    //开始时间
    @SerializedName("startTime")
    public long startTime;
    @SerializedName("duration")
    public int duration;
    //订购项目id
    @SerializedName("orderItemId")
    public String orderItemId;
    @SerializedName("ecgMd5")
    public String ecgMd5;
    @SerializedName("amount")
    public float amount;

    @SerializedName("disease")
    public List<Disease> disease;

}
