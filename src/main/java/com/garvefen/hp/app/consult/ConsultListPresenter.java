/*
 * Requests one page of consult records and passes the outcome to the view, choosing the callback
 * from the requested page number. The first page goes to onSuccess or the empty state, and later
 * pages go to onLoadMoreData or onLoadAllMoreData. A failure or error on the first page switches
 * the view to its empty or error state. Later pages only report onLoadError.
 */
package com.garvefen.hp.app.consult;

import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.http.bean.Page;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.ConsultInfo;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.model.ConsultModel;

import java.util.List;

class ConsultListPresenter extends BasePresenter<ConsultListView> {
    private static final int PAGE_SIZE = 15;
    private String mCutCheckId;
    private List<ConsultInfo> mList;
    private int page;

    ConsultListPresenter(ConsultListView view, List<ConsultInfo> list) {
        attach(view);
        mList = list;
    }

    void load() {

    }

    /**
     * 获取咨询列表
     */
    void getConsultList(final String healthId, final int pages) {
        // The requested id is saved before the request is sent. The page number is passed on as
        // given, with a fixed 8 as the third argument.
        mCutCheckId = healthId;
        ConsultModel.getConsultList(healthId, pages, 8)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<Page<ConsultInfo>>>(this) {
                    @Override
                    public void success(Result<Page<ConsultInfo>> data) {
                        // page stores the page number the server reports, not the number that was
                        // requested.
                        page = data.result.pageInfo.page;
                        // An empty first page shows the empty state and skips onSuccess.
                        if (pages == 1 && data.result.dataList.size() <= 0) {
                            view().onEmpty(true);
                            return;
                        }
                        // For example, with endPage 3, a request for page 2 goes to onLoadMoreData
                        // and page 3 goes to onLoadAllMoreData. Any request that is neither page 1
                        // nor below endPage also ends there.
                        if (pages == 1) {
                            view().onSuccess(data);
                        } else if (pages > 1 && pages < data.result.pageInfo.endPage) {
                            view().onLoadMoreData(data);
                        } else {
                            view().onLoadAllMoreData(data);
                        }
                    }

                    @Override
                    public void failed(Result<Page<ConsultInfo>> data) {
                        super.failed(data);
                        // A failed later page leaves the shown list as it is and reports
                        // onLoadError; only page 1 switches to empty.
                        if (data.result == null || data.result.dataList == null) {
                            //报错返回空列表
                            if (pages == 1) {
                                view().onEmpty(true);
                            } else {
                                view().onLoadError();
                            }
                            return;
                        }
                        if (pages == 1 && data.result.dataList.size() <= 0) {
                            view().onEmpty(true);
                        } else if (pages > 1) {
                            view().onLoadError();
                        }
                    }

                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                        // Errors on later pages report onLoadError, keeping loaded rows visible.
                        if (pages == 1) {
                            // A first-page error goes to onError. A failed first-page result shows
                            // the empty state instead.
                            view().onError();
                        } else {
                            view().onLoadError();
                        }
                    }
                }.withLoading(false));

    }
}
