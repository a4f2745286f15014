/*
 * Callbacks through which RealEcgPresenter reports order generation: success carries the order
 * plus the record and sensor file it was requested for.
 */
package com.garvefen.hp.app.ecg;

import com.garvefen.hp.base.BaseView;
import com.garvefen.hp.entity.SensorFileInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.GeneratorOrderInfo;

public interface RealEcgView extends BaseView {
    void onGenerateOrderSuccess(GeneratorOrderInfo orderInfo, ECGInfo ecgInfo, SensorFileInfo sensorFileInfo);

    void onGeneratrOrderFailed(String reason);
}
