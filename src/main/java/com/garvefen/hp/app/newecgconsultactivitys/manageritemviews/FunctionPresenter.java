/*
 * Fetches consult records and unpaid orders for the user id stored under "key_user_id", and
 * deletes consults or orders, reporting each outcome to the UiInterface passed to the constructor.
 * Every request is subscribed on the RxJava io scheduler and observed on the Android main thread,
 * so UiInterface callbacks may touch views directly. A failed server result is split into three
 * signals: an empty-page signal when the request was for page 1, a message via onLoadFailed or
 * ondelFailed, and, for refresh-token error codes, a FreshAccessTokenErrorEvent posted on the
 * default EventBus. Apart from the ui reference the presenter keeps no state, so calls may overlap
 * in any order.
 */
package com.garvefen.hp.app.newecgconsultactivitys.manageritemviews;

import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.event.FreshAccessTokenErrorEvent;
import com.garvefen.hp.http.ErrorMap;
import com.garvefen.hp.http.bean.Page;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.ConsultInfo;
import com.garvefen.hp.http.bean.response.OrderInfo;
import com.garvefen.hp.model.ConsultModel;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.ResourceObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

public class FunctionPresenter {

    /**
     * Callback target for all three requests; the presenter holds it for its whole life.
     */
    private UiInterface ui;

    public FunctionPresenter(UiInterface ui) {
        this.ui = ui;
    }

    /**
     * Parameter order differs from ConsultModel.getConsultListByUser, which takes pages, pageSize,
     * status, queryTime. pages is 1-based. consultBuffer is not read here; it is passed straight
     * through to onLoadConsultSuccess.
     */
    public void getConsultList(int pages, int status, int pageSize, String queryTime, List<ConsultInfo> consultBuffer) {
        ConsultModel.getConsultListByUser(SharedUtils.getString("key_user_id"),
                pages, pageSize,status,queryTime)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResourceObserver<Result<Page<ConsultInfo>>>() {
                    @Override
                    public void onNext(@io.reactivex.annotations.NonNull Result<Page<ConsultInfo>> result) {
                        if (result.isSuccess()) {
                            // Only page 1 counts as empty. For example, pages=2 with zero items
                            // still goes to onLoadConsultSuccess, which lets the caller turn off
                            // load-more. Status 0 maps to empty type 1, and any other status maps
                            // to 3.
                            if(pages == 1 && result.result.dataList.size() <= 0)
                            {
                                //当前请求的为第一页，并且都结果集都个数为0，ui都空界面显示
                                if(status == 0)
                                {
                                    ui.onRecordEmpty(true, 1);
                                }else {
                                    ui.onRecordEmpty(true, 3);
                                }
                            }else {
                                ui.onLoadConsultSuccess(result.result, status, consultBuffer);
                            }
                        } else {
                            // On a failed result the empty view is still shown for page 1 when the
                            // body has no items or no list at all. A failed later page leaves the
                            // shown list untouched and only reports the reason below.
                            if (result.result != null && result.result.dataList != null) {
                                if(pages == 1 && result.result.dataList.size() <= 0) {
                                    //当前请求的为第一页，并且都结果集都个数为0，ui都空界面显示
                                    if (status == 0) {
                                        ui.onRecordEmpty(true, 1);
                                    } else {
                                        ui.onRecordEmpty(true, 3);
                                    }
                                }
                            } else if (pages == 1) {
                                //当前请求的为第一页，并且没有结果集，ui都空界面显示
                                if (status == 0) {
                                    ui.onRecordEmpty(true, 1);
                                } else {
                                    ui.onRecordEmpty(true, 3);
                                }
                            }
                            // User-not-exist codes go to the two-argument onLoadFailed, and only
                            // when neither Config.isManufacturer() nor
                            // DebugController.beProducMode is true; otherwise nothing is reported
                            // for them. Every other failure code shows result.reason.
                            if (ErrorMap.isUserNotExist(result.code)) {
                                //判断是不是 User not exist 错误码
                                if (!Config.isManufacturer() && !DebugController.beProducMode) {
                                    ui.onLoadFailed(result.code, result.reason);
                                }
                            } else {
                                ui.onLoadFailed(result.reason);
                            }

                            // The event carries the failing code and the stored fresh token for
                            // whichever EventBus subscriber handles token renewal.
                            if (result != null && ErrorMap.isFreshAccessTokenError(result.code)) {
                                FreshAccessTokenErrorEvent freshAccessTokenErrorEvent = new FreshAccessTokenErrorEvent();
                                freshAccessTokenErrorEvent.code = result.code;
                                freshAccessTokenErrorEvent.freshAccessToken = SharedUtils.getString("key_fresh_access_token");
                                EventBus.getDefault().post(freshAccessTokenErrorEvent);
                            }
                        }
                    }

                    // A transport failure has no result code, so only the localized
                    // network_abnormal text and onError are sent. In RxJava onComplete does not
                    // follow onError, so onLoadConsultFinish runs only on the onNext path.
                    @Override
                    public void onError(Throwable e) {
                        ui.onLoadFailed(XJKApplication.getInstance().getString(R.string.network_abnormal));
                        ui.onError();
                    }

                    @Override
                    public void onComplete() {
                        // Runs after onNext once the single response is delivered, giving the UI
                        // one more point to stop refresh and load-more spinners.
                        ui.onLoadConsultFinish();
                    }
                });
    }

    /**
     * Argument order differs from getConsultList: queryTime comes first here. The response body is
     * a plain list of OrderInfo rather than a Page, and the empty type is always 2.
     */
    public void getNoPayConsultList(String queryTime, int pages, int pageSize) {
        ConsultModel.getNoPayConsultList(SharedUtils.getString("key_user_id"),queryTime, pages,pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResourceObserver<Result<ArrayList<OrderInfo>>>() {
                    @Override
                    public void onNext(@io.reactivex.annotations.NonNull Result<ArrayList<OrderInfo>> result) {
                        if (result.isSuccess()) {
                            if(pages == 1 && result.result.size() <= 0)
                            {
                                ui.onRecordEmpty(true, 2);
                            }else {
                                ui.onLoadNoPayConsultSuccess(pages, result.result);
                            }
                        } else {
                            // On a failed result, page 1 always shows the empty view, whether or
                            // not the body carried a list. Later pages only get the reason and the
                            // token check.
                            if (result.result != null) {
                                if (pages == 1) {
                                    ui.onRecordEmpty(true, 2);
                                }
                            } else if (pages == 1) {
                                //当前请求的为第一页，并且没有结果集，ui都空界面显示
                                ui.onRecordEmpty(true, 2);
                            }
                            ui.onLoadFailed(result.reason);
                            if (result != null && ErrorMap.isFreshAccessTokenError(result.code)) {
                                FreshAccessTokenErrorEvent freshAccessTokenErrorEvent = new FreshAccessTokenErrorEvent();
                                freshAccessTokenErrorEvent.code = result.code;
                                freshAccessTokenErrorEvent.freshAccessToken = SharedUtils.getString("key_fresh_access_token");
                                EventBus.getDefault().post(freshAccessTokenErrorEvent);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Unlike getConsultList, a network error here shows no message; page 1
                        // just falls back to the empty view.
                        if (pages == 1) {
                            ui.onRecordEmpty(true, 2);
                        }
                        ui.onError();
                    }

                    // No finish callback is sent on this path, so the UI has to stop its spinners
                    // in the success, failure or error handlers.
                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * 删除操作，包括单个删除和多个删除
     *
     * @param type         哪个 Fragment实现的操作
     * @param consultItems 要删除的咨询记录
     * @param orders       要删除的订单
     */
    public void delOrderOrConsult(int type, List<ConsultInfo> consultItems, List<OrderInfo> orders) {
        // Types 1 and 3 send the joined consult ids to ConsultModel.delOrderOrConsult with a first
        // argument of 1; any other type sends joined order ids to deleteOrder. Only the list for
        // the chosen branch is read, so the other one may be null, as ItemCloseFragment does with
        // orders.
        Observable<Result<String>> resultObservable = null;
        if (type == 1 || type == 3) {
            resultObservable = ConsultModel.delOrderOrConsult(1,getConsultIds(consultItems));
        } else {
            resultObservable = ConsultModel.deleteOrder(getOrderIds(orders));
        }
        resultObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResourceObserver<Result<String>>() {
                    @Override
                    public void onNext(@NotNull Result<String> result) {
                        if (result.isSuccess()) {
                            // Hands back the same lists that were requested, so the UI can drop
                            // exactly those rows locally without refetching.
                            ui.onDelSuccess(type, consultItems, orders);
                        } else {
                            ui.ondelFailed(result.reason);
                            if (ErrorMap.isFreshAccessTokenError(result.code)) {
                                FreshAccessTokenErrorEvent freshAccessTokenErrorEvent = new FreshAccessTokenErrorEvent();
                                freshAccessTokenErrorEvent.code = result.code;
                                freshAccessTokenErrorEvent.freshAccessToken = SharedUtils.getString("key_fresh_access_token");
                                EventBus.getDefault().post(freshAccessTokenErrorEvent);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // No result code exists on a transport error, so no refresh-token event
                        // can be posted here.
                        ui.ondelFailed(XJKApplication.getInstance().getString(R.string.network_abnormal));
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * 将咨询单的id拼装成一个以逗号分隔的String字符串
     */
    private String getConsultIds(List<ConsultInfo> infos) {
        // Joins counselId values with commas and no trailing comma. For example, ids 11, 12 and 13
        // become "11,12,13", and a single id 11 becomes "11".
        StringBuilder stringBuilder = new StringBuilder();
        for (int j = 0; j < infos.size(); j++) {
            if (j == infos.size() - 1) {
                stringBuilder.append(infos.get(j).counselId);
            } else {
                stringBuilder.append(infos.get(j).counselId);
                stringBuilder.append(",");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * 将订单的id拼装成一个以逗号分隔的String字符串
     */
    private String getOrderIds(List<OrderInfo> infos) {
        // Builds the orderId list the same way as getConsultIds. For example, two orders with ids
        // 7 and 8 give "7,8".
        StringBuilder stringBuilder = new StringBuilder();
        for (int j = 0; j < infos.size(); j++) {
            if (j == infos.size() - 1) {
                stringBuilder.append(infos.get(j).orderId);
            } else {
                stringBuilder.append(infos.get(j).orderId);
                stringBuilder.append(",");
            }
        }
        return stringBuilder.toString();
    }
}
