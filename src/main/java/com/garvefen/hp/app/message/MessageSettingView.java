/*
 * Callbacks through which MessageSettingPresenter reports setting fetch and update outcomes.
 */
package com.garvefen.hp.app.message;

import com.garvefen.hp.base.BaseView;

interface MessageSettingView extends BaseView {
    void onSuccess(String result);

    void onFailed();
    void onUpdateStatusSuccess(String result);
    void onUpdateStatusFailed();
}
