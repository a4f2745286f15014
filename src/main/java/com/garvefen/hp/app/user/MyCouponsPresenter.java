/*
 * Sends coupon requests through VipModel and hands the results to the attached MyCouponsView on
 * the main thread. Two methods each zip a pair of requests into one Object list: queryMyCoupons
 * merges the user's owned device and user coupons for display, and queryWaitFetchCouponList merges
 * waiting device and user coupons for the claim count. Every chain is composed with
 * applyDestroyEvent, and the constructor's attach must come before any query so that view() has a
 * target.
 */
package com.garvefen.hp.app.user;

import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.CouponInfo;
import com.garvefen.hp.http.bean.response.DeviceCouponInfo;
import com.garvefen.hp.http.bean.response.MyCouponsInfo;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.model.VipModel;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class MyCouponsPresenter extends BasePresenter<MyCouponsView> {

    public MyCouponsPresenter(MyCouponsView view) {
        attach(view);
    }


    void queryUserCouponList(String userId, int flag, int type,int page) {
        // The last argument to the model is null, and the raw result, which may be null, goes to
        // the view; the activity ignores a null result.
        Observable<Result<MyCouponsInfo>> resultObservable = VipModel.queryUserCouponList(userId, flag,type,page,null);
        resultObservable.compose(applyDestroyEvent()).subscribe(new ObserverHandler<Result<MyCouponsInfo>>(this) {
            @Override
            public void success(Result<MyCouponsInfo> result) {
                view().onQueryCouponListSuccess(result.result);
            }
        });
    }

    void queryUserDeviceCouponList(){
        Observable<Result<List<DeviceCouponInfo>>> observable = VipModel.queryUserDeviceCouponList();
        // The error and failed overrides only delegate to ObserverHandler, so failures are handled
        // as the base class does it.
        observable.compose(applyDestroyEvent()).subscribe(new ObserverHandler<Result<List<DeviceCouponInfo>>>(this) {
            @Override
            public void success(Result<List<DeviceCouponInfo>> result) {
               view().onQueryUserDeviceCouponSuccess(result.result);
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


    void queryMyCoupons(String userId, int flag, int type,int page){
        Observable<Result<MyCouponsInfo>> userCouponList = VipModel.queryUserCouponList(userId, flag, type,page,null);
        Observable<Result<List<DeviceCouponInfo>>> userDeviceCouponList = VipModel.queryUserDeviceCouponList();
        // Zip pairs the first emission of each request, so the view is called once, after both
        // responses arrive; if either request errors, onError runs instead and the view keeps its
        // current list.
        Observable.zip(userCouponList, userDeviceCouponList, new BiFunction<Result<MyCouponsInfo>, Result<List<DeviceCouponInfo>>, ArrayList<Object>>() {
            @Override
            public ArrayList<Object> apply(Result<MyCouponsInfo> couponInfoListResult, Result<List<DeviceCouponInfo>> deviceCouponListResult) throws Exception {
                ArrayList<Object> list = new ArrayList<>();
                // Device coupons are added first, then user coupons; for example, 2 device and 3
                // user coupons give 5 items, with the device coupons at positions 0 and 1, and an
                // empty or null side simply adds nothing.
                if (deviceCouponListResult.result != null && deviceCouponListResult.result.size() > 0)
                    list.addAll(deviceCouponListResult.result);
                if (couponInfoListResult.result != null && couponInfoListResult.result.getList() != null && couponInfoListResult.result.getList().size() > 0)
                    list.addAll(couponInfoListResult.result.getList());
                return list;
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .compose(applyDestroyEvent())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<ArrayList<Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(ArrayList<Object> objects) {
                        view().onGetMyCouponsSuccess(objects);
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    void queryWaitFetchCouponList() {
        Observable<Result<List<DeviceCouponInfo>>> deviceCoupon = VipModel.queryWaitFetchCoupon();
        // The user id and VIP type are read from SharedUtils here rather than passed in, with page
        // fixed at 0.
        Observable<Result<ArrayList<CouponInfo>>> userCouponList = VipModel.getWaitForGetCouponList(SharedUtils.getString("key_user_id"), SharedUtils.getInt("key_vip_type",0),  0);
        Observable.zip(deviceCoupon, userCouponList, new BiFunction<Result<List<DeviceCouponInfo>>, Result<ArrayList<CouponInfo>>, List<Object>>() {
            @Override
            public List<Object> apply(Result<List<DeviceCouponInfo>> listResult, Result<ArrayList<CouponInfo>> couponInfoResult) throws Exception {
                // The screen uses only the size of this merged list, so the order here does not
                // matter to the shown caller.
                List<Object> list = new ArrayList<>();
                if (listResult.result != null && listResult.result.size() > 0)
                    list.addAll(listResult.result);
                if (couponInfoResult.result != null && couponInfoResult.result.size() > 0)
                    list.addAll(couponInfoResult.result);
                return list;
            }
        }).subscribeOn(Schedulers.io())
                .compose(applyDestroyEvent())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SampleObserver<List<Object>>(){
                    @Override
                    public void onNext(List<Object> objects) {
                        view().onGetDeviceWaitFetchCouponListSuccess(objects);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                    }
                });
    }
}
