/*
 * Upgrade request received from the watch. parse takes only isOta, from the second byte, and read
 * sends nothing back.
 */
package com.garvefen.hp.bt.packet;

import com.garvefen.hp.logger.XJKLog;

public class WatchAskPhoneUpgradePacket extends BasePacket {
    public byte valid; // 0
    public byte isOta; // 1

    public WatchAskPhoneUpgradePacket(byte[] data) {
        parse(data);
    }

    @Override
    public void parse(byte[] data) {
        XJKLog.i("WatchAskPhoneUpgradePacket", "收到手表通知的升级消息");
        // A one-byte or empty payload sets isOta to 0 instead of throwing; valid is never read
        // from the payload.
        if (data.length >= 2) {
            this.isOta = data[1];
        } else {
            this.isOta = 0;
        }
    }


    /**
     * 返回空数组。
     */
    @Override
    public byte[] read() {
        return new byte[0];
    }

    @Override
    public String toString() {
        return "WatchAskPhoneUpgradePacket{" +
                "valid=" + valid +
                ", isOTA=" + isOta +
                '}';
    }

    @Override
    public byte getType() {
        return PacketType.WATCH_ASK_PHONE_UPGRADE;
    }
}
