/*
 * Exact float comparison helpers: NaN never equals itself, while -0f equals 0f.
 */
package com.garvefen.hp.utils;

public final class FloatUtils {

    public static boolean noEqual(float v1, float v2) {
        return !equal(v1, v2);
    }

    public static boolean equal(float v1, float v2) {
        return v1 == v2;
    }

}
