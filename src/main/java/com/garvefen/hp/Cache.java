/*
 * Keeps a static, thread-safe key-value map for the life of the process. put never stores null;
 * getLong turns any stored Number into a long.
 */
package com.garvefen.hp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 进程内内存缓存（不落盘，进程结束即清空）。put 一个 null 值即删除该项。
 */
public class Cache {

    /**
     * ConcurrentHashMap rejects null keys and null values with NullPointerException. That is why
     * put maps a null value to remove, and why a null key throws here.
     */
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    private Cache() {
    }

    public static void put(String key, Object value) {
        if (value == null) {
            CACHE.remove(key);
        } else {
            CACHE.put(key, value);
        }
    }

    public static Object get(String key) {
        return CACHE.get(key);
    }

    /**
     * 没有该项或该项不是数字时返回 defValue
     */
    public static long getLong(String key, long defValue) {
        Object value = CACHE.get(key);
        // Any Number type works. For example, an Integer 5 gives 5L and a Double 2.9 gives 2L
        // (truncated); a String "5" gives defValue.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return defValue;
    }
}
