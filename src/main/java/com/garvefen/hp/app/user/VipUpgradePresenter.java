/*
 * Drives the VIP renewal and upgrade flow for a VIPUpgradeView: it fetches renewal options,
 * creates an upgrade order, confirms payment and updates the ECG setting when a non-member
 * upgrades. Each call wraps a VipModel observable with applyDestroyEvent and subscribes with an
 * ObserverHandler. On success that handler passes result.result to the matching view method.
 */
package com.garvefen.hp.app.user;

import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.PaySuccessOrderInfo;
import com.garvefen.hp.http.bean.response.RenewInfo;
import com.garvefen.hp.http.bean.response.VipUpgradeOrderInfo;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.VipModel;

import java.util.ArrayList;

public class VipUpgradePresenter extends BasePresenter<VIPUpgradeView> {

    public VipUpgradePresenter(VIPUpgradeView view) {
        attach(view);
    }

    /**
     * 获得会员续费列表
     * @param userId
     */
    void queryRenewList(String userId){
        VipModel.queryRenewList(userId)
                .compose(this.<Result<ArrayList<RenewInfo>>>applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<ArrayList<RenewInfo>>>(this) {

                    @Override
                    public void success(Result<ArrayList<RenewInfo>> result) {
                        // Only success is overridden, so failures and errors fall to the default
                        // ObserverHandler handling and produce no view callback here.
                        view().onGetRenewListSuccess(result.result);
                    }
                });
    }

    /**
     * 获得会员升级订单信息
     * @param userId
     * @param vipType
     * @param parkingType
     * @param couponId
     */
    void generateOrder(String userId, int vipType, int parkingType, String couponId){
        VipModel.generateOrder(userId, vipType, parkingType, couponId)
                .compose(this.<Result<VipUpgradeOrderInfo>>applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<VipUpgradeOrderInfo>>(this) {

                    @Override
                    public void success(Result<VipUpgradeOrderInfo> result) {
                        view().onGenerateOrderSuccess(result.result);
                    }
                });
    }

    /**
     * 确认会员支付成功
     * @param orderId
     * @param vipType
     * @param parkingType
     * @param couponId
     */
    void confirmVipPaySuccess(String orderId, int vipType, int parkingType, String couponId){
        VipModel.confirmVipPaySuccess(orderId, vipType, parkingType, couponId)
                .compose(this.<Result<PaySuccessOrderInfo>>applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<PaySuccessOrderInfo>>(this) {

                    @Override
                    public void success(Result<PaySuccessOrderInfo> result) {
                        view().onVipPaySuccess(result.result);
                    }

                    // Both a server-side failure and a transport error end in onVipPayFiled,
                    // giving the view a single failure path; in this branch it receives the
                    // server's reason text.
                    @Override
                    public void failed(Result<PaySuccessOrderInfo> result) {
                        view().onVipPayFiled(result.reason);
                    }

                    @Override
                    public void error(Throwable e) {
                        // The exception's message is never shown to the user. The view gets the
                        // localized pay_abnormal string from the application resources, and the
                        // stack trace only goes to the log.
                        e.printStackTrace();
                        view().onVipPayFiled(XJKApplication.getInstance().getString(R.string.pay_abnormal));
                    }
                });
    }

    /**
     * 非会员升级会员时，修改ECG
     * @param userId
     * @param ecgStatus
     */
    void updateEcgForUpgradevip(String userId,String ecgStatus){
        // Arguments are passed through unchanged, and the view is never told the outcome.
        VipModel.updateEcgForUpgradevip(userId,ecgStatus)
                .compose(this.<Result<String>>applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {

                    // The response body is ignored on success; this update only produces output
                    // when it fails.
                    @Override
                    public void success(Result<String> result) {
                    }

                    @Override
                    public void failed(Result<String> result) {
                        // Default failure handling runs first, then the reason is logged at debug
                        // level under this presenter's tag.
                        super.failed(result);
                        XJKLog.d(tag,"非会员升级会员ECG状态修改失败，失败原因 = "+result.reason);
                    }

                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                        XJKLog.d(tag,"非会员升级会员ECG状态修改错误，错误原因 = "+e.getMessage());
                    }
                });
    }
}
