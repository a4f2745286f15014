/*
 * Declares the callbacks a presenter uses to report decoded ECG data and PDF pieces, order
 * generation, remark and collection updates, AI data and other outcomes to its screen.
 */
package com.garvefen.hp.app.ecg;

import com.garvefen.hp.base.BaseView;
import com.garvefen.hp.http.bean.response.CounselStatusInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.GeneratorOrderInfo;

import java.util.ArrayList;
import java.util.Hashtable;

public interface ECGView extends BaseView {
    void onDecode(BaseECGPresenter.DecodedData decodedData);

    void onDecodeBig(long start, long end, float[] datas);

    void onDecodeError();

    void onError(String reason);

    void waitUploading();

    /**
     * Empty default bodies let implementers ignore these callbacks.
     */
    default void onDecodePDFGainStability(float[][] pieces) {
    }

    default void onDecodePDFTimeVaracity(float[][] pieces) {
    }

    void onGeneratrOrderFailed(String errMsg);

    void onGenerateOrderSuccess(GeneratorOrderInfo generatorOrderInfo);

    void manufacturerOnDataRemarkUpdate(String remark);

    @Override
    void onTxjFileNotDownloadFromDevice();

    void onCollectError(String errMsg);

    void onRemarkUpdateSuccess(ECGInfo newInfo, String remark);

    void onCollectUpdateSuccess(ECGInfo updateInfo, boolean isUploaded);

    void onDrawDhrSuccess(ArrayList<String> list);

    void queryEcgInfoByIdSuccess(ECGInfo ecgInfo);

    void unPay();

    void notifySample(int sample);

    void onAiDataPrepared(AIDataInfo aiDataInfo);

    void confirmAfSuccess(String msg);

    void confirmAfFailure(String msg);

    default void queryCounselStatusSuccess(CounselStatusInfo counselStatusInfo) {
    }

    /**
     * Plain holder passed to onAiDataPrepared, with public mutable fields and no constructor
     * logic.
     */
    class AIDataInfo {
        public int[] preparedData;
        public Hashtable<Integer, Integer> rType;
    }
}
