/*
 * Membership renewal option parsed by Gson: an id, an amount kept as a string, an int count and a
 * description.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;
import com.garvefen.hp.http.bean.request.BaseBean;

public class RenewInfo extends BaseBean {
    @SerializedName("id")
    public String id;
    @SerializedName("vipRenewAmount")
    public String vipRenewAmount;
    @SerializedName("vipRenewNum")
    public int vipRenewNum;
    @SerializedName("vipRenewDesc")
    public String vipRenewDesc;
}
