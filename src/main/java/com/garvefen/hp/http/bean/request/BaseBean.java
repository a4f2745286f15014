/*
 * Turns a request bean into a string form map by reflection over its own fields.
 */
package com.garvefen.hp.http.bean.request;

import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class BaseBean {
    public Map<String, String> form() {
        // Only fields declared on the runtime class itself are read; fields of any intermediate
        // superclass are left out.
        Field[] fields = getClass().getDeclaredFields();
        Map<String, String> result = new HashMap<>(16);
        for (Field field : fields) {
            try {
                // Static constants, transient fields and null values are skipped, so primitive
                // fields are always sent, an unset int as "0".
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                if (Modifier.isTransient(field.getModifiers())) {
                    continue;
                }
                // A non-public field throws IllegalAccessException here and is skipped with a
                // printed trace.
                Object value = field.get(this);
                if (value == null) {
                    continue;
                }
                String key = field.getName();
                SerializedName serializedName = field.getAnnotation(SerializedName.class);
                // An empty SerializedName value falls back to the Java field name.
                if (serializedName != null && serializedName.value().length() > 0) {
                    key = serializedName.value();
                }
                result.put(key, String.valueOf(value));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
