/*
 * Loads transaction records page by page and groups them by calendar year into the list passed to
 * the constructor, which is changed in place so the caller sees the groups. getTransactionRecord
 * fetches a page and sends each record through insert. insert finds or creates the year group;
 * insertGroup keeps years in descending order, and insertSecondDsc keeps records within a year
 * newest first. After each page, the view is told whether more pages may follow and whether the
 * whole list is empty.
 */
package com.garvefen.hp.app.user;

import android.util.Pair;

import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.TransactionRecordInfo;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.model.UserModel;
import com.garvefen.hp.utils.ParseUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TransactionRecordPresenter extends BasePresenter<TransactionRecordView> {

    /**
     * Set only in the success callback, to the page number that last loaded.
     */
    private int page;

    private static final int PAGE_SIZE = 10;

    /**
     * Each Pair holds a year string and that year's records.
     */
    private List<Pair<String,List<TransactionRecordInfo>>> mList;

    public TransactionRecordPresenter(List<Pair<String,List<TransactionRecordInfo>>> list , TransactionRecordView transactionRecordView) {
        attach(transactionRecordView);
        this.mList = list;
    }

    /**
     * A pages value of 1 means a fresh load, so existing groups are cleared before inserting; any
     * other value appends to them.
     */
    public void getTransactionRecord(String status, final int pages) {
        UserModel.getTransactionRecord(status, pages, PAGE_SIZE)
                .compose(this.<Result<ArrayList<TransactionRecordInfo>>>applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<ArrayList<TransactionRecordInfo>>>(this) {
                    @Override
                    public void success(Result<ArrayList<TransactionRecordInfo>> arrayListResult) {
                        ArrayList<TransactionRecordInfo> records = arrayListResult.result;
                        TransactionRecordPresenter.this.page = pages;
                        List<TransactionRecordInfo> list = arrayListResult.result;
                        if (pages == 1) {
                            mList.clear();
                        }
                        
                        insertData(list);

                        // A full page suggests more may follow: 10 records gives true, while 7
                        // records or a null result gives false.
                        if (list != null && list.size() == PAGE_SIZE) {
                            view().onFinished(true);
                        } else {
                            view().onFinished(false);
                        }
                        // Emptiness is judged on all accumulated groups, not this page, so an
                        // empty second page does not report empty.
                        view().onEmpty(mList.size() == 0);
                    }

                    @Override
                    public void failed(Result<ArrayList<TransactionRecordInfo>> arrayListResult) {
                        super.failed(arrayListResult);
                        view().onError();
                    }

                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                        view().onError();
                    }
                });
    }

    private void insertData(List<TransactionRecordInfo> list){
        if (list == null) {
            return;
        }
        for (TransactionRecordInfo record : list){
            insert(record);
        }
    }

    /**
     * Uses the default Calendar, so the year follows the device's time zone; the result is the
     * year as a decimal string.
     */
    private String parseYear(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        return String.valueOf(year);
    }

    private void insert(TransactionRecordInfo record) {
        // createTime is read as epoch milliseconds.
        String text = parseYear(new Date(record.getCreateTime()));
        Pair<String, List<TransactionRecordInfo>> group = find(text);
        if (group == null) {
            List<TransactionRecordInfo> children = new ArrayList<>();
            group = new Pair<>(text, children);
            insertGroup(group);
        }
        // An empty group takes the record directly, because insertSecondDsc adds nothing to an
        // empty list.
        if (group.second.size() == 0) {
            group.second.add(record);
        } else {
            insertSecondDsc(group.second, record);
        }
    }

    private Pair<String, List<TransactionRecordInfo>> find(String text) {
        for (Pair<String, List<TransactionRecordInfo>> pair : mList) {
            if (pair.first.equals(text)) {
                return pair;
            }
        }
        return null;
    }

    /**
     * Keeps years descending: for [2024, 2021], inserting 2022 skips 2024, finds 2021 < 2022 at
     * index 1, and gives [2024, 2022, 2021]. Years are compared via ParseUtils.tryInt with 0 as
     * the fallback.
     */
    private void insertGroup(Pair<String, List<TransactionRecordInfo>> group) {
        for (int i = 0; i < mList.size(); i++) {
            Pair<String, List<TransactionRecordInfo>> pair = mList.get(i);
            // A group with the same year is never added twice.
            if (group.first.equals(pair.first)) {
                return;
            } else {
                if (ParseUtils.tryInt(pair.first, 0) < ParseUtils.tryInt(group.first, 0)) {
                    mList.add(i, group);
                    return;
                }
            }
        }
        mList.add(group);
    }

    /**
     * Inserts before the first record with a strictly earlier time: for [300, 200, 100], inserting
     * 250 lands at index 1. Equal times go after the existing ones.
     */
    private void insertSecondDsc(List<TransactionRecordInfo> group, TransactionRecordInfo record) {
        if (group == null || group.size() == 0) {
            return;
        }
        for (int i = 0; i < group.size(); i++) {
            TransactionRecordInfo second = group.get(i);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date date = new Date(record.getCreateTime());

            Date date2 = new Date(second.getCreateTime());

            if (date2.getTime() < date.getTime()) {
                group.add(i, record);
                return;
            }
        }
        // Older than every existing record, so it is appended.
        group.add(record);
    }
}
