/*
 * Plain holder for two upgrade-result flags; the constructors that do not take isSynDataFailed
 * leave it false, and the no-argument one also leaves isNotNeedUpgrade false.
 */
package com.garvefen.hp.bt.packet;

/**
 * 手表升级成功
 */

public class WatchUpgradeSuccess {

    public WatchUpgradeSuccess() {
    }

    public WatchUpgradeSuccess(boolean isNotNeedUpgrade) {
        this.isNotNeedUpgrade = isNotNeedUpgrade;
    }

    public boolean isNotNeedUpgrade;

    public boolean isSynDataFailed = false;


    public WatchUpgradeSuccess(boolean isNotNeedUpgrade, boolean isSynDataFailed) {
        this.isNotNeedUpgrade = isNotNeedUpgrade;
        this.isSynDataFailed = isSynDataFailed;
    }



}
