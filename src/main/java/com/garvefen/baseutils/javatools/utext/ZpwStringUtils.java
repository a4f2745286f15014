/*
 * String helpers that remove a last character, test for emptiness, join a list with a separator
 * and split a string back into a list. The join methods append the separator after every item and
 * then cut off the final one. The object variants pass each element or piece through a callback
 * supplied by the caller. Null lists, strings, separators and callbacks lead to an empty string,
 * an empty list or an empty separator instead of an exception.
 */
package com.garvefen.baseutils.javatools.utext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 字符串处理工具类(包含列表拼接, 列表解拼)
 */
public class ZpwStringUtils {

    /**
     * 截取StringBuilder的末尾字符
     */
    public static String getRidLastChar(StringBuilder sb) {
        if (sb == null) {
            return "";
        }
        // An empty builder is returned as it is; otherwise "a,b," becomes "a,b".
        return sb.length() != 0 ? sb.substring(0, sb.length() - 1) : sb.toString();
    }

    public static String getRidLastChar(String pStr) {
        if (pStr == null) {
            return "";
        }
        return getRidLastChar(new StringBuilder(pStr));
    }


    /**
     * str为空判断只能判断null和空串,不能判断多余空格的字符串
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }


    /**
     * 额外判断空格
     */
    public static boolean isEmptyTrim(String str) {
        return str == null || str.replaceAll(" ", "").replaceAll("　", "").replaceAll("\r", "").replaceAll("\n", "").length() == 0;
    }


    /**
     * 拼接字符串
     */
    public static String compoundString(List<String> pList, String pSplit) {
        // A null or empty separator joins the items with nothing between them.
        if (isEmpty(pSplit)) {
            pSplit = "";
        }
        if (pList == null || pList.size() == 0) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            for (String str : pList) {
                sb.append(str).append(pSplit);
            }
            // Drops the separator added after the last item: [a,b] with "," builds "a,b," and
            // returns "a,b".
            return sb.substring(0, sb.length() - pSplit.length());
        }
    }

    public interface OnExtractCharListener<T> {
        String onExtractObj(T pObj);
    }

    /***
     * 将对象拼接成字符串
     */
    public static <T> String compoundStringByObject(List<T> pList, String pSplit, final OnExtractCharListener<T> pCharListener) {
        // Without an extractor there is nothing to join, so the result is empty.
        if (pCharListener == null) {
            return "";
        }

        if (isEmpty(pSplit)) {
            pSplit = "";
        }
        if (pList == null || pList.size() == 0) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            for (T item : pList) {
                // A null returned by the extractor is appended as the text null.
                sb.append(pCharListener.onExtractObj(item)).append(pSplit);
            }
            return sb.substring(0, sb.length() - pSplit.length());
        }
    }


    /**
     * 根据分隔符 分隔字符串
     */
    public static List<String> splitStrToArray(String pStr, String pSplit) {
        // With an empty separator, split breaks the string between every character.
        if (isEmpty(pSplit)) {
            pSplit = "";
        }

        if (isEmpty(pStr)) {
            return new ArrayList<>();
        } else {
            // split reads the separator as a regular expression and drops trailing empty pieces,
            // so "a,b,," gives [a,b]. The list from Arrays.asList is fixed-size, unlike the new
            // ArrayList returned for empty input.
            return Arrays.asList(pStr.split(pSplit));
        }
    }

    public interface OnResualtManagerCallback<T> {
        T conver(String pStr);
    }


    /**
     * 根据分隔符 分隔字符串
     */
    public static <T> List<T> splitStrToArray(String pStr, String pSplit, OnResualtManagerCallback<T> pCallback) {

        // Without a converter no result can be built, so an empty list is returned.
        if (pCallback == null) {
            return new ArrayList<>();
        }

        if (isEmpty(pSplit)) {
            pSplit = "";
        }

        if (isEmpty(pStr)) {
            return new ArrayList<>();
        } else {
            List<String> list = Arrays.asList(pStr.split(pSplit));
            List<T> resultList = new ArrayList<>();
            for (String str : list) {
                // Each piece is converted in order, and the callback's result is stored exactly as
                // returned, null included.
                resultList.add(pCallback.conver(str));
            }
            return resultList;
        }
    }


}
