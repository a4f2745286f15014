/*
 * Loads a family's records page by page through RecordModel and keeps them in mList as year
 * groups, newest year first, with each group's records newest cure date first. getRecord fetches a
 * given page and clears the groups on page 1, while load fetches the page after the last one
 * received. Server deletes and local updates change the same grouped list through deleteLocal,
 * updateLocal and the private insert and remove helpers, then tell the view to redraw. The page
 * field and mList are shared by all of these callbacks.
 */
package com.garvefen.hp.app.record;

import android.util.Pair;

import com.garvefen.baseutils.javatools.utext.ZpwStringUtils;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.http.bean.Page;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.RecordInfo;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.model.RecordModel;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.ParseUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 档案
 */
class RecordPresenter extends BasePresenter<RecordView> {
    /**
     * Records requested per page by both getRecord and load.
     */
    private static final int PAGE_SIZE = 12;
    /**
     * Page number the server last reported; load asks for page + 1, so before any successful
     * response it is 0 and load asks for page 1.
     */
    private int page;
    /**
     * Groups of (year text, records of that year). This is the caller's list object and is changed
     * in place, so the caller sees each change.
     */
    private List<Pair<String, List<RecordInfo>>> mList;
    private DateUtils mDateUtils = new DateUtils();

    RecordPresenter(RecordView view, List<Pair<String, List<RecordInfo>>> list) {
        attach(view);
        mList = list;
    }

    /**
     * Fetches page pageNum. Page 1 replaces all groups and other pages are merged in. onEmpty
     * reflects only this page's record count, not the whole of mList.
     */
    void getRecord(final String familyId, final int pageNum) {
        RecordModel.getRecord(familyId, pageNum, PAGE_SIZE)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<Page<RecordInfo>>>(this) {
                    @Override
                    public void success(Result<Page<RecordInfo>> result) {
                        page = result.result.pageInfo.page;
                        List<RecordInfo> recordList = result.result.dataList;
                        if (pageNum == 1) {
                            mList.clear();
                        }
                        insertData(recordList);
                        // Example: pageNum 2 with 3 pages gives onFinished(true), and pageNum 3
                        // gives false.
                        if (pageNum < result.result.pageInfo.pages) {
                            view().onFinished(true);
                        } else {
                            view().onFinished(false);
                        }
                        view().onEmpty(recordList.size() == 0);
                    }

                    @Override
                    public void failed(Result<Page<RecordInfo>> result) {
                        // ObserverHandler's own failure handling runs before the view is told to
                        // show its error state.
                        super.failed(result);
                        view().onError();
                    }

                    @Override
                    public void error(Throwable throwable) {
                        super.error(throwable);
                        view().onError();
                    }
                }.withLoading(false));
    }

    /**
     * Appends the next page. Each returned record is first removed by archiveId, so a record
     * already shown is not listed twice, then all are inserted into their year groups. Whether
     * more pages remain comes from pageInfo.isFinished().
     */
    void load(String familyId) {
        RecordModel.getRecord(familyId, page + 1, PAGE_SIZE)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<Page<RecordInfo>>>(this) {
                    @Override
                    public void success(Result<Page<RecordInfo>> result) {
                        page = result.result.pageInfo.page;
                        List<RecordInfo> recordList = result.result.dataList;
                        for (int i = 0; i < recordList.size(); i++) {
                            removeRecord(recordList.get(i).archiveId);
                        }
                        insertData(result.result.dataList);
                        view().onLoad();
                        view().onFinished(!result.result.pageInfo.isFinished());
                    }

                    @Override
                    public void failed(Result<Page<RecordInfo>> result) {
                        super.failed(result);
                        view().onLoadError();
                    }

                    @Override
                    public void error(Throwable throwable) {
                        super.error(throwable);
                        view().onLoadError();
                    }
                }.withLoading(false));
    }

    /**
     * mList changes only after the server confirms the delete. failed and error are not
     * overridden, so ObserverHandler's defaults handle those.
     */
    void delete(final String id) {
        RecordModel.deleteRecord(id)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> result) {
                        deleteLocal(id);
                        view().onDataChanged();
                        view().onEmpty(mList.size() == 0);
                    }
                });
    }

    /**
     * Sends one delete request for all given records, joining their archiveIds with ",". Each is
     * removed locally only after success.
     */
    void delete(final List<RecordInfo> ids) {
        RecordModel.deleteRecord(ZpwStringUtils.compoundStringByObject(ids, ",",
                new ZpwStringUtils.OnExtractCharListener<RecordInfo>() {
                    @Override
                    public String onExtractObj(RecordInfo r) {
                        return r.archiveId;
                    }
                }))
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> result) {
                        for (RecordInfo id : ids) {
                            deleteLocal(id.archiveId);
                        }
                        view().onDataChanged();
                        view().onEmpty(mList.size() == 0);
                    }
                });
    }

    /**
     * A record already in mList is removed and inserted again, so a changed cureTime moves it to
     * the right year and position. A record that is not found is ignored and the view is not
     * notified.
     */
    void updateLocal(RecordInfo record) {
        for (int i = 0; i < mList.size(); i++) {
            Pair<String, List<RecordInfo>> pair = mList.get(i);
            for (int j = 0; j < pair.second.size(); j++) {
                if (record.archiveId.equals(pair.second.get(j).archiveId)) {
                    removeRecord(record.archiveId);
                    insert(record);
                    view().onDataChanged();
                    return;
                }
            }
        }
    }

    /**
     * Removes the first record with this id and drops its year group if that empties it. Returning
     * at once keeps the loops off indexes the removal shifted.
     */
    private void deleteLocal(String id) {
        for (int i = 0; i < mList.size(); i++) {
            Pair<String, List<RecordInfo>> pair = mList.get(i);
            for (int j = 0; j < pair.second.size(); j++) {
                if (id.equals(pair.second.get(j).archiveId)) {
                    pair.second.remove(j);
                    if (pair.second.size() == 0) {
                        mList.remove(i);
                    }
                    return;
                }
            }

        }
    }

    /**
     * 插入显示数据
     *
     * @param recordList 档案数据列表
     */
    private void insertData(List<RecordInfo> recordList) {
        for (RecordInfo r : recordList) {
            insert(r);
        }
    }

    /**
     * 新增数据
     *
     * @param r 档案数据
     */
    private void insert(RecordInfo r) {
        //按年分组
        String y = parseYear(r.cureTime);
        Pair<String, List<RecordInfo>> pair = find(y);
        if (pair == null) {
            List<RecordInfo> list = new ArrayList<>();
            pair = new Pair<>(y, list);
            insertGroup(pair);
        }
        // insertSecondDsc does nothing on an empty list, so the first record of a new group is
        // added here.
        if (pair.second.size() == 0) {
            pair.second.add(r);
        } else {
            insertSecondDsc(pair.second, r);
        }
    }

    /**
     * Keeps a group newest first. r goes before the first record whose cureTime is earlier, and
     * records with the same date stay ahead of r. Example: dates 2020-05-01, 2020-03-01 and r
     * 2020-04-01 put r at index 1. If either date fails to parse, r is appended at the end.
     */
    private void insertSecondDsc(List<RecordInfo> list, RecordInfo r) {
        if (list == null || list.size() == 0) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            RecordInfo cur = list.get(i);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date dateR;
            try {
                dateR = formatter.parse(r.cureTime);
                Date date = formatter.parse(cur.cureTime);
                if (date.getTime() < dateR.getTime()) {
                    list.add(i, r);
                    return;
                }
            } catch (ParseException e) {
                e.printStackTrace();
                break;
            }
        }
        list.add(r);
    }

    /**
     * Keeps years descending, reading keys as ints with 0 for unparsable text, and skips a key
     * that is already present. Example: keys 2021, 2019 plus 2020 give 2021, 2020, 2019.
     */
    private void insertGroup(Pair<String, List<RecordInfo>> pair) {
        for (int i = 0; i < mList.size(); i++) {
            Pair<String, List<RecordInfo>> cur = mList.get(i);
            if (pair.first.equals(cur.first)) return;
            if (ParseUtils.tryInt(cur.first, 0) < ParseUtils.tryInt(pair.first, 0)) {
                mList.add(i, pair);
                return;
            }
        }
        mList.add(pair);
    }

    /**
     * Year of a cure date as text, via DateUtils.parse_yyyyMMdd and the default Calendar.
     */
    private String parseYear(String ymd) {
        Calendar c = Calendar.getInstance();
        c.setTime(DateUtils.parse_yyyyMMdd(ymd));
        return String.valueOf(c.get(Calendar.YEAR));
    }

    private Pair<String, List<RecordInfo>> find(String ymd) {
        for (Pair<String, List<RecordInfo>> pair : mList) {
            if (pair.first.equals(ymd)) return pair;
        }
        return null;
    }

    /**
     * load and updateLocal use this to take a record out before inserting it again. An emptied
     * group is dropped.
     */
    private void removeRecord(String id) {
        for (int i = 0; i < mList.size(); i++) {
            Pair<String, List<RecordInfo>> pair = mList.get(i);
            for (int j = 0; j < pair.second.size(); j++) {
                if (id.equals(pair.second.get(j).archiveId))
                    pair.second.remove(j);
                if (pair.second.size() == 0) {
                    mList.remove(i);
                    return;
                }
            }

        }
    }
}
