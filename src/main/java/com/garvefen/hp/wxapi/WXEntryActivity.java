/*
 * Receives results handed back by the WeChat SDK: on creation and on each new intent it builds an
 * IWXAPI and lets it dispatch the intent to onReq or onResp. onResp turns the error code into a
 * localized message. For a successful authorization response it also starts a background request
 * that trades the returned code for an access token and logs the reply. The activity finishes
 * after each response.
 */
package com.garvefen.hp.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.mivatec.lororutil.http.HttpClient;
import com.mivatec.lororutil.http.Responce;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.ThreadPoolUtils;

/**
 * 分享到微信、微信授权登录后的回调页面
 */
public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);
        initData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets initData hand the newest intent to the SDK instead of
        // the one that first started the activity.
        setIntent(intent);
        initData();
    }

    private void initData() {
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Each request only shows a short toast; the switch handles no request type.
        Toast.makeText(WXEntryActivity.this, "Test ", Toast.LENGTH_SHORT).show();
        switch (req.getType()) {
            default:
                break;
        }

    }

    @Override
    public void onResp(BaseResp resp) {
        // Stays null on the ERR_OK path; the other codes each choose a localized string.
        String message = null;
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                try {
                    // Only authorization results are SendAuth.Resp; other successful responses,
                    // such as shares, throw ClassCastException here and are skipped.
                    String code = ((SendAuth.Resp) resp).code;
                    getOpenId(code);
                } catch (Exception e) {
                    // 非授权登录的回调（如分享）不是SendAuth.Resp，忽略
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                message = getString(R.string.share_cancel);
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                message = getString(R.string.share_refused);
                break;
            default:
                message = getString(R.string.share_back);
                break;
        }
        toast(message);
        // Finishing does not wait for the token request, which runs on its own pool thread.
        finish();
    }

    /**
     * 获取openid
     */
    private void getOpenId(final String code) {
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + "YOUR_WX_APP_ID" +
                        "&secret=" + "YOUR_WX_APP_SECRET" +
                        "&code=" + code +
                        "&grant_type=authorization_code";
                HttpClient httpClient = new HttpClient();
                try {
                    Responce responce = httpClient.get(url, null);
                    XJKLog.d(TAG, responce.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
