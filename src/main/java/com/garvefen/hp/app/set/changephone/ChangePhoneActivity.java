/*
 * Moves the account to a new phone number in two steps: first request an SMS code for the new
 * number, then submit the password, the new number and the code. Both steps read the current
 * number from "key_phone" and return early if none is stored. A 60-second countdown together with
 * mCounting keeps the code button disabled after a code is sent. Otherwise the text watcher
 * enables that button only for an 11-character number. Presenter results come back through the
 * ChangePhoneView callbacks.
 */
package com.garvefen.hp.app.set.changephone;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.main.MainActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.common.CrCountDownTimer;
import com.garvefen.hp.utils.NetworkUtils;
import com.garvefen.hp.utils.RegularUtils;

public class ChangePhoneActivity extends BaseActivity implements ChangePhoneView, View.OnClickListener{

    private ChangePhonePresenter mPresenter;

    private EditText mPwd,mNewPhone,mCode;

    private Button mBtnGetCode;

    /**
     * The countdown runs for 60000 ms with a 1000 ms interval, so the button label counts down
     * seconds for one minute.
     */
    private CrCountDownTimer mCountDownTimer = new CrCountDownTimer(60 * 1000,1000);

    /**
     * Set in onGetCodeSuccess and cleared in onFinish. The text watcher reads it, so editing the
     * number during the countdown cannot re-enable the button.
     */
    private boolean mCounting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone);

        title().setTitle(R.string.set_change_phone);

        mPresenter = applyPresenter(new ChangePhonePresenter(this));

       findViewControl();

        initCountDownTimer();
    }

    private void findViewControl(){
        mPwd = findViewById(R.id.et_changephone_pwd);
        mNewPhone = findViewById(R.id.et_changephone_phone);
        mCode = findViewById(R.id.et_changephone_authcode);
        mBtnGetCode = findViewById(R.id.btn_changephone_getauthcode);
        Button btnChange = findViewById(R.id.btn_changephone_change);

        // Starts disabled until the watcher sees an 11-character number.
        mBtnGetCode.setEnabled(false);

        mBtnGetCode.setOnClickListener(this);
        btnChange.setOnClickListener(this);

        //监听手机号码输入框 启用获取验证码
        mNewPhone.addTextChangedListener(mTextWatcher);
    }


    private void initCountDownTimer(){
        //监听倒计时 秒显示和按钮显示
        mCountDownTimer.setOnCountDownTimer(new CrCountDownTimer.OnCountDownTimer() {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division turns milliseconds into whole seconds, for example 59500 / 1000
                // = 59.
                mBtnGetCode.setText(String.format(getString(R.string.get_auth_code_remain),millisUntilFinished / 1000));
                mBtnGetCode.setEnabled(false);
            }

            @Override
            public void onFinish() {
                mCounting = false;
                mBtnGetCode.setEnabled(true);
                mBtnGetCode.setText(getString(R.string.get_auth_code));
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_changephone_getauthcode://点击验证码
                getCode();
                break;
            case R.id.btn_changephone_change://点击更换
                btnConfirm();
                break;
        }
    }

    private void getCode(){
        String phone = mNewPhone.getText().toString().trim();
        // Returning when no phone is stored keeps the oldPhone.equals comparison below from
        // running on null.
        if(SharedUtils.getString("key_phone") == null)return;
        String oldPhone = SharedUtils.getString("key_phone");
        String pwd = mPwd.getText().toString();
        String newPhone = mNewPhone.getText().toString();
        // The network check happens only for the code request; the later change request skips it.
        if(!NetworkUtils.isWork()){
            toast(R.string.network_is_not_available);
        }else if(!RegularUtils.isPwd(pwd)){
            toast(R.string.error_input_pwd);
        }else if(!RegularUtils.isPhone(newPhone)){
            toast(R.string.hint_input_phone_error);
        }else if(oldPhone.equals(newPhone)){
            toast(R.string.old_new_phone_cant_equal);
        }else{
            // The trimmed number is what is sent for the code, while the checks above used the
            // untrimmed text.
            mPresenter.getAuthCode(phone);
        }
    }

    /**
     * Uses the same checks as getCode, without the network test and with the SMS code checked
     * last. The password goes to the presenter as typed, and the presenter hashes it.
     */
    private void btnConfirm(){
        if(SharedUtils.getString("key_phone") == null)return;
        String oldPhone = SharedUtils.getString("key_phone");
        String pwd = mPwd.getText().toString();
        String newPhone = mNewPhone.getText().toString();
        String code = mCode.getText().toString();
        if(!RegularUtils.isPwd(pwd)){
            toast(R.string.error_input_pwd);
        }else if(!RegularUtils.isPhone(newPhone)){
            toast(R.string.hint_input_phone_error);
        }else if(oldPhone.equals(newPhone)){
            toast(R.string.old_new_phone_cant_equal);
        }else if(!RegularUtils.isSmsCode(code)){
            toast(R.string.hint_input_auth_code);
        }else{
            mPresenter.changePhone(oldPhone,pwd,newPhone,code);
        }
    }

    @Override
    public void onGetCodeSuccess() {
        toast(R.string.get_auth_code_success);
        // The flag is set before the timer starts, so a text change during the countdown already
        // sees it.
        mCounting = true;
        mCountDownTimer.start();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops ticks from updating the button after the activity is gone.
        mCountDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onChangePhoneSuccess() {
        toast(R.string.change_phone_success);
        Intent intent = new Intent(this,MainActivity.class);
        // With CLEAR_TOP, if MainActivity is already in the task, the activities above it,
        // including this one, are finished.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onChangePhoneFail(String reason) {
        toast(reason);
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
            // The length is counted on the raw text and must be exactly 11; for example, 10
            // characters, or 11 while counting, leaves the button disabled.
            mBtnGetCode.setEnabled(s.toString().length() == 11 && !mCounting);
        }
    };
}
