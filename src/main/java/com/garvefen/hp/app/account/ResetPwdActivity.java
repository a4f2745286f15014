/*
 * Drives the password-reset screen: it reads the phone, code and two password fields, checks them
 * locally, and passes valid input to ResetPwdPresenter. After a code is sent, the presenter calls
 * startCountDown, which starts a 60-second timer that relabels and disables the code button on
 * each tick and re-enables it on finish. After a reset it calls success, which closes the screen.
 * The code button starts disabled, and a text watcher on the phone field enables it.
 */
package com.garvefen.hp.app.account;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.common.CrCountDownTimer;
import com.garvefen.hp.utils.RegularUtils;

public class ResetPwdActivity extends BaseActivity implements View.OnClickListener, ResetPwdView {

    private EditText mEtPhone;
    private EditText mEtAuthCode;
    private EditText mEtPwd;
    private EditText mEtPwdAgain;
    private Button mBtnGetCode;

    /**
     * 60 s in total with a tick each second; onTick divides millisUntilFinished by 1000, so 59 500
     * ms shows as 59.
     */
    private CrCountDownTimer mCountDownTimer = new CrCountDownTimer(60 * 1000, 1000);

    private ResetPwdPresenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pwd);

        title().setTitle(getString(R.string.title_reset_pwd));
        mEtPhone = (EditText) findViewById(R.id.et_phone);
        mEtAuthCode = (EditText) findViewById(R.id.et_auth_code);
        mEtPwd = (EditText) findViewById(R.id.et_pwd);
        mEtPwdAgain = (EditText) findViewById(R.id.et_pwd_again);
        mBtnGetCode = (Button) findViewById(R.id.btn_get_auth_code);
        mBtnGetCode.setOnClickListener(this);
        // Stays off until the watcher sees 11 characters in the phone field.
        mBtnGetCode.setEnabled(false);
        findViewById(R.id.btn_submit).setOnClickListener(this);

        mEtPhone.addTextChangedListener(mTextWatcher);

        mPresenter = applyPresenter(new ResetPwdPresenter(this, this));

        mCountDownTimer.setOnCountDownTimer(new CrCountDownTimer.OnCountDownTimer() {
            @Override
            public void onTick(long millisUntilFinished) {
                mBtnGetCode.setText(String.format(getString(R.string.get_auth_code_remain), millisUntilFinished / 1000));
                // Disabled again on every tick, so the button stays off during the countdown even
                // if the watcher enables it.
                mBtnGetCode.setEnabled(false);
            }

            @Override
            public void onFinish() {
                mBtnGetCode.setEnabled(true);
                mBtnGetCode.setText(getString(R.string.get_auth_code));
            }
        });

    }

    @Override
    protected void onDestroy() {
        mCountDownTimer.onFinish();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_get_auth_code:
                // The code request trims the input and checks it with isPhone; an invalid number
                // only shows a hint toast.
                String pphone = mEtPhone.getText().toString().trim();
                if(RegularUtils.isPhone(pphone)){
                    mPresenter.getAuthCode(pphone);
                }else{
                    toast(getString(R.string.hint_input_phone));
                }
                break;
            case R.id.btn_submit:
                // Submit reads the fields untrimmed and checks phone, code, then password,
                // toasting only the first failure; a valid phone with a bad code shows just the
                // code error.
                String phone = mEtPhone.getText().toString();
                String authCode = mEtAuthCode.getText().toString();
                String pwd = mEtPwd.getText().toString();
                String pwdAgain = mEtPwdAgain.getText().toString();

                if (!RegularUtils.isMobileNumber(phone)) {
                    toast(R.string.hint_input_phone_error);
                } else if (!RegularUtils.isSmsCode(authCode)) {
                    toast(R.string.error_input_auth_code);
                } else if (!RegularUtils.isPwd(pwd)) {
                    toast(R.string.error_input_pwd);
                } else if (!TextUtils.isEmpty(pwd) && !pwd.equals(pwdAgain)) {
                    toast(R.string.error_pwd_diff);
                } else {
                    mPresenter.resetPwd(phone, pwd, authCode);
                }

                break;
        }
    }

    @Override
    public void startCountDown() {
        toast(getString(R.string.get_auth_code_success));
        // Started only from the presenter's success callback, so a failed request leaves the
        // button as it was.
        mCountDownTimer.start();
    }

    @Override
    public void success() {
        // Called by the presenter after its success toast.
        finish();
    }


    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // Enable the code button once an 11-digit number has been entered
            if(s.toString().length() == 11){
                // Only the length is checked here; the number's format is checked again on click.
                mBtnGetCode.setEnabled(true);
            }
        }
    };
}
