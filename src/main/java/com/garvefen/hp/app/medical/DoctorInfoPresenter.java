/*
 * Sends the doctor-screen network requests and turns their outcomes into DoctorInfoView callbacks.
 * Each method builds an observable from MedicalModel or UserModel, passes it through
 * applyDestroyEvent(), and subscribes an ObserverHandler subclass. That handler routes each
 * outcome to success, failed or error. Overridden failed and error hooks call the base handler
 * first and then notify the view. Hooks left unoverridden fall back to ObserverHandler's own
 * handling, with no view callback.
 */
package com.garvefen.hp.app.medical;

import android.util.Log;

import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.entity.ReportInfo;
import com.garvefen.hp.http.bean.Page;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.DocInfo;
import com.garvefen.hp.http.bean.response.QRCodeDocInfo;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.MedicalModel;
import com.garvefen.hp.model.UserModel;

import io.reactivex.annotations.NonNull;
import io.reactivex.annotations.Nullable;

public class DoctorInfoPresenter extends BasePresenter<DoctorInfoView> {

    public DoctorInfoPresenter(DoctorInfoView view) {
        attach(view);
    }

    /**
     * Only success is overridden, so failures reach only ObserverHandler's default handling. The
     * user id comes from the key_user_id preference.
     */
    void deleteDoctor(String docId) {
        MedicalModel.deleteDoctor(docId, SharedUtils.getString("key_user_id"))
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> result) {
                        view().onDeleted();
                    }
                });
    }

    /**
     * The caller sets exactly one of qrCode or ownUrl and leaves the other empty. The current
     * user's id is always sent along.
     */
    public void getDoctorByQrCode(String qrCode,String ownUrl) {
        MedicalModel.getDoctorByQrCode(SharedUtils.getString("key_user_id"),qrCode, ownUrl )
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<QRCodeDocInfo>>(this) {
                    @Override
                    public void success(Result<QRCodeDocInfo> result) {
                        XJKLog.e(tag, "二维码查询医生：" + result.toString());
                        // result.result is passed on as-is; the activity stores it and renders it.
                        view().onGetDocInfoByQrCode(result.result);
                    }

                    @Override
                    public void failed(Result<QRCodeDocInfo> result) {
                        super.failed(result);
                        XJKLog.e(tag, "二维码查询医生：" + result.toString());
                        view().onFail(result.reason);
                    }

                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                        // Transport errors replace the exception with a generic localized message,
                        // which makes the activity close.
                        view().onFail(XJKApplication.getInstance().getString(R.string.access_service_abnormal));
                    }
                });
    }

    /**
     * Server rejections pass the server's reason to onFail; exceptions pass a generic message
     * instead.
     */
    public void addDoctor(String doctorId, String userId, String qrCodeResult) {
        MedicalModel.addDoctor(doctorId,userId,qrCodeResult)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> result) {
                        view().onAddDocSuccess();
                    }
                    @Override
                    public void failed(Result<String> result) {
                        super.failed(result);
                        view().onFail(result.reason);
                    }
                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                        view().onFail(XJKApplication.getInstance().getString(R.string.access_service_abnormal));
                    }
                });
    }

    /**
     * No error override, so exceptions produce no view callback and the activity simply keeps its
     * unfilled labels.
     */
    public void queryDocDetail(String doctorId, String phone) {
        MedicalModel.queryDoctorDetail(doctorId, phone)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<DocInfo>>(this) {
                    @Override
                    public void success(Result<DocInfo> result) {
                        view().onQueryDocinfoSuccess(result.result);
                    }

                    @Override
                    public void failed(Result<DocInfo> result) {
                        super.failed(result);
                        view().onQueryDocinfoFail(result.reason);
                    }
                });
    }

    public void queryRepotList(int pageNo, int pageSize, String userId){
        UserModel.queryReports(pageNo,pageSize,userId)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<Page<ReportInfo>>>(this){
                    @Override
                    public void success(@NonNull Result<Page<ReportInfo>> result) {
                        // success re-checks isSuccess, so a result marked unsuccessful is still
                        // reported as a failure with its reason.
                        if (result != null && result.isSuccess()) {
                            // Only the page's dataList is passed on; the activity only tests
                            // whether it is empty.
                            view().onQueryReportListSuccess(result.result.dataList);
                        }else{
                            view().onQueryReportListFailed(result.reason);
                        }
                    }
                    @Override
                    public void failed(@NonNull Result<Page<ReportInfo>> result) {
                        super.failed(result);
                        view().onQueryReportListFailed(result.reason);
                    }
                    @Override
                    public void error(@Nullable Throwable e) {
                        super.error(e);
                        // The stack trace text of the exception becomes the failure message, which
                        // the activity toasts.
                        view().onQueryReportListFailed(Log.getStackTraceString(e));
                    }
                });
    }
}
