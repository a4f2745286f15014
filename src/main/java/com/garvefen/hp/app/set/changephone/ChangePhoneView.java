/*
 * Callbacks through which the phone presenter reports code and change outcomes.
 */
package com.garvefen.hp.app.set.changephone;

import com.garvefen.hp.base.BaseView;

public interface ChangePhoneView extends BaseView {
    void onGetCodeSuccess();
    void onChangePhoneSuccess();
    void onChangePhoneFail(String reason);
}
