package com.garvefen.hp.app.main;

import android.support.annotation.NonNull;
import android.util.Log;

import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.activity.LinkWatchActivity;
import com.garvefen.hp.app.main.update.WatchUpgradeManager;
import com.garvefen.hp.controller.ActivityController;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.BTInfo;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.event.BTStateEvent;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.widget.CustomDialog;

/**
 * Handles the BT info fetched after a Bluetooth state change; the event captured at construction
 * decides between unbinding and reconnecting.
 */
class MainActivity$18 extends SampleObserver<BTInfo> {
    final MainActivity mainActivity;
    final BTStateEvent event;

    MainActivity$18(MainActivity mainActivity, BTStateEvent event) {
        super();
        this.mainActivity = mainActivity;
        this.event = event;
    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
    }

    @Override
    public void onNext(@NonNull BTInfo btInfo) {
        // Null info or an invalid id ends handling here, with neither an unbind nor a retry.
        if (btInfo == null) {
            return;
        }
        if (DeviceInfo.isValueInvalid(btInfo.id)) {
            return;
        }
        // State -4 unbinds the last bound device, resets the upgrade state and clears the stored
        // steps before the dialog is prepared.
        if (event.state == -4) {
            mainActivity.deviceConnector.cancelTimeOut();
            String last_bind_device = SharedUtils.getString("last_bind_device");
            BTController.getInstance().unBind(last_bind_device, 0);
            WatchUpgradeManager.getInstance().forceResetUpdate();
            XJKLog.w(mainActivity.TAG, "解绑原因：认证拒绝");
            SharedUtils.putString("key_pedometer", "");//清空步数
            mainActivity.refreshSteps(null);

            mainActivity.deviceConnector.cancelConnect();

            // The dialog is built and stored in the static field every time this runs, but shown
            // only if there is still no current device, checked under the main lock.
            ActivityController.getInstance().currentUseFulActivity(LinkWatchActivity.class, activity -> {
                MainActivity.mDeviceUnbindAlready = new CustomDialog(mainActivity)
                        .setContent(mainActivity.getString(R.string.watch_unbind_need_connect_will_use))
                        .setFirstButton(mainActivity.getString(R.string.i_know), new MainActivity$18$1(this));
                synchronized (mainActivity.mMainObjLock) {
                    if (null == XJKDeviceManager.getManager().getCurrentDevice()) {
                        MainActivity.mDeviceUnbindAlready.show();
                    }
                }
            });
        } else {
            // 连接失败重连设备
            Log.d(mainActivity.TAG, "==========receivedBTStateChange:蓝牙连接失败：" + event.state + "," + event.type);

            // Any other state retries the connection after 100 ms on the main handler.
            mainActivity.mMainHandler.postDelayed(() -> {
                Log.d(mainActivity.TAG, "重试连接蓝牙：");
                mainActivity.deviceConnector.startConnectDevice();
            }, 100);
        }
    }
}
