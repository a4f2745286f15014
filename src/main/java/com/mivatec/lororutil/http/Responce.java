/*
 * Mutable holder filled in for one HTTP exchange: status code, length, content type, headers, and
 * either the body text in the public result field or an open stream. ApiTask.toResult reads
 * getThrowable and isSuccessful to decide between throwing and parsing, and ResultException uses
 * toString in its message.
 */
package com.mivatec.lororutil.http;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * 一次HTTP请求的结果。非流请求的响应体已读成文本（result，getInputStream()为null）；
 * 保持流的请求（@KeepStream）成功时getInputStream()为未读取的响应流，由调用者读取并关闭。
 * 传输异常时throwable不为空。
 */
public class Responce {

    private int code;

    /**
     * Stays -1 until a length is set, which marks the length as unknown.
     */
    private long contentLength = -1;

    private String contentType;

    private Map<String, List<String>> headers;

    private InputStream inputStream;

    private Throwable throwable;

    /**
     * 响应体文本（非流响应）
     */
    public String result;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    /**
     * @return 2xx
     */
    public boolean isSuccessful() {
        // The range is 200 to 299 inclusive; the default code 0, left when nothing set a code,
        // counts as a failure.
        return code >= 200 && code < 300;
    }

    /**
     * @return 响应体文本，没有时为空串
     */
    @Override
    public String toString() {
        // Never returns null, so the JSON parser and error messages get "" for an absent body.
        return result == null ? "" : result;
    }
}
