package com.garvefen.hp.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 18 位居民身份证号解析：第 7~14 位为出生日期 yyyyMMdd，第 17 位为顺序码（奇数男、偶数女）。
 * 调用方已用 RegularUtils.isIdcard 校验过格式。
 */
public class IdCardUtils {

    /**
     * 与 UserInfo.sex 一致：0 男，1 女
     */
    private static final int MAN = 0;
    private static final int WOMAN = 1;

    private IdCardUtils() {
    }

    /**
     * @return 0 男，1 女
     */
    public static int getGender(String idCard) {
        int sequence = idCard.charAt(16) - '0';
        return sequence % 2 == 1 ? MAN : WOMAN;
    }

    /**
     * 调用方直接格式化结果，格式合法的号码都要给出日期：日期不存在（如 19991332）时按日历顺延（2000-02-01）。
     *
     * @return 出生日期；第 7~14 位不是数字时为 null
     */
    public static Date getBirthday(String idCard) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        try {
            return format.parse(idCard.substring(6, 14));
        } catch (ParseException e) {
            return null;
        }
    }
}
