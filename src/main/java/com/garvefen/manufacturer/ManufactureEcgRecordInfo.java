/*
 * Serializable holder that pairs a device number, set by the constructor, with that device's list
 * of ECG record entries.
 */
package com.garvefen.manufacturer;

import com.garvefen.hp.http.bean.response.EcgRecordInfo;

import java.io.Serializable;
import java.util.List;

public class ManufactureEcgRecordInfo  implements Serializable {
    public ManufactureEcgRecordInfo(String deviceNumber) {
        this.deviceNumber = deviceNumber;
    }

    /**
     *设备编号
     */
    public  String deviceNumber;

    /**
     * 事件时间
     */
    public  List<EcgRecordInfo> ecgTimeList;


}
