/*
 * File request whose read sends the object as UTF-8 JSON instead of the parent's binary layout.
 */
package com.garvefen.hp.bt.packet;

import com.garvefen.hp.utils.JsonUtils;

import java.nio.charset.Charset;

public class LogFileRequestPacket extends FileRequestPacket {

    /**
     * These long fields hide the parent's Long startTime and endTime, so code that holds the
     * parent type reads the parent's fields.
     */
    public long startTime;
    public long endTime;

    public LogFileRequestPacket(byte status) {
        super(status);
    }

    @Override
    public byte[] read() {
        String json = JsonUtils.toJson(this);
        return (json).getBytes(Charset.forName("utf-8"));
    }
}
