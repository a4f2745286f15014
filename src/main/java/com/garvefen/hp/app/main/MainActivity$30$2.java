package com.garvefen.hp.app.main;

import com.garvefen.hp.ble.BLEController;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.txj3.ble.Txj3SendCommand;

class MainActivity$30$2 implements Runnable {
    final MainActivity$30 listener;

    MainActivity$30$2(MainActivity$30 listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (!BLEController.getController().sendCommand(Txj3SendCommand.commandStartup())) {
            XJKLog.i(listener.mainActivity.TAG, "开机配置发送失败");
        }
    }
}
