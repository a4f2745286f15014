package com.garvefen.hp.utils;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The profile screens (CompleteUserInfoActivity, UserInfoActivity) take gender and birthday from the ID card number
 * that EditIdCardActivity accepted, and send them with the card.
 */
public class IdCardUtilsTest {

    @Test
    public void genderAndBirthdayComeFromEveryAcceptedCard() {
        // 第 17 位奇数为男（0），偶数为女（1）
        assertEquals(0, IdCardUtils.getGender("11010519491231003X"));
        assertEquals(1, IdCardUtils.getGender("110105194912310020"));
        assertEquals("1949-12-31", day("11010519491231003X"));
        // 格式合法、日期不存在的号码也给出生日：调用方不经检查就格式化它
        String impossible = "110105199913320011";
        assertTrue(RegularUtils.isIdcard(impossible));
        assertEquals("2000-02-01", day(impossible));
    }

    private static String day(String card) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(IdCardUtils.getBirthday(card));
    }
}
