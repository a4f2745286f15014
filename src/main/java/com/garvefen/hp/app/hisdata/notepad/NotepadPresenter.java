/*
 * Fetches notes page by page through NoteModel and sorts them into year groups inside the list it
 * shares with NotepadActivity, then tells the view what changed. getNote serves first loads,
 * refreshes and load-more by page number, and a page of 1 clears the list first. Deletes are
 * applied to the same list only after the server reports success, and edits are patched in from
 * the edit screen's result, each followed by onDateChanged and, for deletes, onEmpty. getPair and
 * insertGroup keep groups ordered newest year first.
 */
package com.garvefen.hp.app.hisdata.notepad;

import android.util.Pair;

import com.garvefen.baseutils.javatools.utext.ZpwStringUtils;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.http.bean.Page;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.NoteInfo;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.model.NoteModel;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.ParseUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

class NotepadPresenter extends BasePresenter<NotepadView> {

    private static final int PAGE_SIZE = 10;
    /**
     * Related user id passed to every NoteModel request; setSonId sets it before the first
     * getNote.
     */
    private String mSonId;


    /**
     * Page number from the last successful reply; load asks for the one after it.
     */
    private int page;
    /**
     * The same list object the activity's adapter reads, so every change here shows once the view
     * notifies its adapter.
     */
    private List<Pair<String, List<NoteInfo>>> mList;

    NotepadPresenter(NotepadView view, List<Pair<String, List<NoteInfo>>> list) {

        attach(view);
        mList = list;
    }

    public void setSonId(String key) {
        mSonId = key;
    }

    void getNote(int page, int pageSize) {
        NoteModel.getNote(mSonId, page, pageSize)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<Page<NoteInfo>>>(this) {
                    @Override
                    public void success(Result<Page<NoteInfo>> result) {
                        NotepadPresenter.this.page = result.result.pageInfo.page;
                        Page<NoteInfo> notePage = result.result;
                        // Page 1 replaces the list, which is how a refresh or a reload after an
                        // add avoids duplicates; other pages append.
                        if (page == 1)
                            mList.clear();//刷新则先清空
                        insertData(notePage.dataList);

                        // More pages remain while page is below the reply's page count, e.g. page
                        // 2 of 5 gives true and page 5 of 5 gives false.
                        if (page < result.result.pageInfo.pages) NotepadPresenter.this.view().onFinished(true);
                        else NotepadPresenter.this.view().onFinished(false);

                        // onEmpty runs after onFinished, so an empty first page turns the shown
                        // content into the empty state.
                        if (page == 1)
                            NotepadPresenter.this.view().onEmpty(notePage.dataList.size() == 0);

                    }

                    @Override
                    public void failed(Result<Page<NoteInfo>> result) {
                        // Both failure paths let the handler's default handling run first, then
                        // report to the view.
                        super.failed(result);
                        NotepadPresenter.this.view().onError();
                    }

                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                        NotepadPresenter.this.view().onError();
                    }
                }.withLoading(false));
    }

    void load() {



        // Continues from the page of the last successful reply with a fixed size of 10, and
        // reports through onLoad and onLoadError.
        NoteModel.getNote(mSonId, page + 1, PAGE_SIZE)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<Page<NoteInfo>>>(this) {
                    @Override
                    public void success(Result<Page<NoteInfo>> result) {
                        NotepadPresenter.this.page = result.result.pageInfo.page;
                        Page<NoteInfo> notePage = result.result;

                        insertData(notePage.dataList);
                        NotepadPresenter.this.view().onLoad();
                        // isFinished from the page info decides whether more pages are offered.
                        NotepadPresenter.this.view().onFinished(!notePage.pageInfo.isFinished());

                    }

                    @Override
                    public void failed(Result<Page<NoteInfo>> result) {
                        super.failed(result);
                        NotepadPresenter.this.view().onLoadError();
                    }

                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                        NotepadPresenter.this.view().onLoadError();
                    }

                }.withLoading(false));
    }

    //单删
    void delete(final NoteInfo info) {
        // The note is removed locally only after the server confirms, then the view redraws and
        // checks for an empty list.
        NoteModel.deleteNote(info.notepadId)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> result) {
                        deleteLocal(info.notepadId);
                        NotepadPresenter.this.view().onDateChanged();
                        NotepadPresenter.this.view().onEmpty(mList.size() == 0);
                    }
                });
    }

    //批量删除
    void delete(final List<NoteInfo> info) {

        // All ids go in one request as a comma-joined string, e.g. notes 7 and 9 send "7,9".
        NoteModel.deleteNote(ZpwStringUtils.compoundStringByObject(info, ",", new ZpwStringUtils.OnExtractCharListener<NoteInfo>() {
            @Override
            public String onExtractObj(NoteInfo obj) {
                return obj.notepadId;
            }
        }))
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {

                    @Override
                    public void success(Result<String> result) {
                        for (NoteInfo noteInfo : info) {
                            deleteLocal(noteInfo.notepadId);
                        }
                        NotepadPresenter.this.view().onDateChanged();
                        NotepadPresenter.this.view().onEmpty(mList.size() == 0);
                    }
                });
    }
    private void deleteLocal(String noteId) {
        // Removes the first note with this id and drops its year group if that empties it;
        // returning at once means the loops never continue over the shifted indices.
        for (int i = 0; i < mList.size(); i++) {
            Pair<String, List<NoteInfo>> item = mList.get(i);
            for (int i1 = 0; i1 < item.second.size(); i1++) {
                if (noteId.equals(item.second.get(i1).notepadId)) {
                    item.second.remove(i1);
                    if (item.second.size() == 0) {
                        mList.remove(i);
                    }
                    return;
                }
            }
        }
    }

    void updateLocal(NoteInfo noteInfo) {

        // The group is found by the year of the note's createTime; if none matches, nothing is
        // changed but the view is still redrawn. Only content is copied onto the stored note.
        Pair<String, List<NoteInfo>> pair = find(parseYear(noteInfo.createTime));


        if (pair != null) {
            //更新列表中对应记录的内容
            for (NoteInfo val : pair.second) {
                if (val.notepadId.equals(noteInfo.notepadId)) {
                    val.content = noteInfo.content;
                    break;
                }
            }
        }

        view().onDateChanged();
    }

    private void insertData(List<NoteInfo> noteInfoList) {
        // Each note goes to the end of its year group, so within a year the server's order is
        // kept.
        for (NoteInfo info : noteInfoList) {
            Pair<String, List<NoteInfo>> pair = getPair(info);
            pair.second.add(info);
        }
    }

    private Pair<String, List<NoteInfo>> getPair(NoteInfo info) {
        Pair<String, List<NoteInfo>> itemPair =
                find(parseYear(info.createTime));
        // A missing year gets a new empty group, placed by insertGroup.
        if (itemPair == null) {
            List<NoteInfo> list = new ArrayList<>();
            itemPair = new Pair<>(parseYear(info.createTime), list);
            //默认将最新年份排列在最上面
            insertGroup(itemPair);
        }
        return itemPair;
    }

    private void insertGroup(Pair<String, List<NoteInfo>> item) {
        // Keeps groups in descending year order by inserting before the first group with a smaller
        // year; e.g. with 2021 and 2019 present, 2020 goes at index 1. Labels that fail to parse
        // count as 0, and an existing equal label stops the insert.
        for (int i = 0; i < mList.size(); i++) {
            Pair<String, List<NoteInfo>> indexItem = mList.get(i);
            if (item.first.equals(indexItem.first)) return;

            int newLabelYear = ParseUtils.tryInt(indexItem.first, 0);
            int oldLabelYear = ParseUtils.tryInt(item.first, 0);
            if (newLabelYear < oldLabelYear) {
                mList.add(i, item);
                return;
            }
        }
        mList.add(item);
    }

    private Pair<String, List<NoteInfo>> find(String key) {
        for (Pair<String, List<NoteInfo>> item : mList) {
            if (item.first.equals(key)) {
                return item;
            }
        }
        return null;
    }

    private String parseYear(String createTime) {
        // Turns createTime into its calendar year as text, e.g. "2021"; this string is the group
        // key used by find and insertGroup.
        Calendar calendar = Calendar.getInstance();
        Date date = DateUtils.parse_yyyyMMddHHmmss(createTime);
        calendar.setTime(date);
        return String.valueOf(calendar.get(Calendar.YEAR));
    }
}
