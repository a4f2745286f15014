/*
 * Wraps one PowerPacket, passed in at construction and exposed as a public field.
 */
package com.garvefen.hp.entity;

import com.garvefen.hp.bt.packet.PowerPacket;

public class RefreshPower {

    public PowerPacket powerPacket;

    public RefreshPower(PowerPacket powerPacket) {
        this.powerPacket = powerPacket;
    }
}
