package com.garvefen.hp.view.marqueeview;

import android.content.Context;

/**
 * 绘制用的数值工具
 */
public class Utils {

    private Utils() {
    }

    /**
     * dp 转 px，不取整
     */
    public static float dip2px(Context context, float dpValue) {
        return dpValue * context.getResources().getDisplayMetrics().density;
    }

    /**
     * 两数相除得到 double。float 先按其十进制写法转成 double，
     * 避免 0.1f 这类值带入的尾数误差；除数为 0 时与普通除法相同（Infinity / NaN）。
     */
    public static double divideDouble(float dividend, float divisor) {
        return Double.parseDouble(Float.toString(dividend)) / Double.parseDouble(Float.toString(divisor));
    }
}
