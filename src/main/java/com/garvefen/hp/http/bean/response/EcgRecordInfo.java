/*
 * Groups ECGInfo records under either a date string or a device number. Which field a constructor
 * fills depends on Config.isManufacturer() and DebugController.beProducMode.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;
import com.garvefen.hp.Config;
import com.garvefen.hp.controller.DebugController;

import java.io.Serializable;
import java.util.List;

/**
 * 设备记录的心电
 */
public class EcgRecordInfo implements Serializable {

    @SerializedName("dateTime")
    public String dateTime;

    @SerializedName("deviceNo")
    public String deviceNo;

    @SerializedName("list")
    public List<ECGInfo> list;

    public boolean queryNext = false;

    /**
     * In normal mode the argument becomes dateTime; if either flag is set it becomes deviceNo
     * instead. For example, new EcgRecordInfo("x") with Config.isManufacturer() true leaves
     * dateTime null.
     */
    public EcgRecordInfo(String dateTime) {
        if (!Config.isManufacturer() && !DebugController.beProducMode) {
            this.dateTime = dateTime;
        } else {
            deviceNo = dateTime;
        }
    }

    /**
     * Outside manufacturer or production mode this constructor sets nothing, leaving deviceNo and
     * list null.
     */
    public EcgRecordInfo(String deviceNo, List<ECGInfo> list) {
        if (Config.isManufacturer() || DebugController.beProducMode) {
            this.deviceNo = deviceNo;
            this.list = list;
        }
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public List<ECGInfo> getList() {
        return list;
    }

    public void setList(List<ECGInfo> list) {
        this.list = list;
    }
}
