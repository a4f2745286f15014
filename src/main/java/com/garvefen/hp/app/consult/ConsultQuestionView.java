/*
 * Callbacks through which ConsultQuePresenter drives the consult-question screen, covering the
 * button state, image upload progress, order creation and the fee, tag and order-detail results.
 */
package com.garvefen.hp.app.consult;

import com.garvefen.hp.base.BaseView;
import com.garvefen.hp.http.bean.response.FileFeeInfo;
import com.garvefen.hp.http.bean.response.GeneratorOrderInfo;
import com.garvefen.hp.http.bean.response.OrderDetailInfo;
import com.garvefen.hp.http.bean.response.SymptomInfo;

import java.util.ArrayList;

/**
 * Describe: 咨询问题view
 */
public interface ConsultQuestionView extends BaseView {
    void btnEnable(boolean isEnable);

    /**
     * position is the index in the presenter's image list; success is true only when an upload
     * result was returned.
     */
    void onUpload(int position, boolean success);

    void onUploadFinished();

    void onGeneratorOrderSuccess(GeneratorOrderInfo generatorOrderInfo);

    void onSaveUploadFileSuccess();


    void onGeneratorOrderFailed(String reason);


    void onQueryFileFeeSuccess(String ecg, FileFeeInfo o);

    void onQueryFileFeeFailed(String ecg);

    void onGetTagSuccess(ArrayList<SymptomInfo> symptomInfoArrayList);

    void onQueryOrderdetailSuccess(OrderDetailInfo orderDetailInfo);
}
