/*
 * Sends a JSON "ping" command over the controller's client every 2 s. It stops rescheduling once
 * the client is missing, stopped or disconnected.
 */
package com.garvefen.hp.txj3.mark;

import com.google.gson.Gson;
import com.garvefen.hp.logger.XJKLog;

class PingTask implements Runnable {

    final BluetoothMarkController controller;

    PingTask(BluetoothMarkController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        if (controller.bluetoothClient == null) {
            return;
        }
        if (controller.stopped || controller.sendStop) {
            return;
        }
        if (!controller.bluetoothClient.isConnected()) {
            return;
        }
        controller.threadPool.excute(() -> {
            TXJ3BTCommand command = new TXJ3BTCommand("ping", "");
            String message = new Gson().toJson(command);
            boolean isSend = controller.bluetoothClient.sendMsg(message);
            // The repost below runs on the main thread before this pool task usually runs, so a
            // failed send cancels the next ping already queued.
            if (!isSend) {
                controller.mHandler.removeCallbacks(controller.ping);
            }
            XJKLog.i("BluetoothMarkController", "心跳测试：" + isSend);
        });
        controller.mHandler.postDelayed(this, 2 * 1000);
    }
}
