/*
 * Unchecked error that ApiTask.toResult throws for a failed response, keeping that response for
 * callers to inspect.
 */
package com.mivatec.lororutil.http.api;

import com.mivatec.lororutil.http.Responce;

/**
 * 请求失败：传输异常或非2xx响应。getResponce()为该次响应。
 */
public class ResultException extends RuntimeException {

    private final Responce responce;

    public ResultException(Responce responce) {
        // The message is the throwable's text when present, otherwise e.g. "http 404: " plus the
        // body text; the cause is that throwable or null.
        super(messageOf(responce), responce.getThrowable());
        this.responce = responce;
    }

    private static String messageOf(Responce responce) {
        if (responce.getThrowable() != null) {
            return String.valueOf(responce.getThrowable());
        }
        return "http " + responce.getCode() + ": " + responce;
    }

    public Responce getResponce() {
        return responce;
    }
}
