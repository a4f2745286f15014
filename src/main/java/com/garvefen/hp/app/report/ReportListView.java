/*
 * Callbacks the report list presenter invokes on its screen after a query or cancel completes.
 */
package com.garvefen.hp.app.report;

import com.garvefen.hp.base.BaseView;
import com.garvefen.hp.entity.ReportInfo;

import java.util.List;

public interface ReportListView extends BaseView {

    void onQueryReportListSuccess(List<ReportInfo> data);

    void onQueryReportListFailed(String msg);

    void onCancelReportSuccess(String id);

    void onCancelReportFailed(String msg);
}
