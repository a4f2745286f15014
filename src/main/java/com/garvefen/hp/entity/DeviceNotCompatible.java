/*
 * Holds one short compatibility id, set once at construction.
 */
package com.garvefen.hp.entity;

public class DeviceNotCompatible {
    public short compatibleId;

    public DeviceNotCompatible(short compatibleId) {
        this.compatibleId = compatibleId;
    }
}
