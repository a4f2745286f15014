/*
 * Callbacks the password presenter uses to report failure or success.
 */
package com.garvefen.hp.app.set.changepassword;

import com.garvefen.hp.base.BaseView;

public interface ChangePasswordView extends BaseView {
    void onCheckPwdFail(String reason);
    void onChangePwdSuccess();
}
