/*
 * Base for the steps of a watch system update: each step holds the task manager and the shared
 * handler, and stop() ends the whole task through the manager.
 */
package com.garvefen.hp.app.main.update;

import android.os.Handler;

/**
 * 设备系统更新的状态
 */
public class DeviceSystemUpdateState {
    protected WatchUpgradeManager.SystemUpdateTaskManager mManager;
    protected Handler mHandler = WatchUpgradeManager.mHandler;

    public DeviceSystemUpdateState(WatchUpgradeManager.SystemUpdateTaskManager manager) {
        mManager = manager;
    }

    protected void start() {

    }

    protected void stop() {
        mManager.stop();
    }
    protected void error(String msg){
    }
}
