/*
 * Reports whether the foreground activity, as tracked by ActivityController, is one of three
 * binding screens.
 */
package com.garvefen.hp.utils;

import android.app.Activity;

import com.garvefen.hp.controller.ActivityController;

/**
 * 状态纠缠
 */
public class StateUtils {

    /**
     * 是否处于绑定状态
     * @return true, 处于状态流程的界面, false 不处于绑定界面
     */
    public static boolean isBinding() {
        Activity activity = ActivityController.getInstance().currentActivity();
        String name = activity.getComponentName().getShortClassName();
        // Matches by substring of the short class name, so any activity whose name contains one of
        // these strings also counts.
        if (name.contains("LinkWatchActivity")
                || name.contains("LinkTXJActivity")
                || name.contains("LinkTXJ3Activity")) {

            return true;
        } else {
            return false;
        }
    }
}
