/*
 * Plain holder for a version string; it does not extend BasePacket.
 */
package com.garvefen.hp.bt.packet;

public class TXJ3AppVersionInfoPackage {
    public String version;

    public TXJ3AppVersionInfoPackage(String version) {
        this.version = version;
    }
}
