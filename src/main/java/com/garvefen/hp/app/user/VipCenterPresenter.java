/*
 * Loads VIP membership status and pending coupons for the VIP center screen and passes the results
 * to the attached VipCenterView. Each query takes an observable from VipModel, composes it with
 * applyDestroyEvent from BasePresenter and subscribes with a handler whose callbacks call back
 * into view(). The status and coupon queries run on their own. The exception is
 * queryWaitFetchCouponList, which zips the device coupon request with the QM coupon request and
 * delivers one merged list.
 */
package com.garvefen.hp.app.user;

import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.CouponInfo;
import com.garvefen.hp.http.bean.response.DeviceCouponInfo;
import com.garvefen.hp.http.bean.response.VipStatusInfo;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.VipModel;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.BiFunction;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class VipCenterPresenter extends BasePresenter<VipCenterView> {

    public VipCenterPresenter(VipCenterView view) {
        // The view is attached once, at construction, so the callbacks below can reach it through
        // view().
        attach(view);
    }

    /**
     * 查询账号的Vip状态
     */
    public void queryVipStatus(String userId){
        VipModel.queryVipStatus(userId)
                .compose(this.<Result<VipStatusInfo>>applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<VipStatusInfo>>(this) {
                    @Override
                    public void success(Result<VipStatusInfo> result) {
                        // A null result is dropped without any view callback, so the screen gets
                        // no success call in that case.
                        if ( result != null){
                            view().onGetStatusSuccess(result.result);
                        }
                    }

                    @Override
                    public void error(Throwable e) {
                        // Only delegates to the ObserverHandler error handling; this method itself
                        // makes no status callback to the view.
                        super.error(e);
                    }
                });
    }

    /**
     * 查询账号的Vip状态
     */
    public void queryVipStatusNoLoading(String userId){
        VipModel.queryVipStatus(userId)
                .compose(this.<Result<VipStatusInfo>>applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<VipStatusInfo>>(this) {
                    @Override
                    public void success(Result<VipStatusInfo> result) {
                         // Unlike queryVipStatus, both view calls here are wrapped. An exception
                         // thrown by view() or by the callback is logged at info level and
                         // swallowed instead of escaping the handler.
                         if ( result != null){
                             try {
                                 view().onGetStatusSuccess(result.result);
                             } catch (Exception e) {
                                 XJKLog.i(tag, "queryVipStatusNoLoading success:" + e.getLocalizedMessage());
                             }
                         }
                    }

                    @Override
                    public void failed(Result<VipStatusInfo> result) {
                        // Forwards the server's reason text to the view; of the two status
                        // queries, only this one reports failure results to onGetStatusFailed.
                        if (result != null) {
                            try {
                                view().onGetStatusFailed(result.reason);
                            } catch (Exception e) {
                                XJKLog.i(tag, "queryVipStatusNoLoading failed:" + e.getLocalizedMessage());
                            }
                        }
                    }

                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                    }
                }.withLoading(false)); // 不显示Loading
    }

    /**
     * 根据当前的Vip类型获得待领取的优惠劵列表
     * @param userId
     * @param vipType
     * @param parkingType
     */
    void getWaitForGetCouponsList(String userId, int vipType, int parkingType) {
        // The three arguments go to VipModel unchanged; a non-null result delivers its list, which
        // may itself be null, to onGetCouponsListSuccess.
        VipModel.getWaitForGetCouponList(userId, vipType, parkingType)
                .compose(this.<Result<ArrayList<CouponInfo>>>applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<ArrayList<CouponInfo>>>(this) {
                    @Override
                    public void success(Result<ArrayList<CouponInfo>> result) {
                        if (result != null) {
                            view().onGetCouponsListSuccess(result.result);
                        }
                    }

                    @Override
                    public void error(Throwable e) {
                        super.error(e);

                    }
                });
    }

    /**
     * 查询设备待领取的优惠劵信息列表
     */
    public void queryWaitFetchDeviceCouponList(){
        VipModel.queryWaitFetchCoupon()
                .compose(this.<Result<List<DeviceCouponInfo>>>applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<List<DeviceCouponInfo>>>(this) {
                    @Override
                    public void success(Result<List<DeviceCouponInfo>> result) {
                        // Passes the device coupon list straight to the view with no filtering.
                        view().onGetDeviceWaitFetchCouponListSuccess(result.result);
                    }

                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                    }

                    @Override
                    public void failed(Result<List<DeviceCouponInfo>> result) {
                        super.failed(result);
                    }
                });
    }

    /**
     * Combines both pending coupon sources into one list for onGetAllCouponsListSuccess. The user
     * id and VIP type (default 0) are read from SharedUtils, and the QM query uses parking type 0.
     */
    void queryWaitFetchCouponList(){
        //查询设备待领取的优惠卷
        Observable<Result<List<DeviceCouponInfo>>> deviceCoupons = VipModel.queryWaitFetchCoupon();
        //查询QM待领取的优惠卷
        Observable<Result<ArrayList<CouponInfo>>> qmCoupons = VipModel.getWaitForGetCouponList(SharedUtils.getString("key_user_id"), SharedUtils.getInt("key_vip_type", 0), 0);
        // zip pairs one emission from each request, so the view gets nothing until both arrive; an
        // error from either one goes to onError instead of onNext.
        Observable.zip(deviceCoupons, qmCoupons, new BiFunction<Result<List<DeviceCouponInfo>>, Result<ArrayList<CouponInfo>>, List<Object>>() {
            @Override
            public List<Object> apply(Result<List<DeviceCouponInfo>> deviceResult, Result<ArrayList<CouponInfo>> netResult) throws Exception {
                // Device coupons go first, then QM coupons. For example, 2 device entries and 3 QM
                // entries give a 5-item list with the device ones at indexes 0 and 1. Null or
                // empty parts are skipped, so two empty sources yield an empty list.
                List<Object> list = new ArrayList<>();
                if (deviceResult.result != null && deviceResult.result.size() > 0) {
                    list.addAll(deviceResult.result);
                }
                if (netResult.result != null && netResult.result.size() > 0) {
                    list.addAll(netResult.result);
                }
                return list;
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<List<Object>>applyDestroyEvent())
                .subscribe(new SampleObserver<List<Object>>() {
                    @Override
                    public void onNext(List<Object> result) {
                        view().onGetAllCouponsListSuccess(result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }
                });
    }
}
