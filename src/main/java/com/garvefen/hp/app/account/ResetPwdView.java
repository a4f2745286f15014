/*
 * Callbacks ResetPwdPresenter invokes after a code is sent and after a password reset.
 */
package com.garvefen.hp.app.account;

import com.garvefen.hp.base.BaseView;

public interface ResetPwdView extends BaseView {

    void startCountDown();

    void success();

}
