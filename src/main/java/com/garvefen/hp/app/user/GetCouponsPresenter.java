/*
 * Sends the coupon screen's four network calls through VipModel and reports the results to the
 * attached GetCouponsView. Each call composes applyDestroyEvent and subscribes with an
 * ObserverHandler. Its success hook forwards the Result's payload, or, for fetches, the same
 * coupon object that was passed in. Failures when fetching an account coupon pass the server's
 * reason to the view, while every other failure and error path defers to ObserverHandler.
 */
package com.garvefen.hp.app.user;

import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.CouponInfo;
import com.garvefen.hp.http.bean.response.DeviceCouponInfo;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.model.VipModel;

import java.util.ArrayList;
import java.util.List;

public class GetCouponsPresenter extends BasePresenter<GetCouponsView> {
    /**
     * Attaches the view at construction, so the callbacks can reach it through view().
     */
    public GetCouponsPresenter(GetCouponsView view) {
        attach(view);
    }


    /**
     * Passes the user id, VIP type and page straight to the model. The Result payload, which may
     * be null, goes to the view, which ignores null.
     */
    void  getWaitForGetCouponsList(final String mUserID, int mVIPType, int pager) {
        VipModel.getWaitForGetCouponList( mUserID, mVIPType, pager)
                .compose(this.<Result<ArrayList<CouponInfo>>>applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<ArrayList<CouponInfo>>>(this) {
                    @Override
                    public void success(Result<ArrayList<CouponInfo>> arrayListResult) {
                        view().onGetCouponsListSuccess(arrayListResult.result);
                    }
                });
    }

    void queryWaitFetchDeviceCouponList() {
        VipModel.queryWaitFetchCoupon()
                .compose(this.<Result<List<DeviceCouponInfo>>>applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<List<DeviceCouponInfo>>>(this) {
                    @Override
                    public void success(Result<List<DeviceCouponInfo>> listResult) {
                        view().onGetDeviceWaitFetchCouponListSuccess(listResult.result);
                    }

                    @Override
                    public void error(Throwable throwable) {
                        super.error(throwable);
                    }

                    @Override
                    public void failed(Result<List<DeviceCouponInfo>> result) {
                        super.failed(result);
                    }
                });
    }

    /**
     * couponInfo is final so the callback can return the exact object, letting the activity flip
     * that list entry's fetched flag in place.
     */
    void fetchCoupon(String mUserID, final CouponInfo couponInfo) {
        VipModel.fetchCoupon(mUserID, couponInfo.getCouponId())
                .compose(this.<Result<String>>applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> stringResult) {
                        view().onFetchCouponSuccess(couponInfo);
                    }

                    // Server-reported failure: its reason becomes the toast text.
                    @Override
                    public void failed(Result<String> result) {
                        view().onFetchConponFailed(result.reason);
                    }
                });
    }

    /**
     * Sends only the coupon id; on success the same DeviceCouponInfo goes back to the view.
     */
    void fetchDeviceCoupon(final DeviceCouponInfo couponInfo) {
        VipModel.fetchDeviceCoupon(couponInfo.getCouponId())
                .compose(this.<Result<String>>applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> stringResult) {
                        view().onFetchCouponSuccess(couponInfo);
                    }

                    @Override
                    public void error(Throwable throwable) {
                        super.error(throwable);
                    }

                    @Override
                    public void failed(Result<String> result) {
                        super.failed(result);
                    }
                });
    }
}
