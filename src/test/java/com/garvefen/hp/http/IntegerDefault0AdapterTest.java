/*
 * Builds a Gson with IntegerDefault0Adapter registered for both Integer and int, plus the app's
 * date format. It reads one Result<List<BeatDisease>> whose number fields hold an empty string, a
 * non-numeric string, null, a fraction, numeric strings and plain numbers. Each field must come
 * out as its integer or 0.
 */
package com.garvefen.hp.http;

import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.BeatDisease;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The Integer/int reading rule of the Gson that XJKApplication.setMivatecUtil gives the HTTP library.
 */
public class IntegerDefault0AdapterTest {

    @Test
    public void emptyOrInvalidNumbersReadAsZero() {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .registerTypeAdapter(Integer.class, new IntegerDefault0Adapter())
                .registerTypeAdapter(int.class, new IntegerDefault0Adapter())
                .create();
        // The first item's begin is non-numeric, its heartCount is a numeric string and its
        // cBeatsDisCount is null. The second item's begin is 1.5, its heartCount is a plain number
        // and its cBeatsDisCount is a numeric string.
        String json = "{\"code\":\"\",\"reason\":\"r\",\"result\":["
                + "{\"begin\":\"abc\",\"heartCount\":\"7\",\"cBeatsDisCount\":null},"
                + "{\"begin\":1.5,\"heartCount\":12,\"cBeatsDisCount\":\"3\"}]}";

        Result<List<BeatDisease>> r = gson.fromJson(json, new TypeToken<Result<List<BeatDisease>>>() {
        }.getType());

        // An empty string for code reads as 0 instead of throwing.
        assertEquals(0, r.code);
        BeatDisease first = r.result.get(0);
        assertEquals(Integer.valueOf(0), first.begin);
        assertEquals(Integer.valueOf(7), first.heartCount);
        // A JSON null also becomes 0, not a null Integer.
        assertEquals(Integer.valueOf(0), first.cBeatsDisCount);
        BeatDisease second = r.result.get(1);
        // 1.5 becomes 0 rather than being truncated to 1, so any non-integer value reads as 0.
        assertEquals(Integer.valueOf(0), second.begin);
        assertEquals(Integer.valueOf(12), second.heartCount);
        assertEquals(Integer.valueOf(3), second.cBeatsDisCount);
    }
}
