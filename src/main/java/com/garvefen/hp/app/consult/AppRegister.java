/*
 * Broadcast receiver that, on any broadcast, creates a WeChat OpenSDK API handle and registers
 * this app with WeChat under a fixed app id.
 */
package com.garvefen.hp.app.consult;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final IWXAPI msgApi = WXAPIFactory.createWXAPI(context, "WX_APP_ID_PLACEHOLDER");

        // 将该app注册到微信
        msgApi.registerApp("WX_APP_ID_PLACEHOLDER");
    }
}
