package com.dalvovo.baseutils.AndroidTools.uView.FreeCheckBox.listeners;

import android.view.View;

/**
 * Called after a tap has flipped the state. setChecked does not trigger it.
 */
public interface OnCheckedChangeListener {
    /**
     * 当触发按钮状态改变时
     *
     * @param checkBox 当前的按钮
     * @param status   按钮状态 checked
     */
    void onCheckedChanged(View checkBox, boolean status);
}
