/*
 * Builds and reads the six-byte upgrade notice: a force flag byte, an OTA/DA flag byte, then a
 * four-byte version. To send, build it from fields and call read; to receive, pass the bytes to
 * the constructor, which runs parse.
 */
package com.garvefen.hp.bt.packet;

import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.CommonUtils;

public class NotifyWatchUpgradePacket extends BasePacket {
    public byte forceUpgrade;//byte 0：普通升级,1强制升级
    public byte otaUpdate;//byte 0,普通ota，1，DA
    public int version;//升级到的版本号，如果格式为 1.40，传递3项以后的数字为4字节用unsigned方式

    /**
     * Sets only the force flag, so otaUpdate and version stay 0 and read sends zeros for them.
     */
    public NotifyWatchUpgradePacket(byte main) {
        forceUpgrade = main;
    }

    public NotifyWatchUpgradePacket(byte[] data) {
        parse(data);
    }

    public NotifyWatchUpgradePacket(byte forceUpgrade, byte isDA, int version) {
        this.forceUpgrade = forceUpgrade;
        this.otaUpdate = isDA;
        this.version = version;
    }

    @Override
    public void parse(byte[] data) {
        // data needs at least two bytes or this indexing throws.
        forceUpgrade = data[0];
        otaUpdate = data[1];
        version = (int) CommonUtils.convertToLong(4, data, 2);
        XJKLog.i("WatchAskPhoneUpgradePacket", "通知手表升级");
    }

    @Override
    public byte[] read() {
        // The version goes out most significant byte first: 0x0001028C gives 00 01 02 8C after the
        // two flag bytes.
        return new byte[]{forceUpgrade, otaUpdate, (byte) ((version >> 24) & 0xff),
                (byte) ((version >> 16) & 0xff), (byte) ((version >> 8) & 0xff), (byte) (version & 0xff)};
    }

    @Override
    public byte getType() {
        return PacketType.NOTIFY_WATCH_UPGRADE;
    }
}
