/*
 * Two static checks on strings: whether one is null or empty, and whether the whole string is a
 * plain decimal number.
 */
package com.mivatec.lororutil.text;

import java.util.regex.Pattern;

/**
 * 文本判断
 */
public class TextUtil {

    /**
     * The whole string must match. "-3.5" and "42" pass, while "3.", ".5", "+1" and "1e3" fail.
     */
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    /**
     * @return null或空串
     */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * @return 是否为数字（整数或小数，可带负号）
     */
    public static boolean isNumber(String text) {
        return text != null && NUMBER.matcher(text).matches();
    }
}
