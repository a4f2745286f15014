/*
 * Plain data holder for one logged request: id, tag, url, parameters, result and code.
 */
package com.garvefen.baseutils.debuger;

public class Debug {
    public long id;
    public String tag, url, parmas, result;
    public int code;
}
