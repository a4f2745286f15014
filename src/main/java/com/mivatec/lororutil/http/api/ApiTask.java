/*
 * Runs one prepared ApiRequest and converts its outcome. request() bumps the attempt count, lets
 * the listener edit or intercept, sends through a new HttpClient, then lets the listener inspect
 * or replace the response; toResult turns that response into a value or a ResultException. Because
 * the task reaches listeners through ApiResult, a listener can call request() again on the same
 * task to retry.
 */
package com.mivatec.lororutil.http.api;

import com.mivatec.lororutil.http.HttpClient;
import com.mivatec.lororutil.http.RequestParams;
import com.mivatec.lororutil.http.Responce;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 一次接口调用：request()发送请求得到Responce，toResult()把Responce转成方法声明的结果，
 * execute() = toResult(request())。同一个任务可多次request()（如签名失败后重试）。
 */
public class ApiTask {

    private final ApiRequest apiRequest;

    private final TypeInfo typeInfo;

    private final OnRequestListener onRequestListener;

    private final JsonParser jsonParser;

    public ApiTask(ApiRequest apiRequest, TypeInfo typeInfo, OnRequestListener onRequestListener, JsonParser jsonParser) {
        this.apiRequest = apiRequest;
        this.typeInfo = typeInfo;
        this.onRequestListener = onRequestListener;
        this.jsonParser = jsonParser;
    }

    public ApiRequest getApiRequest() {
        return apiRequest;
    }

    public TypeInfo getTypeInfo() {
        return typeInfo;
    }

    /**
     * 同步发送并转换结果
     *
     * @return 结果对象；请求被拦截时为null
     * @throws ResultException 传输异常或非2xx响应
     */
    public Object execute() {
        return toResult(request());
    }

    /**
     * 依次调用拦截器的onRequestBegin，未被拦截则发送请求，再依次调用onRequestEnd。
     * 拦截器抛出的异常直接抛给调用者。
     *
     * @return 响应（拦截器可能已替换）；请求被拦截时为null
     */
    public Responce request() {
        apiRequest.beginUse();
        // A new client per attempt, so settings a listener applies in onRequestBegin affect only
        // this attempt.
        HttpClient httpClient = new HttpClient();
        if (onRequestListener != null) {
            onRequestListener.onRequestBegin(httpClient, apiRequest);
        }
        // Nothing is sent and onRequestEnd is not called; toResult(null) then yields null.
        if (apiRequest.isIntercept()) {
            return null;
        }
        // Queries are appended at send time, so changes a listener makes to the queries or URL in
        // onRequestBegin take effect.
        String url = withQueries(apiRequest.getUrl(), apiRequest.getQueries());
        RequestParams params = apiRequest.getParams();
        Responce responce;
        // Only GET uses get; POST, DELETE and PUT all go through post along with the urlencoded
        // flag.
        if (apiRequest.getType() == ApiRequest.TYPE_GET) {
            responce = httpClient.get(url, params, apiRequest.isKeepStream());
        } else {
            responce = httpClient.post(url, params, apiRequest.isUrlEnCode(), apiRequest.isKeepStream());
        }
        ApiResult apiResult = new ApiResult(url, apiRequest, this, responce, false);
        if (onRequestListener != null) {
            onRequestListener.onRequestEnd(httpClient, apiResult);
        }
        // Returns the listener's replacement if one was set, not necessarily the response just
        // received.
        return apiResult.getResponce();
    }

    /**
     * 传输异常、非2xx抛ResultException；方法返回Responce时原样返回；否则用JsonParser按TypeInfo解析响应体。
     *
     * @param responce 为null（请求被拦截）时返回null
     */
    public Object toResult(Responce responce) {
        if (responce == null) {
            return null;
        }
        // A response with a stored throwable throws even if its code is 2xx.
        if (responce.getThrowable() != null || !responce.isSuccessful()) {
            throw new ResultException(responce);
        }
        // The check is on the unwrapped type, so a method returning a registered wrapper of
        // Responce also gets the raw response.
        if (typeInfo.getType() == Responce.class) {
            return responce;
        }
        return jsonParser.jsonToObject(responce.toString(), typeInfo);
    }

    private static String withQueries(String url, Map<String, String> queries) {
        if (queries.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        // For example, url "/q?a=1" with queries {b: "x y"} gives "/q?a=1&b=x+y"; without a "?"
        // the first pair starts with "?".
        char separator = url.indexOf('?') >= 0 ? '&' : '?';
        try {
            for (Map.Entry<String, String> entry : queries.entrySet()) {
                sb.append(separator)
                        .append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
