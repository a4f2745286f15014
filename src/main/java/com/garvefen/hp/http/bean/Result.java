/*
 * Gson envelope of a numeric code, a reason text and a typed result payload.
 */
package com.garvefen.hp.http.bean;

import com.google.gson.annotations.SerializedName;

public class Result<T> {
    @SerializedName("code") public int code;
    @SerializedName("reason") public String reason;
    @SerializedName("result") public T result;


    public boolean isSuccess() {
        // A code of 10000 is the only value counted as success.
        return code == 10000;
    }

    @Override
    public String toString() {
        return "code:" + code + " reason:" + reason + " result:" + result;
    }

    /**
     * Copies code and reason but leaves result null, so the envelope can be re-typed to another
     * payload type.
     */
    public static <T> Result<T> create(Result<?> from) {
        Result<T> result = new Result<>();
        result.code = from.code;
        result.reason = from.reason;
        return result;
    }
}
