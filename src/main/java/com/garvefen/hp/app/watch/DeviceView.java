/*
 * Callbacks that DevicePresenter uses to report the outcome of a watch-TXJ pairing check.
 */
package com.garvefen.hp.app.watch;

import com.garvefen.hp.base.BaseView;

public interface DeviceView extends BaseView {
    void onWatchTxjPair();

    /**
     * 设备未绑定,需先绑定
     */
    void needBindTxj(String reason);

    /**
     * 超过了绑定时限需要重新绑定
     */
    void unbindTxj(String reason);

}
