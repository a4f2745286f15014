/*
 * Converts text to an int or a long, and returns the caller's default instead of throwing on null,
 * blank, malformed or out-of-range input.
 */
package com.garvefen.hp.utils;

/**
 * 不抛异常的数字解析
 */
public class ParseUtils {

    private ParseUtils() {
    }

    /**
     * @return 解析结果；null、空串或非整数文本返回 defValue
     */
    public static int tryInt(String value, int defValue) {
        if (value == null) {
            return defValue;
        }
        try {
            // Trimming lets " 42 " parse as 42. An empty string, or a value too large for int such
            // as "3000000000", throws NumberFormatException and falls back to defValue.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /**
     * @return 解析结果；null、空串或非整数文本返回 defValue
     */
    public static long tryLong(String value, long defValue) {
        if (value == null) {
            return defValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }
}
