/*
 * Fetches blood-pressure pages through BPModel and merges them into the list it shares with the
 * activity, keeping that list sorted by measureTime, newest first. getBloodPressure uses the dated
 * query when both bounds are present and the undated one otherwise. Both replace the list on page
 * 1, append on later pages, and report through onFinished and, for page 1, onEmpty. Deletions
 * change the list only after the server reports success, and updateLocal patches an edited reading
 * without any request. page keeps the last page number the server returned, which load uses to ask
 * for the next one.
 */
package com.garvefen.hp.app.hisdata.bloodpressure;

import android.text.TextUtils;

import com.garvefen.baseutils.javatools.utext.ZpwStringUtils;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.http.bean.Page;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.BPInfo;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.model.BPModel;
import com.garvefen.hp.utils.DateUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class BPRecordPresenter extends BasePresenter<BPRecordView> {
    /**
     * Last page number reported in pageInfo by any successful fetch; load asks for page + 1.
     */
    private int page;
    private static final int PAGE_SIZE = 10;
    /**
     * The activity's own list, kept as the same instance and only mutated, so its adapter sees
     * every change.
     */
    private final List<BPInfo> mList;
    private DateUtils mDateUtils = new DateUtils();

    BPRecordPresenter(BPRecordView view, List<BPInfo> list) {
        attach(view);
        this.mList = list;
    }

    void getBloodPressure(String startDate, String endDate, String mCheckUserId, final int pageNo, int pageSize) {
        // If either bound is empty or null, the undated query runs with the same user and paging
        // arguments.
        if (TextUtils.isEmpty(startDate) || TextUtils.isEmpty(endDate)) {
            getBloodPressure(mCheckUserId, pageNo, pageSize);
            return;
        }
        // The dated query also sends the stored key_user_id next to the checked user id.
        BPModel.getBloodPressureByDate(SharedUtils.getString("key_user_id"), startDate, endDate, mCheckUserId, pageNo, pageSize)
                .compose(applyDestroyEvent())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverHandler<Result<Page<BPInfo>>>(this) {
                    @Override
                    public void success(Result<Page<BPInfo>> result) {
                        page = result.result.pageInfo.page;
                        // Page 1 replaces the contents, while any other page is appended to what
                        // is already there.
                        if (pageNo == 1) {
                            mList.clear();
                        }
                        List<BPInfo> data = result.result.dataList;
                        mList.addAll(result.result.dataList);

                        sort();
                        // Passes false while pageNo is below the server's page count and true
                        // otherwise. Example: with 3 pages, page 2 gives false and page 3 gives
                        // true.
                        if (pageNo < result.result.pageInfo.pages) {
                            view().onFinished(false);
                        } else {
                            view().onFinished(true);
                        }
                        // Emptiness is judged only on page 1, from the rows in that response
                        // rather than the whole list.
                        if (pageNo == 1) {
                            view().onEmpty(data.size() == 0);
                        }
                    }

                    @Override
                    public void failed(Result<Page<BPInfo>> result) {
                        super.failed(result);
                        view().onError();
                    }

                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                        view().onError();
                    }
                }.withLoading(false));
    }

    /**
     * Undated query with the same success, failure and error handling as the dated one.
     */
    private void getBloodPressure(String mCheckUserId, final int pageNo, int pageSize) {
        BPModel.getBloodPressure(mCheckUserId, pageNo, pageSize)
                .compose(applyDestroyEvent())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverHandler<Result<Page<BPInfo>>>(this) {
                    @Override
                    public void success(Result<Page<BPInfo>> result) {
                        page = result.result.pageInfo.page;
                        if (pageNo == 1) {
                            mList.clear();
                        }
                        List<BPInfo> data = result.result.dataList;
                        mList.addAll(result.result.dataList);

                        sort();
                        if (pageNo < result.result.pageInfo.pages) {
                            view().onFinished(false);
                        } else {
                            view().onFinished(true);
                        }
                        if (pageNo == 1) {
                            view().onEmpty(data.size() == 0);
                        }
                    }

                    @Override
                    public void failed(Result<Page<BPInfo>> result) {
                        super.failed(result);
                        view().onError();
                    }

                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                        view().onError();
                    }
                }.withLoading(false));
    }

    /**
     * Asks for the page after the last one reported, with PAGE_SIZE rows. Results go through
     * insert, so rows whose bloodId is already in the list are replaced rather than duplicated.
     */
    void load(String mCheckUserId) {
        BPModel.getBloodPressure(mCheckUserId, page + 1, PAGE_SIZE)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<Page<BPInfo>>>(this) {
                    @Override
                    public void success(Result<Page<BPInfo>> result) {
                        page = result.result.pageInfo.page;
                        insert(result.result.dataList);
                        sort();
                        view().onLoad();
                        // Reports the page's isFinished flag from pageInfo instead of comparing
                        // page numbers.
                        view().onFinished(result.result.pageInfo.isFinished());
                    }

                    @Override
                    public void failed(Result<Page<BPInfo>> result) {
                        super.failed(result);
                        view().onLoadError();
                    }

                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                        view().onLoadError();
                    }
                }.withLoading(false));
    }

    void delete(final ArrayList<BPInfo> info) {
        // Joins the bloodIds with commas into one request; for example, ids a and b become "a,b".
        String delIds = ZpwStringUtils.compoundStringByObject(info, ",", new ZpwStringUtils.OnExtractCharListener<BPInfo>() {
            @Override
            public String onExtractObj(BPInfo bpInfo) {
                return bpInfo.bloodId;
            }
        });
        BPModel.deleteBloodPressure(delIds)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> result) {
                        // Uses List.remove(Object), so matching relies on BPInfo equality; an
                        // emptied list is reported with onEmpty(true).
                        for (BPInfo info1 : info) {
                            mList.remove(info1);
                        }
                        view().onDataChanged();
                        if (mList.size() == 0) {
                            view().onEmpty(true);
                        }
                    }
                });
    }

    /**
     * Single-row delete with the same success handling, followed by a re-sort.
     */
    void delete(final BPInfo info) {
        BPModel.deleteBloodPressure(info.bloodId)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> result) {
                        mList.remove(info);
                        sort();
                        view().onDataChanged();
                        if (mList.size() == 0) {
                            view().onEmpty(true);
                        }
                    }
                });
    }

    public void updateLocal(BPInfo info) {
        boolean has = false;
        // Matches by bloodId and copies the time and both pressures onto the existing object. An
        // unknown id is appended, and sort then moves the row to its place by its new time.
        for (BPInfo data : mList) {
            if (data.bloodId.equals(info.bloodId)) {
                data.measureTime = info.measureTime;
                data.lowPressure = info.lowPressure;
                data.highPressure = info.highPressure;
                has = true;
                break;
            }
        }
        if (!has) {
            mList.add(info);
        }
        sort();
        view().onDataChanged();
    }

    /**
     * Before appending, every existing row with the same bloodId as an incoming one is removed.
     * i-- makes up for the shift after a removal, so the row that slides into slot i is still
     * checked.
     */
    private void insert(List<BPInfo> list) {
        for (BPInfo info : list) {
            for (int i = 0; i < mList.size(); i++) {
                if (info.bloodId.equals(mList.get(i).bloodId)) {
                    mList.remove(i--);
                }
            }
        }
        mList.addAll(list);
    }

    private void sort() {
        Collections.sort(mList, new Comparator<BPInfo>() {
            //按测量时间倒序排列，最新的在前
            @Override
            public int compare(BPInfo lhs, BPInfo rhs) {
                long lhsTime = DateUtils.parse_yyyyMMddHHmmss(lhs.measureTime).getTime();
                long rhsTime = DateUtils.parse_yyyyMMddHHmmss(rhs.measureTime).getTime();
                // Maps the long difference to -1, 0 or 1 instead of casting it to int, which would
                // overflow for gaps over about 24.8 days in milliseconds. A later lhs returns -1,
                // which puts the newest reading first.
                long interval = rhsTime - lhsTime;
                if (interval < 0) return -1;
                if (interval > 0) return 1;
                return 0;
            }
        });
    }
}
