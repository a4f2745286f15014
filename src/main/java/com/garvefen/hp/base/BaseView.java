/*
 * Common UI contract for presenter views: toasts, error and loading dialogs, a coded data callback
 * and finishing the screen.
 */
package com.garvefen.hp.base;

import android.content.DialogInterface;

public interface BaseView {
    String SHOW_LOADING = "显示请稍后";

    void toast(String msg);

    void toast(int msgId);

    void showErrorDialog(int errorCode);

    void showErrorDialog(int errorCode, String msg);

    void showLoading();

    void showLoading(boolean cancelAble);

    void showLoading(String msg);

    void showLoading(String msg, boolean cancelAble);

    void dismissLoading();

    void showToastDialog(String title, DialogInterface.OnClickListener onClickListener);

    void onData(int code,Object data);

    void finish();

    /**
     * These default bodies are empty, so implementers override them only when needed.
     */
    default void updateView(String cmd) {}

    default void onTxjFileNotDownloadFromDevice(){}
}
