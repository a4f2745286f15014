/*
 * Static helpers that set a view's clickable, focusable and enabled flags together. isEnable
 * returns true only when all three are set, so a view with just one of them cleared elsewhere
 * reads as disabled.
 */
package com.garvefen.baseutils.androidtools.uviewtools;

import android.view.View;

public class ViewQuicklySet {
    public static void disableView(View view) {
        view.setClickable(false);
        view.setFocusable(false);
        view.setEnabled(false);
    }

    public static void enableView(View view) {
        view.setClickable(true);
        view.setFocusable(true);
        view.setEnabled(true);
    }

    public static void setViewEnable(View view, boolean enable) {
        view.setClickable(enable);
        view.setFocusable(enable);
        view.setEnabled(enable);
    }

    public static boolean isEnable(View view) {
        return view.isClickable() && view.isFocusable() && view.isEnabled();
    }
}
