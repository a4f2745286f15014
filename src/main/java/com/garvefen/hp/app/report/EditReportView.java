/*
 * Callbacks from EditReportPresenter: per-picture upload, all uploads done, submission outcome.
 */
package com.garvefen.hp.app.report;

import com.garvefen.hp.base.BaseView;

public interface EditReportView extends BaseView {
    void onUpload(int num, boolean sucess);
    void onUploadFinished();
    void onReportSuccess(boolean isSuccess);

}
