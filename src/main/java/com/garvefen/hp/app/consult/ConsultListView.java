/*
 * Callbacks through which the presenter hands a page of consult results to the screen: the first
 * page, a middle page, or the final page.
 */
package com.garvefen.hp.app.consult;

import com.garvefen.hp.base.BaseLoadView;
import com.garvefen.hp.http.bean.Page;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.ConsultInfo;

interface ConsultListView extends BaseLoadView {

    void onSuccess(Result<Page<ConsultInfo>> data);

    void onLoadMoreData(Result<Page<ConsultInfo>> data);

    void onLoadAllMoreData(Result<Page<ConsultInfo>> data);

}
