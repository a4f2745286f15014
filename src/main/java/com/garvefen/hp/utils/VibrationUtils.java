/*
 * Vibrates once for a given time, using the call that the running Android version supports.
 */
package com.garvefen.hp.utils;

import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * 振动
 */
public class VibrationUtils {

    private VibrationUtils() {
    }

    /**
     * 以默认强度振动 milliseconds 毫秒（需要 VIBRATE 权限）
     */
    public static void vibrate(Vibrator vibrator, int milliseconds) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 on, the duration is wrapped in a one-shot VibrationEffect, which rejects
            // a duration of 0 or less. Older versions take the milliseconds directly.
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(milliseconds);
        }
    }
}
