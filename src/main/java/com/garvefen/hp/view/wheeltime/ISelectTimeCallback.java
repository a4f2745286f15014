/*
 * Callback for when the selected date or time in a picker changes.
 */
package com.garvefen.hp.view.wheeltime;

/**
 * 日期选择回调接口
 */
public interface ISelectTimeCallback {
    void onTimeSelectChanged();
}
