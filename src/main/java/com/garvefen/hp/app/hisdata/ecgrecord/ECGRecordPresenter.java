/*
 * Loads a user's ECG history for a list screen and keeps the view in step with it: calendar days
 * that have records, paged record lists, deletion, upload of offline remarks and queued chat
 * messages. Lists are fetched in two stages: a local database query first, then a server query
 * whose rows are merged with local ones. A page-1 request goes through the local stage and then
 * re-enters refreshEcgList with page 0, which the network path treats as page 1. The last filters
 * passed to refreshEcgList are kept in fields so the short overload and getCutDay can reuse them.
 * Each stream is tied to the presenter's lifecycle through applyDestroyEvent and reports to the
 * attached view.
 */
package com.garvefen.hp.app.hisdata.ecgrecord;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.garvefen.hp.Config;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.ble.TXJEvent;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.ConsultingPayParameterEntity;
import com.garvefen.hp.entity.SensorFileInfo;
import com.garvefen.hp.event.SendOneMessageEvent;
import com.garvefen.hp.exception.NeedReLoadingException;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.EcgRecordInfo;
import com.garvefen.hp.http.bean.response.LocalMessageInfo;
import com.garvefen.hp.http.bean.response.MySession;
import com.garvefen.hp.http.bean.response.NormalMessageInfo;
import com.garvefen.hp.http.bean.response.OffLineRemakeInfo;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.im.RYIMManager;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.ECGModel;
import com.garvefen.hp.stream.StreamList;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.StringUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.rong.imlib.model.Message;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ECGRecordPresenter extends BasePresenter<ECGRecordView> {

    /**
     * List supplied by whoever creates the presenter; the code here only stores it.
     */
    private List<EcgRecordInfo> mList;
    /**
     * Filters from the most recent refreshEcgList call. They are overwritten on every call, so
     * they hold the latest request, not necessarily the one whose result is arriving.
     */
    private int mDiseaseType;
    private int mIsOwn;
    private int mIsCollect;
    private int mDeviceTypeVer;
    /**
     * Read back by getCutDay and by the short refreshEcgList overload; it stays null until the
     * first refresh stores a value.
     */
    private String mCutDay;
    private String mSonId;
    private int mQueryType;
    private boolean mIsData;
    /**
     * Passed unchanged to every local list query.
     */
    private boolean isCheckMode;// 是否为查看模式
    /**
     * When true, every list handed to the view first has its ECG entries with dhrStatus 1, 2 or 3
     * removed from each record.
     */
    private boolean isCreateExpertRead;// 是否能发起阅片

    /**
     * Attaches the view before anything else, so view() is usable by any stream started
     * afterwards.
     */
    public ECGRecordPresenter(ECGRecordView view, List<EcgRecordInfo> list, boolean isCheckMode, boolean isCreateExpertRead) {
        this.isCheckMode = isCheckMode;
        this.isCreateExpertRead = isCreateExpertRead;
        attach(view);
        mList = list;
    }

    /**
     * 获取已有心电数据的日期 月表
     *
     * @param month
     * @param sonId
     */
    public void getEcgNum(int month, String sonId) {
        // The local calendar needs a concrete user id, so a null sonId falls back to the logged-in
        // user. The server call below still receives the raw sonId.
        final String userId;
        if (sonId == null) {
            userId = SharedUtils.getString("key_user_id");
        } else {
            userId = sonId;
        }

        ECGModel.getEcgCalendar(month, sonId)
                .compose(applyDestroyEvent())
                .flatMap(new Function<Result<int[]>, ObservableSource<int[]>>() {
                    @Override
                    public ObservableSource<int[]> apply(Result<int[]> listResult) throws Exception {
                        // Merges server days with local days: server days keep their order first,
                        // then local days not already present are added. For example, server [3,
                        // 5] and local [5, 8] give [3, 5, 8].
                        List<Integer> calendarList = new ArrayList<>();

                        for (int i : listResult.result) {
                            calendarList.add(i);
                        }
                        int[] ints = ECGModel.getLocalEcgCalendar(month, userId);
                        for (int i : ints) {
                            if (!calendarList.contains(i)) {
                                calendarList.add(i);
                            }
                        }
                        // Copies the list into a primitive array because both the stream and the
                        // view work with int[].
                        int[] calendars = new int[calendarList.size()];
                        for (int i = 0; i < calendarList.size(); i++) {
                            calendars[i] = calendarList.get(i);
                        }
                        return Observable.just(calendars);
                    }
                })
                .onErrorResumeNext(new Function<Throwable, ObservableSource<? extends int[]>>() {
                    @Override
                    public ObservableSource<? extends int[]> apply(Throwable throwable) throws Exception {
                        // A relogin failure is recognised by the localized need_relogin text
                        // inside the error message. It shows dialog 10105 and emits {0}, which
                        // onNext below treats as a marker and ignores. Any other failure falls
                        // back to the local calendar alone.
                        if (throwable.getMessage() != null && throwable.getMessage().contains(XJKApplication.getInstance().getString(com.garvefen.hp.R.string.need_relogin))) {
                            view().showErrorDialog(10105);
                            return Observable.just(new int[]{0});
                        } else {
                            return Observable.just(ECGModel.getLocalEcgCalendar(month, userId));
                        }
                    }
                })
                .compose(applyDestroyEvent())
                .subscribe(new SampleObserver<int[]>() {
                    @Override
                    public void onNext(int[] monthArray) {
                        if (isAttach()) {
                            // An array whose first element is 0 is the relogin marker and is not
                            // passed on. Null or empty arrays still reach onEcgNum.
                            if (monthArray != null && monthArray.length > 0) {
                                if (monthArray[0] != 0) {
                                    view().onEcgNum(monthArray, month);
                                }
                            } else {
                                view().onEcgNum(monthArray, month);
                            }
                        }
                    }
                });
    }


    /**
     * Reloads from page 1 with a page size of 99, the stored cut day and isData set to false, so
     * it runs the full local-then-network sequence.
     */
    void refreshEcgList(String sonId, int queryType, int diseaseType, int isOwn, int isCollect, int deviceTypeVer) {
        refreshEcgList(1, 99, mCutDay, sonId, queryType, false, diseaseType, isOwn, isCollect, deviceTypeVer);
    }

    /**
     * Local stage of a page-1 refresh: queries the database without server rows and shows the
     * result. It then starts the network stage by calling refreshEcgList with page 0, on success
     * and on error alike.
     */
    private void firstRefreshEcgListByLocal(int page, int pageSize, String cutDay, String sonId,
                                            int queryType, boolean isData, int diseaseType, int isOwn, int isCollect, int deviceTypeVer) {
        mCutDay = cutDay;
        final String userId;
        if (sonId == null) {
            userId = SharedUtils.getString("key_user_id");
        } else {
            userId = sonId;
        }
        ECGModel.getLocalEcgList1(isCheckMode, null, userId, queryType, page, cutDay, isData, diseaseType, isOwn, isCollect, deviceTypeVer)
                .compose(applyDestroyEvent())
                .flatMap(new Function<List<EcgRecordInfo>, ObservableSource<List<EcgRecordInfo>>>() {
                    @Override
                    public ObservableSource<List<EcgRecordInfo>> apply(List<EcgRecordInfo> listResult) throws Exception {
                        // Holds the local result for 500 ms on the thread running this flatMap
                        // before it reaches the observer.
                        Thread.sleep(500);
                        return Observable.just(listResult);
                    }
                })
                .subscribe(new SampleObserver<List<EcgRecordInfo>>() {
                    @Override
                    public void onNext(List<EcgRecordInfo> list) {
                        // When reached through refreshEcgList, page is always 1, so this branch
                        // runs on every call from there.
                        if (page == 1) {
                            if (list != null && list.size() != 0) {
                                // When the first record carries queryNext, the local result is not
                                // shown and the network stage decides what happens next.
                                // Otherwise, rows with dhrStatus 1, 2 or 3 are dropped when expert
                                // reading is allowed, and the list is shown with isNet false.
                                if (!list.get(0).queryNext) {
                                    if (isCreateExpertRead) {
                                        for (int i = 0; i < list.size(); i++) {
                                            if (list.get(i).getList() != null) {
                                                List<ECGInfo> ecgInfos = new ArrayList<>();
                                                for (int j = 0; j < list.get(i).getList().size(); j++) {
                                                    if (list.get(i).getList().get(j).dhrStatus != 1 && list.get(i).getList().get(j).dhrStatus != 2 && list.get(i).getList().get(j).dhrStatus != 3) {
                                                        ecgInfos.add(list.get(i).getList().get(j));
                                                    }
                                                }
                                                list.get(i).setList(ecgInfos);
                                            }
                                        }
                                    }
                                    view().setNewData(list, false);
                                }
                            } else {
                                // An empty local result appends an empty list rather than calling
                                // onEmpty; the empty state is left to the network stage.
                                view().addData(new ArrayList<>());
                            }

                        }
                        // Page 0 tells refreshEcgList to skip the local stage and fetch page 1
                        // from the server.
                        refreshEcgList(0, pageSize, cutDay, sonId,
                                queryType, isData, diseaseType, isOwn, isCollect, deviceTypeVer);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        e.printStackTrace();
                        refreshEcgList(0, pageSize, cutDay, sonId,
                                queryType, isData, diseaseType, isOwn, isCollect, deviceTypeVer);
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }
                });
    }

    /**
     * Entry point for list loads. Page 1 goes to the local stage, which comes back here with page
     * 0; page 0 is fetched as server page 1, and any page above 1 is fetched from the server
     * directly. For example, requests for pages 1, 2 and 3 give local page 1, server page 1,
     * server page 2 and server page 3.
     */
    public void refreshEcgList(final int page, final int pageSize, String cutDay, String sonId,
                               int queryType, boolean isData, int diseaseType, int isOwn, int isCollect, int deviceTypeVer) {
        // Saves every filter so the short overload and getCutDay reuse the latest values.
        mCutDay = cutDay;
        mDiseaseType = diseaseType;
        mIsOwn = isOwn;
        mIsCollect = isCollect;
        mDeviceTypeVer = deviceTypeVer;
        mSonId = sonId;
        mQueryType = queryType;
        mIsData = isData;

        if (page == 1) {
            firstRefreshEcgListByLocal(page, pageSize, mCutDay, mSonId, mQueryType, mIsData, mDiseaseType, mIsOwn, mIsCollect, mDeviceTypeVer);
            return;
        }
        final int newPage = page == 0 ? 1 : page;

        // Uses the same null-sonId fallback as getEcgNum, because the local queries need a
        // concrete user id.
        final String userId = mSonId == null ? SharedUtils.getString("key_user_id") : mSonId;

        ECGModel.getEcgList(newPage, pageSize, mCutDay, mSonId, mQueryType, mDiseaseType, mIsOwn, mIsCollect, mDeviceTypeVer)
                .compose(applyDestroyEvent())
                .flatMap(new Function<Result<List<EcgRecordInfo>>, ObservableSource<List<EcgRecordInfo>>>() {
                    @Override
                    public ObservableSource<List<EcgRecordInfo>> apply(Result<List<EcgRecordInfo>> listResult) throws Exception {
                        Log.i("ECGRecordPresenter", "refreshECGList listResult.size() == " + (listResult.result == null ? 0 : listResult.result.size()) + " page == " + newPage);
                        // The filters of this call are used for the merge, so a newer
                        // refreshEcgList call made in between does not change them. The server
                        // list is passed in so the local records are merged with it.
                        return ECGModel.getLocalEcgList1(isCheckMode, listResult.result, userId, queryType, newPage, cutDay, isData, diseaseType, isOwn, isCollect, deviceTypeVer);
                    }
                })
                .onErrorResumeNext(new Function<Throwable, ObservableSource<List<EcgRecordInfo>>>() {
                    @Override
                    public ObservableSource<List<EcgRecordInfo>> apply(Throwable throwable) throws Exception {
                        XJKLog.e("ECGRecordPresenter", "服务器返回ecg出错：", throwable);
                        // A NeedReLoadingException shows dialog 10105 and completes without data,
                        // so onNext never runs. Any other error reports the network failure and
                        // still shows local-only records for the same page.
                        if (throwable instanceof NeedReLoadingException) {
                            view().showErrorDialog(10105);
                            return Observable.empty();
                        } else {
                            view().showNetRequestFail();
                            return ECGModel.getLocalEcgList1(isCheckMode, null, userId, queryType, newPage, cutDay, isData, diseaseType, isOwn, isCollect, deviceTypeVer);
                        }
                    }
                })
                .compose(applyDestroyEvent())
                .subscribe(new SampleObserver<List<EcgRecordInfo>>() {
                    @Override
                    public void onNext(List<EcgRecordInfo> list) {
                        try {
                            // Page 1 either replaces the list (with isNet true) or shows the empty
                            // state. Later pages append, and an empty later page means everything
                            // has been loaded.
                            if (newPage == 1) {
                                Log.i("ECGRecordPresenter", "refreshECGList list.size() == " + (list == null ? 0 : list.size()) + " page == " + newPage);
                                if (list != null && list.size() != 0) {
                                    // A queryNext flag on the first record hands control back to
                                    // the view instead of showing the list.
                                    if (list.get(0).queryNext) {
                                        view().queryNext();
                                    } else {
                                        if (isCreateExpertRead) {
                                            // Applies the same dhrStatus filter as the local
                                            // stage, in place, to each record's entry list.
                                            StreamList.of(list).forEach(ecgRecordInfo -> {
                                                if (ecgRecordInfo.getList() != null) {
                                                    List<ECGInfo> ecgInfos = new ArrayList<>();
                                                    StreamList.of(ecgRecordInfo.getList()).forEach(ecgInfo -> {
                                                        if (ecgInfo.dhrStatus != 1 && ecgInfo.dhrStatus != 2 && ecgInfo.dhrStatus != 3) {
                                                            ecgInfos.add(ecgInfo);
                                                        }
                                                    });
                                                    ecgRecordInfo.setList(ecgInfos);
                                                }
                                            });
                                        }
                                        view().setNewData(list, true);
                                    }
                                } else {
                                    view().onEmpty();
                                }
                            } else {
                                if (list != null && list.size() != 0) {
                                    Log.i("ECGRecordPresenter", "refreshECGList list.size() == " + list.size() + " page == " + newPage);
                                    // Later pages follow the same queryNext check and filter as
                                    // page 1, but append instead of replacing.
                                    if (list.get(0).queryNext) {
                                        view().queryNext();
                                    } else {
                                        if (isCreateExpertRead) {
                                            StreamList.of(list).forEach(ecgRecordInfo -> {
                                                if (ecgRecordInfo.getList() != null) {
                                                    List<ECGInfo> ecgInfos = new ArrayList<>();
                                                    StreamList.of(ecgRecordInfo.getList()).forEach(ecgInfo -> {
                                                        if (ecgInfo.dhrStatus != 1 && ecgInfo.dhrStatus != 2 && ecgInfo.dhrStatus != 3) {
                                                            ecgInfos.add(ecgInfo);
                                                        }
                                                    });
                                                    ecgRecordInfo.setList(ecgInfos);
                                                }
                                            });
                                        }
                                        view().addData(list);
                                    }
                                } else {
                                    XJKLog.i("ECGRecordPresenter", "refreshECGList list.size() == 0 page == " + newPage);
                                    // An empty page after the first marks the end of paging.
                                    view().showLoadCompleteAllData();
                                }
                            }
                        } catch (Exception e) {
                            // Exceptions thrown while updating the view are logged here rather
                            // than propagated out of onNext.
                            Log.e(tag, "getECGList setNewData " + e.toString());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        e.printStackTrace();
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }
                });
    }

    /**
     * Linear scan that returns the first session whose ECG has a non-empty md5 equal to the given
     * one, or null when none matches. A null md5 argument matches nothing.
     */
    public ECGInfo findEcgByMd5(List<MySession> ecgList, String md5) {
        for (int i = 0; i < ecgList.size(); i++) {
            ECGInfo bean = ecgList.get(i).t;
            if (bean != null && !TextUtils.isEmpty(bean.md5) && bean.md5.equals(md5)) {
                return bean;
            }
        }
        return null;
    }

    String getCutDay() {
        return mCutDay;
    }

    public void deleteEcgList(String userId, String ecgId, ECGInfo item) {

        // Deletes on the server first; only when the server reports success are the database row
        // and local files removed and the view told.
        ECGModel.deleteEcgListInfo(userId, ecgId)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> result) {
                        XJKLog.e("ecgDelete", result.toString());
                        XJKLog.e("ecgDelete", item.toString());
                        // A cascade delete that returns -1 counts as failure. Rows are then looked
                        // up by md5 and userId and deleted one by one instead.
                        int delete = DataBaseHelper.getInstance().delete(item, DataBaseHelper.OperateType.Cascade, true);
                        XJKLog.i("ecgDelete", "删除数据库：" + delete);
                        if (delete == -1) {
                            XJKLog.i("ecgDelete", "数据库删除失败");
                            QueryBuilder<ECGInfo> queryBuilder = new QueryBuilder<ECGInfo>(ECGInfo.class);
                            queryBuilder.whereEquals("md5", item.md5).whereAppendAnd().whereEquals("userId", item.userId);
                            List<ECGInfo> ecgInfoArrayList = DataBaseHelper.getInstance().query(queryBuilder);
                            for (ECGInfo ecgInfo : ecgInfoArrayList) {
                                DataBaseHelper.getInstance().delete(ecgInfo);
                                XJKLog.i("ecgDelete", "再次通过MD5删除数据：" + DataBaseHelper.getInstance().delete(ecgInfo) + "   md5:" + ecgInfo.md5 + "   id:" + ecgInfo.eid);
                            }
                        }
                        // deleteSuccess is reported before the local file cleanup below runs.
                        view().deleteSuccess();
                        // 删除本地文件
                        ECGRecordPresenter.deleteLocalFile(item);
                    }

                    @Override
                    public void failed(Result<String> cacheResult) {
                        XJKLog.e("ecgDelete", "删除ecg失败:" + cacheResult);
                        // Forwards the server's reason text to the view; local data is left
                        // untouched.
                        view().deleteFailure(cacheResult.reason);
                    }
                });
    }

    /**
     * Removes the local traces of an ECG: the raw sensor file named by its md5, its picture, any
     * files named after its event file, the stored path, filter and ehr files, matching device
     * event rows and sensor-file rows. The sensor folder is derived from startTime.
     */
    public static void deleteLocalFile( ECGInfo item) {
        // 删除本地上传的原始数据和 原始图片
        File ecgSensorFile = new File(FileUtils.getSensorPath(DateUtils.parse_yyyyMMddHHmmss(item.startTime).getTime()) + File.separator + item.md5);
        ecgSensorFile.delete();
        String eventFileName = "";
        try {
            // The event name is the base name of path, or of dataUrl when path is empty, with the
            // extension removed. For example, "/x/y/evt01.dat" gives "evt01". If this throws, for
            // instance when the chosen string has no dot, the name stays empty.
            String path = (TextUtils.isEmpty(item.path)) ? item.dataUrl : item.path;
            eventFileName = path.substring(0, path.lastIndexOf("."));
            eventFileName = eventFileName.substring(eventFileName.lastIndexOf(File.separator) + 1);
        } catch (Exception e) {
            XJKLog.i("deleteLocalFile", "upload:" + e.getLocalizedMessage());
        }
        // The picture sits in the sensor folder as the event name followed by ".xjkpic".
        File pictureFile = new File(FileUtils.getSensorPath(DateUtils.parse_yyyyMMddHHmmss(item.startTime).getTime()) + File.separator + eventFileName + ".xjkpic");
        if (pictureFile.exists()) {
            pictureFile.delete();
        }
        if (!TextUtils.isEmpty(item.path)) {
            File ecgFile = new File(item.path);
            if (ecgFile.exists()) {
                ecgFile.delete();
            }
        }
        if (!TextUtils.isEmpty(item.filterPath)) {
            File filterEcgFile = new File(item.filterPath);
            filterEcgFile.delete();
        }
        if (!TextUtils.isEmpty(item.ehrPath)) {
            File llImageFile = new File(item.ehrPath);
            if (llImageFile.exists()) {
                llImageFile.delete();
            }
        }

        // For the txj device type, event rows stored under the logged-in user whose event time
        // equals txjEventTime formatted as yyyyMMddHHmmss are removed as well.
        if (StringUtils.equals(item.deviceTypeVer, "txj")) {
            String reportId = DateUtils.format_yyyyMMddHHmmss(item.txjEventTime);
            QueryBuilder<TXJEvent> queryBuilder = new QueryBuilder<TXJEvent>(TXJEvent.class);
            queryBuilder.where("userId=? and eventTime=?", SharedUtils.getString("key_user_id"), reportId);
            List<TXJEvent> txjEvents = DataBaseHelper.getInstance().query(queryBuilder);
            if (txjEvents != null) {
                for (TXJEvent txjEvent : txjEvents) {
                    DataBaseHelper.getInstance().delete(txjEvent);
                    XJKLog.i("deleteLocalFile", "删除ECG时删除贴心集数据库条：" + reportId);
                }
            }
        }
        //删除原始数据库
        QueryBuilder<SensorFileInfo> queryBuilder = new QueryBuilder<>(SensorFileInfo.class);
        // Sensor-file rows are matched by md5 alone, whatever their user.
        queryBuilder.whereEquals("md5", item.md5);
        List<SensorFileInfo> fileInfos = DataBaseHelper.getInstance().query(queryBuilder);
        if (fileInfos != null && fileInfos.size() > 0) {
            for (SensorFileInfo fileInfo : fileInfos) {
                DataBaseHelper.getInstance().delete(fileInfo);
                XJKLog.i("deleteLocalFile", "删除ECG时删除原始数据库条：" + fileInfo.toString());
            }
        }
        final String name = eventFileName;
        //删除所有关于这个ECG的
        File[] listFiles = new File(FileUtils.getSensorPath(DateUtils.parse_yyyyMMddHHmmss(item.startTime).getTime())).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {

                // Deletes any file in the folder whose name contains the event name. The emptiness
                // check stops an unknown name from matching every file, because every name
                // contains the empty string.
                if (!name.isEmpty() && file.getName().contains(name)) {
                    return true;
                }
                return false;
            }
        });

        // listFiles returns null when the folder does not exist or cannot be read.
        if (listFiles != null) {
            for (File listFile : listFiles) {
                listFile.delete();
            }
        }
    }

    /**
     * Uploads remarks made offline in one batch and clears the local table once the server accepts
     * them. Nothing is sent when Config.isManufacturer() or DebugController.beProducMode is true.
     */
    public void batchModifyEcgInfo() {
        if (Config.isManufacturer() || DebugController.beProducMode) {
            return;
        }

        List<OffLineRemakeInfo> remakeInfoList = DataBaseHelper.getInstance().queryAll(OffLineRemakeInfo.class);
        if (remakeInfoList != null && remakeInfoList.size() > 0) {
            // All pending rows are sent as one JSON array together with the logged-in user id. On
            // failure the rows stay stored for a later call.
            String info = new Gson().toJson(remakeInfoList);
            HttpEngine.api().batchModifyEcgInfo(info, SharedUtils.getString("key_user_id"))
                    .compose(applyDestroyEvent())
                    .subscribe(new ObserverHandler<Result<String>>(this) {
                        @Override
                        public void success(Result<String> result) {
                            DataBaseHelper.getInstance().deleteAll(OffLineRemakeInfo.class);
                        }
                    });
        }
    }



    /**
     * @description 发送本地消息
     */
    public void getsendLocalMessageInfo(String rongCloudMessageType, ArrayList<NormalMessageInfo> normalMessageInfoList, ConsultingPayParameterEntity consultingPayParameterEntity) {
        // Turns each NormalMessageInfo into a stored, pending outgoing message for the consult on
        // the io scheduler, then tells the view once the whole list is done.
        Observable.fromIterable(normalMessageInfoList)
                .compose(applyDestroyEvent())
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<NormalMessageInfo, ObservableSource<LocalMessageInfo>>() {
                    @Override
                    public ObservableSource<LocalMessageInfo> apply(NormalMessageInfo normalMessageInfo) throws Exception {
                        String normalMessageInfo1 = new Gson().toJson(normalMessageInfo);
                        // One timestamp serves as the send time and, appended to consultId, as the
                        // message id. For example, consultId "42" at 1000 ms gives the id
                        // "421000".
                        long currentTimeMillis = System.currentTimeMillis();
                        String consultId = consultingPayParameterEntity.consultId;
                        Message message = RYIMManager.getManager().getdBmanager().
                                getMessageByContent(RYIMManager.MsgDirection.OUT, String.valueOf(consultId + String.valueOf(currentTimeMillis)),
                                        rongCloudMessageType, consultId, consultId, SharedUtils.getString("key_user_id"), normalMessageInfo1, currentTimeMillis);
                        LocalMessageInfo localMessageInfo = new LocalMessageInfo();
                        localMessageInfo.consultId = consultId;
                        // Marks the message as not yet sent over the chat channel and not yet
                        // synced to the server, with isUploadSuccess true, an empty localPath and
                        // isNeedSend set.
                        localMessageInfo.isSendRYSuccess = false;
                        localMessageInfo.isSyncServerSuccess = false;
                        localMessageInfo.isUploadSuccess = true;
                        localMessageInfo.localPath = "";
                        localMessageInfo.messageId = consultId + String.valueOf(currentTimeMillis);
                        localMessageInfo.sendTime = currentTimeMillis;
                        localMessageInfo.message = new Gson().toJson(message);
                        localMessageInfo.normalMessageInfo = normalMessageInfo1;
                        localMessageInfo.type = rongCloudMessageType;
                        localMessageInfo.isNeedSend = true;
                        return Observable.just(localMessageInfo);
                    }
                })
                .subscribe(new SampleObserver<LocalMessageInfo>() {
                    @Override
                    public void onNext(LocalMessageInfo localMessageInfo) {
                        // Stores each message, then announces it with its consult id on the
                        // default EventBus.
                        DataBaseHelper.getInstance().insert(localMessageInfo);
                        EventBus.getDefault().post(new SendOneMessageEvent(consultingPayParameterEntity.consultId, localMessageInfo));
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        // Runs once after every message has been stored; an error in the chain
                        // means it is never reached.
                        view().onSendMessageSuccess();
                    }
                });
    }


}
