/*
 * Fetches one page of medical advice for a user and chooses which AdviceView callback receives it,
 * based on the requested page number and the endPage in the response. Each request is composed
 * with applyDestroyEvent and subscribed with withLoading(false).
 */
package com.garvefen.hp.app.medical;

import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.http.bean.Page;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.AdviceInfo;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.model.MedicalModel;

class AdvicePresenter extends BasePresenter<AdviceView> {
    private int page;
    /**
     * Items per page; the activity passes the same value to the adapter's load more.
     */
    public static final int PAGE_SIZE = 15;

    AdvicePresenter(AdviceView view) {
        attach(view);
    }

     void getAdvice(String userId, final int pages) {
        MedicalModel.getMedicalAdvice(userId, pages, PAGE_SIZE)
                .compose(this.<Result<Page<AdviceInfo>>>applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<Page<AdviceInfo>>>(this) {
                    @Override
                    public void success(Result<Page<AdviceInfo>> result) {
                        page = result.result.pageInfo.page;
                        // Example with endPage 3: page 1 with items goes to onSuccess, page 1 with
                        // none to onEmpty, page 2 to onLoadMoreData, and page 3 to
                        // onLoadAllMoreData.
                        if (pages==1&&result.result.dataList.size()>0){
                            view().onSuccess(result);
                        }else if (pages ==1) {
                            view().onEmpty(true);
                        }else if ( pages >1&& pages<result.result.pageInfo.endPage){
                            view().onLoadMoreData(result);
                        }else{
                            view().onLoadAllMoreData(result);
                        }
                    }

                    @Override
                    public void failed(Result<Page<AdviceInfo>> result) {
                        super.failed(result);
                        // A failed page 1 with no usable data shows the error view, and one with
                        // an empty list shows the empty view; a failure on a later page reaches no
                        // view callback.
                        if (result.result ==null||result.result.dataList==null){
                            if (pages==1){
                                view().onError();
                            }
                        }else{
                            if (pages ==1&&result.result.dataList.size()<=0) {
                                view().onEmpty(true);
                            }
                        }
                    }

                    @Override
                    public void error(Throwable t) {
                        super.error(t);
                        // Only a first-page error replaces the screen; a failed later page leaves
                        // the list as it is.
                        if (pages==1){
                            view().onError();
                        }
                    }

                }.withLoading(false));
    }


}
