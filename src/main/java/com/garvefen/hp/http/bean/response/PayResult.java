/*
 * Wraps the result map that the Alipay SDK returns, copying the resultStatus and result entries
 * into fields that callers read through getters.
 */
package com.garvefen.hp.http.bean.response;

import android.text.TextUtils;

import java.util.Map;

/**
 * The result map the Alipay SDK returns from payV2: resultStatus ("9000" is success) and result.
 */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        // A null map leaves both fields null, and so does a map without either key.
        if (rawResult == null) {
            return;
        }
        // Other keys are ignored; a key that appears twice is impossible in a Map.
        for (String key : rawResult.keySet()) {
            if (TextUtils.equals(key, "resultStatus")) {
                resultStatus = rawResult.get(key);
            } else if (TextUtils.equals(key, "result")) {
                result = rawResult.get(key);
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
