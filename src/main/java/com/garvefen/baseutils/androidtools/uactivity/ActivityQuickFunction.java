/*
 * Checks whether an Activity is gone or going away. A null context, a Context that is not an
 * Activity, and a finishing or destroyed Activity all count as finishing, so callers can skip UI
 * work on them.
 */
package com.garvefen.baseutils.androidtools.uactivity;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

/**
 * Activity相关函数快速封装
 */
public class ActivityQuickFunction {

    public static boolean activityIsFinishing(Context context) {
        if (context == null) {
            return true;
        }
        try {
            // The cast throws ClassCastException for a Context that is not an Activity, and the
            // catch turns that into true.
            return activityIsFinishing((Activity) context);
        } catch (Exception e) {
            return true;
        }
    }

    public static boolean activityIsFinishing(Activity activity) {
        // isDestroyed exists only from API 17, so older devices check isFinishing alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                return true;
            }
        } else if (activity == null || activity.isFinishing()) {
            return true;
        }
        return false;
    }
}
