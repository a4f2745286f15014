/*
 * Gson-mapped user identifier: the JSON keys id and type fill the fields of the same names.
 */
package com.garvefen.hp.ble.entity;

import com.google.gson.annotations.SerializedName;

public class UserIdInfo {

    /**
     * 用户ID
     */
    @SerializedName("id")
    public String id;
    /**
     * 用户ID类型，0：手机；1：身份证；2：护照；3：用户指定
     */
    @SerializedName("type")
    public int type;
}
