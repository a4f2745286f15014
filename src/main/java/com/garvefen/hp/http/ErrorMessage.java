/*
 * Turns a throwable into a small code and message for display. Common network failures get codes 1
 * to 4 with fixed texts; anything else gets -1 with the throwable's toString, or a fallback text
 * when the throwable is null.
 */
package com.garvefen.hp.http;

import com.mivatec.lororutil.http.Responce;
import com.mivatec.lororutil.http.api.ResultException;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class ErrorMessage {

    public static ErrorMessage obtain(Throwable throwable) {
        ErrorMessage msg = new ErrorMessage();
        // A ResultException is unwrapped to the throwable inside its Responce. That throwable may
        // be null, which leads to the fallback branch.
        if (throwable instanceof ResultException) {
            Responce responce = ((ResultException) throwable).getResponce();
            throwable = responce.getThrowable();
        }
        if (throwable instanceof UnknownHostException) {
            msg.code = 1;
            msg.message = "DNS解析异常";
        } else if (throwable instanceof ConnectException) {
            msg.code = 2;
            msg.message = "网络连接异常";
        } else if (throwable instanceof SocketTimeoutException) {
            msg.code = 3;
            msg.message = "网络连接超时";
        } else if (throwable instanceof SocketException) {
            msg.code = 4;
            msg.message = "网络请求取消";
        } else {
            msg.code = -1;
            msg.message = throwable != null ? throwable.toString() : "操作出错";
        }
        return msg;
    }

    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
