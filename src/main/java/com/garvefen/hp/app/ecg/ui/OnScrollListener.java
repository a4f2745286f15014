/*
 * Callback for a scroll position given as a double, with three load-direction constants.
 */
package com.garvefen.hp.app.ecg.ui;

public interface OnScrollListener {
    int LOAD_BEFORE = -1;
    int LOAD_CURRENT = 0;
    int LOAD_AFTER = 1;

    void onScrollPoint(double point);
}
