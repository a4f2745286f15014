package com.garvefen.hp.bt.packet;

/**
 * 手表升级失败
 */

public class WatchUpgradeFailed {

}
