/*
 * Callbacks the detail presenter drives: dataIsBeDelete for a null result, otherwise
 * updateTitleAndDate first, then updateData with the parsed plan contents.
 */
package com.garvefen.hp.app.followup.detail;

import com.garvefen.hp.base.BaseView;
import com.garvefen.hp.http.bean.response.followdetailinfo.FollowUpDetailInfo;
import com.garvefen.hp.http.bean.response.followdetailinfo.VisitPlanContentBean;

import java.util.List;

public interface FollowUpDetailView extends BaseView {
    void updateData(List<VisitPlanContentBean> data);
    void updateTitleAndDate(String title, String operationTime, FollowUpDetailInfo info);
    void dataIsBeDelete();
}
