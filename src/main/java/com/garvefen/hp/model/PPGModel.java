/*
 * Fetches the current user's PPG list from the server and saves each returned item locally,
 * merging it into any stored row with the same userId and fileId. getLocalPpgList1 reads those
 * stored rows back in pages of ten, newest startTime first. A result code of 10105 from the list
 * or AF-confirm call is turned into a NeedReLoadingException carrying the need_re_login text,
 * which ends the stream with an error.
 */
package com.garvefen.hp.model;

import android.support.annotation.NonNull;

import com.litesuits.orm.db.assit.QueryBuilder;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.ppg.PPGListResult;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.exception.NeedReLoadingException;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.PPGListItem;
import com.garvefen.hp.logger.XJKLog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

public class PPGModel {
    public static final String TAG = "PPGModel";
    /**
     * The user id is read from SharedUtils key_user_id when this method is called and is passed in
     * both user positions of the API call.
     */
    public static Observable<List<PPGListItem>> getPpgList(int page, int pageSize) {
        String userId = SharedUtils.getString("key_user_id");
        return HttpEngine.api()
                .getPpgList(userId, userId, page, pageSize)
                .flatMap(new Function<Result<PPGListResult>, Observable<List<PPGListItem>>>() {
                    @Override
                    public Observable<List<PPGListItem>> apply(Result<PPGListResult> result) throws Exception {
                        // This check comes before result.result is read, so a re-login response
                        // never writes to the database.
                        if (result.code == 10105) {
                            throw new NeedReLoadingException(XJKApplication.getInstance().getString(R.string.need_re_login));
                        }
                        List<PPGListItem> ppgListItems = null;
                        if (result.result != null) {
                            ppgListItems = result.result.dataList;
                            XJKLog.i("getECGList", "服务器返回的ecg个数："+(ppgListItems == null ? 0 : ppgListItems.size()));
                            if (ppgListItems != null && ppgListItems.size() > 0) {
                                for (PPGListItem ecgListItem : ppgListItems) {
                                    // Matches on both userId and fileId, so the same fileId under
                                    // a different user counts as a separate row.
                                    QueryBuilder queryBuilder = new QueryBuilder<>(PPGListItem.class).whereEquals("userId", ecgListItem.userId).whereAppendAnd().whereEquals("fileId", ecgListItem.fileId);
                                    List<PPGListItem> query = DataBaseHelper.getInstance().query(queryBuilder);
                                    if (query != null && query.size() > 0) {
                                        // Server fields are copied onto the stored row, so that
                                        // row's other fields survive the save. The reassigned loop
                                        // variable does not replace the list element, so the
                                        // emitted list still holds the server objects.
                                        ecgListItem = PPGModel.updateLocalEcgInfo(ecgListItem, query.get(0));
                                    }
                                    // Runs for every server item, merged or new, with
                                    // OperateType.Single and the flag set to true.
                                    PPGModel.insertLocalEcgInfocascode(ecgListItem, DataBaseHelper.OperateType.Single);
                                }
                            }
                        }else {
                            XJKLog.i("ecgDelete", "服务器返回的ecg个数："+0);
                        }

                        // A null result or null dataList yields an empty list instead of null, so
                        // subscribers can iterate without a null check.
                        return Observable.just(ppgListItems != null ? ppgListItems : new ArrayList<PPGListItem>());
                    }
                });
    }

    /**
     * Overwrites thirteen fields of dst with those of ecgListItem and returns dst itself; any
     * field not listed keeps dst's value. For example, a stored row gets the new md5 and analysis
     * but stays the same object.
     */
    @NonNull
    public static PPGListItem updateLocalEcgInfo(PPGListItem ecgListItem, PPGListItem dst) {
        dst.analysis = ecgListItem.analysis;
        dst.createTime = ecgListItem.createTime;
        dst.day = ecgListItem.day;
        dst.deviceNum = ecgListItem.deviceNum;
        dst.deviceTypeVer = ecgListItem.deviceTypeVer;
        dst.endTime = ecgListItem.endTime;
        dst.fileId = ecgListItem.fileId;
        dst.fileName = ecgListItem.fileName;
        dst.fileSize = ecgListItem.fileSize;
        dst.fileType = ecgListItem.fileType;
        dst.md5 = ecgListItem.md5;
        dst.startTime = ecgListItem.startTime;
        dst.userId = ecgListItem.userId;
        return dst;
    }

    public static Observable<Result<String>> deleteEcgListInfo(String userId, String fileId) {

        return HttpEngine.api().deleteEcgBaseInfo(userId, fileId);
    }

    public static Observable<List<PPGListItem>> getLocalPpgList1(final String userId, final int page) {


        return Observable.create(new ObservableOnSubscribe<List<PPGListItem>>() {
            @Override
            public void subscribe(ObservableEmitter<List<PPGListItem>> e) throws Exception {
                QueryBuilder queryBuilder = new QueryBuilder<>(PPGListItem.class);


                // page is 1-based with a fixed size of 10: page 1 gives offset 0, and page 3 gives
                // limit(20, 10), which is rows 21 to 30 in descending startTime order.
                queryBuilder = new QueryBuilder<>(PPGListItem.class).whereEquals("userId", userId).appendOrderDescBy("startTime").limit(10 * (page - 1), 10);

                List<PPGListItem> sesnorDataInfos = DataBaseHelper.getInstance().query(queryBuilder);

                e.onNext(sesnorDataInfos);
            }
        });
    }



    /**
     * Plain insert with no lookup for an existing userId and fileId row, unlike the path
     * getPpgList uses.
     */
    public static void insertLocalEcgInfo(PPGListItem ecgListItem) {
        DataBaseHelper.getInstance().insert(ecgListItem);

    }


    public static void insertLocalEcgInfocascode(PPGListItem ecgListItem, DataBaseHelper.OperateType type) {

        DataBaseHelper.getInstance().insert(ecgListItem, type, true);
    }


    public static Observable<Result<String>> confirmAf(String userId, String fileId, String analysis) {
        SharedUtils.getString("key_user_id");
        return HttpEngine.api().confirmAf(userId, fileId, analysis).flatMap(new Function<Result<String>, ObservableSource<Result<String>>>() {
            @Override
            public ObservableSource<Result<String>> apply(Result<String> result) throws Exception {
                // Same re-login check as getPpgList; any other code, including failures, is passed
                // downstream unchanged for the caller to inspect.
                if (result.code == 10105) {
                    throw new NeedReLoadingException(XJKApplication.getInstance().getString(R.string.need_re_login));
                }
                if (result.result != null) {
                    XJKLog.i("confirmAF", "服务器返回："+ result.result);
                }

                return Observable.just(result);
            }
        });
    }

}
