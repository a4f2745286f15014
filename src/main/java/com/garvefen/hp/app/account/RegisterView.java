/*
 * Callbacks RegisterPresenter invokes when registration or a code request succeeds.
 */
package com.garvefen.hp.app.account;

import com.garvefen.hp.base.BaseView;

public interface RegisterView extends BaseView {

    void onRegisterSuccess();
    void onGetCodeSuccess();

}
