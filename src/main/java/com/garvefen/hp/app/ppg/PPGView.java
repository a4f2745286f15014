/*
 * Callbacks for a PPG screen: decoded data, download and decode failures, and AF confirmation
 * results; onDecode defaults to doing nothing.
 */
package com.garvefen.hp.app.ppg;

import com.garvefen.hp.base.BaseView;

public interface PPGView extends BaseView{
    void onError(String msg);

    default void onDecode(float[][] fs){}

    void onDecodePpg(int[] data);

    void downLoadPpgFailed();

    void onDecodeError();

    void confirmAfSuccess(String info);

    void confirmAfFailure(String reason);
}
