/*
 * Receives device info callbacks for the real-time ECG screen and hides the loading indicator on
 * each one. It copies the reported power, lead status and version onto the current device record
 * from XJKDeviceManager and posts the power as a RefreshTXJPower event. These updates run on the
 * UI thread and are skipped when no current device is set. A timeout shows a retry toast instead.
 */
package com.garvefen.hp.app.ecg;

import com.garvefen.hp.R;
import com.garvefen.hp.ble.OnBleInfoListener;
import com.garvefen.hp.ble.entity.SystemInfoBean;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.RefreshTXJPower;
import com.garvefen.hp.txj3.ble.bean.Txj3InfoBean;

import org.greenrobot.eventbus.EventBus;

class TXJRealECGActivityBleListener implements OnBleInfoListener {

    final TXJRealECGActivity activity;

    TXJRealECGActivityBleListener(TXJRealECGActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSystemInfoBean(final SystemInfoBean bean) {
        activity.dismissLoading();
        activity.runOnUiThread(() -> {
            WatchInfoPacket currentDevice = XJKDeviceManager.getManager().getCurrentDevice();
            if (currentDevice != null) {
                EventBus.getDefault().post(new RefreshTXJPower(bean.getMv()));
                // Integer.parseInt throws NumberFormatException if the mv string is not a plain
                // integer. It runs after the event is posted, so listeners still receive the raw
                // string.
                currentDevice.power = Integer.parseInt(bean.getMv());
                currentDevice.txjLeadStatus = bean.statuKey;
                currentDevice.txjVersion = bean.getXjkVersion();
                // Any nonzero statuKey is treated as a lead fall-off; only zero skips showFalloff.
                if (bean.statuKey != 0) {
                    activity.showFalloff();
                }
            }
        });
    }

    @Override
    public void onTxj3InfoBean(Txj3InfoBean bean) {
        activity.dismissLoading();
        activity.runOnUiThread(() -> {
            WatchInfoPacket currentDevice = XJKDeviceManager.getManager().getCurrentDevice();
            if (currentDevice != null) {
                // Txj3 power is already numeric, so it is turned into a string for the event and
                // stored unchanged on the device.
                EventBus.getDefault().post(new RefreshTXJPower(String.valueOf(bean.getPower())));
                currentDevice.power = bean.getPower();
            }
        });
    }

    @Override
    public void onTimeOut(int eventId, String className) {
        activity.dismissLoading();
        activity.toast(R.string.txj_no_response_please_retry);
    }
}
