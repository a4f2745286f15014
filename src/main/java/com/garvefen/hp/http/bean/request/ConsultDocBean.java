/*
 * Form fields for a doctor consultation request, sent through BaseBean.form.
 */
package com.garvefen.hp.http.bean.request;

import com.google.gson.annotations.SerializedName;

public class ConsultDocBean extends BaseBean {
    /**
     * All fields are strings, so any left null are omitted from the form map.
     */
    @SerializedName("id") public String id;
    @SerializedName("eid") public String eid;
    @SerializedName("sid") public String sid;
    @SerializedName("sName") public String sName;
    @SerializedName("issue") public String issue;//问题描述
    @SerializedName("duId") public String duId;
    @SerializedName("doctorId") public String doctorId ;//选择的医生id
    @SerializedName("patientId") public String patientId;
    @SerializedName("md5") public String md5;//参数保密字段
}
