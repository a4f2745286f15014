/*
 * A Gson TypeAdapter that writes Integers as they are and reads loose JSON, so a bad or missing
 * number becomes 0 instead of failing the parse.
 */
package com.garvefen.hp.http;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Integer/int 的 Gson 适配器：null、空串或不是整数的值（如 "abc"、1.5、true）都读成 0，
 * 数字字符串（如 "12"）读成对应的整数。
 */
public class IntegerDefault0Adapter extends TypeAdapter<Integer> {

    @Override
    public void write(JsonWriter out, Integer value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value);
        }
    }

    @Override
    public Integer read(JsonReader in) throws IOException {
        JsonToken token = in.peek();
        // Numbers are also read as text, so 12 and "12" take the same path; trim lets " 12 "
        // parse, while 1.5 or 3000000000 fail parseInt and give 0.
        if (token == JsonToken.NUMBER || token == JsonToken.STRING) {
            String text = in.nextString().trim();
            try {
                return Integer.parseInt(text);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        // null、布尔、对象或数组
        in.skipValue();
        // The value is skipped first so the reader moves past it, a whole object or array
        // included, and the next field is read in step.
        return 0;
    }
}
