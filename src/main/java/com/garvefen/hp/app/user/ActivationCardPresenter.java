/*
 * Presenter for the VIP card screen that turns the view's actions into VipModel requests and
 * reports back through the attached ActivationCardView. Each request is composed with
 * applyDestroyEvent and subscribed with an ObserverHandler built on this presenter, so all
 * requests share the same lifecycle binding and default result handling.
 */
package com.garvefen.hp.app.user;

import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.VipModel;

public class ActivationCardPresenter extends BasePresenter<ActivationCardView> {

    public ActivationCardPresenter(ActivationCardView view) {
        attach(view);
    }

    /** 激活会员卡
     * @param deviceId 激活卡的设备ID
     * */
    void activationVipCard(String userId, String deviceId, int status, int deviceType, int source) {
        // Only success is overridden here. The view therefore hears about activation only when it
        // succeeds, and failures or errors are left to ObserverHandler's default handling.
        VipModel.activationVipCard(userId, deviceId, status, deviceType, source)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> info) {
                        view().onActivationSuccess();
                    }
                });
    }

    /** 非会员升级会员，更新ECG状态 */
    void updateEcgForUpgradevip(final String ecgId, final String orderId){
        // The outcome is never reported to the view. Success does nothing, while failure and error
        // first run the default handling and then log their reason.
        VipModel.updateEcgForUpgradevip(ecgId, orderId)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void failed(Result<String> info) {
                        super.failed(info);
                        XJKLog.d(tag, "非会员升级会员ECG状态修改失败，失败原因 = " + info.reason);
                    }

                    @Override
                    public void success(Result<String> info) {

                    }

                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                        XJKLog.d(tag, "非会员升级会员ECG状态修改错误，错误原因 = " + e.getMessage());
                    }
                });
    }

}
