/*
 * Null-to-empty helpers. A null list becomes a new empty ArrayList and a null string becomes the
 * empty string, while non-null inputs come back as the same object.
 */
package com.garvefen.baseutils.javatools.uother;

import java.util.ArrayList;
import java.util.List;

/**
 * Object 处理相关静态工具类
 */
public class ObjectQuickFunction {

    /**
     * @return 为空时初始化空数组
     */
    public static <T> ArrayList<T> isNullInit(ArrayList<T> list) {
        return list == null ? new ArrayList<T>() : list;
    }

    /**
     * @return 为空时初始化空数组
     */
    public static <T> List<T> isNullInit(List<T> list) {
        return list == null ? new ArrayList<T>() : list;
    }


    public static String strEmpty(String str) {
        return str == null ? "" : str;
    }
}
