/*
 * Builds a bind request for a device from its name and posts it to the server, reporting the
 * outcome through OnResult. The device name picks a type and model code, and canCover sets
 * isBound. Manufacturer or production mode then forces isBound to 1 regardless of canCover. The
 * request runs through the caller's transformer and is watched by an ObserverHandler tied to
 * baseView with the loading indicator off. Success, failure and error each hand the same request
 * object back, so the caller can read what was sent.
 */
package com.garvefen.hp.device;

import android.text.TextUtils;

import com.garvefen.hp.Config;
import com.garvefen.hp.base.BaseView;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.request.BindWatchBean;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.logger.XJKLog;

import io.reactivex.ObservableTransformer;

public class DeviceUtils {
    private static final String TAG = DeviceUtils.class.getSimpleName();

    public static void bind(String deviceName, boolean canCover, BaseView baseView, ObservableTransformer<Result<String>, Result<String>> transformer, OnResult onResult) {
        // Short form with no address or version; both of those fields are sent as null.
        bind(deviceName, null, null, canCover, baseView, transformer, onResult);
    }

    /**
     * 绑定设备
     *
     * @param deviceName 设备名称或ID
     * @param canCover   true 时以 isBound=1 提交
     */
    public static void bind(String deviceName, String address, String version, boolean canCover, BaseView baseView, ObservableTransformer<Result<String>, Result<String>> transformer, OnResult onResult) {
        XJKLog.i(TAG, "bind:" + deviceName);
        // An empty name returns before any request is made, and onResult is never called.
        if (TextUtils.isEmpty(deviceName))
            return;

        final BindWatchBean bindWatchBean = new BindWatchBean();
        // A type outside these four leaves type and model at BindWatchBean's defaults; for
        // example, a JKCARE name yields type 1 and model jkcare.
        int deviceID = XJKDevice.getDeviceTypeById(deviceName);

        if (deviceID == XJKDevice.XJK_DEVICE_JKWEAR) {
            bindWatchBean.type = 0;
            bindWatchBean.model = "jkwear";
        } else if (deviceID == XJKDevice.XJK_DEVICE_JKCARE) {
            bindWatchBean.type = 1;
            bindWatchBean.model = "jkcare";
        } else if (deviceID == XJKDevice.XJK_DEVICE_TXJ_RXD) {
            bindWatchBean.type = 2;
            bindWatchBean.model = "txj";
        } else if (deviceID == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
            bindWatchBean.type = 3;
            bindWatchBean.model = "jka";
        }

        if (canCover)
            bindWatchBean.isBound = 1;
        else
            bindWatchBean.isBound = 0;


        // Runs after the canCover choice, so it overrides a false canCover.
        if (Config.isManufacturer() || DebugController.beProducMode) {
            bindWatchBean.isBound = 1;
        }

        bindWatchBean.mactype = 0;
        bindWatchBean.name = deviceName;
        bindWatchBean.address = address;
        // Name and number both carry the same deviceName string.
        bindWatchBean.number = deviceName;
        bindWatchBean.version = version;

        // superType is set only in debug builds whose configured server URL contains one specific
        // host.
        if (Config.isDebug() && Config.URL().contains("192.168.2.68")) {
            bindWatchBean.superType = 1;
        }

        HttpEngine.api().boundWatch(bindWatchBean.form())
                .compose(transformer)
                .subscribe(new ObserverHandler<Result<String>>(baseView) {

                    @Override
                    public void success(Result<String> resp) {
                        if (onResult != null)
                            onResult.onSuccess(bindWatchBean, resp);
                    }

                    @Override
                    public void failed(Result<String> resp) {
                        XJKLog.i(TAG, "绑定失败:" + (resp == null ? "" : resp.reason));
                        if (onResult != null)
                            onResult.onFail(bindWatchBean, resp);
                    }

                    @Override
                    public void error(Throwable e) {
                        // super.error runs first, so ObserverHandler's own error handling happens
                        // before the caller is notified.
                        super.error(e);
                        if (onResult != null)
                            onResult.onError(bindWatchBean, e);
                    }
                }.withLoading(false));
    }

    public interface OnResult {
        void onSuccess(BindWatchBean bindWatchBean, Result<String> resultResult);

        void onFail(BindWatchBean bindWatchBean, Result<String> resultResult);

        void onError(BindWatchBean bindWatchBean, Throwable thr);
    }
}
