/*
 * Validates user-entered strings against fixed regular expressions. Every check compiles its
 * pattern on each call and uses matches(), so the whole string must fit, not just part of it.
 */
package com.garvefen.hp.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegularUtils {

    private static final String TAG = "RegularUtils";
    /**
     * Seventeen digits followed by one digit or an x in either case, eighteen characters in all.
     */
    private static final String IDCARD_COMPILE = "[0-9]{17}([0-9]|x|X)";
    /**
     * Six to sixteen characters, each in the ASCII range 0x00 to 0x7F.
     */
    private static final String PSW_COMPILE = "[\\x00-\\x7F]{6,16}";
    /**
     * Any two to thirty-two characters other than line terminators; nothing restricts the script.
     */
    private static final String CHINESE_NAME_COMPILE = ".{2,32}";
    private static final String NICK_NAME_COMPILE = ".{1,16}";
    private static final String MOBILE_NUMBER_COMPILE = "[0-9]{11}";
    private static final String SMS_CODE_COMPILE = "[0-9]{4}";
    private static final String NUMBER_COMPILE = "[0-9]{1,}";
    /**
     * Digits, an optional single dot, then optional digits: "12" and "12." match, ".5" does not.
     */
    private static final String FLOAT_COMPILE = "[0-9]{1,}[.]{0,1}[0-9]{0,}";
    private static final String HEIGHT_COMPILE = "[0-9]{2,3}";
    /**
     * An 11-character string starting with 1 and followed by ten digits.
     */
    public static final String REGEX_MOBILE="(^[1][0-9]{10})";


    private RegularUtils() {
    }


    public static boolean isIdcard(String idcard) {
        Pattern pattern = Pattern.compile(IDCARD_COMPILE);
        Matcher matcher = pattern.matcher(idcard);
        return matcher.matches();
    }


    public static boolean isPwd(String pwd) {
        Pattern pattern = Pattern.compile(PSW_COMPILE);
        Matcher matcher = pattern.matcher(pwd);
        return matcher.matches();
    }


    public static boolean isChineseName(String chineseName) {
        Pattern pattern = Pattern.compile(CHINESE_NAME_COMPILE);
        Matcher matcher = pattern.matcher(chineseName);
        return matcher.matches();
    }

    public static boolean isNickName(String nickname) {
        Pattern pattern = Pattern.compile(NICK_NAME_COMPILE);
        Matcher matcher = pattern.matcher(nickname);
        return matcher.matches();
    }

    public static boolean isMobileNumber(String mobileNumber) {
        Pattern pattern = Pattern.compile(MOBILE_NUMBER_COMPILE);
        Matcher matcher = pattern.matcher(mobileNumber);
        // Both checks must pass: exactly eleven digits and a leading 1. The non-short-circuit &
        // evaluates isPhone even when the first test fails.
        return matcher.matches() & isPhone(mobileNumber);
    }


    public static boolean isSmsCode(String smsCode) {
        Pattern pattern = Pattern.compile(SMS_CODE_COMPILE);
        Matcher matcher = pattern.matcher(smsCode);
        return matcher.matches();
    }

    public static boolean isNumber(String number) {
        Pattern pattern = Pattern.compile(NUMBER_COMPILE);
        Matcher matcher = pattern.matcher(number);
        return matcher.matches();
    }

    public static boolean isFloat(String number) {
        Pattern pattern = Pattern.compile(FLOAT_COMPILE);
        Matcher of = pattern.matcher(number);
        return of.matches();
    }

    public static boolean isHeight(String sheight) {
        Pattern pattern = Pattern.compile(HEIGHT_COMPILE);
        Matcher of = pattern.matcher(sheight);
        return of.matches();
    }

    //判断手机号位数是否正确
    public static boolean isPhone(String phoneNumber) {
        if (Pattern.matches(REGEX_MOBILE, phoneNumber)) {
            return true;
        }
        return false;
    }

    /**
     * Either RXD_ plus eight digits, or R plus twelve digits; the test variant also allows letters
     * among those twelve characters.
     */
    public static final String TXJ_PATTERN = "(RXD_[0-9]{8}|R[0-9]{12})";
    public static final String TXJ_PATTERN_TEST = "(RXD_[0-9]{8}|R[0-9a-zA-Z]{12})";
}
