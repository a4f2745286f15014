/*
 * Presenter for the manufacturer's ECG history screen: it loads the calendar days that have
 * records, pages the record list, deletes a record and uploads queued offline remarks. Calendar
 * and list loads ask the server through ManufactureECGModel and merge or replace that data with
 * local database results, falling back to local data alone when the request fails. A list refresh
 * for page 1 first shows local rows, then calls itself with page 0, which the server path maps
 * back to page 1. Filters from the latest refresh are kept in fields, and each server request
 * works from its own copy of them. All results go to the attached view, and the streams are bound
 * to the presenter's destroy event.
 */
package com.garvefen.manufacturer;

import android.util.Log;

import com.google.gson.Gson;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.garvefen.hp.Config;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.hisdata.ecgrecord.ECGRecordPresenter;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.exception.NeedReLoadingException;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.MySession;
import com.garvefen.hp.http.bean.response.OffLineRemakeInfo;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.logger.XJKLog;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Presenter for ManufactueECGRecordView; every result is delivered through view() after attach in
 * the constructor.
 */
public class ManufactureECGRecordPresenter extends BasePresenter<ManufactueECGRecordView> {

    /**
     * List handed in by the caller at construction time.
     */
    private List<ManufactureEcgRecordInfo> mList;
    private String mCutDay;
    /**
     * Passed to every getLocalEcgList1 call, which decides how local rows are built.
     */
    private boolean isCheckMode;
    private String mNumber;
    /**
     * The fields from here to mIsData hold the filters of the most recent
     * manufactureRefreshEcgList call.
     */
    private int mDiseaseType=0;
    private int mIsOwn=0;
    private int mIsCollect=0;
    private int mDeviceTypeVer=0;
    private String mSonId;
    private int mQueryType;
    private boolean mIsData;

    /**
     * The view is attached before the list is stored, so view() can be used as soon as the
     * constructor returns.
     */
    public ManufactureECGRecordPresenter(ManufactueECGRecordView view, List<ManufactureEcgRecordInfo> mList, boolean isCheckMode) {

        this.isCheckMode = isCheckMode;
        attach(view);
        this.mList = mList;
    }

    /**
     * Loads the days of the month that have ECG records, merging server and local data.
     *
     * @param month
     */
    public void manufactureGetEcgNum(final int month,String son_id) {
        // A null son id falls back to the logged-in user's id from SharedUtils, and that id is
        // used for the local lookups.
        String mSonId= son_id;
        if(mSonId == null)
            mSonId= SharedUtils. getString("key_user_id");
        final String userId=mSonId;
        // The server request itself receives son_id unchanged, even when it is null.
        ManufactureECGModel.getEcgCalendar(month,son_id).compose(this.<Result<int[]>>applyDestroyEvent())
                .flatMap(new Function<Result<int[]>, ObservableSource<int[]>>() {
                    @Override
                    public ObservableSource<int[]> apply(Result<int[]> result) throws Exception {
                        List<Integer> days = new ArrayList<>();
                        // The server days are copied into a list so that local days can be
                        // appended without duplicates.
                        for (int day : result.result) {
                            days.add(day);
                        }

                        // add local days missing from the server result
                        int[] localDays = ManufactureECGModel.getLocalEcgCalendar(month,userId);
                        for (int day : localDays) {
                            // day is boxed to Integer, so contains compares by value; for example,
                            // server [3,5] and local [5,9] give [3,5,9].
                            if (!days.contains(day)) {
                                days.add(day);
                            }
                        }
                        int[] daysArr = new int[days.size()];
                        for (int i = 0; i < days.size(); i++) {
                            daysArr[i] = days.get(i);
                        }
                        return Observable.just(daysArr);
                    }
                })
                .onErrorResumeNext(new Function<Throwable, ObservableSource<? extends int[]>>() {
                    @Override
                    public ObservableSource<? extends int[]> apply(Throwable throwable) throws Exception {
                        // A message containing this text opens error dialog 10105 and emits a
                        // one-element array whose only value is 0, which onNext then ignores.
                        if(throwable.getMessage()!=null&&throwable.getMessage().contains("\u9700\u8981\u91cd\u65b0\u767b\u5f55")){
                            view().showErrorDialog(10105);
                            return Observable.just(new int[1]);
                        }else
                            return Observable.just(ManufactureECGModel.getLocalEcgCalendar(month,userId));
                    }
                })
                .compose(this.<int[]>applyDestroyEvent())
                .subscribe(new SampleObserver<int[]>() {

                    @Override
                    public void onNext(int[] days) {
                        if (isAttach()) {
                            // Arrays whose first value is 0 are not passed to the view, which
                            // suppresses the placeholder emitted on the re-login path.
                            if ((!(days != null && days.length > 0 && days[0] == 0))) {
                                view().onManufactueEcgNum(days, month);
                            }
                        }
                    }
                });
    }

    /**
     * Refresh from the first page with page size 99, the last stored cut day and is_data set to
     * false.
     */
    public void manufactureRefreshEcgList(String son_id,int mQueryType,int disease_type, int own, int collect, int deviceTypeVer,String number) {
        manufactureRefreshEcgList(1, 99, mCutDay, son_id,mQueryType,  false,disease_type,own,collect,deviceTypeVer,number);
    }

    /**
     * Shows local records for the first page immediately, then always chains to a server refresh
     * with page 0, whether the local load succeeds or fails.
     */
    private void manufactureFirstRefreshEcgListByLocal(final int page, final int pageSize, final String date, String son_id, int queryType, boolean is_data, int disease_type, int own, int collect, int deviceTypeVer, String number) {
        this.mCutDay = date;
        String userId;
        if (son_id == null)
            userId = SharedUtils.getString("key_user_id");
        else
            userId = son_id;
        // Passing null as the server list asks getLocalEcgList1 for local data alone.
        ManufactureECGModel.getLocalEcgList1(pageSize, isCheckMode, null, userId, queryType, page, mCutDay, is_data, disease_type, own,  collect, deviceTypeVer, number)
                .compose(this.<List<ManufactureEcgRecordInfo>>applyDestroyEvent())
                .subscribeOn(Schedulers.io())
                .subscribe(new SampleObserver<List<ManufactureEcgRecordInfo>>() {

                    // Overridden with an empty body, so SampleObserver's own onSubscribe handling
                    // is skipped.
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(List<ManufactureEcgRecordInfo> result) {
                        // The only caller passes page 1, so this branch always runs: an empty or
                        // null result shows the empty state.
                        if (page == 1) {
                            if (result == null || result.size() == 0) {
                                view().onManufactueEmpty();
                            } else {
                                view().onManufactueSetNewData(result);
                            }
                        }
                        // Page 0 skips the page-1 branch of manufactureRefreshEcgList and reaches
                        // the server path, which turns it back into page 1.
                        manufactureRefreshEcgList(0, pageSize, date, son_id, queryType, is_data, disease_type, own, collect,deviceTypeVer, number);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        e.printStackTrace();
                        // A local failure still triggers the server load, so the list is not left
                        // without a refresh.
                        manufactureRefreshEcgList(0, pageSize, date, son_id, queryType, is_data, disease_type, own, collect,deviceTypeVer, number);
                    }
                });
    }

    /**
     * Page 1 shows local data first and then refreshes from the server;
     * other pages are loaded from the server and fall back to local data on failure.
     */
    public void manufactureRefreshEcgList(final int page, final int pageSize, final String date, String son_id, final int queryType,final boolean is_data, int disease_type, int own, int collect, int deviceTypeVer, String number) {
        // These fields keep the latest filters. The server response is merged with a copy of them
        // taken when the request is made, so a newer call does not change an earlier response.
        mCutDay = date;
        mDiseaseType=disease_type;
        mIsOwn=own;
        mIsCollect=collect;
        mDeviceTypeVer=deviceTypeVer;
        mNumber=number;
        mSonId=son_id;
        mQueryType=queryType;
        mIsData=is_data;
        final int newPage;
        if (page == 1) {
            // Page 1 returns here, and the server request is made later through the page-0 call in
            // the local-first path.
            manufactureFirstRefreshEcgListByLocal(page, pageSize, mCutDay, mSonId, mQueryType, mIsData,mDiseaseType,mIsOwn,mIsCollect,mDeviceTypeVer,mNumber);
            return;
        }
        XJKLog.i(tag, "ECG\u5217\u8868\u5237\u65b0 deviceTypeVer\uff1a" + mDeviceTypeVer);
        // Page 0 stands for "server refresh of page 1"; pages 2 and above are used unchanged.
        newPage = (page == 0 ? 1 : page);
        final String userId;
        if (mSonId == null) {
            userId = SharedUtils.getString("key_user_id");
        } else {
            userId = mSonId;
        }
        // These finals capture the filters at request time for use inside the asynchronous
        // callbacks.
        final String cutDay = mCutDay;
        final int reqQueryType = mQueryType;
        final boolean reqIsData = mIsData;
        final int reqDiseaseType = mDiseaseType;
        final int reqIsOwn = mIsOwn;
        final int reqIsCollect = mIsCollect;
        final int reqDeviceTypeVer = mDeviceTypeVer;
        final String reqNumber = mNumber;
        ManufactureECGModel.getManufactureEcgList(newPage, pageSize, mCutDay, mSonId, queryType, mDiseaseType,mIsOwn,mIsCollect, mDeviceTypeVer)
                .compose(this.<Result<List<ManufactureEcgRecordInfo>>>applyDestroyEvent())
                .subscribeOn(Schedulers.io())
               .flatMap(new Function<Result<List<ManufactureEcgRecordInfo>>,
                       ObservableSource<List<ManufactureEcgRecordInfo>>>() {

                    @Override
                    public ObservableSource<List<ManufactureEcgRecordInfo>> apply(Result<List<ManufactureEcgRecordInfo>> result) throws Exception {
                        // The server page and the filters of this request are handed to
                        // getLocalEcgList1, which produces the list that gets displayed.
                        return ManufactureECGModel.getLocalEcgList1(pageSize, isCheckMode, result.result, userId, reqQueryType, newPage, cutDay, reqIsData, reqDiseaseType, reqIsOwn,  reqIsCollect,  reqDeviceTypeVer, reqNumber);
                    }
                })
                .onErrorResumeNext(new Function<Throwable, ObservableSource<? extends List<ManufactureEcgRecordInfo>>>() {
                    @Override
                    public ObservableSource<? extends List<ManufactureEcgRecordInfo>> apply(Throwable throwable) {
                        throwable.printStackTrace();
                        XJKLog.i("ECGRecordPresenter","\u670d\u52a1\u5668\u8fd4\u56deecg\u51fa\u9519\uff1a"+throwable.getMessage());
                        // A re-login error opens dialog 10105 and ends the stream with no items,
                        // so onNext never runs.
                        if(throwable instanceof NeedReLoadingException){
                            view().showErrorDialog(10105);
                            return Observable.empty();
                        }
                        // Other errors tell the view the request failed, then load the same page
                        // from local data alone.
                        view().onManufactueShowNetRequestFail();
                        return ManufactureECGModel.getLocalEcgList1(pageSize, isCheckMode, null, userId, reqQueryType, newPage, cutDay, reqIsData, reqDiseaseType, reqIsOwn,  reqIsCollect,  reqDeviceTypeVer, reqNumber);
                    }
                })
                .compose(this.<List<ManufactureEcgRecordInfo>>applyDestroyEvent())
                .subscribe(new SampleObserver<List<ManufactureEcgRecordInfo>>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(List<ManufactureEcgRecordInfo> result) {
                        try {
                            // For page 1 the list is replaced, or the empty state is shown.
                            if (newPage == 1) {
                                if (result != null && result.size() != 0) {
                                    view().onManufactueSetNewData(result);
                                } else {
                                    view().onManufactueEmpty();
                                }
                            } else {
                                // For later pages, an empty result means no more data is left to
                                // load; otherwise rows are appended.
                                if (result.size() == 0) {
                                    XJKLog.e("ECGRecordPresenter", "list.size() == 0");
                                    view().onManufactueShowLoadCompleteAllData();
                                } else {
                                    view().onManufactueAddData(result);
                                }
                            }

                        } catch (Exception e) {
                            Log.e(tag, "getECGList setNewData " + e.toString());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        e.printStackTrace();

                    }
                });
    }

    /**
     * Finds the ECG info with the given md5 among the sessions.
     */
    public ECGInfo manufactureFindEcgByMd5(List<MySession> mDeviceList, String md5) {
        // Linear scan that returns the first session whose ECGInfo md5 matches; sessions without
        // an ECGInfo are skipped, and null is returned when nothing matches.
        for (int i = 0; i < mDeviceList.size(); i++) {
            MySession son = mDeviceList.get(i);
            ECGInfo ecgInfo = son.t;
            if (ecgInfo != null && ecgInfo.md5.equals(md5)) {
                return ecgInfo;
            }
        }
        return null;
    }

    public String getCutDay() {
        return mCutDay;
    }

    /**
     * Deletes an ECG on the server, then from the local database and files.
     */
    public void manufactureDeleteEcgList(String chooseSonId, String md5, final ECGInfo item) {
        // Local deletion happens only after the server confirms it; on failure the record stays
        // local and the view gets the server's reason.
        ManufactureECGModel.deleteEcgListInfo(chooseSonId, md5)
                .compose(this.<Result<String>>applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> result) {
                        XJKLog.e("ecgDelete", result.toString() + "");
                        XJKLog.e("ecgDelete", item.toString() + "");
                        // A cascade delete of the item; the code treats -1 as failure.
                        int i = DataBaseHelper.getInstance().delete(item, DataBaseHelper.OperateType.Cascade, true);
                        XJKLog.i("ecgDelete", "\u5220\u9664\u6570\u636e\u5e93\uff1a" + i);
                        if (i == -1) {
                            XJKLog.i("ecgDelete", "\u6570\u636e\u5e93\u5220\u9664\u5931\u8d25");
                            // fall back to deleting by md5 and user id
                            QueryBuilder qb = new QueryBuilder<ECGInfo>(ECGInfo.class)
                                    .whereEquals("md5", item.md5)
                                    .whereAppendAnd()
                                    .whereEquals("userId", item.userId);
                            List<ECGInfo> list = DataBaseHelper.getInstance().query(qb);
                            for (ECGInfo info : list) {
                                DataBaseHelper.getInstance().delete(info);
                                i = DataBaseHelper.getInstance().delete(info);
                                XJKLog.i("ecgDelete", "\u518d\u6b21\u901a\u8fc7MD5\u5220\u9664\u6570\u636e\uff1a" + i + "   md5:" + info.md5 + "   id:" + info.eid);
                            }
                        }
                        // The view is told of success before the local ECG file is removed.
                        view().onManufactueDeleteSuccess();
                        // remove the local ecg file
                        ECGRecordPresenter.deleteLocalFile(item);

                    }

                    @Override
                    public void failed(Result<String> result) {
                        XJKLog.i("ecgDelete", "\u5220\u9664ecg\u5931\u8d25");
                        XJKLog.e("ecgDelete", result.toString());
                        view().onManufactueDeleteFailure(result.reason);
                    }
                });
    }


    /**
     * Uploads every queued offline remark as one JSON array for the logged-in user, except in
     * manufacturer mode or production mode.
     */
    public void manufactureBatchModifyEcgInfo(){
        if (Config.isManufacturer() || DebugController.beProducMode){
            return;
        }
        List<OffLineRemakeInfo> data = DataBaseHelper.getInstance().queryAll(OffLineRemakeInfo.class);
        // A null or empty table means nothing is sent.
        if (data != null && data.size() > 0){
            String json = new Gson().toJson(data);
            HttpEngine.api().batchModifyEcgInfo(json, SharedUtils.getString("key_user_id"))
                    .compose(this.<Result<String>>applyDestroyEvent())
                    .subscribe(new ObserverHandler<Result<String>>(this) {
                        @Override
                        public void success(Result<String> result) {
                           // The queue is cleared only after a successful upload, so failed
                           // uploads keep their rows for the next call.
                           DataBaseHelper.getInstance().deleteAll(OffLineRemakeInfo.class);
                        }
                    });
        }
    }
}
