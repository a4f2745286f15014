/*
 * Callback that receives the view whose checked state changed and its new state.
 */
package com.garvefen.baseutils.androidtools.uview.freecheckbox.listeners;

import android.view.View;

/**
 * CheckBox选择事件监听
 */
public interface OnCheckedChangeListener {

    void onCheckedChanged(View view, boolean isChecked);

}
