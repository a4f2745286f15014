/*
 * Sends the bound devices' JSON list of current-connection flags to the server. The activity calls
 * the instance method with the JSON it built, and that method reports the outcome to the attached
 * DialogStyleConnectionView. The static updateDeviceStatus builds the same JSON itself and only
 * logs, so it runs without a view. On success both paths ask DiseaseDetect to reload its
 * configuration from the server.
 */
package com.garvefen.hp.app.user;

import com.google.gson.Gson;
import com.garvefen.hp.app.diseasedetect.DiseaseDetect;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LocalModel;

import io.reactivex.observers.ResourceObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class DialogStyleConnectionPresenter extends BasePresenter<DialogStyleConnectionView> {
    private static String TAG = "DialogStyleConnectionPresenter";
    public DialogStyleConnectionPresenter(DialogStyleConnectionView view) {
        // Attaches the view so that view() in the handlers below can reach it.
        attach(view);
    }

    public void updateCurrentConnectionDeviceStatus(String jsonArray) {
        HttpEngine.api()
                .updateCurrentConnectionDeviceStatus(jsonArray)
                .compose(applyDestroyEvent())
                .subscribe(
                new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> result) {
                        // The server's result string goes to the view, then the disease-detection
                        // config is fetched again for the newly active device.
                        DialogStyleConnectionPresenter.this.view().onUpdateConnectionDeviceInfoSuccess(result.result);
                        DiseaseDetect.getInstance().getConfigFromServer(true, false);
                    }


                    @Override
                    public void failed(Result<String> result) {
                        // The base handler's failure handling runs first, then the view receives
                        // the server's reason.
                        super.failed(result);
                        DialogStyleConnectionPresenter.this.view().onUpdateConnectionDeviceInfoFailed(result.reason);
                    }

                }.withLoading(false)
        );



    }

    /**
     * 更新服务器本地保存的设备连接状态
     */
    public static void updateDeviceStatus(String currentConnectionDevice) {
        // Same construction as the activity's updateDeviceConnectionStatus: a device whose number
        // equals the argument is marked 1, all others 0, and an empty or null device list yields
        // "[]".
        List<DeviceInfo> deviceInfos = LocalModel.getAllBoundDevices();
        List<DialogStyleConnectionActivity.DeviceStateInfo> deviceStateInfoList = new ArrayList<>();
        if (deviceInfos != null && deviceInfos.size() > 0) {
            for (int i = 0; i < deviceInfos.size(); i++) {
                DeviceInfo deviceInfo = deviceInfos.get(i);
                DialogStyleConnectionActivity.DeviceStateInfo deviceStateInfo = new DialogStyleConnectionActivity.DeviceStateInfo();
                if (deviceInfo.number.equals(currentConnectionDevice)) {
                    deviceStateInfo.isCurrentConnectDevice = 1;
                } else {
                    deviceStateInfo.isCurrentConnectDevice = 0;
                }
                deviceStateInfo.userDeviceId = deviceInfo.userDeviceId;
                deviceStateInfoList.add(deviceStateInfo);
            }
        }
        String status = new Gson().toJson(deviceStateInfoList);
        HttpEngine.api().updateCurrentConnectionDeviceStatus(status)
                .subscribeOn(Schedulers.io())
                .subscribe(new ResourceObserver<Result<String>>() {
                    @Override
                    public void onNext(Result<String> result) {
                        XJKLog.i(TAG, result.toString());
                        // Only a successful result refreshes the disease-detection config; a
                        // failed one just logs its code.
                        if (result.isSuccess()){
                            DiseaseDetect.getInstance().getConfigFromServer(true, false);
                        }else {
                            XJKLog.i(TAG, "updateCurrentConnectionDeviceStatus fail:"+ result.code);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        // Errors are only logged, with a fallback text when the throwable is null.
                        XJKLog.i(TAG, "updateDeviceStatus:"+ (t!=null? t.getLocalizedMessage():"exception null"));
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

}
