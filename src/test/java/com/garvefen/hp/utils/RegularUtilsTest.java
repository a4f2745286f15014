package com.garvefen.hp.utils;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The input checks the account and profile screens apply before they send anything. */
public class RegularUtilsTest {

    /** Login, registration, password reset and phone change: 11 digits starting with 1. */
    @Test
    public void phoneNumbers() {
        assertTrue(RegularUtils.isMobileNumber("13800000000"));
        assertTrue(RegularUtils.isPhone("19912345678"));
        for (String bad : new String[]{"1380000000", "138000000001", "23800000000", "1380000000a", "+8613800000"}) {
            assertFalse(bad, RegularUtils.isMobileNumber(bad));
            assertFalse(bad, RegularUtils.isPhone(bad));
        }
    }

    /** Passwords everywhere: 6 to 16 ASCII characters. */
    @Test
    public void passwords() {
        assertTrue(RegularUtils.isPwd("abc123"));
        assertTrue(RegularUtils.isPwd("A!b@c#d$e%f^g&h*"));
        assertFalse(RegularUtils.isPwd("abc12"));
        assertFalse(RegularUtils.isPwd("abcdefgh123456789"));
        assertFalse(RegularUtils.isPwd("密码密码密码"));
    }

    /** SMS codes: 4 digits. */
    @Test
    public void smsCodes() {
        assertTrue(RegularUtils.isSmsCode("0427"));
        assertFalse(RegularUtils.isSmsCode("427"));
        assertFalse(RegularUtils.isSmsCode("04271"));
        assertFalse(RegularUtils.isSmsCode("04a7"));
    }

    /** ID cards: 17 digits, then a digit or X (either case); the check digit is not verified. */
    @Test
    public void idCards() {
        assertTrue(RegularUtils.isIdcard("11010519491231003X"));
        assertTrue(RegularUtils.isIdcard("11010519491231003x"));
        assertTrue(RegularUtils.isIdcard("110105194912310020"));
        assertFalse(RegularUtils.isIdcard("11010519491231003"));
        assertFalse(RegularUtils.isIdcard("1101051949123100300"));
        assertFalse(RegularUtils.isIdcard("X10105194912310030"));
    }

    /** EditActivity: a name of 2 to 32 characters, a profession of 1 to 16. */
    @Test
    public void namesAndProfessions() {
        assertTrue(RegularUtils.isChineseName("王五"));
        assertFalse(RegularUtils.isChineseName("王"));
        assertFalse(RegularUtils.isChineseName(repeat("王", 33)));
        assertTrue(RegularUtils.isNickName("医"));
        assertTrue(RegularUtils.isNickName(repeat("医", 16)));
        assertFalse(RegularUtils.isNickName(""));
        assertFalse(RegularUtils.isNickName(repeat("医", 17)));
    }

    private static String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(s);
        }
        return sb.toString();
    }
}
