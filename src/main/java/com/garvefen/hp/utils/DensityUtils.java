/*
 * Converts dp, sp and millimetres to pixels, using the display metrics of a given context or of
 * the application instance.
 */
package com.garvefen.hp.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import com.garvefen.hp.XJKApplication;

/**
 * 尺寸换算
 */
public class DensityUtils {

    /**
     * 每英寸的毫米数
     */
    private static final float MM_PER_INCH = 25.4f;

    /**
     * 打印（PDF）时每毫米的像素数。A4 横向 297 x 210 mm 的报告页按此换算成位图，
     * 版面上方固定 420 px、下方 400 px，加上 6 行各 25 mm 的波形正好放下。
     */
    private static final float PRINTER_UNIT = 14f;

    private DensityUtils() {
    }

    public static float dp2px(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float sp2px(Context context, float sp) {
        // scaledDensity includes the user's font-size setting, so sp values follow it while dp
        // values do not.
        return sp * context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * 心电图网格单位：屏幕上 1 mm 对应的像素数（按横向物理像素密度）
     */
    public static float getEcgUnit(Context context) {
        // For example, xdpi 254 gives 254 / 25.4 = 10 px per mm.
        return context.getResources().getDisplayMetrics().xdpi / MM_PER_INCH;
    }

    /**
     * 打印单位：报告位图上 1 mm 对应的像素数
     */
    public static float getPrinterUnit() {
        // The fixed value fits the page: 210 mm x 14 gives 2940 px of height, and 420 + 400 + 6 x
        // 25 x 14 = 2920 px.
        return PRINTER_UNIT;
    }

    public static DisplayMetrics getDisplayMetrics() {
        return XJKApplication.getInstance().getResources().getDisplayMetrics();
    }
}
