/*
 * Static helpers that switch a view's clickable, focusable and enabled flags together and report
 * whether all three are on.
 */
package com.dalvovo.baseutils.AndroidTools.uViewTools;

import android.view.View;

public class ViewQuicklySet {
    public static void disableView(View v){
        v.setClickable(false);
        v.setFocusable(false);
        v.setEnabled(false);
    }

    public static void enableView(View v){
        v.setClickable(true);
        v.setFocusable(true);
        v.setEnabled(true);
    }

    public static void setViewEnable(View v,boolean b){
        v.setClickable(b);
        v.setFocusable(b);
        v.setEnabled(b);
    }

    /**
     * Returns true only when all three flags are set, so a view that is enabled but not clickable
     * counts as disabled.
     */
    public static boolean isEnable(View v){
        boolean clickableFlag = v.isClickable();
        boolean focusableFlag = v.isFocusable();
        boolean enableFlag = v.isEnabled();
        return clickableFlag&&focusableFlag&&enableFlag;
    }
}
