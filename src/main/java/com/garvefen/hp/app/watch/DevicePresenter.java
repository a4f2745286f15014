/*
 * Asks the server whether a watch with the given device code has a paired TXJ in use, and routes
 * the reply to a DeviceView. The request is scoped to the presenter's destroy event, so it runs on
 * an IO thread, is delivered on the main thread and is cut off once onDestroy fires. Failure codes
 * decide which view callback runs.
 */
package com.garvefen.hp.app.watch;

import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.WatchTXJPairUsing;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.model.UserModel;

public class DevicePresenter extends BasePresenter<DeviceView> {
    public static final int CHECK_TXJ3_IS_BIND = 20206;
    public static final int CHECK_TXJ_IS_BIND = 20216;
    /**
     * 超过了绑定时限需要重新绑定  弹窗
     */
    public static final int EXCEED_TIME_REBIND = 20213;
    /**
     * 设备未绑定,需先绑定   弹窗
     */
    public static final int TXJ_BIND_FIRST = 20214;
    /**
     * 指定设备未绑定，需先绑定自己名下的设备    弹窗
     */
    public static final int SPECIFY_TXJ_BIND_FIRST = 20215;

    public DevicePresenter(DeviceView view) {
        // Holds the view only weakly, so the presenter does not keep the screen alive.
        attach(view);
    }

    public void queryWatchTXJPairUsing(String deviceCode) {
        UserModel.queryWatchTxjPairUsing(deviceCode)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<WatchTXJPairUsing>>(this) {
                    @Override
                    public void success(Result<WatchTXJPairUsing> result) {
                        DevicePresenter.this.view().onWatchTxjPair();
                    }

                    @Override
                    public void failed(Result<WatchTXJPairUsing> result) {
                        super.failed(result);
                        // Code 20213 (bind time limit passed) and code 20215 (the device is not
                        // under this account) both lead to unbinding. Code 20214 asks for a fresh
                        // bind. Any other code only shows the reason text, and the base failure
                        // handling always runs first.
                        if (result.code == EXCEED_TIME_REBIND || result.code == SPECIFY_TXJ_BIND_FIRST) {
                            DevicePresenter.this.view().unbindTxj(result.reason);
                        } else if (result.code == TXJ_BIND_FIRST) {
                            DevicePresenter.this.view().needBindTxj(result.reason);
                        } else {
                            DevicePresenter.this.view().toast(result.reason);
                        }
                    }

                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                    }
                });
    }
}
