/*
 * Fluent condition builder in which every method returns a Where, so calls can chain. Variants
 * take a key and value, a key with a comparison string and value, a nested OnWhere callback, or a
 * key with a list or array of values optionally qualified by a table name.
 */
package com.mivatec.lororutil.sql;

import java.util.List;

public interface Where {

    Where where(String key, Object value);

    Where where(String key, String judge, Object value);

    Where where(OnWhere where);

    Where whereOr(String key, Object value);

    Where whereOr(String key, String judge, Object value);

    Where whereOr(OnWhere where);

    /**
     * Takes a boolean flag together with an OnWhere callback.
     */
    Where when(boolean correct, OnWhere where);

    Where whereIn(String key, List<?> is);

    Where whereIn(String key, Object[] is);

    Where whereIn(String table, String key, List<?> is);

    Where whereIn(String table, String key, Object[] is);

    Where whereOrIn(String key, List<?> is);

    Where whereOrIn(String key, Object[] is);

    Where whereOrIn(String table, String key, List<?> is);

    Where whereOrIn(String table, String key, Object[] is);

    /**
     * Callback handed a Where, so a group of conditions can be built inside a nested call.
     */
    interface OnWhere {
        void where(Where w);
    }
}
