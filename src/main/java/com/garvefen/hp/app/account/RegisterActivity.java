/*
 * Lets a new user request an SMS code and submit phone, code and password through
 * RegisterPresenter, which reports back through onGetCodeSuccess and onRegisterSuccess. The code
 * button starts disabled. The text watcher enables it at 11 characters, and countdown ticks hold
 * it disabled until onFinish. After registration, the remembered phone and password go to
 * LoginActivity.requestLogin. Only when that login succeeds does the screen open the profile page,
 * set RESULT_OK and close.
 */
package com.garvefen.hp.app.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garvefen.hp.R;
import com.garvefen.hp.app.user.CompleteUserInfoActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.common.CrCountDownTimer;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.LoginResult;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.utils.RegularUtils;

/**
 * 手机号注册：获取短信验证码（60 秒冷却）、设置密码。注册成功后用同一账号以本人身份登录，
 * 再进入完善资料页（它的下一步是首页）。由登录页以 startActivityForResult 打开，完成时回传 RESULT_OK。
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener, RegisterView {

    private EditText mEtPhone;
    private EditText mEtAuthCode;
    private EditText mEtPwd;
    private EditText mEtPwdAgain;
    private Button mBtnGetCode;

    /**
     * 60 秒冷却，每秒刷新一次按钮文字。
     */
    private CrCountDownTimer mCountDownTimer = new CrCountDownTimer(60 * 1000, 1000);

    private RegisterPresenter mPresenter;

    /**
     * 提交注册时的手机号和密码，注册成功后用来登录。
     */
    private String mPhone;
    private String mPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        title().setTitle(getString(R.string.title_register));
        mEtPhone = (EditText) findViewById(R.id.et_phone);
        mEtAuthCode = (EditText) findViewById(R.id.et_auth_code);
        mEtPwd = (EditText) findViewById(R.id.et_pwd);
        mEtPwdAgain = (EditText) findViewById(R.id.et_pwd_again);
        mBtnGetCode = (Button) findViewById(R.id.btn_get_auth_code);
        mBtnGetCode.setOnClickListener(this);
        // 输入满 11 位手机号后才可获取验证码
        mBtnGetCode.setEnabled(false);
        findViewById(R.id.btn_submit).setOnClickListener(this);

        mEtPhone.addTextChangedListener(mTextWatcher);

        mPresenter = applyPresenter(new RegisterPresenter(this, this));

        mCountDownTimer.setOnCountDownTimer(new CrCountDownTimer.OnCountDownTimer() {
            @Override
            public void onTick(long millisUntilFinished) {
                // The remaining time is shown in whole seconds using integer division. For
                // example, 59 999 ms shows 59 and 999 ms shows 0 just before onFinish.
                mBtnGetCode.setText(String.format(getString(R.string.get_auth_code_remain), millisUntilFinished / 1000));
                // 冷却期间输入框监听可能重新启用按钮，每次都再禁用
                mBtnGetCode.setEnabled(false);
            }

            @Override
            public void onFinish() {
                // The button is re-enabled even if the phone field no longer holds 11 characters;
                // the click handler checks the number again.
                mBtnGetCode.setEnabled(true);
                mBtnGetCode.setText(getString(R.string.get_auth_code));
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further ticks so they no longer touch the button of a destroyed
        // activity.
        mCountDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_get_auth_code:
                // The watcher only ever enables the button, so the trimmed number is validated
                // again here before any request is made.
                String pphone = mEtPhone.getText().toString().trim();
                if (RegularUtils.isPhone(pphone)) {
                    mPresenter.getAuthCode(pphone);
                } else {
                    toast(getString(R.string.hint_input_phone));
                }
                break;
            case R.id.btn_submit:
                String phone = mEtPhone.getText().toString().trim();
                String authCode = mEtAuthCode.getText().toString().trim();
                String pwd = mEtPwd.getText().toString();
                String pwdAgain = mEtPwdAgain.getText().toString();

                // 依次检查，只提示第一个不通过的
                if (!RegularUtils.isMobileNumber(phone)) {
                    toast(R.string.hint_input_phone_error);
                } else if (!RegularUtils.isSmsCode(authCode)) {
                    toast(R.string.error_input_auth_code);
                } else if (!RegularUtils.isPwd(pwd)) {
                    toast(R.string.error_input_pwd);
                } else if (!TextUtils.isEmpty(pwd) && !pwd.equals(pwdAgain)) {
                    toast(R.string.error_pwd_diff);
                } else {
                    // Kept in fields because onRegisterSuccess arrives later through the presenter
                    // and carries neither value.
                    mPhone = phone;
                    mPwd = pwd;
                    mPresenter.register(phone, pwd, authCode);
                }
                break;
        }
    }

    @Override
    public void onGetCodeSuccess() {
        toast(R.string.get_auth_code_success);
        // 只有服务端确认发送后才开始冷却
        mCountDownTimer.start();
    }

    @Override
    public void onRegisterSuccess() {
        toast(R.string.register_success);
        // 新注册的账号是本人账号（登录身份 0）
        LoginActivity.requestLogin(mPhone, mPwd, 0)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<LoginResult>>(this) {
                    @Override
                    public void success(Result<LoginResult> result) {
                        // The profile page is started before finishing. RESULT_OK then makes
                        // LoginActivity close as well, so neither account screen stays behind the
                        // profile page.
                        startActivity(new Intent(RegisterActivity.this, CompleteUserInfoActivity.class));
                        setResult(RESULT_OK);
                        finish();
                    }
                });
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
            // 输入满 11 位后启用获取验证码按钮
            if (s.toString().length() == 11) {
                // Lengths other than 11 leave the state unchanged. During a cooldown, the next
                // tick disables the button again within a second.
                mBtnGetCode.setEnabled(true);
            }
        }
    };
}
