/*
 * Has no constructor; data is set directly on the public byte-array field.
 */
package com.garvefen.hp.event;

public class ReceivedPacketEvent {

    public byte[] data;
}
