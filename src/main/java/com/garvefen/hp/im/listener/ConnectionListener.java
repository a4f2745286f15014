/*
 * Handles RongIM connection status changes: each change is logged, and a TOKEN_INCORRECT status
 * posts an RYTokenError on the default EventBus. Status value 3 initialises Utils with the
 * application context and then starts a reconnect through RYIMManager with the stored key_user_id
 * and pwd256 values.
 */
package com.garvefen.hp.im.listener;

import android.text.TextUtils;

import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.event.RYTokenError;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.im.RYIMManager;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.Utils;

import io.rong.imlib.RongIMClient;

import org.greenrobot.eventbus.EventBus;

public class ConnectionListener implements RongIMClient.ConnectionStatusListener {

    private static final String TAG = ConnectionListener.class.getSimpleName();

    @Override
    public void onChanged(ConnectionStatus connectionStatus) {
        XJKLog.i(TAG, "融云连接状态：" + connectionStatus.getMessage() + "   code:" + connectionStatus.getValue());

        if (connectionStatus == ConnectionStatus.TOKEN_INCORRECT) {
            EventBus.getDefault().post(new RYTokenError());
        }

        // Of the listed values only 3 does work. Every other case either returns or breaks, and
        // both end the method because nothing follows the switch.
        switch (connectionStatus.getValue()) {

            case 3:

                XJKLog.i(TAG, "融云断开连接，将尝试重新连接");

                String key_phone = SharedUtils.getString("key_phone");

                // With no stored key_phone, status 3 is only logged and no reconnect is tried; the
                // onNext below only logs.
                if (!TextUtils.isEmpty(key_phone)) {
                    Utils.init(XJKApplication.getInstance().getApplicationContext());
                    RYIMManager.getManager().init(SharedUtils.getString("key_user_id"),
                            SharedUtils.getString("pwd256")).subscribe(new SampleObserver<String>() {
                        @Override
                        public void onNext(String s) {
                            XJKLog.i(TAG, "重新连接融云服务器");
                        }
                    });
                }

                break;

            case -1000:

                return;

            case 31002:

                return;

            case 31009:

                break;

            case 31007:

                return;

            case 33003:

                return;

            case 33001:

                break;

        }

    }

}
