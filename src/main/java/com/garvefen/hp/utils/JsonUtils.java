/*
 * Wraps one shared Gson instance for converting objects to and from JSON, plus two list parsers
 * for AF and beat-disease results. Both list parsers go through parseList, which turns empty
 * input, a null result or a parse error into a new empty ArrayList, so callers can iterate without
 * null checks.
 */
package com.garvefen.hp.utils;

import android.text.TextUtils;

import com.garvefen.hp.entity.AFResult;
import com.garvefen.hp.http.bean.response.BeatDisease;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Gson 封装
 */
public class JsonUtils {

    /**
     * Gson instances are thread-safe, so one static instance serves every call.
     */
    private static final Gson GSON = new Gson();

    private JsonUtils() {
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static <T> T fromJson(String json, Type type) {
        return GSON.fromJson(json, type);
    }

    /**
     * 解析 AF（房颤）区间列表。
     * 调用方传入的是疾病列表 JSON 去掉全部双引号后的文本，如 [{rhythmDistype:1,start:512,end:2048}]，
     * Gson 的宽松模式可直接解析这种无引号的键和值。
     *
     * @return 空文本或无法解析时返回空列表，不返回 null
     */
    public static List<AFResult> getAfList(String json) {
        return parseList(json, new TypeToken<List<AFResult>>() {
        }.getType());
    }

    /**
     * 解析 PVC 等心搏异常列表，输入格式同 getAfList，如 [{cBeatsDisType:PVC,begin:300,heartCount:2}]
     *
     * @return 空文本或无法解析时返回空列表，不返回 null
     */
    public static List<BeatDisease> getPvcList(String json) {
        return parseList(json, new TypeToken<List<BeatDisease>>() {
        }.getType());
    }

    private static <T> List<T> parseList(String json, Type type) {
        if (TextUtils.isEmpty(json)) {
            return new ArrayList<>();
        }
        try {
            // The TypeToken type carries the element class, so Gson builds AFResult or BeatDisease
            // objects rather than maps.
            List<T> list = GSON.fromJson(json, type);
            return list != null ? list : new ArrayList<T>();
        } catch (JsonParseException e) {
            return new ArrayList<>();
        }
    }
}
