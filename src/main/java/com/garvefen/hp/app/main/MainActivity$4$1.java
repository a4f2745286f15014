package com.garvefen.hp.app.main;

import android.content.DialogInterface;

import com.garvefen.hp.ble.BLEController;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.txj.ble.TxjSendCommand;

class MainActivity$4$1 implements DialogInterface.OnClickListener {
    final MainActivity$4 listener;

    MainActivity$4$1(MainActivity$4 listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Sends light control 0 after dismissing; "ok" is also logged when BLE is not connected,
        // because no command is sent then.
        dialog.dismiss();
        if (BLEController.isConnected()
                && !BLEController.getController().sendCommand(TxjSendCommand.commandLightControll(0))) {
            XJKLog.i(listener.mainActivity.TAG, "BLE commandLightControll 0 fail");
        } else {
            XJKLog.i(listener.mainActivity.TAG, "BLE commandLightControll 0 ok");
        }
    }
}
