/*
 * Turns response lists into flat row lists for record screens by putting group rows and entry rows
 * in one sequence. Each getSampleData variant writes a group row from the group's dateTime and
 * then one row per entry. The date-aware variant skips that group row when the group's dateTime
 * equals the given date. The manufacturer variant does the same keyed on deviceNumber, flattens
 * two nested levels and catches exceptions. getRecordInfo puts a year row, from parseYear, before
 * every record, and the PPG method wraps items with no extra rows.
 */
package com.garvefen.hp.app.hisdata.ecgrecord;

import android.support.annotation.NonNull;

import com.garvefen.hp.app.medical.MyRecordSession;
import com.garvefen.hp.http.bean.Page;
import com.garvefen.hp.http.bean.response.EcgRecordInfo;
import com.garvefen.hp.http.bean.response.MyPPGSession;
import com.garvefen.hp.http.bean.response.MySession;
import com.garvefen.hp.http.bean.response.PPGListItem;
import com.garvefen.hp.http.bean.response.RecordInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.stream.StreamList;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.manufacturer.ManufactureEcgRecordInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * <pre>
 *     desc   : 界面数据分装
 * </pre>
 */
public class JsonData {

    /**
     * For groups A with two entries and B with one, and a date equal to A's dateTime, the rows are
     * A1, A2, header B, B1. A null list throws, because size is called on it directly.
     */
    @NonNull
    public static List<MySession> getSampleData(List<EcgRecordInfo> ecgRecordInfos, String date) {
        final List<MySession> datas = new ArrayList<>();
        if (ecgRecordInfos.size() > 0) {
            StreamList.of(ecgRecordInfos).forEach(f -> {
                if (!StringUtils.equals(f.dateTime, date)) {
                    datas.add(new MySession(true, f.dateTime));
                }
                //设置内容
                StreamList.of(f.getList()).forEach(e -> datas.add(new MySession(e)));
            });
        }
        return datas;
    }

    /**
     * The date argument is compared with deviceNumber, not with a time. Entries are collected from
     * every list inside each ecgTimeList element.
     */
    public static List<MySession> manufactureGetSampleData(List<ManufactureEcgRecordInfo> ecgRecordInfos, String date) {
        final List<MySession> datas = new ArrayList<>();
        try {
            if (ecgRecordInfos.size() > 0) {
                StreamList.of(ecgRecordInfos).forEach(f -> {
                    if (!StringUtils.equals(f.deviceNumber, date)) {
                        datas.add(new MySession(true, f.deviceNumber));
                    }
                    //设置内容
                    StreamList.of(f.ecgTimeList).forEach(e -> StreamList.of(e.list).forEach(ecg -> datas.add(new MySession(ecg))));
                });
            }
        } catch (Exception e) {
            // The exception is only logged, so the caller gets the rows added before the failure,
            // possibly an empty list.
            XJKLog.e("manufactureGetSampleData", e.getLocalizedMessage());
        }
        return datas;
    }

    /**
     * Always adds one group row, built with the flag false, for each group, with no date
     * comparison, followed by that group's entries in order.
     */
    public static List<MySession> getSampleData(List<EcgRecordInfo> ecgRecordInfos) {
        final List<MySession> datas = new ArrayList<>();
        if (ecgRecordInfos.size() > 0) {
            for (int i = 0; i < ecgRecordInfos.size(); i++) {
                datas.add(new MySession(false, ecgRecordInfos.get(i).dateTime));
                //设置内容
                for (int j = 0; j < ecgRecordInfos.get(i).getList().size(); j++) {
                    datas.add(new MySession(ecgRecordInfos.get(i).getList().get(j)));
                }
            }
        }
        return datas;
    }


    /**
     * The year row is added for every record, even when neighbours share a year. For example,
     * three records from one year give six rows.
     */
    public static List<MyRecordSession> getRecordInfo(Page<RecordInfo> mRecordInfos) {
        final List<MyRecordSession> datas = new ArrayList<>();
        if (mRecordInfos.dataList.size() > 0) {
            for (int i = 0; i < mRecordInfos.dataList.size(); i++) {
                String year = parseYear(mRecordInfos.dataList.get(i).cureTime);
                datas.add(new MyRecordSession(true, year));
                datas.add(new MyRecordSession(mRecordInfos.dataList.get(i)));
            }
        }
        return datas;
    }

    /**
     * Parses cureTime with parse_yyyyMMdd, reads the YEAR field in the default Calendar's time
     * zone and returns it as decimal text.
     */
    public static String parseYear(String cureTime) {
        DateUtils dateUtil = new DateUtils();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateUtil.parse_yyyyMMdd(cureTime));
        int year = calendar.get(Calendar.YEAR);
        return String.valueOf(year);
    }

    /**
     * One wrapper per item in input order. An empty list gives an empty result.
     */
    public static List<MyPPGSession> getSamplePpgDataForAfApp(List<PPGListItem> ecgRecordInfos) {
        final List<MyPPGSession> datas = new ArrayList<>();
        if (ecgRecordInfos.size() > 0) {
            for (int i = 0; i < ecgRecordInfos.size(); i++) {
                datas.add(new MyPPGSession(ecgRecordInfos.get(i)));
            }
        }
        return datas;
    }
}
