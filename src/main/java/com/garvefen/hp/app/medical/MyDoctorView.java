/*
 * Callbacks that MyDoctorPresenter uses to report doctor-list loading to its screen, split into
 * first page, middle pages and last page, plus empty, recommended-doctor and unfinished-consult
 * results.
 */
package com.garvefen.hp.app.medical;

import com.garvefen.hp.base.BaseLoadView;
import com.garvefen.hp.http.bean.Page;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.DocInfo;

interface MyDoctorView extends BaseLoadView {

    void onSuccess(Result<Page<DocInfo>> listResult);//第一页数据

    void onLoadMoreData(Result<Page<DocInfo>> listResult);//继续加载数据

    void onLoadAllMoreData(Result<Page<DocInfo>> listResult);//加载到最后一页的数据

    /**
     * opera is 0 for the user's own doctors and 1 for recommended doctors.
     */
    public void onGetDoctorEmpty(int opera);

    //获取推荐的医生列表成功
    void onGetComendDocSuccess(Page<DocInfo> docInfoPage);

    //加载推荐的医生列表失败
    void onGetCommendDocFail(String netReason);

    //查询咨询完未诊的咨询条数成功
    void onQueryUnFinishConsultSuccess(int doctorCount,DocInfo docInfo,boolean isConsultTeam);

}
