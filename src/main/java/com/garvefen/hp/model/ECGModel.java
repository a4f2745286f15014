/*
 * Keeps ECG records in step between the server API and the local database, and serves filtered,
 * paged views of the local copy. Server calls go through HttpEngine.api() and come back as RxJava
 * Observables. getEcgList writes each returned record into the database, either merged into a
 * matching local row through updateLocalEcgInfo or inserted as a new row, and then passes the
 * server result on unchanged. Most local reads build the ORM's QueryBuilder and emit the query
 * result from Observable.create, so the query runs on whatever scheduler the caller subscribes on.
 * addEcgData uploads a raw file when needed, stores the record locally and then registers it with
 * the server, all on the io scheduler with results only logged. Several methods read the current
 * user id from SharedUtils under key_user_id instead of taking it as a parameter.
 */
package com.garvefen.hp.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.BtFileInfo;
import com.garvefen.hp.entity.SensorFileInfo;
import com.garvefen.hp.exception.NeedReLoadingException;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.request.UploadFileBean;
import com.garvefen.hp.http.bean.response.DhrDisease;
import com.garvefen.hp.http.bean.response.Disease;
import com.garvefen.hp.http.bean.response.ECGCalendar;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.EcgRecordInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.DataFormatUtils;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.StringUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ECGModel {

    public static final String TAG = "ECGModel";
    static int count;
    static final Object M_LOCK = new Object();

    /**
     * Turns the server's calendar entries for a month into an array of day numbers by keeping the
     * last two decimal digits of each entry's day, e.g. 1234507 % 100 = 7. The array keeps the
     * server's order and is not deduplicated here, unlike getLocalEcgCalendar.
     */
    public static Observable<Result<int[]>> getEcgCalendar(int month, String userId) {

        return HttpEngine.api().getEcgCalendar(month, userId).flatMap(new Function<Result<List<ECGCalendar>>, ObservableSource<Result<int[]>>>() {
            @Override
            public ObservableSource<Result<int[]>> apply(Result<List<ECGCalendar>> listResult) throws Exception {
                // Code 10105 is thrown as NeedReLoadingException carrying the need_re_login text,
                // which ends the stream with an error instead of emitting a result.
                if (listResult.code == 10105) {
                    throw new NeedReLoadingException(XJKApplication.getInstance().getString(R.string.need_re_login));
                } else {
                    Result<int[]> intResult = new Result<>();
                    intResult.code = listResult.code;
                    intResult.reason = listResult.reason;
                    // A failed result always gets an empty array, but a successful result whose
                    // list is null leaves result null, so callers must handle both an empty array
                    // and null.
                    if (listResult.isSuccess()) {
                        if (listResult.result != null) {
                            intResult.result = new int[listResult.result.size()];
                            for (int i = 0; i < listResult.result.size(); i++) {
                                intResult.result[i] = listResult.result.get(i).day % 100;
                            }
                        }

                    } else {
                        intResult.result = new int[0];
                    }

                    return Observable.just(intResult);
                }
            }
        });


    }
    /**
     * Builds the same day numbers from local rows of the given month and user, running the query
     * on the calling thread. Rows come sorted by startTime ascending and a day is kept only the
     * first time it is seen, so each day appears once, in the order its earliest record started;
     * no rows give an empty array.
     */
    public static int[] getLocalEcgCalendar(int month, String userId) {
        QueryBuilder settingQueryBuilder = new QueryBuilder<>(ECGInfo.class)
                .whereEquals("month", month).whereAppendAnd().whereEquals("userId", userId)
                .appendOrderAscBy("startTime");
        List<ECGInfo> list = DataBaseHelper.getInstance().query(settingQueryBuilder);
        List<Integer> checkList = new ArrayList<>();
        for (ECGInfo ecg : list) {
            if (!checkList.contains(ecg.day % 100)) {
                checkList.add(ecg.day % 100);
            }
        }

        int[] days = new int[checkList.size()];
        for (int i = 0; i < checkList.size(); i++) {
            days[i] = checkList.get(i);
        }

        return days;
    }

    /**
     * Fetches one page of record groups from the server and mirrors every contained ECGInfo into
     * the local database before emitting the server result unchanged, so the emitted list does not
     * show local merges such as kept paths or corrected times. The user id comes from SharedUtils,
     * not from a parameter.
     */
    public static Observable<Result<List<EcgRecordInfo>>> getEcgList(int pageNo, int pageSize,
                                                                     String dayTime,
                                                                     String dataType, int diseaseType, int isOwn, int isCollect, int analysis, int deviceTypeVer) {
        String userId = SharedUtils.getString("key_user_id");
        return HttpEngine.api().getEcgList(userId, dataType, dayTime, pageNo, pageSize, "1", diseaseType, isOwn, isCollect, analysis, deviceTypeVer)
                .flatMap(new Function<Result<List<EcgRecordInfo>>, ObservableSource<Result<List<EcgRecordInfo>>>>() {
                    @Override
                    public ObservableSource<Result<List<EcgRecordInfo>>> apply(Result<List<EcgRecordInfo>> listResult) throws Exception {
                        // On this code nothing is written to the database for the response.
                        if (listResult.code == 10105) {
                            throw new NeedReLoadingException(XJKApplication.getInstance().getString(R.string.need_re_login));
                        }


                        if (listResult.result != null) {
                            XJKLog.i(TAG, "getECGList 服务器返回的ecg个数：" + listResult.result.size());

                            for (int i = 0; i < listResult.result.size(); i++) {
                                // 存入数据库
                                List<ECGInfo> list = listResult.result.get(i).getList();
                                for (ECGInfo ecgInfo : list) {
                                    String opdataid = "";
                                    String url = ecgInfo.dataUrl;
                                    // For non-group records the local match key is the file name
                                    // without extension taken from dataUrl: ".../abc.dat" gives
                                    // "abc.dat" and then "abc". If the name has no dot, the second
                                    // substring throws, the exception is logged and opdataid keeps
                                    // "abc" as the text after the last slash. Group records, and
                                    // records with an empty url, use the url itself as the key.
                                    if (!StringUtils.equals(ecgInfo.type, "group") && !TextUtils.isEmpty(url)) {
                                        try {
                                            opdataid = url.substring(url.lastIndexOf("/") + 1, url.length());
                                            opdataid = opdataid.substring(0, opdataid.lastIndexOf("."));
                                        } catch (Exception e) {
                                            XJKLog.i(TAG, "getECGList:" + e.getLocalizedMessage());
                                        }


                                    } else {
                                        opdataid = url;
                                    }
                                    // Looks for a local row of the same user that has isShow set
                                    // and saveFilePayType other than 0, matched either because its
                                    // path contains the key or because its id equals the server
                                    // id. The first placeholder makes the path test drop out when
                                    // the key is an empty string, so such records match only by
                                    // id.
                                    QueryBuilder queryBuilder = new QueryBuilder<>(ECGInfo.class)
                                            .where("((? != '' and path like ?) or id=?)", opdataid, "%" + opdataid + "%", ecgInfo.id).whereAppendAnd().whereEquals("userId",
                                                    ecgInfo.userId).whereAppendAnd().whereEquals("isShow", true).whereAppendAnd().whereNoEquals("saveFilePayType", 0);
                                    List<ECGInfo> ecgInfoList = DataBaseHelper.getInstance().query(queryBuilder);
                                    ECGInfo dst;
                                    int size = ecgInfoList.size();
                                    if (size > 0) {
                                        dst = ecgInfoList.get(0);
                                        // When several rows match, the one whose id equals the
                                        // server id is preferred; if none does, the first row
                                        // returned by the query is merged.
                                        if (size > 1) {
                                            for (int j = 0; j < size; j++) {
                                                if (!TextUtils.isEmpty(ecgInfoList.get(j).id) && ecgInfoList.get(j).id.equals(ecgInfo.id)) {
                                                    dst = ecgInfoList.get(j);
                                                    break;
                                                }
                                            }
                                        }
                                        dst = updateLocalEcgInfo(ecgInfo, dst);
                                    } else {
                                        // No local row exists, so the server record itself becomes
                                        // the row after frameDataStartTimeSub6Sec. dhrDisease is
                                        // stored as JSON in dhrDiseaseStr so getLocalEcgList1 can
                                        // rebuild it, and isShow is set because every local list
                                        // query requires it.
                                        XJKLog.i(TAG, "定位ECG时间异常11：" + ecgInfo.startTime + " thread:" + Thread.currentThread().getId());
                                        dst = DataFormatUtils.frameDataStartTimeSub6Sec(ecgInfo);
                                        XJKLog.i(TAG, "定位ECG时间异常12：" + dst.startTime + " thread:" + Thread.currentThread().getId());
                                        if (dst.dhrDisease != null) {
                                            dst.dhrDiseaseStr = new Gson().toJson(dst.dhrDisease);
                                        }
                                        dst.isShow = true;
                                        dst.hasPay = true;
                                        XJKLog.i(TAG, "定位ECG时间异常10：" + dst.startTime);
                                    }


                                    //有建议的标签
                                    if (dst.dhrStatus != 3) {
                                        // hasAF is recomputed on every sync: with dhrStatus other
                                        // than 3 it comes from Disease.hasAf over disease, with
                                        // dhrStatus 3 from DhrDisease.hasAf over dhrDisease.
                                        // getLocalEcgList1 filters on this stored flag, so it must
                                        // be set before the insert below.
                                        if (Disease.hasAf(dst.disease)) {
                                            dst.hasAF = true;
                                        } else {
                                            dst.hasAF = false;
                                        }
                                    } else {
                                        if (DhrDisease.hasAf(dst.dhrDisease)) {
                                            dst.hasAF = true;
                                        }else {
                                            dst.hasAF = false;
                                        }

                                    }

                                    // The merged or new row is written once per server ECGInfo;
                                    // this runs inside flatMap, on the thread that delivers the
                                    // HTTP response.
                                    DataBaseHelper.getInstance().insert(dst);

                                }
                            }
                        } else {
                            // A null server list writes nothing and the result is still emitted
                            // below.
                            XJKLog.i("ecgDelete", "服务器返回的ecg个数：" + 0);

                        }


                        return Observable.just(listResult);
                    }
                });
    }

    /**
     * Copies the server record's fields onto a local row and returns the row to store, which can
     * be a different object than dst because the last step keeps whatever
     * frameDataStartTimeSub6Sec returns. Fields the server record does not supply, such as path,
     * stay as they were on dst. Empty and null disease or beatsDisData lists are treated alike and
     * stored as null.
     */
    @NonNull
    public static ECGInfo updateLocalEcgInfo(ECGInfo ecgInfo, ECGInfo dst) {
        dst.id = ecgInfo.id;
        dst.url = ecgInfo.url;
        dst.userId = ecgInfo.userId;
        dst.saveFilePayType = ecgInfo.saveFilePayType;
        dst.isShow = true;
        dst.analysis = ecgInfo.analysis;
        dst.counselStatus = ecgInfo.counselStatus;
        dst.counselId = ecgInfo.counselId;

        //在请求服务器的同时，发现的ecg文件，会有时间被纠正

        if (dst.startTime != null && ecgInfo.startTime != null) {
            if (dst.startTime.length() > 4 && ecgInfo.startTime.length() > 4) {
                if (!dst.startTime.substring(0, 4).equals(ecgInfo.startTime.substring(0, 4))) {
                    dst.startTime = DataFormatUtils.frameDataStartTimeSub6Sec(ecgInfo.startTime);
                }

            }

        }

        if (ecgInfo.disease != null && ecgInfo.disease.size() != 0) {
            dst.disease = ecgInfo.disease;
        } else {
            dst.disease = null;

        }
        if (ecgInfo.beatsDisData != null && ecgInfo.beatsDisData.size() != 0) {
            dst.beatsDisData = ecgInfo.beatsDisData;
        } else {
            dst.beatsDisData = null;
        }
        dst.pvcImgName = ecgInfo.pvcImgName;
        dst.dataRemark = ecgInfo.dataRemark;
        dst.isCollect = ecgInfo.isCollect;
        dst.isOwn = ecgInfo.isOwn;
        dst.imgUrl = ecgInfo.imgUrl;
        dst.type = ecgInfo.type;
        dst.dhrDisease = ecgInfo.dhrDisease;
        dst.dhrStatus = ecgInfo.dhrStatus;
        // dhrDiseaseStr is only refreshed when the server sends a dhrDisease; when it sends none,
        // dhrDisease becomes null while the previous JSON string stays on the row.
        if (ecgInfo.dhrDisease != null) {
            dst.dhrDiseaseStr = new Gson().toJson(ecgInfo.dhrDisease);
        }

        //如果24小时的结束时间和数据库中的不一样，表示有文件更新，删除本地的上次下载的文件
        if (StringUtils.equals(ecgInfo.type, "group") && (!StringUtils.equals(dst.endTime, ecgInfo.endTime) || ecgInfo.updateDataFlag == 1)) {
            // This check runs before endTime is copied from the server further down, so it
            // compares the stored end time with the new one; moving it after that copy would make
            // the two always equal and stale group files would only be deleted on updateDataFlag
            // 1. Only the file is removed, path keeps its value.
            if (!TextUtils.isEmpty(dst.path)) {
                boolean delete = new File(dst.path).delete();
                XJKLog.i(TAG, "24小时文件有更新，删除本地文件以便重新下载:" + delete + " " + dst.path);
            }
        }


        //纠正带异常时间的ECG时，出了问题。没办法，暂时用这个方式处理一下 捕获异常
        try {
            // Parsing is wrapped so that a malformed or missing start or end time is logged and
            // the rest of the merge still runs.
            Date dstStartTime = DateUtils.parse_yyyyMMddHHmmss(dst.startTime);
            Date dstEndTime = DateUtils.parse_yyyyMMddHHmmss(dst.endTime);
            Date beginTime = DateUtils.parse_yyyyMMddHHmmss("2010-12-01 00:00:00");
            long timeInterval = dstEndTime.getTime() - dstStartTime.getTime();

            if (timeInterval > 0 && beginTime.compareTo(dstStartTime) <= 0) {
                int endCompare = beginTime.compareTo(dstEndTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
            XJKLog.i(TAG, "处理带异常时间的ECG时出错：" + e.getLocalizedMessage());
        }

        // A non-empty server start time overrides any start time set above, end time and day are
        // taken together with it, and the row is then passed through frameDataStartTimeSub6Sec,
        // whose return value replaces dst.
        if (!TextUtils.isEmpty(ecgInfo.startTime)) {

            dst.startTime = ecgInfo.startTime;
            XJKLog.i(TAG, "定位ECG时间异常2：" + dst.startTime);
            dst.endTime = ecgInfo.endTime;
            dst.day = ecgInfo.day;
            dst = DataFormatUtils.frameDataStartTimeSub6Sec(dst);


            XJKLog.i(TAG, "使用服务器返回的时间 " + ecgInfo.toString());

        }

        dst.updateImg = ecgInfo.updateImg;
        dst.deviceTypeVer = ecgInfo.deviceTypeVer;
        return dst;
    }

    /**
     * Only asks the server to delete the record; no local row is removed here.
     */
    public static Observable<Result<String>> deleteEcgListInfo(String userId, String ecgId) {
        return HttpEngine.api().deleteEcgBaseInfo(userId, ecgId);
    }

    /**
     * Emits all local rows of one user and day, newest start time first. It emits once per
     * subscription and sends no onComplete, so callers should take the first item rather than wait
     * for completion.
     */
    public static Observable<List<ECGInfo>> getLocalEcgList(String day, final String userId) {
        return Observable.create(new ObservableOnSubscribe<List<ECGInfo>>() {
            @Override
            public void subscribe(ObservableEmitter<List<ECGInfo>> e) throws Exception {
                QueryBuilder builder = new QueryBuilder<>(ECGInfo.class)
                        .whereEquals("userId", userId).whereAppendAnd().whereEquals("day", day)
                        .appendOrderDescBy("startTime");
                e.onNext(DataBaseHelper.getInstance().query(builder));

            }
        });
    }

    /**
     * Reads one page of local records, ten rows per page, and groups them by day into
     * EcgRecordInfo items. With queryType other than 0 the isOwn, dayTime, isCollect,
     * deviceTypeVer and diseaseType filters are applied through a hand-built where clause; with
     * queryType 0 only user, isShow, saveFilePayType and, when isData is set, the day are used.
     */
    public static Observable<List<EcgRecordInfo>> getLocalEcgList1(boolean isAll,List<EcgRecordInfo> result,final String userId,
                                                                   int queryType,int pageNo, final String dayTime,boolean isData,
                                                                   int diseaseType, int isOwn,int isCollect,int deviceTypeVer){
        return Observable.create(new ObservableOnSubscribe<List<EcgRecordInfo>>() {
            @Override
            public void subscribe(ObservableEmitter<List<EcgRecordInfo>> e) throws Exception {
                QueryBuilder builder = new QueryBuilder<>(ECGInfo.class);
                if(queryType!=0){

                    StringBuilder extraWhereCause;
                    // Each "?" in the clause must line up with whereArgs in order: userId first,
                    // then dayTime when present, then the AF hint text for diseaseType 1 or 2.
                    // Adding a placeholder out of that order would bind values to the wrong
                    // columns.
                    List<String> whereArgs = new ArrayList<>();
                    builder = new QueryBuilder<>(ECGInfo.class);
                        extraWhereCause = new StringBuilder();
                        extraWhereCause.append("userId");
                        extraWhereCause.append(" = ? AND ");
                        whereArgs.add(String.valueOf(userId));
                        // Boolean columns are compared with the literals 'true' and 'false' rather
                        // than with 1 and 0.
                        extraWhereCause.append("isShow");
                        extraWhereCause.append(" = 'true'");
                    extraWhereCause.append(" AND ");
                    extraWhereCause.append("saveFilePayType");
                    extraWhereCause.append(" != 0");
                  // isOwn 1 keeps rows whose isOwn is 0 and isOwn 2 keeps rows with any other
                  // value; any other argument adds no filter. isCollect 1 and 2 below work the
                  // same way around the value 1.
                  if(isOwn==1){
                      extraWhereCause.append(" AND ");
                      extraWhereCause.append("isOwn");
                      extraWhereCause.append(" = 0");
                  }else if(isOwn==2) {
                      extraWhereCause.append(" AND ");
                      extraWhereCause.append("isOwn");
                      extraWhereCause.append(" != 0");
                  }
                        if (!TextUtils.isEmpty(dayTime)) {
                            extraWhereCause.append(" AND day = ?");
                            whereArgs.add(dayTime);
                        }

                        if (isCollect==1) {
                            extraWhereCause.append(" AND ");
                            extraWhereCause.append("isCollect = 1");
                        } else if (isCollect==2) {
                            extraWhereCause.append(" AND ");
                            extraWhereCause.append("isCollect != 1");

                        }
              // deviceTypeVer 1 to 4 each select one stored device string; 0 or any other value
              // leaves devices unfiltered.
              if(deviceTypeVer==1){
                  extraWhereCause.append(" AND ");
                  extraWhereCause.append("deviceTypeVer");
                  extraWhereCause.append(" = 'jkw'");
              }else if(deviceTypeVer==2) {
                  extraWhereCause.append(" AND ");
                  extraWhereCause.append("deviceTypeVer");
                  extraWhereCause.append(" = 'jkc'");

              }else if(deviceTypeVer == 3){
                  extraWhereCause.append(" AND ");
                  extraWhereCause.append("deviceTypeVer");
                  extraWhereCause.append(" = 'txj'");
              }else if(deviceTypeVer == 4){
                  extraWhereCause.append(" AND ");
                  extraWhereCause.append("deviceTypeVer");
                  extraWhereCause.append(" = 'tx3'");
              }

                    // The localized AF brief text is bound as a value so doctorReviseResult can be
                    // compared with it: diseaseType 1 keeps rows with hasAF true or exactly this
                    // text, diseaseType 2 keeps rows with hasAF false whose text is missing or
                    // different; other values add no disease filter.
                    String afHint = XJKApplication.getInstance().getResources().getString(R.string.af_brief_ecg_af);

                        if (diseaseType == 1) {
                            extraWhereCause.append(" AND ( ");
                            extraWhereCause.append("hasAF = 'true'");
                            extraWhereCause.append(" OR ");
                            extraWhereCause.append("doctorReviseResult");
                            extraWhereCause.append(" = ?");
                            whereArgs.add(afHint);
                            extraWhereCause.append(" )");
                        } else if (diseaseType == 2){
                            extraWhereCause.append(" AND ( ");
                            extraWhereCause.append("hasAF = 'false'");
                            extraWhereCause.append(" AND (doctorReviseResult IS NULL OR ");
                            extraWhereCause.append("doctorReviseResult");
                            extraWhereCause.append(" != ?)");
                            whereArgs.add(afHint);
                            extraWhereCause.append(" )");
                        }

                    builder.where(extraWhereCause.toString(), whereArgs.toArray());

                    // Offset is (pageNo - 1) * 10, so page 3 reads rows 20 to 29 in descending
                    // start time.
                    builder.appendOrderDescBy("startTime").limit((pageNo - 1) * 10 , 10);

                }else {
                    // For queryType 0, isData false lists the user's rows with isShow set and
                    // saveFilePayType other than 0, while isData true also limits them to dayTime,
                    // passed as the single value of the IN filter.
                    if (!isData) {
                        if (false) {
                            builder.whereEquals("userId", userId).whereAppendAnd().whereEquals("analysis", 1).whereAppendAnd().whereEquals("isShow", true).whereAppendAnd().whereNoEquals("saveFilePayType", 0).appendOrderDescBy("startTime").limit((pageNo - 1) * 10, 10);

                        } else {
                            builder.whereEquals("userId", userId).whereAppendAnd().whereEquals("isShow", true).whereAppendAnd().whereNoEquals("saveFilePayType", 0).appendOrderDescBy("startTime").limit((pageNo - 1) * 10, 10);

                        }
                    } else {
                        if (false) {
                            builder.whereEquals("userId", userId).whereAppendAnd().whereEquals("analysis", 1).whereAppendAnd().whereEquals("isShow", true).whereAppendAnd().whereNoEquals("saveFilePayType", 0).whereAppendAnd().whereIn("day", dayTime).appendOrderDescBy("startTime").limit((pageNo - 1) * 10, 10);

                        } else {
                            builder.whereEquals("userId", userId).whereAppendAnd().whereEquals("isShow", true).whereAppendAnd().whereNoEquals("saveFilePayType", 0).whereAppendAnd().whereIn("day", dayTime).appendOrderDescBy("startTime").limit((pageNo - 1) * 10, 10);
                        }
                    }

                }



                List<EcgRecordInfo> result = new ArrayList<>();
                List<ECGInfo> details = DataBaseHelper.getInstance().query(builder);
                // LinkedHashMap keeps days in the order they are first met, which follows the
                // query's descending startTime order, so groups come out newest day first.
                Map<Integer, List<ECGInfo>> groups = new LinkedHashMap<>();
                for (ECGInfo info : details) {
                    List<ECGInfo> data = groups.get(info.day);
                    if (data == null) {
                        data = new ArrayList<>();
                        groups.put(info.day, data);
                    }
                    // Rebuilds dhrDisease from the JSON string stored by getEcgList and
                    // updateLocalEcgInfo when the object is absent after the query.
                    if(info.dhrDisease== null && !TextUtils.isEmpty(info.dhrDiseaseStr)){
                        info.dhrDisease = new Gson().fromJson(info.dhrDiseaseStr, DhrDisease.class);

                    }
                    info.updateDisplay = 1;

                    boolean needRemove = false;
                    // For diseaseType 1 the page is filtered again in memory after the query. A
                    // page can therefore hold fewer than 10 records. The day's group is created
                    // before this check; a day whose rows are all removed is left out below.
                    if (diseaseType == 1) {
                        // For diseaseType 1 a row is kept when dhrStatus is 3 and DhrDisease.hasAf
                        // holds, or when Disease.hasAf holds for disease; a row the SQL matched
                        // only through doctorReviseResult is dropped here unless one of these
                        // holds.
                        if (info.dhrStatus != 3 || !DhrDisease.hasAf(info.dhrDisease)) {
                            if (!Disease.hasAf(info.disease)) {
                                needRemove = true;
                            }

                        }

                    }
                    if (needRemove) {
                        continue;
                    }


                    data.add(info);
                }
                for (int groupDay : groups.keySet()) {
                    EcgRecordInfo newInfo = new EcgRecordInfo("" + groupDay);
                    List<ECGInfo> list = groups.get(groupDay);
                    if (list.isEmpty()) {
                        continue;
                    }
                    newInfo.list = list;
                    result.add(newInfo);
                }

                // When the page had rows but every one was filtered out, a single item with an
                // empty day and queryNext set is put first, so the caller can tell an emptied page
                // from the end of the data; with no rows at all the emitted list is empty.
                EcgRecordInfo info = new EcgRecordInfo("");
                if (details.size() != 0 && result.size() == 0) {
                    info.queryNext = true;
                    result.add(0, info);
                }
                // Emits once with no onComplete, like the other local reads.
                e.onNext(result);
            }
        });


    }

    public static void insertLocalEcgInfo(ECGInfo ecgInfo) {
        DataBaseHelper.getInstance().insert(ecgInfo);
    }

    public static void insertLocalEcgInfocascode(ECGInfo ecgInfo, DataBaseHelper.OperateType type) {
        DataBaseHelper.getInstance().insert(ecgInfo, type, true);
    }

    /**
     * Uploads one recording and registers it with the server, running on Schedulers.io() with its
     * outcome only reaching the log. The record is saved locally with its url before the server
     * record is created, so a later call for the same record skips the file upload even if that
     * creation failed.
     */
    public static void addEcgData(final ECGInfo ecgInfo) {

        Observable.just(ecgInfo).flatMap(new Function<ECGInfo, ObservableSource<Result<String>>>() {
            @Override
            public ObservableSource<Result<String>> apply(ECGInfo ecgInfo) throws Exception {
                // A record that already has a url skips the upload; a Result carrying code 10000
                // and that url is built and goes through the next step the same way an upload
                // result does.
                if (ecgInfo.url != null && ecgInfo.url.length() > 0) {
                    XJKLog.i(TAG, "文件已上传，跳过上传过程");
                    Result<String> result = new Result<String>();
                    result.code = 10000;
                    result.result = ecgInfo.url;
                    return Observable.just(result);
                } else {
                    // Otherwise the file at path is uploaded with its name, path, the type "data"
                    // and the stored md5; path must be set, since new File(null) throws a
                    // NullPointerException.
                    File upLoadFile = new File(ecgInfo.path);
                    UploadFileBean bean = new UploadFileBean();
                    bean.name = upLoadFile.getName();
                    bean.filepath = upLoadFile.getPath();
                    bean.type = "data";
                    bean.md5 = ecgInfo.md5;
                    return LoadModel.uploadFileNoProgress(bean);
                }


            }
        }).flatMap(new Function<Result<String>, ObservableSource<Result<String>>>() {
            @Override
            public ObservableSource<Result<String>> apply(Result<String> result) throws Exception {
                //上传原始文件完成
                if (result.isSuccess()) {
                    // This is the same ecgInfo object passed to the enclosing method, so the url
                    // written here is what gets stored locally and sent to the server. isShow is
                    // only turned on when key_vip_type holds a non-zero value.
                    ecgInfo.url = result.result;
                    if (SharedUtils.getInt("key_vip_type", 0) != 0) {
                        ecgInfo.isShow = true;
                    }
                    insertLocalEcgInfo(ecgInfo);
                    XJKLog.i(TAG, "原始文件上传成功 " + JsonUtils.toJson(ecgInfo));
                    return HttpEngine.api().addEcgData(ecgInfo.url, ecgInfo.startTime, ecgInfo.endTime);
                } else {
                    XJKLog.i(TAG, "原始文件上传失败 " + JsonUtils.toJson(ecgInfo));

                    // A failed upload is passed on unchanged and nothing is stored locally.
                    return Observable.just(result);
                }
            }
        }).subscribeOn(Schedulers.io()).subscribe(new SampleObserver<Result<String>>() {
            @Override
            public void onNext(Result<String> stringResult) {
                XJKLog.i(TAG, "原始文件记录生成结果=" + stringResult.toString());
            }

            @Override
            public void onError(Throwable e) {
                XJKLog.i(TAG, "原始文件记录生成失败");
            }
        });
    }

    /**
     * Emits the current user's SensorFileInfo rows whose isUpload is false, newest start time
     * first, once per subscription.
     */
    public static Observable<List<SensorFileInfo>> getUnUploadFile() {


        return Observable.create(new ObservableOnSubscribe<List<SensorFileInfo>>() {
            @Override
            public void subscribe(ObservableEmitter<List<SensorFileInfo>> e) throws Exception {
                QueryBuilder builder = new QueryBuilder<>(SensorFileInfo.class)
                        .whereEquals("isUpload", false).whereAppendAnd().whereEquals("userId",
                                SharedUtils.getString("key_user_id")).appendOrderDescBy
                        ("startTime");
                if (e != null) {

                    e.onNext(DataBaseHelper.getInstance().query(builder));

                }
            }
        });

    }
    /**
     * Same query as getUnUploadFile, with the upload flag chosen by the caller.
     */
    public static Observable<List<SensorFileInfo>> getEcgFileList(final boolean isUpload){
       return   Observable.create(new ObservableOnSubscribe<List<SensorFileInfo>>() {
            @Override
            public void subscribe(ObservableEmitter<List<SensorFileInfo>> e) throws Exception {
                QueryBuilder searchQueryBuilder = new QueryBuilder<>(SensorFileInfo.class)
                        .whereEquals("isUpload", isUpload).whereAppendAnd().whereEquals("userId", SharedUtils.getString("key_user_id")).appendOrderDescBy("startTime");
                e.onNext( DataBaseHelper.getInstance().query(searchQueryBuilder));

            }
        });

    }


    /**
     * BtFileInfo counterpart of getUnUploadFile; the column is spelled isupload here, which SQLite
     * matches without regard to case.
     */
    public static Observable<List<BtFileInfo>> getUnUploadBtFile() {

        return Observable.create(new ObservableOnSubscribe<List<BtFileInfo>>() {
            @Override
            public void subscribe(ObservableEmitter<List<BtFileInfo>> e) throws Exception {
                QueryBuilder builder = new QueryBuilder<>(BtFileInfo.class)
                        .whereEquals("isupload", false).whereAppendAnd().whereEquals("userId",
                                SharedUtils.getString("key_user_id")).appendOrderDescBy
                        ("startTime");
                e.onNext(DataBaseHelper.getInstance().query(builder));

            }
        });

    }

    /**
     * 获取专家读取的ecg列表
     */
    public static Observable<Result<List<EcgRecordInfo>>> getExpertReadList(String userId,int readStatus){

        // Always requests the first page of ten items for the given read status, since page and
        // size are fixed in the call.
        return HttpEngine.api().getExpertReadList(userId,1,10,readStatus);
    }
}
