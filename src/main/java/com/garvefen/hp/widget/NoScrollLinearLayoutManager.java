/*
 * LinearLayoutManager whose scrolling is off by default and can be switched on at runtime through
 * setScrollEnable.
 */
package com.garvefen.hp.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * 禁止滑动的Layout
 */
public class NoScrollLinearLayoutManager extends LinearLayoutManager {


    private boolean enableScroll;


    public NoScrollLinearLayoutManager(Context context) {
        super(context);
        enableScroll =false;
    }

    public void setScrollEnable(boolean bool) {
        enableScroll = bool;
    }

    @Override
    public boolean canScrollHorizontally() {
        // Scrolling needs both the flag and the base orientation, so a vertical manager still
        // cannot scroll horizontally when enabled.
        return enableScroll && super.canScrollHorizontally();
    }

    @Override
    public boolean canScrollVertically() {
        return enableScroll && super.canScrollVertically();
    }

}
