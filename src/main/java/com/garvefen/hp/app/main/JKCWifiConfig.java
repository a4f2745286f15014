/*
 * Holds a JKCWIFIPacket, set in the constructor, in a public field.
 */
package com.garvefen.hp.app.main;

import com.garvefen.hp.bt.packet.JKCWIFIPacket;

public class JKCWifiConfig {
    public JKCWIFIPacket packet;

    public JKCWifiConfig(JKCWIFIPacket packet) {
        this.packet = packet;
    }
}
