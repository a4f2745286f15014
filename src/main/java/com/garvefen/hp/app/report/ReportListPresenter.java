/*
 * Presenter for the report list that runs the query and cancel requests through UserModel and
 * reports each outcome to the attached ReportListView. The list query takes the user id from
 * SharedUtils under "key_user_id" and passes the page and size through unchanged. Every query
 * outcome reaches either the success or the failed callback of the view. A cancel reports success
 * only for a successful result, and a non-successful result arriving in success produces no view
 * callback.
 */
package com.garvefen.hp.app.report;

import android.util.Log;

import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.entity.ReportInfo;
import com.garvefen.hp.http.bean.Page;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.model.UserModel;

import io.reactivex.annotations.NonNull;
import io.reactivex.annotations.Nullable;

public class ReportListPresenter extends BasePresenter<ReportListView> {

    public ReportListPresenter(ReportListView view) {
        // Attaches the view at construction, so view() can be used in every callback below.
        attach(view);
    }

    public void queryRepotList(int page, int size) {
        UserModel.queryReports(page, size, SharedUtils.getString("key_user_id"))
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<Page<ReportInfo>>>(this) {
                    @Override
                    public void success(@NonNull Result<Page<ReportInfo>> pageResult) {
                        if (pageResult != null && pageResult.isSuccess()) {
                            // Only the page's dataList is handed to the view, which then decides
                            // whether to replace or append based on its own page counter.
                            view().onQueryReportListSuccess(pageResult.result.dataList);
                        } else {
                            // A result that arrives but is not marked successful is shown to the
                            // user through its reason text.
                            view().onQueryReportListFailed(pageResult.reason);
                        }
                    }

                    @Override
                    public void failed(@NonNull Result<Page<ReportInfo>> failedResult) {
                        super.failed(failedResult);
                        // The base handler's failed logic runs first, and then the view receives
                        // the server's reason so it can roll back its page counter.
                        view().onQueryReportListFailed(failedResult.reason);
                    }

                    @Override
                    public void error(@Nullable Throwable error) {
                        super.error(error);
                        // Network or parsing errors reach the view as a full stack trace string,
                        // which the activity shows as a toast.
                        view().onQueryReportListFailed(Log.getStackTraceString(error));
                    }
                });
    }

    public void cancelReport(final String id) {
        UserModel.cancelReport(id)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(@NonNull Result<String> result) {
                        // The id captured by the request, not anything in the response, tells the
                        // view which row to remove.
                        if (result != null && result.isSuccess())
                            view().onCancelReportSuccess(id);
                    }

                    @Override
                    public void error(@Nullable Throwable error) {
                        super.error(error);
                        // A thrown error is reported to the view as its stack trace text.
                        view().onCancelReportFailed(Log.getStackTraceString(error));
                    }

                    @Override
                    public void failed(@NonNull Result<String> failedResult) {
                        super.failed(failedResult);
                        // A failed response passes its reason text to the view after the base
                        // handling.
                        view().onCancelReportFailed(failedResult.reason);
                    }
                });
    }
}
