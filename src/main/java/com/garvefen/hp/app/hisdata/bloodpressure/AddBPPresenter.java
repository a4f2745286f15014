/*
 * Presenter that sends blood-pressure add and update requests through BPModel and reports success
 * to the attached AddBPView. Each request is bound to the presenter's destroy event through
 * applyDestroyEvent. Only the success path is handled here; other outcomes are left to
 * ObserverHandler.
 */
package com.garvefen.hp.app.hisdata.bloodpressure;

import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.BPInfo;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.model.BPModel;

/**
 * 实现血压的增加和更新
 */
class AddBPPresenter extends BasePresenter<AddBPView> {

    AddBPPresenter(AddBPView view) {
        attach(view);
    }

    /**
     * 添加血压
     *
     * @param measureTime  时间
     * @param lowPressure  低压
     * @param highPressure 高压
     */
    void addBloodPressure(String measureTime, int lowPressure, int highPressure) {
        BPModel.addBloodPressure(measureTime, lowPressure, highPressure)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> response) {
                        BPInfo info = new BPInfo();
                        // The server's result string becomes the new record's id, and the other
                        // fields come from the request arguments and the stored user id, so the
                        // caller gets a complete BPInfo without fetching it again.
                        info.bloodId = response.result;
                        info.userId = SharedUtils.getString("key_user_id");
                        info.measureTime = measureTime;
                        info.lowPressure = lowPressure;
                        info.highPressure = highPressure;
                        AddBPPresenter.this.view().onAddSuccess(info);
                    }
                });
    }

    /**
     * 修改血压
     *
     * @param mBPInfo 需要修改的血压数据
     */
    void updateBloodPressure(BPInfo mBPInfo) {
        BPModel.updateBloodPressure(mBPInfo.bloodId, mBPInfo.measureTime, mBPInfo.lowPressure, mBPInfo.highPressure)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> response) {
                        // The response body is not used; the caller's own object, which already
                        // holds the new values, is passed back.
                        AddBPPresenter.this.view().onUpdateSuccess(mBPInfo);
                    }
                });
    }
}
