package com.garvefen.hp.app.main;

import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.ble.BLEController;
import com.garvefen.hp.ble.OnBleConnectListenner;
import com.garvefen.hp.controller.ActivityController;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.txj.ble.TxjSendCommand;
import com.garvefen.hp.widget.CustomDialog;

/**
 * On BLE connect, sends light control 1 and shows a confirmation dialog; its button sends 0.
 */
class MainActivity$4 implements OnBleConnectListenner {
    final MainActivity mainActivity;

    MainActivity$4(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onBleConnected() {
        // The connection is rechecked before sending; if it is down, only a log is written.
        if (!BLEController.isConnected()) {
            XJKLog.i(mainActivity.TAG, "BLE not connected when commandLightControll");
            return;
        }
        BLEController.getController()
                .sendCommandOrdered(TxjSendCommand.commandLightControll(1), (ok) -> {
                    // A failed send only logs; no dialog is shown.
                    if (!ok) {
                        XJKLog.i(mainActivity.TAG, "BLE commandLightControll 1 fail");
                    } else {
                        XJKLog.i(mainActivity.TAG, "BLE commandLightControll 1 ok");

                        Runnable runnable = () -> {
                            // A finishing or destroyed activity gets no dialog.
                            if (!(mainActivity.isFinishing() || mainActivity.isDestroyed())) {
                                // The dialog is created once and reused, so later connects show
                                // the same instance.
                                if (mainActivity.txjManufactureDialog == null) {
                                    mainActivity.txjManufactureDialog = new CustomDialog(mainActivity);
                                    mainActivity.txjManufactureDialog.setContent("已连接设备，在您确认之前，设备将保持绿灯、黄灯常亮");
                                    mainActivity.txjManufactureDialog.setFirstButton(mainActivity.getString(R.string.ok), new MainActivity$4$1(this));
                                } else {
                                    XJKLog.i(mainActivity.TAG, "BLE controll newInstance = false");
                                }
                                mainActivity.txjManufactureDialog.show();
                            }
                        };
                        // If MainActivity is not the current activity, showing waits until it next
                        // resumes.
                        if (ActivityController.getInstance().currentActivity() == mainActivity) {
                            runnable.run();
                        } else {
                            XJKApplication.getInstance().registerActivityLifecycleCallbacks(new MainActivity$4$2(this, runnable));
                        }
                    }
                });

    }

    /**
     * Disconnect and connect failure need no handling here.
     */
    @Override
    public void onBleDisconnected(int type, String connectMac) {

    }

    @Override
    public void onConnectFail(int retryTimeMax) {

    }
}
