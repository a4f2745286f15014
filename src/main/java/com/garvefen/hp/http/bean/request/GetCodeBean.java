/*
 * Form fields for requesting a phone code, plus the action values callers put in action.
 */
package com.garvefen.hp.http.bean.request;

import com.google.gson.annotations.SerializedName;

public class GetCodeBean extends BaseBean {
    @SerializedName("phone") public String phone;
    @SerializedName("type") public String type;
    @SerializedName("action") public String action;
    @SerializedName("version") public String version;

    /**
     * These constants are static, so BaseBean.form leaves them out of the map.
     */
    public static final String ACTION_GET_CODE_REGISTER = "register";
    public static final String ACTION_GET_CODE_LOGIN = "login";
    public static final String ACTION_GET_CODE_VERIFY = "verify";
    public static final String ACTION_GET_CODE_RESET = "reset";
    public static final String ACTION_GET_CODE_UPDATE = "update";

    /**
     * Holds the same value as ACTION_GET_CODE_RESET, just as ACTION_CODE_VERIFY matches
     * ACTION_GET_CODE_VERIFY.
     */
    public static final String ACTION_CODE_VERIFY_RESET = "reset";//验证手机验证码
    public static final String ACTION_CODE_VERIFY = "verify";
}
