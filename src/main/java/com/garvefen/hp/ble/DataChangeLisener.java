/*
 * A single callback that receives a byte array whenever data changes.
 */
package com.garvefen.hp.ble;

public interface DataChangeLisener {
    void onDataChange(byte[] data);
}
