/*
 * Lets the user change their password by validating the three typed fields locally and then
 * handing the old and new password to the presenter. The presenter reports back through the
 * ChangePasswordView callbacks. On success the local session is ended and the push user id
 * cleared, so the user must log in again. On failure a toast shows the reason, and the old
 * password field is emptied when that reason is a wrong original password.
 */
package com.garvefen.hp.app.set.changepassword;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.controller.UserController;
import com.garvefen.hp.jpush.JPushController;
import com.garvefen.hp.utils.RegularUtils;
import com.garvefen.hp.utils.StringUtils;

public class ChangePasswordActivity extends BaseActivity implements ChangePasswordView, View.OnClickListener{
    private EditText mOldPwd,mNewPwd,mConfirmPwd;

    private ChangePasswordPresenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        title().setTitle(R.string.set_change_password);

        mPresenter = applyPresenter(new ChangePasswordPresenter(this));

        findViewControl();
    }

    private void findViewControl(){
        mOldPwd = findViewById(R.id.et_changepwd_currpwd);
        mNewPwd = findViewById(R.id.et_changepwd_newpwd);
        mConfirmPwd = findViewById(R.id.et_changepwd_confirmpwd);
        Button btnConfirm = findViewById(R.id.btn_changepwd_confirm);
        btnConfirm.setOnClickListener(this);
        mOldPwd.setOnFocusChangeListener(focusChangeListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_changepwd_confirm:
                btnConfirm();
                break;
        }
    }

    private void checkPwd() {
        String oldPwd = mOldPwd.getText().toString().trim();
        if(RegularUtils.isPwd(oldPwd))mPresenter.checkpwd(oldPwd);
    }

    /**
     * Checks run in a fixed order, and the first one that fails shows its toast and stops;
     * changepwd is reached only when all four pass. For example, new "abc123" with confirm
     * "abc124" stops at the mismatch toast. Unlike checkPwd, these fields are not trimmed, so
     * surrounding spaces count as part of the password.
     */
    private void btnConfirm(){
        String oldPwd = mOldPwd.getText().toString();
        String newPwd = mNewPwd.getText().toString();
        String confirmPwd = mConfirmPwd.getText().toString();
        if(!RegularUtils.isPwd(oldPwd)){
            toast(getString(R.string.error_input_right_old_pwd));
        }else if(!RegularUtils.isPwd(newPwd)){
            toast(getString(R.string.error_input_right_new_pwd));
        }else if(!newPwd.equals(confirmPwd)){
            toast(getString(R.string.error_pwd_diff));
        }else if(StringUtils.equals(oldPwd,newPwd)){
            toast(getString(R.string.error_pwd_diff_common));
        } else{
            mPresenter.changepwd(oldPwd,newPwd);
        }
    }

    @Override
    public void onCheckPwdFail(String reason) {
        // The reason is matched by substring against the original_password_error text, which the
        // presenter sends for every non-network error. Only that message clears the old password;
        // a network error just shows its toast.
        if(reason.contains(getString(R.string.original_password_error))){
            mOldPwd.setText("");
            mOldPwd.setFocusable(true);
        }
        toast(reason);
    }

    @Override
    public void onChangePwdSuccess() {
        toast(R.string.plz_relogin);
        UserController.getInstance().exit();
        JPushController.getInstance().clearUserId();
    }

    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
        }
    };
}
