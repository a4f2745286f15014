/*
 * Uploads a watch's MAC and firmware version to the server for an attached view, and tells that
 * view on success; only the success path is handled here.
 */
package com.garvefen.hp.sensor;

import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.model.UploadModel;

public class WatchVersionPresenter extends BasePresenter<WatchVersionView> {

    public WatchVersionPresenter(WatchVersionView view) {
        attach(view);
    }

    void uploadWatchVersion(String mac,String version){
        UploadModel.updateWatchVersion(mac,version)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this){
                    @Override
                    public void success(Result<String> result) {
                        // Called only on a successful result.
                        view().onSuccess();
                    }
                }.withLoading(false));
    }
}
