/*
 * Runs before each request is sent and recomputes its security value from the time value the same
 * request carries. A request is re-signed only when both security and time are already present and
 * non-empty, so endpoints without a signature pass through unchanged. onRequestEnd does nothing.
 */
package com.garvefen.hp.http.interceptor;

import android.text.TextUtils;

import com.garvefen.hp.http.HttpUtils;
import com.garvefen.hp.logger.XJKLog;
import com.mivatec.lororutil.http.HttpClient;
import com.mivatec.lororutil.http.RequestParams;
import com.mivatec.lororutil.http.api.ApiRequest;
import com.mivatec.lororutil.http.api.ApiResult;
import com.mivatec.lororutil.http.api.OnRequestListener;

/**
 * 签名拦截器：在请求发出前，按请求实际携带的 time 重新计算 security = md5(secret + time + 路径末段)，
 * 写回同一位置（GET 在请求头，其它在表单参数），保证签名和随请求发送的时间戳一致。
 * 不需要签名的接口（CommonInterceptor 没有放入 security）和没有取到时间戳的请求不处理。
 */
public class SignInterceptor implements OnRequestListener {

    private static final String KEY_TIME = "time";
    private static final String KEY_SECURITY = "security";

    @Override
    public void onRequestBegin(HttpClient httpClient, ApiRequest apiRequest) {
        RequestParams params = apiRequest.getParams();
        // The branch follows where the values were placed: in headers for GET and in the form
        // params for every other type.
        if (apiRequest.getType() == ApiRequest.TYPE_GET) {
            String time = params.getHeader(KEY_TIME);
            if (!TextUtils.isEmpty(params.getHeader(KEY_SECURITY)) && !TextUtils.isEmpty(time)) {
                // The signature is rebuilt from the time that is actually sent, so the signature
                // and the timestamp match.
                params.addHeader(KEY_SECURITY, HttpUtils.getSecurity(apiRequest.getMethod(), time));
            }
        } else {
            // Form params come back as Objects, so the instanceof checks skip any value that is
            // not a String instead of casting it.
            Object security = params.getParams().get(KEY_SECURITY);
            Object time = params.getParams().get(KEY_TIME);
            if (security instanceof String && !TextUtils.isEmpty((String) security)
                    && time instanceof String && !TextUtils.isEmpty((String) time)) {
                // The method passed here is the same value that the GET branch passes, so both
                // kinds of request are signed by one rule.
                params.addParams(KEY_SECURITY, HttpUtils.getSecurity(apiRequest.getMethod(), (String) time));
            }
        }
        // This line logs at error level on every request, whether or not it was re-signed.
        XJKLog.e("interceptor", "SignInterceptor");
    }

    /**
     * Nothing needs to be done once the response arrives.
     */
    @Override
    public void onRequestEnd(HttpClient httpClient, ApiResult apiResult) {
    }
}
