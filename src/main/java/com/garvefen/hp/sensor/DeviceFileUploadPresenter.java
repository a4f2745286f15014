/*
 * Presenter that asks the server, through UploadModel, whether a device's logs need uploading, and
 * passes the returned parameters to the attached LogUploadView.
 */
package com.garvefen.hp.sensor;

import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.LogInfo;
import com.garvefen.hp.http.bean.response.UserParas;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.model.UploadModel;

public class DeviceFileUploadPresenter extends BasePresenter<LogUploadView> {

    DeviceFileUploadPresenter(LogUploadView view){
        attach(view);
    }


    /**
     * 判断当前日志是否需要上传
     */
    void isLogUpload(String deviceNumber, long lastCreateTime){
        // Sends the device number and the last log creation time; the request is composed with the
        // presenter's destroy-event transformer and runs with loading turned off.
        UploadModel.isLogUpload(deviceNumber,lastCreateTime).compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<UserParas<LogInfo>>>(this){
                    @Override
                    public void success(Result<UserParas<LogInfo>> result) {
                        // Reads result.result.userParas directly, so a success result must carry a
                        // non-null payload.
                        view().onIsUploadLog(result.result.userParas);
                    }
                }.withLoading(false));
    }


}
