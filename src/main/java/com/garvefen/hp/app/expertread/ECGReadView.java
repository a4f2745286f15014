/*
 * Callbacks that ECGReadPresenter invokes with server results and ECGReadActivity implements.
 */
package com.garvefen.hp.app.expertread;

import com.garvefen.hp.base.BaseView;
import com.garvefen.hp.http.bean.response.ExpertReadFeeInfo;
import com.garvefen.hp.http.bean.response.GeneratorOrderInfo;

import java.util.ArrayList;

public interface ECGReadView extends BaseView {
    void onGeneratorOrderSuccess(GeneratorOrderInfo result);

    void onQueryExpertReadFeeSuccess(ArrayList<ExpertReadFeeInfo> result);

    void onQueryExpertReadFeeFailed(String reason);
}
