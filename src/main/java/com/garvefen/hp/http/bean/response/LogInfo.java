/*
 * Carries a log record's ids, start and end times as longs, and int flags, each read from the JSON
 * key of the same name, and extends BaseBean.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;
import com.garvefen.hp.http.bean.request.BaseBean;

public class LogInfo extends BaseBean {

    @SerializedName("id")
    public String id;
    @SerializedName("clUserId")
    public String clUserId;
    @SerializedName("startTime")
    public long startTime;
    @SerializedName("endTime")
    public long endTime;
    @SerializedName("isUploadLog")
    public int isUploadLog;
    @SerializedName("clientType")
    public int clientType;
}
