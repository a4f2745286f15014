/*
 * Runs on a worker thread before a consult order is created and checks the ECG attachments. Each
 * file of type 1 without a fileId is looked up by md5: a stored id is copied in, while a stored
 * ECG without an id is added to the presenter's noUpEcgMd5 and queued on the ECG upload worker.
 * When any are pending, it shows a blocking loading dialog, parks generatorOrder in the
 * presenter's runnable and posts the timeout message; otherwise it calls generatorOrder on the UI
 * thread at once.
 */
package com.garvefen.hp.app.consult;

import android.app.Activity;

import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.controller.FileController;
import com.garvefen.hp.http.bean.response.ConsultFileInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.utils.StringUtils;

import java.util.ArrayList;

class UploadEcgRunnable implements Runnable{
    private final ConsultQuePresenter owner;
    /**
     * Raw list of ConsultFileInfo shared with the presenter; the same list goes to generatorOrder,
     * which may remove entries from it.
     */
    private final ArrayList files;
    private final String docId;
    private final String symptom;
    private final String uid;
    private final String userName;
    private final String symptomId;
    private final String question;
    private final float originalCost;
    private final float actualCost;
    private final String operateType;
    private final String couponId;
    private final String couponAmount;
    private final String orderId;
    private final String tid;
    private final boolean isModify;

    public UploadEcgRunnable(ConsultQuePresenter owner, ArrayList files, String docId, String symptom, String uid,
                             String userName, String symptomId, String question, float originalCost,
                             float actualCost, String operateType, String couponId, String couponAmount,
                             String orderId, String tid, boolean isModify) {
        this.owner = owner;
        this.files = files;
        this.docId = docId;
        this.symptom = symptom;
        this.uid = uid;
        this.userName = userName;
        this.symptomId = symptomId;
        this.question = question;
        this.originalCost = originalCost;
        this.actualCost = actualCost;
        this.operateType = operateType;
        this.couponId = couponId;
        this.couponAmount = couponAmount;
        this.orderId = orderId;
        this.tid = tid;
        this.isModify = isModify;
    }

    @Override
    public void run() {
        try {
            for (int i = 0; i < files.size(); i++) {
                ConsultFileInfo consultFileInfo = (ConsultFileInfo) files.get(i);
                if (consultFileInfo.fileType == 1) {
                    if (StringUtils.isEmpty(consultFileInfo.fileId)) {
                        ECGInfo ecgInfo = owner.queryDb(consultFileInfo.ecgMd5);
                        // An ECG with no stored row keeps an empty fileId and is later dropped by
                        // generatorOrder.
                        if (ecgInfo != null) {
                            if (StringUtils.isEmpty(ecgInfo.id)) {
                                // The md5 is recorded before the upload is queued, so a completion
                                // event can find it pending.
                                owner.noUpEcgMd5.add(ecgInfo.md5);
                                FileController.getInstance().getmEcgUploadWorker().put(ecgInfo);
                            } else {
                                consultFileInfo.fileId = ecgInfo.id;
                            }
                        }
                    }
                }
            }
            if (owner.noUpEcgMd5.size()>0) {
                ((Activity)(owner.view())).runOnUiThread(() -> owner.view().showLoading(XJKApplication.getInstance().getString(R.string.uploading_atta), true));
                owner.runnable = () -> owner.generatorOrder(docId, symptom, uid, userName, symptomId, question
                        , originalCost, actualCost, files, operateType, couponId, couponAmount, orderId,
                        tid, isModify);
                ((ConsultQuestionsActivity)owner.view()).handler.sendEmptyMessageDelayed(ConsultQuePresenter.UPLOAD_FILE_TIMEOUT,8000);
            } else {
                ((Activity)(owner.view())).runOnUiThread(() -> owner.generatorOrder(docId, symptom, uid,
                        userName, symptomId, question, originalCost, actualCost, files, operateType,
                        couponId, couponAmount, orderId, tid, isModify));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ((Activity)(owner.view())).runOnUiThread(() -> owner.view().btnEnable(true));
        }
    }
}
