/*
 * Holds one service's settings along with its device number strings; setDeviceList derives
 * allDeviceList from two of them.
 */
package com.garvefen.hp.entity;

import android.text.TextUtils;

public class DiseaseConfigEntity {

    public String id;
    public String serviceName;
    public int serviceNumber;
    public int serviceSwitch;
    public String remark;

    public String txjDeviceNumber;
    public String wacthDeviceNumber;
    public String allDeviceList;
    public String lastDeviceNumber;

    /**
     * Joins the txj and watch numbers with a comma and leaves out the txj part when it is null or
     * empty. Example: "A" and "B" give "A,B"; null and "B" give "B".
     */
    public void setDeviceList() {
        this.allDeviceList = (TextUtils.isEmpty(txjDeviceNumber) ? "" : txjDeviceNumber + ",") + wacthDeviceNumber;
    }
}
