/*
 * Wraps the personalizedRecommend setting parsed from JSON, and is Serializable so Java
 * serialization can carry it.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserConfigItem implements Serializable {
    @SerializedName("personalizedRecommend")
    public int personalizedRecommend;
}
