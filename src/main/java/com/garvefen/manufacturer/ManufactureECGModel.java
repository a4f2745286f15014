/*
 * Fetches ECG records from the server, merges them with copies in the local database, and reads or
 * pages local records for display. getManufactureEcgList copies server fields onto matching local
 * rows and writes each record back. getLocalEcgList1 turns local rows into device-number groups,
 * one ManufactureEcgRecordInfo per device. addEcgData uploads a raw file when it has no url,
 * stores the record locally and then registers it on the server. The remaining methods build
 * Observables around single database queries, and the static count is shared by all calls of
 * getManufactureEcgList.
 */
package com.garvefen.manufacturer;

import android.text.TextUtils;

import com.litesuits.orm.db.assit.QueryBuilder;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.BtFileInfo;
import com.garvefen.hp.entity.SensorFileInfo;
import com.garvefen.hp.exception.NeedReLoadingException;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.request.UploadFileBean;
import com.garvefen.hp.http.bean.response.ECGCalendar;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.EcgRecordInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LoadModel;
import com.garvefen.hp.utils.DataFormatUtils;
import com.garvefen.hp.utils.JsonUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ManufactureECGModel {
    public static final String TAG = "ManufactureECGModel";

    /**
     * 从服务器获取有ecg记录的日期（取每月中的第几天）
     */
    public static Observable<Result<int[]>> getEcgCalendar(int year, String userId) {
        // The server list is reduced to day-of-month numbers, so the caller only receives an int
        // array per request.
        return HttpEngine.api().getEcgCalendar(year, userId)
                .flatMap(new Function<Result<List<ECGCalendar>>, ObservableSource<Result<int[]>>>() {
                    @Override
                    public ObservableSource<Result<int[]>> apply(Result<List<ECGCalendar>> listResult) throws Exception {
                        // Code 10105 is thrown as NeedReLoadingException, which ends the stream
                        // with an error instead of emitting a Result.
                        if (listResult.code == 10105) {
                            throw new NeedReLoadingException("需要重新登录");
                        }
                        Result<int[]> result = new Result<>();
                        result.code = listResult.code;
                        result.reason = listResult.reason;
                        if (listResult.isSuccess()) {
                            if (listResult.result != null) {
                                result.result = new int[listResult.result.size()];
                                for (int i = 0; i < listResult.result.size(); i++) {
                                    // day keeps the day in its last two digits, so % 100 extracts
                                    // it; a day value ending in 15 yields 15.
                                    result.result[i] = listResult.result.get(i).day % 100;
                                }
                            }
                        } else {
                            // A failed response still emits a Result carrying the server code and
                            // reason, with an empty array. A success with a null list gets no
                            // array assigned.
                            result.result = new int[0];
                        }
                        return Observable.just(result);
                    }
                });
    }

    /**
     * 从本地数据库获取某月有ecg记录的日期（取每月中的第几天）
     */
    public static int[] getLocalEcgCalendar(int month, String userId) {
        // Rows are sorted by startTime ascending, so the returned days keep the order in which
        // they first occur.
        QueryBuilder<ECGInfo> queryBuilder = new QueryBuilder<>(ECGInfo.class)
                .whereEquals("month", month)
                .whereAppendAnd()
                .whereEquals("userId", userId)
                .appendOrderAscBy("startTime");
        List<ECGInfo> ecgInfos = DataBaseHelper.getInstance().query(queryBuilder);
        List<Integer> tmpList = new ArrayList<>();
        for (ECGInfo info : ecgInfos) {
            int day = info.day % 100;
            // Several records can fall on one day; the contains check keeps each day only once in
            // the result.
            if (!tmpList.contains(day)) {
                tmpList.add(day);
            }
        }
        int[] days = new int[tmpList.size()];
        for (int i = 0; i < tmpList.size(); i++) {
            days[i] = tmpList.get(i);
        }
        return days;
    }

    /**
     * Shared by every call of getManufactureEcgList and never reset in this class, so save() runs
     * only for the first record processed while the class is loaded. Every record still goes
     * through the cascade insert below.
     */
    static int count = 0;

    public static Observable<Result<List<ManufactureEcgRecordInfo>>> getManufactureEcgList(int page, int pagecount, String ecgType, String monthDay, int diseaseType, int showAll, int isCollect, int deviceTypeVer, int queryType) {
        // The user id is read from preferences when this method is called, not when the returned
        // Observable is subscribed.
        String userId = SharedUtils.getString("key_user_id");
        // The merge loop below runs inside flatMap on the thread that delivers the response, and
        // it writes to the database once per ECGInfo.
        return HttpEngine.api().getManufactureEcgList(userId, monthDay, ecgType, page, pagecount, "1",  diseaseType,  showAll,  isCollect,  deviceTypeVer,  queryType)
                .flatMap(new Function<Result<List<ManufactureEcgRecordInfo>>, ObservableSource<Result<List<ManufactureEcgRecordInfo>>>>() {
                    @Override
                    public ObservableSource<Result<List<ManufactureEcgRecordInfo>>> apply(Result<List<ManufactureEcgRecordInfo>> listResult) throws Exception {
                        if (listResult.code == 10105) {
                            throw new NeedReLoadingException("需要重新登录");
                        }
                        if (listResult.result != null) {
                            XJKLog.i(TAG, "getECGList 服务器返回的ecg个数：" + listResult.result.size());
                            List<ManufactureEcgRecordInfo> list = listResult.result;
                            for (int i = 0; i < list.size(); i++) {
                                List<EcgRecordInfo> ecgTimeList = list.get(i).ecgTimeList;
                                for (int j = 0; j < ecgTimeList.size(); j++) {
                                    List<ECGInfo> ecglist = ecgTimeList.get(j).list;
                                    for (ECGInfo info : ecglist) {
                                        String totalpara = "";
                                        String dataUrl = info.dataUrl;
                                        if (!TextUtils.isEmpty(dataUrl)) {
                                            try {
                                                // Keeps the file name after the last "/" and then
                                                // drops the extension, e.g. ".../abc123.dat" becomes
                                                // "abc123". With no "." the second substring throws;
                                                // the catch logs it and totalpara keeps the full
                                                // file name.
                                                totalpara = dataUrl.substring(dataUrl.lastIndexOf("/") + 1, dataUrl.length());
                                                //去掉文件后缀
                                                totalpara = totalpara.substring(0, totalpara.lastIndexOf("."));
                                            } catch (Exception e) {
                                                XJKLog.i(TAG, "getECGList:" + e.getLocalizedMessage());
                                            }
                                        }
                                        // Finds a shown local row for the same user whose path
                                        // contains the file name or whose id equals the server id.
                                        // The "? != ''" guard turns off the path match when no
                                        // file name was taken, so only the id can match.
                                        QueryBuilder<ECGInfo> queryBuilder = new QueryBuilder<>(ECGInfo.class)
                                                .where("((? != '' and path like ?) or id=?)", totalpara, "%" + totalpara + "%", info.id)
                                                .whereAppendAnd()
                                                .whereEquals("userId", info.userId)
                                                .whereAppendAnd()
                                                .whereEquals("isShow", true);
                                        List<ECGInfo> ecgInfoList = DataBaseHelper.getInstance().query(queryBuilder);
                                        // Only the first matching local row is merged. Server-side
                                        // fields such as id, url, analysis, counsel and collect
                                        // state overwrite it, while the local row's own times stay
                                        // unless they are unusable.
                                        if (ecgInfoList.size() > 0) {
                                            ECGInfo localInfo = ecgInfoList.get(0);
                                            localInfo.id = info.id;
                                            localInfo.deviceNumber = info.deviceNumber;
                                            localInfo.url = info.url;
                                            localInfo.userId = info.userId;
                                            localInfo.isShow = true;
                                            localInfo.analysis = info.analysis;
                                            localInfo.counselStatus = info.counselStatus;
                                            localInfo.counselId = info.counselId;

                                            // An empty disease list is stored as null, so records
                                            // without a result match the "disease is null" filter
                                            // in getLocalEcgList1.
                                            if (info.disease == null || info.disease.size() == 0) {
                                                localInfo.disease = null;
                                            } else {
                                                localInfo.disease = info.disease;
                                            }
                                            localInfo.dataRemark = info.dataRemark;
                                            localInfo.isCollect = info.isCollect;
                                            localInfo.isOwn = info.isOwn;
                                            localInfo.imgUrl = info.imgUrl;
                                            localInfo.markData = info.markData;
                                            // Server times are used only when the local start time
                                            // is blank or looks like the epoch default, or when
                                            // day holds its epoch or zero marker. The copied times
                                            // then go through the same frameDataStartTimeSub6Sec
                                            // adjustment applied to new records.
                                            if (TextUtils.isEmpty(localInfo.startTime) || localInfo.startTime.contains("1970-01-01") || localInfo.day == 19700101 || localInfo.day == 0) {
                                                localInfo.startTime = info.startTime;
                                                XJKLog.i(TAG, "定位ECG时间异常1：" + localInfo.startTime);
                                                localInfo.endTime = info.endTime;
                                                localInfo.day = info.day;
                                                localInfo = DataFormatUtils.frameDataStartTimeSub6Sec(localInfo);
                                                XJKLog.i(TAG, "本地无时间信息，使用服务器返回的时间 " + info.toString());
                                            } else {
                                                XJKLog.i(TAG, "已经处理好的时间，不需要额外处理。本地：" + localInfo.toString() + " 服务器：" + info.toString());
                                            }
                                            localInfo.updateImg = info.updateImg;
                                            // Only the local variable is redirected to the merged
                                            // row; the list emitted downstream still holds the
                                            // server's objects, so the merge shows up only in the
                                            // database.
                                            info = localInfo;
                                        } else {
                                            if (info != null) {
                                                // A record with no local match is adjusted and
                                                // marked shown before it is stored as a new row.
                                                info = DataFormatUtils.frameDataStartTimeSub6Sec(info);
                                                info.isShow = true;
                                            }
                                        }
                                        if (count == 0) {
                                            DataBaseHelper.getInstance().save(info);
                                        }
                                        count++;
                                        // Every record, merged or new, is written through the
                                        // cascade insert with OperateType.Single.
                                        insertLocalEcgInfocascode(info, DataBaseHelper.OperateType.Single);
                                    }
                                }
                            }
                        } else {
                            XJKLog.i("ecgDelete", "服务器返回的ecg个数：" + 0);
                        }
                        // The server Result is emitted unchanged, once all of its records have
                        // been written locally.
                        return Observable.just(listResult);
                    }
                });
    }


    public static Observable<Result<String>> deleteEcgListInfo(String deviceNumber, String startTime) {
        // Sends the delete straight to the server by device number and start time; no local row is
        // changed here.
        return HttpEngine.api().deleteEcgBaseInfo(deviceNumber, startTime);
    }

    /**
     * 获取本地某一天的ecg集合
     */
    public static Observable<List<ECGInfo>> getLocalEcgList(String timeStr, String userId) {
        return Observable.create(new ObservableOnSubscribe<List<ECGInfo>>() {
            @Override
            public void subscribe(ObservableEmitter<List<ECGInfo>> e) throws Exception {
                // Filters on the day column with the given string for one user. Rows come newest
                // first.
                QueryBuilder<ECGInfo> queryBuilder = new QueryBuilder<>(ECGInfo.class)
                        .whereEquals("userId", userId)
                        .whereAppendAnd()
                        .whereEquals("day", timeStr)
                        .appendOrderDescBy("startTime");
                e.onNext(DataBaseHelper.getInstance().query(queryBuilder));
            }
        });
    }

    /**
     * Pages local records and groups them by device number. Filter codes are used only when
     * divcePlatform is non-zero: diseaseType, showall and isCollect use 1 and 2, deviceTypeVer
     * uses 1 to 3, and any other value drops that filter.
     */
    public static Observable<List<ManufactureEcgRecordInfo>> getLocalEcgList1(int pagecount, boolean showAll, List<ManufactureEcgRecordInfo> tmpList, String userId, int divcePlatform, int page, String ecgType, boolean isMyselfEcg,  int diseaseType,  int showall,  int isCollect,  int deviceTypeVer, String totalpara) {
        return Observable.create(new ObservableOnSubscribe<List<ManufactureEcgRecordInfo>>() {
            @Override
            public void subscribe(ObservableEmitter<List<ManufactureEcgRecordInfo>> e) throws Exception {
                QueryBuilder<ECGInfo> queryBuilder = new QueryBuilder<>(ECGInfo.class);
                List<ECGInfo> query;
                // Each filter starts as the SQL literal "1", which is always true, so the pieces
                // can always be joined with "and" even when a filter is off.
                if (divcePlatform != 0) {
                    String disease = "1";
                    if (diseaseType == 1) {
                        //有检测结果
                        disease = "disease is not null";
                    } else if (diseaseType == 2) {
                        //无检测结果
                        disease = "disease is null";
                    }
                    String isOwn = "1";
                    if (showall == 1) {
                        isOwn = "isOwn = 0";
                    } else if (showall == 2) {
                        isOwn = "isOwn != 0";
                    }

                    String isCollects = "1";
                    if (isCollect == 1) {
                        //是否收藏：只看收藏
                        isCollects = "isCollect = 1";
                    } else if (isCollect == 2) {
                        //是否收藏：不包含收藏
                        isCollects = "isCollect != 1";
                    }

                    String deviceTypeVers = "1";
                    if (deviceTypeVer == 1) {
                        deviceTypeVers = "deviceTypeVer='jkw'";
                    } else if (deviceTypeVer == 2) {
                        deviceTypeVers = "deviceTypeVer='jkc'";
                    } else if (deviceTypeVer == 3) {
                        deviceTypeVers = "deviceTypeVer='txj'";
                    }

                    String deviceNumnberType = "1";
                    // The trailing "?" in the WHERE text is always bound to "1", so whereArgs has
                    // an entry for it whether or not the device-number placeholder is present.
                    Object[] whereArgs = new Object[]{"1"};
                    if (!TextUtils.isEmpty(totalpara)) {
                        //根据设备编号查询
                        deviceNumnberType = "deviceNumber like ?";
                        // The arguments follow placeholder order: the LIKE pattern first, then the
                        // trailing "1". The search text is upper-cased and wrapped in % for a
                        // substring match.
                        whereArgs = new Object[]{"%" + totalpara.toUpperCase() + "%", "1"};
                    }


                    // With diseaseType 1, isCollect 1 and the rest off, this becomes "disease is
                    // not null and 1 and isCollect = 1 and 1 and 1 and ?".
                    String finalWhere = disease + " and "
                            + isOwn + " and "
                            + isCollects + " and "
                            + deviceTypeVers + " and "
                            + deviceNumnberType + " and " + "?";

                    // groupBy returns one row per device, so this first query only chooses which
                    // devices to include and in what order.
                    queryBuilder.where(finalWhere, whereArgs)
                            .whereAppendAnd()
                            .whereEquals("userId", userId)
                            .whereAppendAnd()
                            .whereEquals("isShow", true)
                            .groupBy("deviceNumber")
                            .appendOrderDescBy("startTime");
                    if (!TextUtils.isEmpty(ecgType)) {
                        queryBuilder.whereAppendAnd().whereIn("day", ecgType);
                    }
                    List<ECGInfo> infoList = new ArrayList<>();
                    List<ECGInfo> query2 = DataBaseHelper.getInstance().query(queryBuilder);
                    // For each chosen device, all of its rows that pass the same filters are
                    // fetched newest first and appended. The device-number LIKE filter is not
                    // repeated here because the device already matched it.
                    for (ECGInfo info : query2) {
                        if (!TextUtils.isEmpty(info.deviceNumber)) {
                            QueryBuilder<ECGInfo> deviceNumberQueryBuilder = new QueryBuilder<>(ECGInfo.class);
                            deviceNumberQueryBuilder.where(disease + " and "
                                    + isOwn + " and "
                                    + isCollects + " and "
                                    + deviceTypeVers + " and " + "?", "1")
                                    .whereAppendAnd()
                                    .whereEquals("userId", userId)
                                    .whereAppendAnd()
                                    .whereEquals("isShow", true)
                                    .whereAppendAnd()
                                    .whereEquals("deviceNumber", info.deviceNumber)
                                    .appendOrderDescBy("startTime");
                            if (!TextUtils.isEmpty(ecgType)) {
                                deviceNumberQueryBuilder.whereAppendAnd().whereIn("day", ecgType);
                            }
                            infoList.addAll(DataBaseHelper.getInstance().query(deviceNumberQueryBuilder));
                        }
                    }
                    // Pages over individual records, not devices. With 25 records and pagecount
                    // 10, page 2 gives subList(10, 20) and page 3 gives subList(20, 25). One
                    // device's records can therefore span two pages.
                    int offtotalCount = (page - 1) * pagecount;
                    // An offset past the end, e.g. page 4 of 25 records, leaves query null, and an
                    // empty list is emitted below. Page 0 makes the offset negative; it is clamped
                    // to 0 and the end becomes 0, giving an empty sublist.
                    if (offtotalCount <= infoList.size()) {
                        offtotalCount = offtotalCount >= 0 ? offtotalCount : 0;
                        int totalCount = page * pagecount;
                        totalCount = totalCount > infoList.size() ? infoList.size() : totalCount;
                        query = infoList.subList(offtotalCount, totalCount);
                    } else {
                        query = null;
                    }
                } else {
                    // Without platform filters, each path lists every shown record of the user,
                    // device by device, with the same paging as above.
                    if (!isMyselfEcg) {
                        if (false) {
                            queryBuilder.whereEquals("userId", userId)
                                    .whereAppendAnd()
                                    .whereEquals("analysis", 1)
                                    .whereAppendAnd().whereEquals("isShow", true)
                                    .groupBy("deviceNumber")
                                    .appendOrderDescBy("startTime");
                        } else {

                            queryBuilder.whereEquals("userId", userId)
                                    .whereAppendAnd().whereEquals("isShow", true)
                                    .groupBy("deviceNumber")
                                    .appendOrderDescBy("startTime");
                        }
                        List<ECGInfo> infoList = new ArrayList<>();
                        List<ECGInfo> query2 = DataBaseHelper.getInstance().query(queryBuilder);
                        for (ECGInfo info : query2) {
                            if (!TextUtils.isEmpty(info.deviceNumber)) {
                                QueryBuilder<ECGInfo> deviceNumberQueryBuilder = new QueryBuilder<>(ECGInfo.class);
                                deviceNumberQueryBuilder.whereEquals("userId", userId)
                                        .whereAppendAnd()
                                        .whereEquals("isShow", true)
                                        .whereAppendAnd()
                                        .whereEquals("deviceNumber", info.deviceNumber)
                                        .appendOrderDescBy("startTime");
                                query2 = DataBaseHelper.getInstance().query(deviceNumberQueryBuilder);
                                infoList.addAll(query2);
                            }
                        }
                        int offtotalCount = (page - 1) * pagecount;
                        if (offtotalCount <= infoList.size()) {
                            offtotalCount = offtotalCount >= 0 ? offtotalCount : 0;
                            int totalCount = page * pagecount;
                            totalCount = totalCount > infoList.size() ? infoList.size() : totalCount;
                            query = infoList.subList(offtotalCount, totalCount);
                        } else {
                            query = null;
                        }
                    } else {
                        if (false) {
                            queryBuilder.whereEquals("userId", userId)
                                    .whereAppendAnd()
                                    .whereEquals("analysis", 1)
                                    .whereAppendAnd().whereEquals("isShow", true)
                                    .groupBy("deviceNumber")
                                    .appendOrderDescBy("startTime");
                        } else {

                            queryBuilder.whereEquals("userId", userId)
                                    .whereAppendAnd().whereEquals("isShow", true)
                                    .groupBy("deviceNumber")
                                    .appendOrderDescBy("startTime");
                        }
                        List<ECGInfo> infoList = new ArrayList<>();
                        List<ECGInfo> query2 = DataBaseHelper.getInstance().query(queryBuilder);
                        for (ECGInfo info : query2) {
                            if (!TextUtils.isEmpty(info.deviceNumber)) {
                                QueryBuilder<ECGInfo> deviceNumberQueryBuilder = new QueryBuilder<>(ECGInfo.class);
                                deviceNumberQueryBuilder.whereEquals("userId", userId)
                                        .whereAppendAnd()
                                        .whereEquals("isShow", true)
                                        .whereAppendAnd()
                                        .whereEquals("deviceNumber", info.deviceNumber)
                                        .appendOrderDescBy("startTime");
                                query2 = DataBaseHelper.getInstance().query(deviceNumberQueryBuilder);
                                infoList.addAll(query2);
                            }
                        }
                        int offtotalCount = (page - 1) * pagecount;
                        if (offtotalCount <= infoList.size()) {
                            offtotalCount = offtotalCount >= 0 ? offtotalCount : 0;
                            int totalCount = page * pagecount;
                            totalCount = totalCount > infoList.size() ? infoList.size() : totalCount;
                            query = infoList.subList(offtotalCount, totalCount);
                        } else {
                            query = null;
                        }
                    }
                }
                // A page beyond the available records still emits a value, an empty list, so the
                // subscriber is not left waiting.
                if (query == null) {
                    e.onNext(new ArrayList());
                    return;
                }
                List<ManufactureEcgRecordInfo> list = new ArrayList<>();
                // LinkedHashMap keeps devices in the order their records appear on the page, which
                // follows the newest-first device order of the grouped query.
                Map<String, List<ECGInfo>> map = new LinkedHashMap<>();//相同的devicenum的集合
                for (ECGInfo ecgInfo : query) {
                    List<ECGInfo> infos = map.get(ecgInfo.deviceNumber);
                    if (infos == null) {
                        infos = new ArrayList<>();
                        map.put(ecgInfo.deviceNumber, infos);
                    }
                    infos.add(ecgInfo);
                }
                //对map的每个元素按照startTime进行由近到远的排序
                for (String deviceNumber : map.keySet()) {
                    List<ECGInfo> ecgInfo = map.get(deviceNumber);
                    // Sorts each device's records newest first by parsed startTime. A fresh
                    // SimpleDateFormat is built per comparison, so no formatter is shared between
                    // threads.
                    Collections.sort(ecgInfo, new Comparator<ECGInfo>() {
                        @Override
                        public int compare(ECGInfo o1, ECGInfo o2) {
                            String o1starttime = o1.startTime;
                            String o2starttime = o2.startTime;
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Long timea;
                            Long timeb;
                            try {
                                // Both strings must match "yyyy-MM-dd HH:mm:ss". If either fails
                                // to parse, the pair compares as equal, so those records keep
                                // their relative order under the stable list sort.
                                timea = (format.parse(o1starttime)).getTime();
                                timeb = (format.parse(o2starttime)).getTime();
                                if (timea > timeb) {
                                    return -1;
                                } else if (timea < timeb) {
                                    return 1;
                                } else {
                                    return 0;
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            return 0;
                        }
                    });
                    ManufactureEcgRecordInfo manufactureEcgRecordInfo = new ManufactureEcgRecordInfo(deviceNumber);
                    manufactureEcgRecordInfo.deviceNumber = deviceNumber;
                    List<EcgRecordInfo> ecgTimeList = new ArrayList<>();
                    // Each device gets one ManufactureEcgRecordInfo holding a single EcgRecordInfo
                    // with all of that device's records on this page.
                    EcgRecordInfo ecgRecordInfo = new EcgRecordInfo(deviceNumber, ecgInfo);
                    ecgTimeList.add(ecgRecordInfo);
                    manufactureEcgRecordInfo.ecgTimeList = ecgTimeList;
                    list.add(manufactureEcgRecordInfo);
                }
                e.onNext(list);
            }
        });
    }

    public static void insertLocalEcgInfo(ECGInfo ecgInfo) {
        DataBaseHelper.getInstance().insert(ecgInfo);
    }

    public static void insertLocalEcgInfocascode(ECGInfo ecgInfo, DataBaseHelper.OperateType operateType) {
        // The trailing true and the OperateType are passed to DataBaseHelper, which decides how
        // related rows are written.
        DataBaseHelper.getInstance().insert(ecgInfo, operateType, true);
    }

    /**
     * 上传ecg原始文件并生成记录
     */
    public static void addEcgData(ECGInfo ecgInfo) {
        // Runs on the io scheduler and returns nothing: the caller never sees the outcome, and
        // only the log records success or failure.
        Observable.just(ecgInfo).flatMap(new Function<ECGInfo, ObservableSource<Result<String>>>() {
            @Override
            public ObservableSource<Result<String>> apply(ECGInfo e) throws Exception {
                // A record that already has a url skips the upload. A Result is built with code
                // 10000 and that url, so the next step handles it like an upload reply.
                if (e.url != null && e.url.length() > 0) {
                    XJKLog.i(TAG, "文件已上传，跳过上传过程");
                    Result<String> result = new Result<>();
                    result.code = 10000;
                    result.result = ecgInfo.url;
                    return Observable.just(result);
                }
                // Reads the raw file from the record's local path and sends its name, path, the
                // "data" type and the stored md5 without progress reporting.
                File f = new File(e.path);
                UploadFileBean bean = new UploadFileBean();
                bean.name = f.getName();
                bean.filepath = f.getPath();
                bean.type = "data";
                bean.md5 = e.md5;
                return LoadModel.uploadFileNoProgress(bean);
            }
        }).flatMap(new Function<Result<String>, ObservableSource<Result<String>>>() {
            @Override
            public ObservableSource<Result<String>> apply(Result<String> stringResult) throws Exception {
                // The local row is written only after a successful upload, so a stored record
                // always carries a url.
                if (stringResult.isSuccess()) {
                    //上传成功
                    ecgInfo.url = stringResult.result;
                    // The record is marked shown only when the stored vip type preference is
                    // non-zero. Otherwise isShow keeps whatever value it already had.
                    if (SharedUtils.getInt("key_vip_type", 0) != 0) {
                        ecgInfo.isShow = true;
                    }
                    insertLocalEcgInfo(ecgInfo);
                    XJKLog.i(TAG, "原始文件上传成功 " + JsonUtils.toJson(ecgInfo));
                    // The server record is created from the uploaded url and the record's start
                    // and end times. Its Result becomes the final value of the chain.
                    return HttpEngine.api().addEcgData(ecgInfo.url, ecgInfo.startTime, ecgInfo.endTime);
                } else {
                    XJKLog.i(TAG, "原始文件上传失败 " + JsonUtils.toJson(ecgInfo));
                    // A failed upload result is passed through unchanged, so no local row is
                    // written and no server record is requested.
                    return Observable.just(stringResult);
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .subscribe(new SampleObserver<Result<String>>() {
                    @Override
                    public void onNext(Result<String> value) {
                        XJKLog.i(TAG, "原始文件记录生成结果=" + value.toString());
                    }

                    @Override
                    public void onError(Throwable e) {
                        XJKLog.i(TAG, "原始文件记录生成失败");
                    }
                });
    }

    /**
     * 获取本地未上传的文件
     */
    public static Observable<List<SensorFileInfo>> getUnUploadFile() {
        return Observable.create(new ObservableOnSubscribe<List<SensorFileInfo>>() {
            @Override
            public void subscribe(ObservableEmitter<List<SensorFileInfo>> e) throws Exception {
                // Queries pending sensor files for the current user, newest first. The user id is
                // read from preferences at subscribe time.
                QueryBuilder<SensorFileInfo> queryBuilder = new QueryBuilder<>(SensorFileInfo.class)
                        .whereEquals("isUpload", false)
                        .whereAppendAnd()
                        .whereEquals("userId", SharedUtils.getString("key_user_id"))
                        .appendOrderDescBy("startTime");
                e.onNext(DataBaseHelper.getInstance().query(queryBuilder));
            }
        });

    }

    /**
     * 按上传状态获取本地文件
     */
    public static Observable<List<SensorFileInfo>> getEcgFileList(boolean isUpload) {
        return Observable.create(new ObservableOnSubscribe<List<SensorFileInfo>>() {
            @Override
            public void subscribe(ObservableEmitter<List<SensorFileInfo>> e) throws Exception {
                // Works like getUnUploadFile but with the upload flag chosen by the caller, so
                // true lists sensor files already uploaded.
                QueryBuilder<SensorFileInfo> queryBuilder = new QueryBuilder<>(SensorFileInfo.class)
                        .whereEquals("isUpload", isUpload)
                        .whereAppendAnd()
                        .whereEquals("userId", SharedUtils.getString("key_user_id"))
                        .appendOrderDescBy("startTime");
                e.onNext(DataBaseHelper.getInstance().query(queryBuilder));
            }
        });

    }

    /**
     * 获得本地未上传的Bt文件
     */
    public static Observable<List<BtFileInfo>> getUnUploadBtFile() {
        return Observable.create(new ObservableOnSubscribe<List<BtFileInfo>>() {
            @Override
            public void subscribe(ObservableEmitter<List<BtFileInfo>> e) throws Exception {
                // This query matches the lowercase "isupload" column and sets no order, so rows
                // come back in the database's default order.
                QueryBuilder<BtFileInfo> queryBuilder = new QueryBuilder<>(BtFileInfo.class)
                        .whereEquals("isupload", false)
                        .whereAppendAnd()
                        .whereEquals("userId", SharedUtils.getString("key_user_id"));
                e.onNext(DataBaseHelper.getInstance().query(queryBuilder));
            }
        });

    }
}
