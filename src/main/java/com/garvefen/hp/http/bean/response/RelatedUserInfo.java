/*
 * Groups related users under one numeric type code, with the users held in dataList, parsed by
 * Gson.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RelatedUserInfo {
    //关联类型 大类
    @SerializedName("type")
    public int type;
    @SerializedName("dataList")
    public ArrayList<UserInfo> dataList;
}
