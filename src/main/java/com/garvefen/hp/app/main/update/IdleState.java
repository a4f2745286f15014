/*
 * Entry state of the watch upgrade flow: it passes the stored watch info packet to the first step
 * from mManager and moves the manager there.
 */
package com.garvefen.hp.app.main.update;

import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.logger.XJKLog;

public class IdleState extends DeviceSystemUpdateState {

    private WatchInfoPacket watch;

    private final String TAG = "手表升级.IdleState";

    public IdleState(WatchUpgradeManager.SystemUpdateTaskManager manager) {
        super(manager);
    }

    @Override
    protected void start() {
        XJKLog.i(TAG, "准备系统升级");
        // setWatch must be called before start(), otherwise step1 receives null.
        CheckSystemUpdateState step1 = mManager.getStep1();
        step1.setWatch(watch);
        mManager.doNextStep(step1);
    }

    public void setWatch(WatchInfoPacket watch) {
        this.watch = watch;
    }
}
