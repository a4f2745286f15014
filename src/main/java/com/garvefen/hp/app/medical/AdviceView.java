/*
 * Callbacks for a fetched advice page: the first page, a middle page, or the final page of
 * several.
 */
package com.garvefen.hp.app.medical;

import com.garvefen.hp.base.BaseLoadView;
import com.garvefen.hp.http.bean.Page;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.AdviceInfo;

interface AdviceView extends BaseLoadView {
  void onSuccess(Result<Page<AdviceInfo>> result	);
  void onLoadMoreData(Result<Page<AdviceInfo>> result);
  void onLoadAllMoreData(Result<Page<AdviceInfo>> result);

}
