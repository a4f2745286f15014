/*
 * Logging contract: one method per level, plus flush for buffered output.
 */
package com.garvefen.hp.logger;

public interface Logger {
    void v(String tag, String msg);

    void d(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);

    void flush();
}
