/*
 * Reports whether a Context or Activity should be treated as finished. Null, a Context that is not
 * an Activity, and an activity that is finishing or destroyed all count as finished, so callers
 * can skip UI work.
 */
package com.dalvovo.baseutils.AndroidTools.uActivity;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

/**
 * @Description: activity 快捷方法
 **/
public class ActivityQuickFunction {
    /**
     * 判断继承Context的对象是不是活着
     * @param context Activity
     * @return true 已经结束
     */
    public static boolean activityIsFinishing(Context context){
        // A null context counts as finished.
        if (context == null){
            return true;
        }
        try {
            // A non-Activity Context makes this cast throw ClassCastException, and the catch turns
            // that into true.
            Activity activity = (Activity) context;
            return activityIsFinishing(activity);
        } catch (Exception e ){
            return true;
        }
    }

    /**
     * 判断Activity是否已经结束
     * @param activity
     * @return true 已经结束
     */
    public static boolean activityIsFinishing(Activity activity){
        // isDestroyed exists only from API 17, so older devices check isFinishing alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if ( activity == null || activity.isDestroyed() || activity.isFinishing()) {
                return true;
            }
        } else {
            if ( activity == null || activity.isFinishing()) {
                return true;
            }
        }
        return false;
    }
}
