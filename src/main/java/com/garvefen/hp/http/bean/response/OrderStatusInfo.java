/*
 * Payment result for one order number, read from JSON by Gson.
 */
package com.garvefen.hp.http.bean.response;

import com.google.gson.annotations.SerializedName;
import com.garvefen.hp.http.bean.request.BaseBean;

public class OrderStatusInfo extends BaseBean {

    /**
     * payStatus defaults to 0 when the key is absent, which reads the same as PAY_STATUS_FAILED.
     */
    public static final int PAY_STATUS_FAILED = 0;
    public static final int PAY_STATUS_SUCCESS = 1;

    @SerializedName("orderNum")
    public String orderNum;
    @SerializedName("payStatus")
    public int payStatus;
}
