/*
 * On start, checks SharedUtils for a stored session and jumps straight to the main screen if one
 * exists; otherwise it shows the phone and password form. A valid form opens a relationship
 * dialog, and the chosen identity goes to requestLogin. That method chains the login request,
 * session saving, a user-info fetch and a VIP query. RegisterActivity reuses requestLogin after
 * signing up, and its RESULT_OK comes back through onActivityResult so this screen closes too.
 */
package com.garvefen.hp.app.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.activity.CantGetCodeActivity;
import com.garvefen.hp.app.main.MainActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.LoginResult;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.model.UserModel;
import com.garvefen.hp.model.VipModel;
import com.garvefen.hp.utils.RegularUtils;
import com.garvefen.hp.widget.RelationalChooseDialog;

import io.reactivex.Observable;

/**
 * 手机号 + 密码登录。登录成功后保存会话（其余页面都从 SharedUtils 读取），再进入首页。
 * 找回密码、收不到验证码和注册都从这里进入。
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 注册页的请求码。注册页完成注册并登录后回传 RESULT_OK，本页随之关闭。
     */
    private static final int CODE_REGISTER = 1;

    /**
     * Both fields stay null when onCreate skips to the main screen; the layout is never inflated
     * then.
     */
    private EditText mEtPhone;
    private EditText mEtPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 强制升级时登录页和首页一样保持打开
        isLoginActivity = true;
        // 会话还在（退出登录和会话失效都会清除 key_phone、key_user_id），直接进入首页
        if (!TextUtils.isEmpty(SharedUtils.getString("key_phone"))
                && !TextUtils.isEmpty(SharedUtils.getString("key_user_id"))) {
            // toMain finishes this activity, so returning here skips setContentView and the click
            // bindings entirely.
            toMain();
            return;
        }
        setContentView(R.layout.activity_login);
        mEtPhone = (EditText) findViewById(R.id.et_phone);
        mEtPwd = (EditText) findViewById(R.id.et_pwd);
        bindClick(R.id.btn_login, R.id.tv_register, R.id.tv_forget_pwd, R.id.tv_cant_get_code);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                // The phone number is trimmed but the password is not, so surrounding spaces count
                // toward isPwd and are sent as typed.
                String phone = mEtPhone.getText().toString().trim();
                String pwd = mEtPwd.getText().toString();
                // 只提示第一个不通过的检查
                if (!RegularUtils.isMobileNumber(phone)) {
                    toast(R.string.hint_input_phone_error);
                } else if (!RegularUtils.isPwd(pwd)) {
                    toast(R.string.error_input_pwd);
                } else {
                    // Nothing is sent yet; the request waits for the dialog's confirm button.
                    chooseRelationAndLogin(phone, pwd);
                }
                break;
            case R.id.tv_register:
                startActivityForResult(new Intent(this, RegisterActivity.class), CODE_REGISTER);
                break;
            case R.id.tv_forget_pwd:
                startActivity(new Intent(this, ResetPwdActivity.class));
                break;
            case R.id.tv_cant_get_code:
                startActivity(new Intent(this, CantGetCodeActivity.class));
                break;
        }
    }

    /**
     * 先选择以本人（0）还是家人（1）身份登录。上次的选择预先选中；退出登录后它被重置为 -1，
     * 此时什么都不选，确认按钮要等点选后才可用。
     */
    private void chooseRelationAndLogin(final String phone, final String pwd) {
        RelationalChooseDialog dialog = new RelationalChooseDialog(this);
        // The default -1 also covers the first login on this device, when the key has never been
        // written.
        dialog.setChooseRelationType(SharedUtils.getInt("key_login_user_type", -1));
        dialog.setOnSureClickListener(new RelationalChooseDialog.OnSureClickListener() {
            @Override
            public void onSureClick(int chooseRelationType) {
                // This value is what saveSession later stores under key_login_user_type.
                login(phone, pwd, chooseRelationType);
            }
        });
        dialog.show();
    }

    private void login(String phone, String pwd, int loginUserType) {
        // 密码错误等失败由 ObserverHandler 提示服务端返回的原因，页面保持不动
        requestLogin(phone, pwd, loginUserType)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<LoginResult>>(this) {
                    @Override
                    public void success(Result<LoginResult> result) {
                        toMain();
                    }
                });
    }

    private void toMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the login screen from the back stack, so Back on the main screen does
        // not return here.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 注册页已经登录并进入完善资料页，登录页不再需要
        if (requestCode == CODE_REGISTER && resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * 登录（userService/user/pwdLogin，密码以 md5 发送）。成功时先保存会话，再拉取一次用户信息存入本地
     * （请求的公共参数和设备信息都从本地用户信息取 userId），再按服务端的 VIP 状态保存 VIP 类型（VIP 功能据此放行），
     * 拉取失败不影响登录结果。
     * 订阅者拿到的始终是登录接口的结果。注册页注册成功后也走这里。
     */
    static Observable<Result<LoginResult>> requestLogin(final String phone, String pwd, final int loginUserType) {
        // A single flatMap chain: a failed login result is passed straight to the subscriber,
        // while a successful one triggers saving and the follow-up requests.
        return UserModel.login(phone, pwd, SharedUtils.getString("key_registration_id"), loginUserType)
                .flatMap(result -> {
                    if (!result.isSuccess()) {
                        // No session keys are written for a failed login, so the startup check in
                        // onCreate still finds no session.
                        return Observable.just(result);
                    }
                    // This runs before getUserInfo because the follow-up requests are signed with
                    // the user id and tokens read from SharedUtils. In the other order they would
                    // go out without the new session.
                    saveSession(phone, loginUserType, result.result);
                    // The user info value is not used here; the inner flatMap only waits for it
                    // before querying VIP with the login id. Any error in this inner chain is
                    // replaced by onErrorReturnItem with the login result, and in that case
                    // KEY_VIP_TYPE keeps its earlier value.
                    return UserModel.getUserInfo()
                            .flatMap(info -> VipModel.queryVipStatus(result.result.id))
                            .map(vip -> {
                                // An unsuccessful VIP reply writes 0, so a VIP type left from a
                                // previous account is overwritten.
                                SharedUtils.putInt(SharedUtils.KEY_VIP_TYPE, vip.isSuccess() ? vip.result.vipType : 0);
                                return result;
                            })
                            .onErrorReturnItem(result);
                });
    }

    /**
     * 保存会话。其他代码读取这些键：请求签名与刷新 accessToken（key_user_id、key_access_token、
     * key_fresh_access_token、key_secret、key_login_user_type）、未登录拦截（key_phone）、
     * 融云即时通讯（key_user_id + pwd256）。
     */
    private static void saveSession(String phone, int loginUserType, LoginResult login) {
        // key_phone and key_user_id together are what onCreate checks to skip the form on the next
        // launch.
        SharedUtils.putString("key_phone", phone);
        SharedUtils.putString("key_user_id", login.id);
        SharedUtils.putString("key_access_token", login.accessToken);
        SharedUtils.putString("key_fresh_access_token", login.freshAccessToken);
        SharedUtils.putString("key_secret", login.secret);
        SharedUtils.putString("pwd256", login.rongyunToken);
        SharedUtils.putInt("key_login_user_type", loginUserType);
        // 新的会话：被踢下线的提示可以再次出现，蓝牙自动连接也不再被会话失效挡住
        SharedUtils.putBoolean("shown_kickout", false);
        XJKApplication.getInstance().setSessionStatus(true);
    }
}
