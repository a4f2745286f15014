/*
 * Reads ValueAnimator's global duration scale through reflection and sets it to 1 only when it is
 * exactly 0, so animations run for their set duration. Any reflective failure, such as a missing
 * method, is logged as a warning and leaves the scale as it was. A scale such as 0.5 is also left
 * unchanged.
 */
package com.garvefen.hp.utils;

import android.animation.ValueAnimator;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * 开发者选项里"动画程序时长缩放"关闭时（缩放为 0），属性动画会直接跳到结束。
 * reset 把全局缩放恢复为 1，使进度动画按设定时长播放。
 */
public class AnimatorPlayTimeErrorUtil {

    private static final String TAG = "AnimatorPlayTimeError";

    private AnimatorPlayTimeErrorUtil() {
    }

    public static void reset() {
        try {
            Method getScale = ValueAnimator.class.getMethod("getDurationScale");
            float scale = (Float) getScale.invoke(null);
            if (scale == 0f) {
                Method setScale = ValueAnimator.class.getMethod("setDurationScale", float.class);
                setScale.invoke(null, 1f);
            }
        } catch (Exception e) {
            Log.w(TAG, "reset duration scale failed: " + e);
        }
    }
}
