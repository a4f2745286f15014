package com.garvefen.hp.wifi.controller;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.wifi.bean.WifiInfoBean;

/**
 * Wi-Fi 列表页的控制器：把用户输入的 Wi-Fi 密码经经典蓝牙发给手表，由手表去连接
 */
@Deprecated
public class WifiController {

    /**
     * WatchWifiSetPwdPacket 的连接类型：0 为用密码连接
     */
    private static final int CONNECT_WITH_PASSWORD = 0;

    private final BaseActivity mActivity;

    public WifiController(BaseActivity activity) {
        mActivity = activity;
    }

    /**
     * 蓝牙未连接时（状态低于 105）发送失败，提示用户
     */
    public void sendPassword(WifiInfoBean bean) {
        if (!BTController.getInstance().setWifiPsw(CONNECT_WITH_PASSWORD, bean.ssid, null, bean.pwd)) {
            mActivity.toast(R.string.get_wifi_bluetooth_fail);
        }
    }
}
