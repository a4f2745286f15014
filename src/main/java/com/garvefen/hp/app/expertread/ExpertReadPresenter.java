package com.garvefen.hp.app.expertread;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.EcgRecordInfo;
import com.garvefen.hp.http.bean.response.JPushMessageInfo;
import com.garvefen.hp.http.bean.response.MyCouponsInfo;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.ECGModel;
import com.garvefen.hp.model.VipModel;
import com.garvefen.hp.utils.DataFormatUtils;
import com.garvefen.hp.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads expert-read ECG records and unread messages for the stored user, and merges the ECG
 * records into the local database.
 */
public class ExpertReadPresenter extends BasePresenter<ExpertReadView> {

    public ExpertReadPresenter(ExpertReadView view) {
        attach(view);
    }

    public void queryExpertReadList()
    {
        // A failed, null or empty reply returns without any view callback. Any exception thrown in
        // this handler is only printed, so the view is not told either.
        ECGModel.getExpertReadList(SharedUtils.getString("key_user_id"), 101).compose(applyDestroyEvent()).subscribe(new ObserverHandler<Result<List<EcgRecordInfo>>>(this){
            @Override
            public void success(Result<List<EcgRecordInfo>> result)
            {
                try
                {
                    if (!result.isSuccess() || result.result == null || result.result.size() <= 0)
                    {
                        return;
                    }
                    List<EcgRecordInfo> list = result.result;//服务端数据
                    ArrayList<ECGInfo> newList = new ArrayList<>();
                    for (int j = 0; j < list.size(); j++)
                    {
                        // Flattens each record's inner list into one list. A null inner list
                        // throws and ends the whole pass.
                        newList.addAll(list.get(j).list);
                    }
                    for (ECGInfo ecgInfo : newList)
                    {
                        String path = "";
                        String dataUrl = ecgInfo.dataUrl;
                        try
                        {
                            if ((!StringUtils.equals(ecgInfo.type, "group")) && (
                                    !TextUtils.isEmpty(dataUrl)))
                            {
                                //去掉后缀名
                                try
                                {
                                    // The key is the last URL segment without its extension:
                                    // "a/b/123.dat" gives "123". With no dot, the second substring
                                    // throws, and the catch keeps the segment, so "a/b/123" gives
                                    // "123".
                                    path = dataUrl.substring(dataUrl.lastIndexOf("/") + 1, dataUrl.length());
                                    path = path.substring(0, path.lastIndexOf("."));
                                }
                                catch (Exception e)
                                {
                                    path = path.substring(path.lastIndexOf("/") + 1, path.length());
                                    XJKLog.i(tag, "getECGList:" + e.getLocalizedMessage());
                                }
                            }
                            else
                            {
                                // Group entries and empty URLs use dataUrl unchanged as the match
                                // key.
                                path = dataUrl;
                            }
                        }
                        catch (Exception e)
                        {
                            XJKLog.i(tag, "getECGList:" + e.getLocalizedMessage());
                        }
                        //查询本地是否存在这条纪录
                        QueryBuilder<ECGInfo> qb = new QueryBuilder<>(ECGInfo.class).where("((? != '' and path like ?) or id=?)",
                                path, "%" + path + "%",ecgInfo.id).whereAppendAnd()
                                .whereEquals("userId", ecgInfo.userId).whereAppendAnd().whereEquals(
                                        "isShow", true)
                                .whereAppendAnd()
                                .whereNoEquals("saveFilePayType", 0);
                        // Only stored rows that are shown and have a non-zero saveFilePayType are
                        // matched. The first match is merged into the server entry.
                        List<ECGInfo> listInfo = DataBaseHelper.getInstance().query(qb);
                        if (listInfo.size() > 0)
                        {
                            ecgInfo = ECGModel.updateLocalEcgInfo(ecgInfo, listInfo.get(0));
                        }
                        else if (ecgInfo != null)
                        {
                            // An entry with no local match is marked shown and paid. Its
                            // dhrDisease is kept as a JSON string in dhrDiseaseStr.
                            ecgInfo = DataFormatUtils.frameDataStartTimeSub6Sec(ecgInfo);
                            if (ecgInfo.dhrDisease != null)
                            {
                                ecgInfo.dhrDiseaseStr = new Gson().toJson(ecgInfo.dhrDisease);
                            }
                            ecgInfo.isShow = true;
                            ecgInfo.hasPay = true;
                        }
                        // count is static, so this save runs only for the first entry handled
                        // since the process started, across all calls and presenters. Every entry
                        // still goes through the insert below.
                        if (count == 0)
                        {
                            DataBaseHelper.getInstance().save(ecgInfo);
                        }
                        count++;
                        insertLocalECGInfocascode(ecgInfo, DataBaseHelper.OperateType.Single);
                    }
                    // The view gets the response objects. Reassigning ecgInfo above does not
                    // replace entries in newList.
                    view().queryListSuccess(newList);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }.withLoading(true));
    }
    static int count;
    public static void insertLocalECGInfocascode(ECGInfo ecgRecordInfo, DataBaseHelper.OperateType operateType) {
        DataBaseHelper.getInstance().insert(ecgRecordInfo, operateType, true);
    }

    public void queryUserCouponList(String userId,  int type,int status,int pageSize, String pageNum) {
        VipModel.queryUserCouponList(userId, type,status, pageSize, pageNum).compose(applyDestroyEvent()).subscribe(new ObserverHandler<Result<MyCouponsInfo>>(this) {
            @Override
            public void success(Result<MyCouponsInfo> result) {
                // result.result reaches the view unchecked and may be null. Failures and errors go
                // only to the base handler, never to the view.
                view().onQueryCouponSuccess(result.result);
            }

            @Override
            public void failed(Result<MyCouponsInfo> result) {
                super.failed(result);
            }

            @Override
            public void error(Throwable e)
            {
                super.error(e);
            }
        });
    }



    /**
     * 获取未读消息
     */
    public void queryUnreadExpert() {
        String userId = SharedUtils.getString("key_user_id");
        int pageNo = 1;
        // Page 1 with size 999 asks for up to 999 messages in one request. No further pages are
        // fetched.
        int pageSize = 999;

        // Every outcome reaches the view: success with the list, failure with the server reason,
        // and error with a network hint.
        HttpEngine.api().getInformList(userId, pageNo, pageSize, 12).compose(applyDestroyEvent()).subscribe(
                new ObserverHandler<Result<ArrayList<JPushMessageInfo>>>(this) {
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



}
