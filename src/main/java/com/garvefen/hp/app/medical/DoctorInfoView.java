/*
 * Callbacks through which DoctorInfoPresenter reports request outcomes to the doctor profile
 * screen.
 */
package com.garvefen.hp.app.medical;

import com.garvefen.hp.base.BaseView;
import com.garvefen.hp.entity.ReportInfo;
import com.garvefen.hp.http.bean.response.DocInfo;
import com.garvefen.hp.http.bean.response.QRCodeDocInfo;

import java.util.List;

public interface DoctorInfoView extends BaseView {

    void onDeleted();

    void onGetDocInfoByQrCode(QRCodeDocInfo docInfo);

    void onAddDocSuccess();

    /**
     * Shared by the QR lookup and add requests; the implementation closes the screen.
     */
    void onFail(String reason);

    void onQueryDocinfoSuccess(DocInfo docInfo);

    /**
     * Unlike onFail, the implementation keeps the screen open.
     */
    void onQueryDocinfoFail(String reason);


    void onQueryReportListSuccess(List<ReportInfo> reportInfos);
    void onQueryReportListFailed(String message);

}
