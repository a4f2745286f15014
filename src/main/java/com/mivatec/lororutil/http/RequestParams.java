/*
 * Collects what one HTTP request sends: form values (strings or FileBody) in insertion order,
 * headers, and an optional JSON body. Setters return the same instance for chaining, and the
 * getters hand out the live maps, so ApiClient's request builder and interceptors edit the same
 * state that ApiTask later passes to HttpClient.
 */
package com.mivatec.lororutil.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 请求参数：表单参数（字符串或FileBody）、请求头和可选的JSON请求体。
 * 同名参数/请求头后加的覆盖先加的；值为null的参数不发送。
 */
public class RequestParams {

    /**
     * LinkedHashMap keeps the order of first insertion; re-adding a key replaces its value without
     * moving it.
     */
    private final Map<String, Object> params = new LinkedHashMap<>();

    private final Map<String, String> headers = new LinkedHashMap<>();

    private String json;

    public RequestParams addParams(String key, String value) {
        return put(key, value);
    }

    public RequestParams addParams(String key, FileBody value) {
        return put(key, value);
    }

    /**
     * A null value removes the key, so addParams("a", "1") then addParams("a", null) leaves no "a"
     * at all rather than an empty value.
     */
    private RequestParams put(String key, Object value) {
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
        return this;
    }

    public RequestParams addHeader(String key, String value) {
        if (value == null) {
            headers.remove(key);
        } else {
            headers.put(key, value);
        }
        return this;
    }

    public String getHeader(String key) {
        return headers.get(key);
    }

    /**
     * 设置后请求体为这段JSON（application/json）
     */
    public void setJson(String json) {
        this.json = json;
    }

    public String getJson() {
        return json;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * @return 参数中有FileBody时需要以multipart发送
     */
    public boolean hasFile() {
        // A single FileBody value is enough to return true; an empty map gives false.
        for (Object value : params.values()) {
            if (value instanceof FileBody) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return (json != null ? "json=" + json : params.toString()) + " headers=" + headers;
    }
}
