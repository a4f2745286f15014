/*
 * Form fields for binding a watch, turned into a map by BaseBean.form.
 */
package com.garvefen.hp.http.bean.request;

import com.google.gson.annotations.SerializedName;

public class BindWatchBean extends BaseBean {
    @SerializedName("address") public String address;
    @SerializedName("number") public String number;
    /**
     * The int fields can never be null, so they always appear in the form, as "0" if unset.
     */
    @SerializedName("mactype") public int mactype;
    @SerializedName("isBound") public int isBound;
    @SerializedName("type") public int type;
    @SerializedName("name") public String name;
    /**
     * The default keeps model in the form even when the caller leaves it unset.
     */
    @SerializedName("model") public String model = "watch";
    @SerializedName("version") public String version;
    @SerializedName("superType") public int superType = 0;
}
