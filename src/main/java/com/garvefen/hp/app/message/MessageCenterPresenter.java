package com.garvefen.hp.app.message;

import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.entity.AdInfo;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.JPushMessageInfo;
import com.garvefen.hp.http.bean.response.UnreadMsgCountInfo;
import com.garvefen.hp.http.bean.response.followdetailinfo.EcgBean;
import com.garvefen.hp.http.bean.response.followdetailinfo.FollowUpDetailInfo;
import com.garvefen.hp.http.bean.response.followdetailinfo.InspectionProjectBean;
import com.garvefen.hp.http.bean.response.followdetailinfo.VisitPlanContentBean;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.MessageModel;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.JsonUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MessageCenterPresenter extends BasePresenter<MessageCenterView> {
    private DateUtils mDateUtils = new DateUtils();

    public MessageCenterPresenter(MessageCenterView view) {
        attach(view);
    }

    public void getUnreadMsgCount(String userId) {
        MessageModel.getUnreadMsgCountInfo(userId)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<UnreadMsgCountInfo>>(this) {
                    @Override
                    public void success(Result<UnreadMsgCountInfo> result) {
                        if (view() != null) {
                            view().onGetUnreadCountSuccess(result.result);
                        }
                    }

                    @Override
                    public boolean displayError() {
                        return false;
                    }

                }.withLoading(false));
    }

    public void getInformList(String userId, int index, int count) {
        MessageModel.getInformList(userId, index, count)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<ArrayList<JPushMessageInfo>>>(this) {
                    @Override
                    public void success(Result<ArrayList<JPushMessageInfo>> result) {
                        if (view() != null) {
                            view().onGetInfomsSuccess(result.result);
                        }
                    }

                    @Override
                    public void failed(Result<ArrayList<JPushMessageInfo>> result) {
                        super.failed(result);
                        if (view() != null) {
                            view().onGetInfomsFailed(result.reason);
                        }
                    }

                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                        if (view() != null) {
                            view().onGetInfomsFailed(XJKApplication.getInstance().getString(R.string.please_check_network));
                        }
                    }
                }.withLoading(false));
    }

    public void updateReadStatus(String userId, String msgId) {
        MessageModel.updateReadStatus(userId, msgId)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> result) {
                        if (view() != null) {
                            view().onUpdateReadStatusSuccess(result.result);
                        }
                    }

                }.withLoading(false));
    }

    /**
     * 清空消息信息
     *
     * @param userId 用户id
     */
    public void clearMessage(String userId) {

        HttpEngine.api().clearMessageCenterData(userId)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> result) {
                        if (view() != null) {
                            view().onClearMsg(true, "");
                        }
                    }

                }.withLoading(false));
    }

    public void queryAdList() {
        HttpEngine.api().queryAdList()
                .compose(applyDestroyEvent())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverHandler<Result<List<AdInfo>>>(this) {
                    @Override
                    public void success(Result<List<AdInfo>> result) {
                        view().onQueryAdListSuccess(result.result);
                    }

                    @Override
                    public void failed(Result<List<AdInfo>> result) {
                        super.failed(result);

                        XJKLog.d("ADInfo ", "*************************** 请求服务器获取失败 errorInfo = " + result.reason);
                    }

                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                        XJKLog.d("ADInfo ", "*************************** 请求服务器获取失败 throeable= " + e.getMessage());
                    }
                }.withLoading(false));
    }

    /**
     * 消息中心获取随访单详情
     *
     * @param user_follow_up_id 随访单id
     */
    public void getFollowData(String user_follow_up_id) {
        HttpEngine.api().queryFollowUpDetail(user_follow_up_id)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<FollowUpDetailInfo>>(this) {
                    @Override
                    public void success(final Result<FollowUpDetailInfo> result) {
                        if (result.result == null) {
                            view().dataIsBeDelete();
                            return;
                        }
                        ArrayList<VisitPlanContentBean> visitPlanContents = new ArrayList<>();
                        JSONArray mJSONArray1;
                        try {
                            mJSONArray1 = new JSONArray(JsonUtils.toJson(result.result.getVisitPlanContent()));
                            for (int i = 0; i < mJSONArray1.length(); i++) {
                                visitPlanContents.add(JsonUtils.fromJson(mJSONArray1.get(i).toString(), VisitPlanContentBean.class));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        result.result.setVisitPlanContents(visitPlanContents);


                        for (VisitPlanContentBean bean : result.result.getVisitPlanContents()) {
                            for (InspectionProjectBean ins : bean.getInspectionProject()) {
                                if (ins.getType() == 1) {  //判断为心电数据
                                      /*
                                        将心电数据时间加上两秒
                                     */
                                    if (ins.getEcg() != null && ins.getEcg().size() != 0) {
                                        for (EcgBean ecg : ins.getEcg()) {
                                            ecg.startTime =
                                                    DateUtils.format_yyyyMMddHHmmss(DateUtils.parse_yyyyMMddHHmmss(ecg.startTime).getTime() + 2 * 1000);
                                        }

                                    }


                                }
                            }

                        }

                        view().getFollowDataSuccess(result.result);
                    }

                    @Override
                    public void failed(Result<FollowUpDetailInfo> result) {
                        super.failed(result);
                    }

                    @Override
                    public void error(Throwable e) {

                    }
                }.withLoadingText(XJKApplication.getInstance().getString(R.string.please_wait)));


    }
}
