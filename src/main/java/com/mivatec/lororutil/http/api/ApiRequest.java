/*
 * Mutable description of one call, built by ApiClient.buildRequest and passed to
 * OnRequestListener.onRequestBegin before ApiTask sends it. ApiTask reads getUrl, the queries, the
 * type and the flags to send it; intercept and useTimes carry state across repeated request()
 * calls on the same task.
 */
package com.mivatec.lororutil.http.api;

import com.mivatec.lororutil.http.RequestParams;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 由接口方法的注解和参数生成的请求，拦截器可在onRequestBegin中修改它。
 * 地址为 baseUrl + 路径（直接拼接）；有@Url参数时为该地址。
 */
public class ApiRequest {

    /**
     * ApiTask sends TYPE_GET with get and every other value through post.
     */
    public static final int TYPE_GET = 1;
    public static final int TYPE_POST = 2;
    public static final int TYPE_DELETE = 3;
    public static final int TYPE_PUT = 4;

    private String baseUrl;

    private final String method;

    private String url;

    private final int type;

    private final RequestParams params;

    private final Map<String, String> queries = new LinkedHashMap<>();

    private boolean keepStream;

    private boolean urlEnCode;

    private boolean intercept;

    private int useTimes;

    public ApiRequest(String baseUrl, String method, int type, RequestParams params) {
        this.baseUrl = baseUrl;
        this.method = method;
        this.type = type;
        this.params = params;
    }

    public RequestParams getParams() {
        return params;
    }

    /**
     * @return 完整地址（不含@Query参数）
     */
    public String getUrl() {
        // An explicit URL replaces baseUrl + path entirely: baseUrl "/api" and path "/user" give
        // "/api/user", but after setUrl("/other") the result is "/other".
        if (url != null) {
            return url;
        }
        return baseUrl + method;
    }

    /**
     * 用@Url给出的完整地址替代 baseUrl + 路径
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return 注解中的接口路径
     */
    public String getMethod() {
        return method;
    }

    /**
     * @return 1 GET，2 POST，3 DELETE，4 PUT
     */
    public int getType() {
        return type;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public Map<String, String> getQueries() {
        return queries;
    }

    public boolean isKeepStream() {
        return keepStream;
    }

    public void setKeepStream(boolean keepStream) {
        this.keepStream = keepStream;
    }

    public boolean isUrlEnCode() {
        return urlEnCode;
    }

    public void setUrlEnCode(boolean urlEnCode) {
        this.urlEnCode = urlEnCode;
    }

    /**
     * 拦截本次请求：不发送，ApiTask.request()返回null
     */
    public void intercept() {
        intercept = true;
    }

    public boolean isIntercept() {
        return intercept;
    }

    /**
     * @return 本请求已发起的次数（含重试）
     */
    public int getUseTimes() {
        return useTimes;
    }

    /**
     * Runs at the start of every ApiTask.request(): it counts the attempt and clears an intercept
     * left from a previous attempt, so each retry runs the listeners afresh.
     */
    void beginUse() {
        useTimes++;
        intercept = false;
    }
}
