/*
 * Static facade that sends every log call to one shared FileLogger with logcat echo off. It also
 * turns numeric encryption result codes into readable messages. Output follows FileLogger's
 * batching, so call flush() when the text must reach the file now.
 */
package com.garvefen.hp.logger;

import android.util.Log;

import com.garvefen.hp.XJKApplication;

public class XJKLog {

    /**
     * Built with false, so these calls write to the log file only, never to logcat.
     */
    private static final Logger LOGGER = new FileLogger(false);

    public static void v(String tag, String msg) {
        LOGGER.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        LOGGER.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        LOGGER.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        LOGGER.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        LOGGER.e(tag, msg);
    }

    /**
     * The stack trace text is appended directly after msg with no separator.
     */
    public static void e(String tag, String msg, Throwable tr) {
        LOGGER.e(tag, msg + Log.getStackTraceString(tr));
    }

    public static void flush() {
        LOGGER.flush();
    }

    /**
     * Maps each code from -1 to -7 to its own fixed message and any other value to a generic one,
     * then appends the number; for example, -3 logs the third message followed by "-3".
     */
    public static void logEncryptError(String tag, int result) {
        String error;
        switch (result) {
            case -1:
                error = "输入的中间包不是16的正倍数,result";
                break;
            case -2:
                error = "开始位置大于文件长度,result";
                break;
            case -3:
                error = "输入的文件是非加密文件,result";
                break;
            case -4:
                error = "输入的是加密的文件,result";
                break;
            case -5:
                error = "非ExampleCo文件,result";
                break;
            case -6:
                error = "开始位置小于文件头长度,result";
                break;
            case -7:
                error = "表示打开文件错,result";
                break;
            default:
                error = "错误编码,result";
                break;
        }
        // With encryption off the message goes to the file log; with it on, it goes only to logcat
        // through Log.i.
        if (!XJKApplication.enableEncypt) {
            i(tag, error + result);
        } else {
            Log.i(tag, error + result);
        }
    }
}
